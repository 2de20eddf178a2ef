package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import com.obrovex.util.APIWrap;
import com.obrovex.util.MyDictionary;

public class AlReader3Activity extends Activity  implements
		OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {


	public ClockFrame vis_background;
    AlView vis_text;

	private AsyncTaskManager mAsyncTaskManager;
	
	private Handler newPosUIHandler = new Handler();
	/**
	 * Runs on the UI thread; -1 means no jump is pending, and the point is reset after use so a
	 * repeated post does nothing.
	 */
	Runnable mNewPos = new Runnable() {
		@Override
		public void run() {
			if (AlApp.externalNewReadPoint != -1) {
				vis_text.setRecalc(6, AlApp.externalNewReadPoint, 0);
				AlApp.externalNewReadPoint = -1;
			}
		}
	};
	
    private Bitmap shortcutBMP = null;
    private int shortcutWidth = -1;
	

	/**
	 * Order matters: request codes 15, 13 and 6 are handled whatever the result; after them,
	 * result 2 and then result 1 win over the request code, and RESULT_OK (-1) is checked last.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent retdata) {
		if (requestCode == 15) {
			Log.e("MAIN", "request table " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = retdata.getExtras();
				if (extra != null) {
					// A missing key reads as 0, so the jump then goes to position 0.
					Integer pos = extra.getInt("RETGOTO");
					Log.e("MAIN", "request table " + pos);
					if (pos != null) {
						AlApp.externalNewReadPoint = pos.intValue();
						newPosUIHandler.postDelayed(mNewPos, 300);
					}
				}
			}
		} else if (requestCode == 13) {
			if (resultCode == 1) {
				AlReader3Activity.this.removeDialog(0);
				AlReader3Activity.this.showDialog(0);
			} else if (resultCode == 3) {
				AlReader3Activity.this.removeDialog(20);
				AlReader3Activity.this.showDialog(20);
			} else if (resultCode == 2) {
                 onCustomCommand(37, 0);
             }

			return;
		} else if (requestCode == 6) {
   		 // The result is dropped unless compareEditText still holds for the pressed link.
   		 if (!(AlApp.ourInstance.compareEditText(AlApp.linkPressed)))
			 return;
			if (resultCode == 1) {
				AlApp.main_sync0.setNeed(false);
				mAsyncTaskManager.setupTask(new Task(18), null);
			} else {
				this.showDialog(12);
			}
		} else if (resultCode == 2) {
    		if (requestCode == 12) mAsyncTaskManager.setupTask(new Task(27), null);

    		return;
    	} else if (resultCode == 1) {
			    if (requestCode == 0 || requestCode == 12 || requestCode == 7 ||requestCode == 14 || requestCode == 11) {
						this.showStartMenu(8193);
					return;
				} else 	if (requestCode == 10) {
					Bundle extra = retdata.getExtras();
					if (extra != null) {
						String str = extra.getString("NEWFILE");
						if (str != null) {
							AlApp.ourInstance.setBookPosition(1);
							// The first seven characters are cut off before opening, so a shorter
							// string would throw.
							mAsyncTaskManager.setupTask(new Task(1), str.substring(7));
						}
					}
					return;
				}
		} else if (resultCode == Activity.RESULT_OK) {

			Bundle extra = retdata.getExtras();
			if (requestCode == 0 || requestCode == 14) {
				String str = extra.getString("FILE");
				if (str != null) {
					Log.e("open from activity", str);
					mAsyncTaskManager.setupTask(new Task(1), str);
					AlApp.main_sync0.setNeed(false);
				}
			} else if (requestCode == 7 || requestCode == 11|| requestCode == 12) {
				String str = extra.getString("FILE");
				if (str != null) {
					Log.e("open from activity", str);
					mAsyncTaskManager.setupTask(new Task(1), str);
					AlApp.main_sync0.setNeed(false);
				}
			} else if (requestCode == 3 || requestCode == 10) {
			    // A missing key reads as 0 and still passes; only negative positions are ignored.
			    int newPos = extra.getInt("POSITION");
			    if (newPos >=0) {
					AlApp.externalNewReadPoint = newPos;
					newPosUIHandler.postDelayed(mNewPos, 300);
			    }
			} else if (requestCode == 4) {
				if (AlApp.ourInstance.canChangeCodePage()) {
					this.removeDialog(0);
					this.showDialog(0);
				} else {
					Toast.makeText(this, R.string.command_unsupportedforbook, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 8) {
				if (extra.getBoolean("mark")) {
					AlApp.addMarker(AlApp.linkPressed.word_start0,
							AlApp.linkPressed.word_end0, true);
					AlReader3Activity.this.vis_text.setRecalc(1, -1, 0);
				}
				mAsyncTaskManager.setupTask(new Task(21),
						extra.getString("text"));
			} else if (requestCode == 9) {
				if (extra.getBoolean("mark")) {
					AlApp.addMarker(AlApp.linkPressed.word_start0,
							AlApp.linkPressed.word_end0, true);
					AlReader3Activity.this.vis_text.setRecalc(1, -1, 0);
				}
				mAsyncTaskManager.setupTask(new Task(22),
						extra.getString("text"));

            }
		} else if (requestCode == 100) {
			Toast.makeText(getApplicationContext(), R.string.message_notfound, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fullscreen and windowed mode each keep their own status bar setting.
	 */
	private void setStatusBarOnOff() {
		if (AlApp.in_fullscreen == 1) {
			PrefManager.setBool(R.string.keyviewf_status,
					!PrefManager.getBool(R.string.keyviewf_status));
		} else {
			PrefManager.setBool(R.string.keyvieww_status,
					!PrefManager.getBool(R.string.keyvieww_status));
		}
		setVisibleElements();
	}

	private void setButtonPanelOnOff() {
		if (AlApp.in_fullscreen == 1) {
			PrefManager.setBool(R.string.keyviewf_button,
					!PrefManager.getBool(R.string.keyviewf_button));
		} else {
			PrefManager.setBool(R.string.keyvieww_button,
					!PrefManager.getBool(R.string.keyvieww_button));
		}
		setVisibleElements();
	}

	private void send2Dict(String dictstr, boolean showall) {
		MyDictionary.showDict1(AlApp.linkPressed.lnk, this, this, showall);
		AlReader3Activity.this.vis_background.invalidate();
	}

	private void addShortcutBook() {
		boolean isok = false;
		try {
			String fn = AlApp.ourInstance.getOpenFileName();
			String t = AlApp.ourInstance.getTitleBook();
			if (fn != null && t != null) {
				isok = false;
				Bitmap BMP = null;
				if (AlApp.main_calc.saveImage2File0(AlApp.main_book
						.getActiveFormat(), "*", null, AlApp.linkPressed)) {
					// The icon bitmap is made once, at button_size, and reused by later calls.
					if (shortcutBMP == null) {
						shortcutWidth = AlApp.ourInstance.button_size;
						shortcutBMP = Bitmap.createBitmap(shortcutWidth, shortcutWidth,
								Bitmap.Config.ARGB_4444);
					}
					try {
						if (shortcutBMP != null) {
							isok = true;

							Canvas pixelBuf = new Canvas(shortcutBMP);
							// Clears the reused bitmap so the previous icon does not show through.
							pixelBuf.drawColor(0, PorterDuff.Mode.CLEAR);

							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds = true;
					    	BitmapFactory.decodeFile (AlApp.linkPressed.textEdit, opts);

					    	// Doubles the sample size until both sides fit within twice the icon
					    	// size, halving the tracked size to match. Example: 1000x800 at width
					    	// 96 (limit 192) gives 1000, 500, 250, 125, so the sample size is 8
					    	// and the size is 125x100.
					    	opts.inSampleSize = 1;
					    	while (opts.outHeight > shortcutWidth * 2 || opts.outWidth > shortcutWidth * 2) {
					    		opts.inSampleSize*=2;
					    		opts.outHeight/=2;
					    		opts.outWidth/=2;
					    	}
					    	opts.inJustDecodeBounds = false;
					    	BMP = BitmapFactory.decodeFile (AlApp.linkPressed.textEdit, opts);


							if (BMP != null) {
								isok = true;

								// Fits the image inside the square and centres it. Example:
								// 125x100 at 96 gives scale 0.768, a 96x76 image, left 0 and top
								// (96-76)>>1 = 10.
								float scale =  Math.min(((float)shortcutWidth)/opts.outHeight, ((float)shortcutWidth)/opts.outWidth);
								Rect rect = new Rect();
								rect.left = (shortcutWidth - (int)(opts.outWidth * scale)) >> 1;
								rect.right = shortcutWidth - rect.left;
								rect.top = (shortcutWidth - (int)(opts.outHeight * scale)) >> 1;
								rect.bottom = shortcutWidth - rect.top;

								pixelBuf.drawBitmap(BMP, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));

								isok =  BMP != null && shortcutBMP != null;
							} else
							    isok = false;
						} else {
							isok = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						isok = false;
					}
				}

				// Falls back to the bundled icon when the cover could not be drawn.
				if (!isok) {
					shortcutBMP = BitmapFactory
							.decodeResource(AlApp.main_resource,
									R.drawable.il003);

					isok = shortcutBMP != null;
				}

                Intent intentShortCut;
                // From API 26 the activity is named by class; older launchers get it by class
                // name.
                if (AlApp.IS_API >= 26) {
                    intentShortCut = new Intent(getApplicationContext(), AlReader3Activity.class);
                } else {
                    intentShortCut = new Intent();
                    intentShortCut.setClassName(AlReader3Activity.this,getLocalClassName());
                }

                /* set up the shortcut intent */
                intentShortCut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Opening the shortcut reuses the existing activity instead of stacking a new one.
				intentShortCut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentShortCut.setAction(Intent.ACTION_VIEW);
                // From API 19 the book path uses the alreader scheme, and before that a file URI.
                if (AlApp.IS_API >= 19)
					intentShortCut.setData(Uri.parse("alreader://" + AlApp.ourInstance.getOpenFileName()));
				else
					intentShortCut.setData(Uri.parse("file://" + AlApp.ourInstance.getOpenFileName()));

                Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortCut);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, t);

				if (isok) {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutBMP);
				} else
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(
									AlApp.main_context,
									R.drawable.il003));

				// The decoded cover has already been drawn into shortcutBMP, so it is released
				// here.
				if (BMP!=null) {
					BMP.recycle();BMP = null;
					System.gc();
				}

                // API 26 and above pin the shortcut through APIWrap; older launchers get the
                // INSTALL_SHORTCUT broadcast.
                if (AlApp.IS_API >= 26) {
                    isok = APIWrap.addShortCut(AlReader3Activity.this, intentShortCut, isok ? Icon.createWithBitmap(shortcutBMP) : Icon.createWithResource(AlApp.main_context, R.drawable.il003), t);
                } else {
                    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(addIntent);
                    // The broadcast returns no result, so success is assumed.
                    isok = true;
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		}

		Toast.makeText(this,
				isok ? R.string.message_shortcutok : R.string.message_errorshortcut,
				Toast.LENGTH_SHORT).show();
	}

}
