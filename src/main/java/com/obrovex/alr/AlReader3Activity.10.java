package com.obrovex.alr;

import android.app.Activity;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;

import fi.harism.curl.CurlView;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

	protected DrawerLayout slide_menu;
	protected BrightLayout slide_list0;
	private SlideAdapter slide_adapter;

	public CurlView glsfv = null;
	public AlCustomMenu2 customMenu = null;
	public ClockFrame vis_background;
	AlView vis_text;

    /*
     * Opens the slide menu or the popup menu in the given state
     */
	private void showStartMenu(int kind) {
		if (PrefManager.useSlideMenu()) {
			// Kind 0 toggles the drawer; other kinds always open it in that state.
			if (kind == 0 && slide_menu.isDrawerOpen(slide_list0)) {
				closeStartMenu();
			} else {
				slide_menu.openDrawer(slide_list0);
				slide_adapter.activateState(kind);
			}
		} else {
			// Full screen is left first only when isDevice0() is 0.
			if (AlApp.isDevice0() == 0)
				setFullScreen(false, false);

			if (customMenu != null)
				customMenu = null;

			customMenu = new AlCustomMenu2(this);
			customMenu.activateState(kind);
		}
	}

	private void closeStartMenu() {
		if (PrefManager.useSlideMenu()) {
			slide_menu.closeDrawer(slide_list0);
		} else {
			if (customMenu != null) {
				customMenu.dismiss();
				customMenu = null;
			}
		}
	}

	private int keyDownPresent = 0;

	// on these devices the back key is handled on key up
	private static boolean NEW_METHOD_BACK_KEY = AlApp.getBuildField("MANUFACTURER").toLowerCase().contentEquals("samsung") &&
			                            AlApp.getBuildField("MODEL").toLowerCase().indexOf("g891a") != -1;

	private static long lastkeyevent = 0;
	private int repeat_key_count = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("keydown1", Integer.toString(keyCode));
		// While the curl view has taps disabled, every key is consumed and its key up swallowed.
		if (glsfv != null && !glsfv.isTapsEnable()) {
			keyDownPresent = 1;
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showStartMenu(0);
			keyDownPresent = 1;
			return true;
		}

		// While a deferred back press is pending, any further key down, including an auto-repeat
		// of back itself, cancels it. The key up then falls through to default handling instead of
		// running the back logic.
		if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
			keyDownPresent = 0;
			return true;
		}

		// In screen mode 4 the volume keys change speech volume instead of paging. This is checked
		// before the debounce, so it is never throttled.
		if (AlApp.SCREEN_MODE == 4) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				TTSData
				.incVolume(this);
				keyDownPresent = 1;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				TTSData.decVolume(this);
				keyDownPresent = 1;
				return true;
			}
		}



		// Debounce: a fresh press counts only if more than 100 ms have passed since the last
		// accepted key. A repeat counts after 150 ms when isDevice0() is 0, otherwise after 1000
		// ms. The result gates only the onCustomCommand call at the end; the branches that return
		// earlier run regardless. lastkeyevent is static, so the window is shared by every
		// instance.
		boolean process_key = true;
		if (event.getRepeatCount() == 0) {
			long ctime = event.getEventTime();
			if (ctime - lastkeyevent > 100) {
				process_key = true;
				lastkeyevent = ctime;
			} else {
				process_key = false;
			}
		} else {
			long ctime = event.getEventTime();
			if (ctime - lastkeyevent > ((AlApp.isDevice0() == 0) ? 150 : 1000)) {
				process_key = true;
				lastkeyevent = ctime;
			} else {
				process_key = false;
			}
		}


		if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			onCustomCommand(23, 0);
			keyDownPresent = 1;
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (NEW_METHOD_BACK_KEY) {
				keyDownPresent = 2;
				return true;
			}

			if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
				slide_menu.closeDrawer(slide_list0);
				keyDownPresent = 1;
				return true;
			}

			if (AlApp.SCREEN_MODE == 3) {
				CustomAnimate.stopAS0();
				setKeepScreen0(isNeedKeepBacklight());

				AlApp.SCREEN_MODE = 0;
				vis_background.invalidate();

				return true;
			} else if (AlApp.SCREEN_MODE == 4) {
				TTSData.stopTTS0(this);
				vis_background.invalidate();
				keyDownPresent = 1;
				return true;
			} else if (AlApp.SCREEN_MODE == 1) {
				AlApp.SCREEN_MODE = 0;
				vis_background.invalidate();
				return true;
			} else if (AlApp.SCREEN_MODE == 2) {
				vis_text.clearSelect();
				return true;
			}

			// With keykey_back at 0, back opens the configured menu on the first press only;
			// repeats go to the default handling. Any other value falls through to the mapping
			// switch below as a normal action.
			if (PrefManager.getInt(R.string.keykey_back) == 0) {
				if (event.getRepeatCount() == 0) {
					int typeMenu = PrefManager.getInt(R.string.keykey_backmenu);
					switch (typeMenu) {
						case 1:
							if (AlStack.backwardEnable())
								onCustomCommand(27, 0);
							else
								showDialog(8);

							keyDownPresent = 1;
							return true;
						// When backward is not enabled this falls into case 3 and so reaches the
						// default back handling.
						case 2:
							if (AlStack.backwardEnable()) {
								onCustomCommand(27, 0);
								keyDownPresent = 1;
								return true;
							}
						case 3:
							break;
						default:
							showDialog(7);
							keyDownPresent = 1;
							return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			}
		}

		// A key code of 0 is resolved through the scan code to a D-pad direction. Unknown scan
		// codes get the default handling.
		if (keyCode == 0) {
			switch (event.getScanCode()) {
			case 126:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			case 125:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case 106:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case 105:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			default:
				return super.onKeyDown(keyCode, event);

			}
		}

		int action = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			action = PrefManager.getInt(R.string.keykey_back);
			break;

		case KeyEvent.KEYCODE_SEARCH:
			action = PrefManager.getInt(R.string.keykey_find);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			action = PrefManager.getInt(R.string.keykey_camera);
			break;

		case 151:
			if (AlApp.isDevice0() != 4)
				return super.onKeyDown(keyCode, event);
			action = PrefManager.getInt(R.string.keykey_7);
			break;
		case KeyEvent.KEYCODE_7:
			action = PrefManager.getInt(R.string.keykey_7);
			break;
		case KeyEvent.KEYCODE_8:
			action = PrefManager.getInt(R.string.keykey_8);
			break;
		case KeyEvent.KEYCODE_9:
			action = PrefManager.getInt(R.string.keykey_9);
			break;

		case KeyEvent.KEYCODE_0:
			action = PrefManager.getInt(R.string.keykey_0);
			break;
		case KeyEvent.KEYCODE_1:
			action = PrefManager.getInt(R.string.keykey_1);
			break;
		case KeyEvent.KEYCODE_2:
			action = PrefManager.getInt(R.string.keykey_2);
			break;
		case KeyEvent.KEYCODE_3:
			action = PrefManager.getInt(R.string.keykey_3);
			break;
		case KeyEvent.KEYCODE_4:
			action = PrefManager.getInt(R.string.keykey_4);
			break;
		case KeyEvent.KEYCODE_5:
			action = PrefManager.getInt(R.string.keykey_5);
			break;
		case KeyEvent.KEYCODE_6:
			action = PrefManager.getInt(R.string.keykey_6);
			break;

		case KeyEvent.KEYCODE_FOCUS:
			action = PrefManager.getInt(R.string.keykey_focus);
			break;

		case KeyEvent.KEYCODE_ENTER:
			action = PrefManager.getInt(R.string.keykey_enter);
			break;

		case KeyEvent.KEYCODE_MENU:
			if (AlApp.in_fullscreen != 0 && APIWrap.togleActionBar(this)) {
				keyDownPresent = 1;
				return true;
			}
			action = 0;
			break;

		// Without a touch screen these keys always map to action 19, and the down keys below to
		// 17. Device 10 maps volume-up to the volminus setting.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PAGE_UP:
		case 143:
			if (!AlApp.is_touch)
				action = 19;
			else {
				action = PrefManager.getInt(R.string.keykey_volplus);
				if (AlApp.isDevice0() == 10)
					action = PrefManager.getInt(R.string.keykey_volminus);
			}
			keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// The else binds to the inner if, so touch devices skip straight to keykey_left. In
			// mode 2 the selection start moves, in mode 1 the word cursor moves, otherwise link
			// focus moves. Only when no link is left does the marker clear and the key act as
			// mapped.
			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else {
					if (AlApp.main_calc.isPrevLinkPresent()) {
						vis_text.setRecalc(1, -1, 0);
						return true;
					} else
						AlMarker.clear(AlApp.fMark0);
				}
			action = PrefManager.getInt(R.string.keykey_left);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_PAGE_DOWN:
		case 144:
			if (!AlApp.is_touch)
				action = 17;
			else
				action = PrefManager.getInt(R.string.keykey_volminus);
			keyDownPresent = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextStartInc(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(false);
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else {
					if (AlApp.main_calc.isNextLinkPresent()) {
						vis_text.setRecalc(1, -1, 0);
						return true;
					} else
						AlMarker.clear(AlApp.fMark0);
				}
			action = PrefManager.getInt(R.string.keykey_right);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_SWITCH_CHARSET:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextEndInc();
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectNextWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}

			action = PrefManager.getInt(R.string.keykey_down);
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_PICTSYMBOLS:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					AlApp.main_calc.selTextEndDec();
					vis_text.setRecalc(1, -1, 0);
					return true;
				} else if (AlApp.SCREEN_MODE == 1) {
					keyDownPresent = 1;
					AlApp.main_calc.selectPrevWord(true);
					vis_text.setRecalc(1, -1, 0);
					return true;
				}

			action = PrefManager.getInt(R.string.keykey_up);
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:

			if (!AlApp.is_touch)
				if (AlApp.SCREEN_MODE == 2) {
					keyDownPresent = 1;
					showDialog(14);
					return true;
				} else if (AlApp.SCREEN_MODE == 1) {
					action = 45;
					break;
				} else {
					// A focused link is opened when its position resolves; otherwise the marker is
					// cleared and the page redrawn. The key is consumed either way.
					if (AlApp.main_calc.isSelectedLinkPresent()) {
						keyDownPresent = 1;
						if (AlApp.main_calc.getPosLink(AlApp.linkPressed,
								AlApp.fMark0.startPos)) {
							AlMarker.clear(AlApp.fMark0);
							vis_text.linkPress(AlApp.linkPressed);
							return true;
						}
						AlMarker.clear(AlApp.fMark0);
						vis_text.setRecalc(1, -1, 0);
						return true;
					} else
						AlMarker.clear(AlApp.fMark0);
				}
			action = PrefManager.getInt(R.string.keykey_center);
			break;

		case KeyEvent.KEYCODE_SPACE:
			action = PrefManager.getInt(R.string.keykey_space);
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		if (action == 0)
			return super.onKeyDown(keyCode, event);

		// Actions outside allAction's range are consumed without effect.
		if ((action < 1) || (action >= ActionCommand.allAction.length)) {
			keyDownPresent = 1;
			return true;
		}

		// Auto-repeat is honoured only for actions whose allAction entry has the 0x400 bit set.
		// The exception is device 10, where repeats of key codes 143/144 always map to
		// keykey_volplus.
		if (event.getRepeatCount() > 0) {
			if ((AlApp.isDevice0() == 10) && ((keyCode == 144) || (keyCode == 143))) {
				action = PrefManager.getInt(R.string.keykey_volplus);
				keyDownPresent = 1;
			} else {
				if ((ActionCommand.allAction[action] & 0x400) == 0) {
					keyDownPresent = 1;
					return true;
				}

				// repeated scroll commands switch to their quick variants
				if (AlApp.isDevice0() == 0) {
					repeat_key_count++;
					if (repeat_key_count > 10) {
						if (action == 17)
							action = 24;
						else if (action == 19)
							action = 25;
					}

				} else {
					if (action == 17)
						action = 24;
					else if (action == 19)
						action = 25;
					else {
						keyDownPresent = 1;
						return true;
					}
				}

			}
		} else {
			// A fresh press restarts the repeat count, so the quick variant needs a new run of
			// more than 10 repeats.
			repeat_key_count = 0;
		}
		if (process_key)
			onCustomCommand(action, 0);

		keyDownPresent = 1;
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("keyup1", Integer.toString(keyCode));
		// A nonzero value means the matching key down was consumed here, so the key up is
		// swallowed too. Value 2 marks a back press whose handling was put off until release on
		// devices with NEW_METHOD_BACK_KEY set.
		if (keyDownPresent != 0) {
			// The deferred back repeats the key-down back logic on release.
			if (NEW_METHOD_BACK_KEY && keyDownPresent == 2) {
				if (PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0)) {
					slide_menu.closeDrawer(slide_list0);
				}

				if (AlApp.SCREEN_MODE == 3) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());

					AlApp.SCREEN_MODE = 0;
					vis_background.invalidate();
				} else if (AlApp.SCREEN_MODE == 4) {
					TTSData.stopTTS0(this);
					vis_background.invalidate();
				} else if (AlApp.SCREEN_MODE == 1) {
					AlApp.SCREEN_MODE = 0;
					vis_background.invalidate();
				} else if (AlApp.SCREEN_MODE == 2) {
					vis_text.clearSelect();
				} else if (PrefManager.getInt(R.string.keykey_back) == 0) {
					int typeMenu = PrefManager.getInt(R.string.keykey_backmenu);
					switch (typeMenu) {
						case 1:
							if (AlStack.backwardEnable())
								onCustomCommand(27, 0);
							else
								showDialog(8);
						break;
						case 2:
							if (AlStack.backwardEnable())
								onCustomCommand(27, 0);
							break;
						case 3:
							onCustomCommand(PrefManager.getInt(R.string.keykey_back), 0);
							break;
						default:
							showDialog(7);
						break;
					}
				}

			}

			keyDownPresent = 0;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		if (utteranceId.contentEquals("END MESSAGE")) {
			int timer = PrefManager.getInt(R.string.keytts_timer);
			final long ctime = System.currentTimeMillis();

			// keytts_timer is in seconds; with 30, speech stops at the first finished utterance
			// after 30000 ms from TTSData.timestart.
			if (ctime - TTSData.timestart > timer * 1000) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TTSData.visTTS.stopTTS();

						Toast mes = Toast.makeText(AlApp.main_activity,
								getResources().getString(R.string.message_ttstimer_stop),
								Toast.LENGTH_SHORT);
						mes.show();
					}
				});
			} else {
            	final TTSPoint cp = TTSData.continueTTS1();

            	if (cp.currentVisual == -1) {
    				this.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						TTSData.visTTS.stopTTS();
    					}
    				});

            	} else {
    				this.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						int ss = AlApp.main_calc.getStartPoint();
    						int ee = AlApp.main_calc.getEndPoint();

    						AlApp.fMark0.startPos = cp.speakStart;
    						AlApp.fMark0.stopPos = cp.speakEnd;

    						// When the next spoken range leaves the visible page, the view is
    						// recalculated from its start. The book position is saved only while
    						// TTSData.isShow is false.
    						if ((cp.speakStart < ss) || (cp.speakEnd > ee)) {
    							vis_text.setRecalc(6, cp.speakStart, 0);
    							if (!TTSData.isShow)
    								AlApp.ourInstance.setBookPosition(1);
    						} else {
    							vis_text.setRecalc(6, ss, 0);
    						}

    					}
    				});
        		}
			}
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TTSData.visTTS.stopTTS();
				}
			});

		}
	}


	private class SyncPositionTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.e("SYNC", "READ");
			AlApp.ourInstance.readSyncNet1();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			onFindNewPos();
		}
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The drawer closes only when the adapter reports the command as handled. The close is
			// posted to run after the click finishes.
			if (slide_adapter.getCommand(id)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						slide_menu.closeDrawer(slide_list0);
					}
				});
			}
		}
	}

}
