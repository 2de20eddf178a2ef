package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

@SuppressWarnings("deprecation")
public class AlReader3Activity extends Activity implements
        OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	private AsyncTaskManager mAsyncTaskManager;

	private boolean DEBUG = true;
	
	private LinearLayout vis_bk_progress_0;
	private FrameLayout vis_bk_progress_1;
	private FrameLayout vis_bk_progress_2;
	private LinearLayout vis_button;
	private ImageView vis_btn01;
	private ImageView vis_btn2;
	private ImageView vis_btn3;
	private ImageView vis_btn4;
	private ImageView vis_btn5;
	private ImageView vis_btn6;
	private ImageView vis_btn7;
	private ImageView vis_btn8;
	private ImageView vis_btn9;
	public AlHeaderClick vis_headerL;
	private MyTextView vis_page;
	private MyTextView vis_percent;
	private MyTextView vis_statuschapter;
	private MyTextView vis_time;
	private MyTextView vis_battery;
	public AlStatusClick vis_status;
	private AlProgressLine vis_progress;


	private ImageView slide_btn1;
	private ImageView slide_btn2;
	private ImageView slide_btn3;
	private ImageView slide_btn4;
	public  ImageView slide_btn5;
	public  ImageView slide_btn6;


	/**
	 * Shows or hides the header, status bar, button panel and progress line. The fullscreen and
	 * windowed modes read separate preference keys and separate screen-flag masks: page, percent,
	 * time and battery are 256, 512, 1024 and 2048 in fullscreen, and 1, 2, 4 and 8 in windowed
	 * mode. The value passed to setMode0 starts from flag 1048576 and can be forced to false
	 * below.
	 */
	public void setVisibleElements() {
		boolean v = PrefManager.getScreenFlag(1048576);

		if (PrefManager.useSlideMenu()) {
			setRealSlidePanel();
		}

		if (AlApp.in_fullscreen == 1) {
			setStatusSize();

			if (PrefManager.getBool(R.string.keyviewf_button)) {
				vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE : View.GONE);
			} else {
				vis_button.setVisibility(View.GONE);
			}

			vis_headerL.setVisibility(PrefManager.getBool(R.string.keyviewf_header) ? View.VISIBLE : View.GONE);
			vis_status.setVisibility(PrefManager.getBool(R.string.keyviewf_status) ? View.VISIBLE : View.GONE);

			if (PrefManager.getScreenFlag(4096)) {
				vis_bk_progress_0.setVisibility(View.GONE);

				// Flag 33554432 picks the second container over the first in both modes; keep
				// these branches and the addView choice below in step.
				if (PrefManager.getScreenFlag(33554432)) {
					vis_bk_progress_2.setVisibility(View.VISIBLE);
					vis_bk_progress_1.setVisibility(View.GONE);
				} else {
					vis_bk_progress_1.setVisibility(View.VISIBLE);
					vis_bk_progress_2.setVisibility(View.GONE);
				}
				vis_statuschapter.setVisibility(View.VISIBLE);

				// A view can have only one parent, and addView throws if the progress line is
				// still attached. So it is detached from whichever container holds it before it is
				// re-added. It is added only if that leaves it without a parent.
				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					if (PrefManager.getScreenFlag(33554432)) {
						vis_bk_progress_2.addView(vis_progress);
					} else {
						vis_bk_progress_1.addView(vis_progress);
					}
				}
				
			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);

				vis_statuschapter.setVisibility(View.GONE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					vis_bk_progress_0.addView(vis_progress);
				}
			}
			
			// With the progress flag off, containers 1 and 2 are hidden even if placement made one
			// visible above; container 0 keeps the visibility set above.
			if (!PrefManager.getScreenFlag(8192)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}

			vis_page.setVisibility(PrefManager.getScreenFlag(256) ? View.VISIBLE : View.GONE);
			vis_percent.setVisibility(PrefManager.getScreenFlag(512) ? View.VISIBLE : View.GONE);
			vis_time.setVisibility(PrefManager.getScreenFlag(1024) ? View.VISIBLE : View.GONE);
			vis_battery.setVisibility(PrefManager.getScreenFlag(2048) ? View.VISIBLE : View.GONE);

			// 7936 is 256 + 512 + 1024 + 2048 + 4096, the page, percent, time, battery and
			// placement masks of this mode, passed as one mask.
			if (PrefManager.getScreenFlag(7936)) {
				v = false;
			}
		} else {
			setStatusSize();
			if (PrefManager.getBool(R.string.keyvieww_button)) {
				vis_button.setVisibility(setRealButtonPanel() ? View.VISIBLE : View.GONE);
			} else {
				vis_button.setVisibility(View.GONE);
			}

			vis_headerL.setVisibility(PrefManager.getBool(R.string.keyvieww_header) ? View.VISIBLE : View.GONE);
			vis_status.setVisibility(PrefManager.getBool(R.string.keyvieww_status) ? View.VISIBLE : View.GONE);

			if (PrefManager.getScreenFlag(16)) {
				vis_bk_progress_0.setVisibility(View.GONE);

				if (PrefManager.getScreenFlag(33554432)) {
					vis_bk_progress_2.setVisibility(View.VISIBLE);
					vis_bk_progress_1.setVisibility(View.GONE);
				} else {
					vis_bk_progress_1.setVisibility(View.VISIBLE);
					vis_bk_progress_2.setVisibility(View.GONE);
				}
				vis_statuschapter.setVisibility(View.VISIBLE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					if (PrefManager.getScreenFlag(33554432)) {
						vis_bk_progress_2.addView(vis_progress);
					} else {
						vis_bk_progress_1.addView(vis_progress);
					}
				}

			} else {
				vis_bk_progress_0.setVisibility(View.VISIBLE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);

				vis_statuschapter.setVisibility(View.GONE);

				if (vis_progress.getParent() == vis_bk_progress_0) {
					vis_bk_progress_0.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_1) {
					vis_bk_progress_1.removeView(vis_progress);
				}

				if (vis_progress.getParent() == vis_bk_progress_2) {
					vis_bk_progress_2.removeView(vis_progress);
				}

				if (vis_progress.getParent() == null) {
					vis_bk_progress_0.addView(vis_progress);
				}
			}

			if (!PrefManager.getScreenFlag(32)) {
				vis_progress.setVisibility(View.GONE);
				vis_bk_progress_1.setVisibility(View.GONE);
				vis_bk_progress_2.setVisibility(View.GONE);
			} else {
				vis_progress.setVisibility(View.VISIBLE);
			}

			vis_page.setVisibility(PrefManager.getScreenFlag(1) ? View.VISIBLE : View.GONE);
			vis_percent.setVisibility(PrefManager.getScreenFlag(2) ? View.VISIBLE : View.GONE);
			vis_time.setVisibility(PrefManager.getScreenFlag(4) ? View.VISIBLE : View.GONE);
			vis_battery.setVisibility(PrefManager.getScreenFlag(8) ? View.VISIBLE : View.GONE);

			// 31 is 1 + 2 + 4 + 8 + 16, the windowed counterparts of the fullscreen mask 7936.
			if (PrefManager.getScreenFlag(31)) {
				v = false;
			}
		}

		vis_progress.setMode0(v);
	}

	private void setRealSlidePanel() {
		int t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);

		// The empty statement skips invalid commands: t must lie in 1 .. allAction.length - 1 and
		// have a non-zero image. An invalid value leaves the button's current image unchanged.
		// allImage must be at least as long as allAction, or this index can overflow.
		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn1 != null) {
			slide_btn1.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn2 != null) {
			slide_btn2.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn3 != null) {
			slide_btn3.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn4 != null) {
			slide_btn4.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn5 != null) {
			slide_btn5.setImageResource(ActionCommand.allImage[t]);
		}

		t = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);

		if ((t <= 0) || (t >= ActionCommand.allAction.length) || (ActionCommand.allImage[t] == 0));
		else if (slide_btn6 != null) {
			slide_btn6.setImageResource(ActionCommand.allImage[t]);
		}
	}

	/**
	 * Shows each of the nine panel buttons that has a valid command with an image and hides the
	 * rest. It returns false when none is shown, so the caller hides the whole panel. These
	 * buttons are not null-checked and must be bound before this runs.
	 */
	private boolean setRealButtonPanel() {
		int img;
		int cnt = 0;

		int btn = PrefManager.getReplaceCommandInt(R.string.btnpnl1);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn01.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn01.setImageResource(img);
			vis_btn01.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl2);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn2.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn2.setImageResource(img);
			vis_btn2.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl3);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn3.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn3.setImageResource(img);
			vis_btn3.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl4);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn4.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn4.setImageResource(img);
			vis_btn4.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl5);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn5.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn5.setImageResource(img);
			vis_btn5.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl6);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn6.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn6.setImageResource(img);
			vis_btn6.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl7);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn7.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn7.setImageResource(img);
			vis_btn7.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl8);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn8.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn8.setImageResource(img);
			vis_btn8.setVisibility(View.VISIBLE);
			cnt++;
		}

		btn = PrefManager.getReplaceCommandInt(R.string.btnpnl9);

		if ((btn <= 0) || (btn >= ActionCommand.allAction.length) || (ActionCommand.allImage[btn] == 0)) {
			vis_btn9.setVisibility(View.GONE);
		} else {
			img = ActionCommand.allImage[btn];
			vis_btn9.setImageResource(img);
			vis_btn9.setVisibility(View.VISIBLE);
			cnt++;
		}

		return (cnt > 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		try {
			if (DEBUG && (intent != null)) {
				Log.w("newint - intent", intent.toString());
				Log.w("newint - intent action", intent.getAction() != null ? intent.getAction() : "null");
				Log.w("newint - intent flags", String.valueOf(intent.getFlags()));

				Log.w("newint - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
			}

			if ((intent != null) && (Intent.ACTION_VIEW.equals(intent.getAction()!= null ? intent.getAction() : "null") ||
									 Intent.ACTION_SEND.equals(intent.getAction()!= null ? intent.getAction() : "null"))) {
				Uri u = intent.getData();
				if (u != null) {
					String as = null;

					if ("alreader".equals(u.getScheme())) {
						as = intent.getDataString().replace("alreader:///", "/");
					} else if ((AlApp.IS_API >= 19) && "content".equals(u.getScheme())) {
						String ts = intent.getType();

						if (ts != null) {
							Log.e("newint-intentData-mime", ts);
						}

						as = u.toString();
					} else if (!u.equals(Uri.parse("file:///")))
						as = u.getPath();

					if (as != null) {
						String enc = u.getEncodedPath();

						Log.w("newint - intent data(0)", as);
						Log.w("newint - intent data(1)", enc);
					}

					if (as != null) {
						// The intent is ignored when the requested book is already open. That is
						// the case when the names match ignoring case, or when the open name is
						// the path followed by ":/".
						String old = AlApp.ourInstance.getOpenFileName();
						if ((old != null) &&
							( old.equalsIgnoreCase(as) || old.startsWith(as + ":/")	)) {
							// this book is already open
						} else {
							AlApp.main_book.setBookOpened(0);
							mAsyncTaskManager.setupTask(new Task(1), as);
						}
					}
				}

				// Clearing the data keeps this intent from opening the book again if it is handled
				// later.
				intent.setData(null);
			}
		} catch (Exception e) {
			Log.w("newint-intentDataExcept", "*");
			e.printStackTrace();
		}



		super.onNewIntent(intent);
	}
	/**
	 * A new position of -1 means sync found nothing to jump to, so dialog 10 is shown only for a
	 * real position. A failed sync shows a toast only when it carries an error text.
	 */
	private void onFindNewPos() {
		if (AlApp.main_sync0.getRes()) {
			if (AlApp.main_sync0.getNewPos() != -1) {
				showDialog(10);
			}
		} else {
			if (AlApp.main_sync0.getError() != null) {
				Toast.makeText(AlReader3Activity.this, String.format("%s \"%s\"",
						AlApp.main_resource.getString(R.string.message_error_sync),
						AlApp.main_sync0.getError()), Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	protected void onStop() {
		Log.d("onStop", "ok");

		super.onStop();
	}

		@Override
		protected void onStart() {
			super.onStart();

			// A stored value of 0 shows dialog 31 instead of checking the permission directly.
			if ( PrefManager.getInt(R.string.keymain_permission) == 0) {
				showDialog(31);
			} else {
				APIWrap.verifyPermission(AlReader3Activity.this);
			}

			try {
				// No setIntent is made in onNewIntent, so getIntent() returns the launching intent
				// on every start. Clearing its data below stops each later onStart from reloading
				// the book. Unlike onNewIntent, this path does not check whether the book is
				// already open.
				Intent intent = getIntent();

				if (DEBUG && (intent != null)) {
					Log.w("start - intent", intent.toString());
					Log.w("start - intent action", intent.getAction() != null ? intent.getAction() : "null");
					Log.w("start - intent flags", String.valueOf(intent.getFlags()));

					Log.w("start - intent data", intent.getDataString() != null ? intent.getDataString() : "null");
				}

				if ((intent != null) && (Intent.ACTION_VIEW.equals(intent.getAction()!= null ? intent.getAction() : "null") ||
										 Intent.ACTION_SEND.equals(intent.getAction()!= null ? intent.getAction() : "null"))) {

					Uri u = intent.getData();

					if (u != null) {
						String as = null;

						if ("alreader".equals(u.getScheme())) {
							as = intent.getDataString().replace("alreader:///", "/");
						} else if ((AlApp.IS_API >= 19) && "content".equals(u.getScheme())) {
							String ts = intent.getType();

							if (ts != null) {
								Log.e("newint-intentData-mime", ts);
							}

							as = u.toString();
						} else if (!u.equals(Uri.parse("file:///")))
							as = u.getPath();

						if (as != null) {
							String enc = u.getEncodedPath();

							Log.w("start - intent data (0)", as);
							Log.w("start - intent data (1)", enc);
						}

						if (as != null) {
							Log.e("onstart", "load 1");
							// The open flag is reset before the load task is queued.
							AlApp.main_book.setBookOpened(0);

							Log.e("onstart", "load 2");
							mAsyncTaskManager.setupTask(new Task(1), as);
						}
					}
					intent.setData(null);
				}
			} catch (Exception e) {
				Log.w("startint data exception", "*");
				e.printStackTrace();
			}
		}

	@Override
	public void onDestroy() {
		// The activity is unregistered before task dialogs are dismissed.
		AlApp.unregisterActivity();
		
		mAsyncTaskManager.dismissAllDialog();
		
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mAsyncTaskManager.retainTask();
	}
}
