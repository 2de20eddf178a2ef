package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {
	private	 	AsyncTaskManager mAsyncTaskManager;

	protected 	DrawerLayout slide_menu;
	protected 	BrightLayout slide_list0;

	public		ClockFrame vis_background;
	AlView		vis_text;

	private final Handler handlerRE = new Handler();
	private			boolean newUpdatePosition = true;


	/**
	 * Runs one command. Bits above 24 of custom are flags, bits 20-23 mark a non-text source, and
	 * the low 20 bits are the command id. Always returns true, even when the command is dropped or
	 * unknown.
	 */
	public boolean onCustomCommand(int custom, int level) {
		// high bits are passed on to the scroll recalculation
		int flags = custom & ~0xffffff;
		// True only when bits 20-23 are all zero; only such commands close the slide menu.
		boolean isTEXT = (custom & 0xf00000) == 0;
		// This also clears bits 20-23, so 0x100011 becomes command 17 with isTEXT false.
		custom = custom & 0xfffff;

		// Levels 3 and 4 turn 1..9 into the command the user assigned to that short or long tap.
		// Other ids pass through unchanged. The mapped value is not masked again.
		if (level == 3) {
			switch (custom) {
			case 1:
				custom = PrefManager.getInt(R.string.keytaps_short1);
				break;
			case 2:
				custom = PrefManager.getInt(R.string.keytaps_short2);
				break;
			case 3:
				custom = PrefManager.getInt(R.string.keytaps_short3);
				break;
			case 4:
				custom = PrefManager.getInt(R.string.keytaps_short4);
				break;
			case 5:
				custom = PrefManager.getInt(R.string.keytaps_short5);
				break;
			case 6:
				custom = PrefManager.getInt(R.string.keytaps_short6);
				break;
			case 7:
				custom = PrefManager.getInt(R.string.keytaps_short7);
				break;
			case 8:
				custom = PrefManager.getInt(R.string.keytaps_short8);
				break;
			case 9:
				custom = PrefManager.getInt(R.string.keytaps_short9);
				break;
			}
		} else if (level == 4) {
			switch (custom) {
			case 1:
				custom = PrefManager.getInt(R.string.keytaps_long1);
				break;
			case 2:
				custom = PrefManager.getInt(R.string.keytaps_long2);
				break;
			case 3:
				custom = PrefManager.getInt(R.string.keytaps_long3);
				break;
			case 4:
				custom = PrefManager.getInt(R.string.keytaps_long4);
				break;
			case 5:
				custom = PrefManager.getInt(R.string.keytaps_long5);
				break;
			case 6:
				custom = PrefManager.getInt(R.string.keytaps_long6);
				break;
			case 7:
				custom = PrefManager.getInt(R.string.keytaps_long7);
				break;
			case 8:
				custom = PrefManager.getInt(R.string.keytaps_long8);
				break;
			case 9:
				custom = PrefManager.getInt(R.string.keytaps_long9);
				break;
			}
		}

		// Fullscreen is set again on every command while in_fullscreen is non-zero.
		if (AlApp.in_fullscreen != 0)
			APIWrap.setWrapFullScreen(this, true, false);

		if (isTEXT && PrefManager.useSlideMenu() && slide_menu.isDrawerOpen(slide_list0))
			slide_menu.closeDrawer(slide_list0);

		// while autoscroll runs, most commands are filtered or stop it first
		if (AlApp.SCREEN_MODE == 3) {
			// The mapped command is filtered here, so a tap assigned to 54 stops autoscroll
			// instead of restarting it. Setting custom to 0 matches no case below, so the command
			// is consumed.
			switch (custom) {
			// Pauses autoscroll instead of switching fullscreen.
			case 7:
				CustomAnimate.pauseAS();
				custom = 0;
				break;
			// These run below unchanged without stopping autoscroll.
			case 23:
			case 71:
			case 20:
			case 21:
				break;
			// Even with bit 0x200 set, which stops autoscroll first, the dictionary lookup is not
			// run.
			case 45:
				if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());
				}
				Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
				custom = 0;
				break;
			// During autoscroll 54 ends it; outside autoscroll the same id starts it.
			case 54:
				CustomAnimate.stopAS0();
				setKeepScreen0(isNeedKeepBacklight());
				vis_text.setRecalc(1, -1, flags);
				custom = 0;
				break;
			case 16:
			case 18: // page next
				vis_text.disableNextShift();
				custom = 0;
				break;
			// While autoscrolling, 17 and 19 change speed instead of moving a page.
			case 17:
				CustomAnimate.incASSpeed();
				vis_text.setPaintTuneValue(3);
				custom = 0;
				break;
			case 19:
				CustomAnimate.decASSpeed();
				vis_text.setPaintTuneValue(3);
				custom = 0;
				break;
			// With bit 0x200 set, autoscroll stops and the command still runs below. Otherwise it
			// is refused with a message.
			default:
				if ((PrefManager.getInt(R.string.keyoptuser_custom) & 0x200) != 0) {
					CustomAnimate.stopAS0();
					setKeepScreen0(isNeedKeepBacklight());
					break;
				}
				vis_text.disableNextShift();
				Toast.makeText(this, R.string.message_needstopas, Toast.LENGTH_SHORT).show();
				custom = 0;
				break;
			}
		} else if (AlApp.SCREEN_MODE == 4) {
			custom = 0;
		}

		switch (custom) {
		case 103:
			startActivity(new Intent(this, AlReader3Top.class).putExtra("BOOKS", true));
			break;

		case 96:
			startActivity(new Intent(this, AlReader3Top.class).putExtra("AUTHOR", true));
			break;

		case 97:
			openHelp();
			break;	
			
		// removeDialog first, so showDialog builds the dialog again instead of reusing the cached
		// one.
		case 87:
			removeDialog(21);
			showDialog(21);
			break;	
			
		case 104:
			removeDialog(25);
			showDialog(25);
			break;	
			
		case 90:
			removeDialog(22);
			showDialog(22);
			break;	

		case 92:
			removeDialog(23);
			showDialog(23);
			break;	

		// Bit 0x200000 skips confirmation dialog 11 and exits after 300 ms through handlerRE.
		case 33:
			if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x200000) != 0) {
				handlerRE.postDelayed(mRealExit, 300);
			} else showDialog(11);
			break;

		case 76:
		case 2:
			AlStack.clearPrevPosition();
			startActivityForResult(
					new Intent(this,
							AlApp.is_touch ? AlReader3Options.class : AlReader3Options.class), 13);
			// Set after the options screen is started.
			PrefManager.needRead = true;
			break;

		
		case 71:
			showStartMenu(8195);
			break;	
		case 1:
			showStartMenu(8193);
			break;
		case 41:
		case 3:
			removeDialog(9);
			showDialog(9);
			break;

		case 66: // button panel on/off
			setButtonPanelOnOff();
			vis_text.setRecalc(1, -1, 0);
			break;
		case 55: // status bar on/off
			setStatusBarOnOff();
			vis_text.setRecalc(1, -1, 0);
			break;	

		// Enters autoscroll mode 3 and keeps the screen on; the flags are passed on to the
		// recalculation.
		case 54: // autoscroll
			AlApp.SCREEN_MODE = 3;
			setKeepScreen0(true);
			vis_text.setRecalc(2, -1, flags);
			break;
				
		// The pressed word range goes into fMark0 before the lookup so the marked text matches it.
		case 45:
			AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
			AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			send2Dict(AlApp.linkPressed.lnk, false);
			vis_text.setRecalc(1, -1, 0);
			break;
		case 44:
			if (!AlApp.ourInstance.canEditable()) {
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			} else {
				AlApp.ourInstance.getSourceText(AlApp.linkPressed);
				AlApp.ourInstance.prepareForEdit(AlApp.linkPressed);
				startActivityForResult(new Intent(this, AlReader3Edit.class),
						6);
			}
			break;
                    
		case 68:
			// Zero or fewer favorites shows a message instead of an empty list.
			if (AlApp.ourInstance.getCountFavor() <= 0) {
				Toast.makeText(this, R.string.message_not_favor,
						Toast.LENGTH_SHORT).show();
			} else {
				// Set before opening any screen that can change the position or layout.
				newUpdatePosition = true;
				startActivityForResult(new Intent(this,
						AlReader3GridFavor.class).putExtra("LAST", true),
						11);
			}
			break;
		case 69:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this, AlReader3GridCatalog.class)
					.putExtra("LAST", true), 12);
			break;

		case 37:
			startActivity(new Intent(this, AlReader3Backup.class));
			PrefManager.needRead = true;
			break;//backup

		case 59:
			newUpdatePosition = true;
			startActivityForResult(
					new Intent(this,
							AlReader3GridRecent.class).putExtra("LAST", true),
					7);
			break;

		case 70:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this, AlReader3GridNet.class)
					.putExtra("LAST", true), 14);
			break;

                    
		case 72:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			showDialog(16);
			break;

		case 5:
			AlStack.clearPrevPosition();
			newUpdatePosition = true;

			ProfileManager.changeProfileNext0();
			setBrightnessLevel(0);
			// The profile indicator is shown only when there are more than two profiles.
			if (PrefManager.getCountProfiles() > 2)
				vis_text.setPaintTuneValue(7);
			break;
                    
		case 6:
			if (!AlApp.ourInstance.isContentPresent()) {
				Toast.makeText(this, R.string.message_not_content,
						Toast.LENGTH_SHORT).show();
			} else {
				newUpdatePosition = true;
				if (AlApp.is_touch)
					startActivityForResult(new Intent(this,
							AlReader3TreeContent.class).putExtra("LAST", true),
							3);
				else
					startActivityForResult(new Intent(this,
							AlReader3Content.class).putExtra("LAST", true),
							3);
			}
			break;
                    
		case 49: // gamma
			// Recalculates only when the gamma actually changed; the tune indicator is shown
			// either way.
			if (ProfileManager.incGamma())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(5);
			break;
                    
		case 50: // gamma
			if (ProfileManager.decGamma())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(5);
			break;
                    
		case 51: // bold
			if (ProfileManager.incWeight())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(4);
			break;
                    
		case 52: // bold
			if (ProfileManager.decWeight())
				vis_text.setRecalc(1, -1, 0);
			vis_text.setPaintTuneValue(4);
			break;
                    
		case 78: // tunecolor
			if (!AlApp.ourInstance.canChangeTune()) {
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			} else {
				// Position is stored before the dialog opens.
				AlApp.ourInstance.setBookPosition(1);
				removeDialog(20);
				showDialog(20);
			}
			break;
            
		case 38:
			backlightONOFF();
			break;

		case 39:
			lockTouch();
			break;
			
		case 40: // prior prof
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			ProfileManager.changeProfilePrev0();
			setBrightnessLevel(0);
			if (PrefManager.getCountProfiles() > 2)
				vis_text.setPaintTuneValue(7);
			break;

		case 14:
			// Recalculates only when the size changed. The tune indicator is shown even at a
			// limit.
			if (ProfileManager.incFont()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(2);
			break;
		case 56: // font width
			if (ProfileManager.incWidth()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(8);
			break;

		case 57: // font width
			if (ProfileManager.decWidth()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(8);
			break;

		case 93: // next font
			ProfileManager.setFontName(0, AlFont.setNextFont(ProfileManager.getFontName(0)));
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(11);
			break;
		
		case 15:
			if (ProfileManager.decFont()) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				AlFont.reCreateAll();
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(2);
			break;
                    
		case 29:
			if (ProfileManager.incInterline(false)) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(6);
			break;
                    
		case 28:
			if (ProfileManager.incInterline(true)) {
				AlStack.clearPrevPosition();
				newUpdatePosition = true;
				vis_text.setRecalc(8, -1, 0);
			}
			vis_text.setPaintTuneValue(6);
		break;
        
		case 79:
			setRotateScreen(4);
			break;
			
		case 80:
			setRotateScreen(5);
			break;
			
		case 81:
			setRotateScreen(6);
			break;
			
		case 82:
			setRotateScreen(7);
			break;
			
		case 102:
			setRotateScreen(0);
			break;
			
		case 22:
			newUpdatePosition = true;

			// If rotation cannot be set here, dialog 4 is shown instead.
			if (!setRotateScreen(-1)) showDialog(4);
			break;

		case 16:
			vis_text.setRecalc(3, -1, 0);
			break;

		case 18:
			vis_text.setRecalc(5, -1, 0);
			break;
			
		case 17:
			vis_text.setRecalc(2, -1, flags);
			break;
			
		case 19:
			vis_text.setRecalc(4, -1, flags);
			break;
			
		case 4:
				// Mode 2 uses recalc 11; every other mode uses 10.
				vis_text.setRecalc(
						AlApp.SCREEN_MODE != 2 ? 10 : 11, -1, 0);
			break;
			
		case 73:
			if (!AlApp.ourInstance.canChangeCodePage())
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			else {
				AlApp.ourInstance.setBookPosition(1);
				removeDialog(0);
				showDialog(0);
			}
			break;

		case 63:
			if (AlApp.ourInstance.isBookOpened() != 2
					|| AlApp.ourInstance.getCountBookmark0() <= 0) {
				Toast.makeText(this, R.string.message_not_bookmark,
						Toast.LENGTH_SHORT).show();
			} else {
				newUpdatePosition = true;
				startActivityForResult(new Intent(this,
						AlReader3ReadBookmark.class).putExtra("LAST", AlApp.main_book.getActiveFormat().getFullName()),
						10);
			}
			break;
                    
		case 42:
			mAsyncTaskManager.setupTask(new Task(16), null);
			break;
                    
		case 43:
			mAsyncTaskManager.setupTask(new Task(17), null);
			break;
                    
		case 46:
			// Toggles between modes 1 and 0; any other mode goes to 1.
			AlApp.SCREEN_MODE = AlApp.SCREEN_MODE != 1 ? 1 : 0;
			if (!AlApp.is_touch) {
				// Without touch, the first word is selected so the keys have a starting point.
				AlApp.main_calc.selectFirstWord();
				vis_text.setRecalc(1, -1, 0);
			}
			vis_background.invalidate();
			break;
		case 8:
			startActivityForResult(new Intent(this,
					AlReader3FileInfo.class),
					4);
			break;

		case 20:
			// If the brightness step fails, dialog 3 is shown instead of the indicator.
			if (!setBrightnessLevel(2)) showDialog(3);
			else vis_text.setPaintTuneValue(1);
			break;
                    
		case 21:
			if (!setBrightnessLevel(3)) showDialog(3);
			else vis_text.setPaintTuneValue(1);
			break;
                    
		case 30:
			// Sends the home screen to the front; this activity is not finished.
			Intent a = new Intent("android.intent.action.MAIN");
			a.addCategory("android.intent.category.HOME");
			a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AlApp.ourInstance.startActivity(a);
			break;
                    
		case 11:
			AlApp.ourInstance.goNextContent();
			break;

		case 12:
			AlApp.ourInstance.goPrevContent();
			break;
                    
		case 9:
			vis_text.setRecalc(6, 0, 0);
			break;
                    
		case 10:
			vis_text.setRecalc(9, 0, 0);
			break;
                    
		case 31:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			removeDialog(5);
			showDialog(5);
			break;
                    
		case 32:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			removeDialog(6);
			showDialog(6);
			break;
                    
		case 64:
		case 61:
			// 61 and 64 both open the bookmark editor; only 61 also stores the pressed word range.
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			Intent intent = new Intent(AlReader3Activity.this,
					AlReader3Bookmark.class);
			intent.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
			if (custom == 61) {
				AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
				AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
			}
			startActivityForResult(intent, 9);
			break;
                    
		case 75:
			int userVal = PrefManager.getInt(R.string.keyoptuser_custom2);
			// Toggles the low two bits between 2 and 0. For example, 7 becomes 6 and 6 becomes 4.
			// Any other low value (0, 1 or 3) becomes 2.
			if ((userVal & 0x3) == 2) userVal &= ~0x3;
			else userVal = (userVal & ~0x3) | 2;
			PrefManager.setInt(R.string.keyoptuser_custom2, userVal);

			vis_text.setPaintTuneValue(9);
			break;
                    
		case 105:
			// The current position is saved before switching; a null name means the previous book
			// could not be found.
			AlApp.ourInstance.setBookPosition(1);
			String s = AlApp.openPrevBook();
			if (s == null) {
				Toast.makeText(AlApp.main_activity,
						getResources().getString(R.string.message_cant_read_prev_book),
						Toast.LENGTH_SHORT).show();
			} else {
				mAsyncTaskManager.setupTask(
						new Task(1), s);
			}
			break;
                    
		case 60:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			Intent intent2 = new Intent(AlReader3Activity.this,
					AlReader3Cite.class);
			intent2.putExtra("text", AlApp.ourInstance.getWorkText(AlApp.linkPressed));
			startActivityForResult(intent2, 8);
			break;
			
		case 53:
			// Only books inside an archive start task 19.
			if (AlApp.ourInstance.currentBookIsArchive())
				mAsyncTaskManager.setupTask(
						new Task(19), null);

			else
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			break;

		case 24:
			vis_text.setRecalc(12, -1, 0);
			break;

		case 25:
			vis_text.setRecalc(13, -1, 0);
			break;
			
		case 26:
			vis_text.setRecalc(14, -1, 0);
			break;
			
		case 27:
			vis_text.setRecalc(15, -1, 0);
			break;
                    
		case 13:
			if (!AlApp.ourInstance.canViewSource()) {
				Toast.makeText(this, R.string.command_unsupportedforbook,
						Toast.LENGTH_SHORT).show();
			} else {
				Intent p = new Intent(this, AlSrcView.class);
				startActivity(p);
			}
			break;
			
		case 7:
			newUpdatePosition = true;
			setFullScreen(AlApp.in_fullscreen == 0, true);
			break;
			
		case 23:
			showStartMenu(0);
			break;

		case 83:
			// Interline presets: 83 sets 0, 84 sets 6, 85 sets 16.
			ProfileManager.setInterline(0);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(6);
			break;
                    
		case 84:
			ProfileManager.setInterline(6);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(6);
			break;
                    
		case 85:
			ProfileManager.setInterline(16);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			vis_text.setPaintTuneValue(6);
			break;
                    
		case 98:
			ProfileManager.toggleItalic();
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;
                    
		case 86:
			ProfileManager.toggleBold();
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;
                    
		case 74:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			// Task 30 runs only when both the favor name and the file name are non-null.
			String[] params0 = new String[2];
			params0[0] = AlApp.ourInstance.getFavorName();
			params0[1] = AlApp.ourInstance.getOpenFileName();
			if (params0[0] != null && params0[1] != null)
				mAsyncTaskManager.setupTaskArr(new Task(30), params0);
			break;

		case 77:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			String openFileName = AlApp.ourInstance.getOpenFileName();
			Intent props = new Intent(this, AlReader3Properties.class);
			props.putExtra("LAST", openFileName);
			props.putExtra("NA", true);
			startActivity(props);
			break;
                    
		case 99:
			ProfileManager.toggleMargins(1);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			break;
                    
		case 100:
			ProfileManager.toggleMargins(2);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			break;
                    
		case 101:
			ProfileManager.toggleMargins(3);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			vis_text.setRecalc(8, -1, 0);
			break;
                    
		case 88:
		case 89:
			// 88 sets one page and 89 sets two pages.
			ProfileManager.setTwoPage(custom==89);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;
                    
		case 95:
			// Turns two pages on when the column count is 0, and off otherwise.
			ProfileManager.setTwoPage(ProfileManager.isTwoColumn() == 0);
			AlStack.clearPrevPosition();
			newUpdatePosition = true;
			AlFont.reCreateAll();
			vis_text.setRecalc(8, -1, 0);
			break;

		case 91:
			// 91 and 106 start speech with a different flag. On success the screen is allowed to
			// turn off; on failure only a message is shown.
			if (TTSData.startTTS(this, true))
				setKeepScreen0(false);
			else
				Toast.makeText(
						this,
						getResources().getString(R.string.error_init_tts),
						Toast.LENGTH_SHORT).show();
			break;
		
		case 106:
			if (TTSData.startTTS(this, false))
				setKeepScreen0(false);
			else
				Toast.makeText(
						this,
						getResources().getString(R.string.error_init_tts),
						Toast.LENGTH_SHORT).show();
			break;

		case 62:
			addShortcutBook();
			break;
                    
		case 67:
			newUpdatePosition = true;
			startActivityForResult(new Intent(this,
					AlReader3GridOpenFile.class).putExtra("LAST", true),
					0);
			break;
			
		case 65:
			if (AlApp.ourInstance.isBookOpened() != 2) break;
			String q = AlApp.ourInstance.getWorkText(AlApp.linkPressed);
			if (q != null) {
				// Caps the text at 128 characters plus an ellipsis, so 200 characters become 129.
				if (q.length() > 128)
					q = q.substring(0, 128) + "\u2026";
				// Bit 0x800000 also adds a marker over the pressed word before the task runs.
				if ((PrefManager.getInt(
						R.string.keyoptuser_custom) & 0x800000) != 0) {
					AlApp.addMarker(AlApp.linkPressed.word_start0, AlApp.linkPressed.word_end0, true);
					vis_text.setRecalc(1, -1, 0);
				}
				mAsyncTaskManager.setupTask(new Task(22),
						q);
			}
			break;
                              
		default:
			break;

		}

		return true;
	}

}
