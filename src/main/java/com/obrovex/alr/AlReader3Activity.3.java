package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;
import com.onyx.android.sdk.device.DeviceInfo;

import fi.harism.curl.CurlView;

import java.io.File;

public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

    public static boolean batteryCharge;
    public static int batteryLevel = 100;
    private AsyncTaskManager mAsyncTaskManager;
    private SlideAdapter slide_adapter;
    protected ListView slide_list02;
    private BrightLayout vis_all0;
    private LinearLayout vis_all1;
    private LinearLayout vis_button;
    public AlHeaderClick vis_headerL;
    public MyTextView vis_headerT;
    private MyTextView vis_page;
    private MyTextView vis_percent;
    private AlProgressLine vis_progress;
    public AlStatusClick vis_status;
    private MyTextView vis_statuschapter;
    AlView vis_text;
    private MyTextView vis_time;
    public CurlView glsfv = null;
    private int old_info_pos = -1;
    private int old_info_all = -1;
    private boolean newUpdatePosition = true;
    private Time statusTime = new Time(Time.getCurrentTimezone());
    private long lastUserTapTime = 0L;
    private Menu myMenu = null;
    public AlCustomMenu2 customMenu = null;

    // reads the synchronized position from the network, then applies it on the UI thread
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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
            newUpdatePosition = true;
            setFullScreen(AlApp.in_fullscreen == 1, false);
		}
	}	

	public boolean isNeedKeepBacklight() {
		if (AlApp.SCREEN_MODE == 4) return false;
        if (PrefManager.isNeedWhiteTheme()) {
            return AlApp.SCREEN_MODE == 3 ||
                    AlApp.SCREEN_MODE == 4;
        }
        int ti0 = PrefManager.getKeepBacklight0();
		// A stored 255 is widened to 99999 minutes before the timeout check. A stored 0 turns the
		// timeout keep-on off.
		if (ti0 == 255) ti0 = 99999;
		
		// The && operators bind tighter than ||, so mode 3 alone keeps the light on. Otherwise all
		// three must hold: charging or above 5% battery, a non-zero setting, and a last tap within
		// ti0 minutes.
		return (AlApp.SCREEN_MODE == 3) ||
                (((batteryCharge) || (batteryLevel > 5)) && (ti0 != 0))
                && ((System.currentTimeMillis()-lastUserTapTime) < (long) (ti0*(60*1000)));
	}
	
	private boolean stateWakeLock = false;
	/**
	 * stateWakeLock mirrors the window flag, so the flag is added or cleared only on a real
	 * change.
	 */
	public void setKeepScreen0(boolean need) {
		if (need) {
			if (!stateWakeLock) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stateWakeLock = true;
			}
		} else {
			if (stateWakeLock) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stateWakeLock = false;
			}
		}
	}
	
    public void onNewPosition(int pos, int book_size) {
        if (!PrefManager.isEink0()) {
            statusTime.setToNow();
            String st = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
            vis_time.setText(st);

            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setTimeInfo(st);
        }

        // newUpdatePosition forces a full redraw after focus, configuration or resume changes even
        // when the position is unchanged.
        if ((old_info_pos != pos) || (old_info_all != book_size)|| (newUpdatePosition))
		{
			old_info_pos = pos;
			old_info_all = book_size;
            newUpdatePosition = false;

            // On e-ink the clock is refreshed only here, when the position changes. A clock tick
            // alone does not repaint it.
            if (PrefManager.isEink0()) {
                statusTime.setToNow();
                String st = String.format("%02d:%02d", statusTime.hour, statusTime.minute);
                vis_time.setText(st);

                if (PrefManager.useSlideMenu() && slide_adapter != null)
                    slide_adapter.setTimeInfo(st);
            }

            // An empty book shows 0 instead of dividing by zero. For example, pos 2500 of 10000
            // gives "25.00%".
            String st = String.format("%.2f%%", book_size > 0 ? (float) 100.0f * pos / book_size :  0);
			vis_percent.setText(st);
			
			vis_progress.setProgress(pos, book_size);

            int ps = getPageSize();

            // With pos 2500, a book of 10000 and a page size of 1024, this shows "3/10".
            st = String.format("%d/%d", pos/ps +1, book_size/ps +1);

			vis_page.setText(st);

            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setPageInfo(st);

            // 0x40 is always added for the header line. 128 is added on odd pages, where pos/ps is
            // odd.
            String s = AlApp.ourInstance.getHeaderInfo(pos, ps, PrefManager.getInt(R.string.keyscreen_headerinfo)|0x40
            |(((pos/ps)&1) != 0 ? 128 : 0));
            if (s == null)
                vis_headerT.setText(null);
            else
                vis_headerT.setText(s);

            s = AlApp.ourInstance.getHeaderInfo(pos, ps, PrefManager.getInt(R.string.keyscreen_statusinfo)|(((pos/ps)&1) != 0 ? 128 : 0));
            if (s == null)
                vis_statuschapter.setText(null);
            else
                vis_statuschapter.setText(s);

            if (PrefManager.useSlideMenu() && slide_adapter != null)
                slide_adapter.setBookInfo(AlApp.ourInstance.getSlideBookInfo(pos, ps));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display metrics are refreshed before the two-page layout is reloaded.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);
        ProfileManager.reloadTwoPage();

        APIWrap.setMenuColor(this, myMenu, true);
        APIWrap.invalidateMenu(this);

        newUpdatePosition = true;

        if (customMenu != null)
            customMenu.changeColumnCount();
    }

    @Override
    public void onUserInteraction() {
        // This time drives the backlight timeout in isNeedKeepBacklight.
        lastUserTapTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {

        removeDialog(9);
        removeDialog(5);
        TTSData.isShow = false;

        closeStartMenu();
        AlApp.ourInstance.setBookPosition(1);
		CustomAnimate.stopAS0();
		setKeepScreen0(false);
		PrefManager.write_all();

        // Unregistering throws if the receiver is not registered, so failures are only logged.
        try {
            unregisterReceiver(getBatteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The time receiver is registered only without the white theme, so the same test
            // guards its removal.
            if (!PrefManager.isNeedWhiteTheme())
                unregisterReceiver(getTimeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        vis_progress.resetProgress();

        AlApp.main_sync0.setNeedTrue();
        if (AlApp.isDevice0() == 8) {
            try {
                DeviceInfo.currentDevice.showSystemStatusBar(this);
            } catch (Exception e) {
            }
        }

        super.onPause();

        if (glsfv != null) glsfv.onPause();

        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch(permsRequestCode){
            case 1000:

                // An empty result means the request was cancelled, and then neither dialog is
                // shown.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        showDialog(27);
                    else
                        showDialog(28);
                }
                break;
        }
    }

    @Override
    public void onResume() {
		super.onResume();

        TTSData.isShow = true;

        APIWrap.verifyLocale(this);

        AlMarker.clear(AlApp.fMark0);

        if (AlApp.SCREEN_MODE != 4)
            AlApp.SCREEN_MODE = 0;

        if (AlApp.ourInstance.isBookOpened() == 2) {
            AlApp.main_sync0.setNeed(true);
        } else {
            AlApp.main_sync0.setNeed(false);
        }

        // 255 starts loading the last book through Task(2).
        if (AlApp.ourInstance.isBookOpened() == 255) {
            Log.e("onResume load last book", AlApp.shtampTime());
            mAsyncTaskManager.setupTask(new Task(2), null);
        }

		newUpdatePosition = true;		
		
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);

        // The catalog is read before and after the preferences reload to detect a change of
        // directory.
        String oldDir = PrefManager.getString(R.string.keymain_catalog);

        PrefManager.read_all(false);

        String newDir = PrefManager.getString(R.string.keymain_catalog);

        // Flag 33554432 puts the status bar first and the header last. Views are swapped only when
        // the first child is the wrong one.
        if (PrefManager.getScreenFlag(33554432)) {
            if (vis_all1.getChildCount() > 0 && vis_all1.getChildAt(0) != vis_status) {
                vis_all1.removeView(vis_status);
                vis_all1.removeView(vis_headerL);
                vis_all1.addView(vis_status,0);
                vis_all1.addView(vis_headerL);
            }
        } else {
            if (vis_all1.getChildCount() > 0 && vis_all1.getChildAt(0) != vis_headerL) {
                vis_all1.removeView(vis_status);
                vis_all1.removeView(vis_headerL);
                vis_all1.addView(vis_headerL, 0);
                vis_all1.addView(vis_status);
            }
        }

		// setFlags with a zero value clears the hardware acceleration flag.
		if (AlApp.IS_API >= 11) {    if (APIWrap.isHardware0)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        else
            getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
		
		ProfileManager.reinit0();
		
		
		if ((PrefManager.getInt(R.string.keyoptuser_image)&(0x400)) != 0)
			vis_headerT.setLine(true);
		else
			vis_headerT.setLine(false);		

        // The timeout restarts from the resume, and it must be set before the keep-screen check
        // below.
        lastUserTapTime = System.currentTimeMillis();
		
        setKeepScreen0(isNeedKeepBacklight());

        IntentFilter ifr = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(getBatteryReceiver, ifr);
        ifr = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        ifr.addDataScheme("file");

        if (!PrefManager.isNeedWhiteTheme())
            registerReceiver(getTimeReceiver,new IntentFilter(Intent.ACTION_TIME_TICK));


        AlApp.ourInstance.resetTextBuffer();


		// -1 means full screen has not been set yet, so main flag 1 decides.
		if (AlApp.in_fullscreen == -1)  {
			if (PrefManager.getMainFlag(1)) setFullScreen(true, true); else setFullScreen(false, true);
		} else
			setFullScreen(AlApp.in_fullscreen == 1, true);
		setVisibleElements();

        APIWrap.setMenuColor(this, myMenu, true);
        APIWrap.invalidateMenu(this);


        // обновление меню
        if (PrefManager.useSlideMenu() && slide_list02 != null)
            ((BaseAdapter) slide_list02.getAdapter()).notifyDataSetChanged();

        vis_text.updateEink();
        vis_text.setRecalc(8, -1, 0);
		setBrightnessLevel(0);
        APIWrap.setOnResume(this, false);

		if (AlApp.isDevice0() == 0 && PrefManager.getMainFlag(4)) {
			WindowManager.LayoutParams wmlp = getWindow().getAttributes();
			// buttonBrightness is set by reflection, and a missing field is ignored.
			try {
                wmlp.getClass().getField("buttonBrightness").set(wmlp, 0);
			} catch (Exception e) {}
			getWindow().setAttributes(wmlp);
		}
        if (AlApp.main_sync0.isNeed()) {
            // The low two bits of custom2 choose the sync source: 1 reads a file, and 2 reads the
            // network in the background.
            switch ((PrefManager.getInt(R.string.keyoptuser_custom2)&0x3)) {
                case 1:
                    AlApp.ourInstance.readSyncFile();
                    // -1 means no newer position was found, so no dialog is shown.
                    if (AlApp.main_sync0.getNewPos() != -1)
                        showDialog(10);
                    break;
                case 2:
                    Log.e("SYNC READ", "OnResume");
                    new SyncPositionTask().execute("");
                    break;
            }
        }

        // A changed catalog that is missing, not writable or not a directory triggers dialog 18.
        if (oldDir != null && newDir != null && !oldDir.contentEquals(newDir)) {

            File f = new File(newDir);
            if (!f.exists() || !f.canWrite() || !f.isDirectory())
                showDialog(18);
        }

        if (glsfv != null) {
            glsfv.onResume();
            glsfv.setTapsEnable(true);
            // The curl view is shown only when the high nibble of the animator is 0x80.
            glsfv.setVisibility((PrefManager.getAnimator() &0xf0) == 128 ? View.VISIBLE : View.GONE);
        }
        if (PrefManager.useSlideMenu() && slide_adapter != null)
            slide_adapter.activateState(0);
    }
	
	private final void lockTouch() {
		try {
			String s;
			if (AlApp.lock_touch) {
				AlApp.lock_touch = false;
				s = AlApp.main_resource.getString(R.string.command_lock_touch_message_off);
			} else {
				AlApp.lock_touch = true;
				s = AlApp.main_resource.getString(R.string.command_lock_touch_message_on);
			}
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
            Log.e("brightness on-off", "not set");
    	}
	}
	
	private final void backlightONOFF() {
        if (AlApp.isDevice0() != 0) return;

		try {
            String s;

			int lv = ProfileManager.getBrigthness();

			// Bit 31 marks manual brightness as on, and the low 16 bits keep the level. Turning
			// off runs mode 4 while the bit is still set, then clears it.
			if ((lv&0x80000000) == 0) {
                ProfileManager.setBrigthness(lv&0xffff | 0x80000000);
                s = AlApp.main_resource.getString(R.string.command_backlight_message_on);
				setBrightnessLevel(0);
			} else {
				setBrightnessLevel(4);
                ProfileManager.setBrigthness(lv&0xffff);
                s = AlApp.main_resource.getString(R.string.command_backlight_message_off);
			}

			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e("brightness on-off", "not set");
        }
	}
	
	/**
	 * need_change 2 steps brightness up, 3 steps it down, and 4 hands control back to the system
	 * level. Any other value reapplies the stored level. The result is false only when a step is
	 * asked while bit 31 of the stored brightness is clear.
	 */
	private boolean setBrightnessLevel(int need_change) {
		if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
		
			if (AlApp.is_backlight) {
                if (need_change == 2 || need_change == 3) {
                    APIWrap.setOnyxBacklight(this, (need_change == 2));
                    return true;
                }
			}
			return true;
		}
        if (AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
			if (need_change == 2 || need_change == 3) {
                APIWrap.setTexetBacklight(this, (need_change == 2));
			}
			return true;
		}
        if (AlApp.isDevice0() != 0) return true;

        try {
			int brightness;
			int brightnessLight = 0;
			WindowManager.LayoutParams lp = getWindow().getAttributes();

            if (AlApp.IS_API >= 8 && AlApp.isDevice0() == 0) {
                APIWrap.setBtnBright(lp, PrefManager.getMainFlag(4));
            }
            int ti = ProfileManager.getBrigthness();

			boolean isExtendedBrightness = (((PrefManager.getInt(R.string.keyoptuser_custom2)&(0x200000)) == 0) ? true : false);
			
			if ((ti&0x80000000) == 0) {
				if (need_change != 2 && need_change != 3) {
					lp.screenBrightness = -1.0f;
					getWindow().setAttributes(lp);
					vis_all0.setBright(0);
                    if (glsfv != null) glsfv.setProgrammShadow(brightnessLight);
				} else
					return false;
			} else {
                // In slide mode the level sits in bits 8-15 and is held to 30..200, with anything
                // below 30 read as 150. Otherwise it is a 0..7 index in the low three bits.
                int brlevel = (ProfileManager.isBrightnessSlide()) ? (ti>>8)&255: ti&7;

                if (ProfileManager.isBrightnessSlide()) {
                    if (brlevel < 30) brlevel = 150;
                    if (brlevel > 200) brlevel = 200;
                }
                int oldlevel = brlevel;
				if (need_change == 2) {
                    if (ProfileManager.isBrightnessSlide()) {
                        brlevel = ProfileManager.getValidNextBackLight(brlevel, isExtendedBrightness);
                    } else {
                        // step up to the next level with a different real brightness
                        while (brlevel < 7) {
                            brlevel++;
                            if (PrefManager.getRealBright(oldlevel) != PrefManager.getRealBright(brlevel))
                                break;
                        }
                        if (PrefManager.getRealBright(oldlevel) == PrefManager.getRealBright(brlevel))
                            brlevel = oldlevel;
                    }
				} else if (need_change == 3) {
                    if (ProfileManager.isBrightnessSlide()) {
                        brlevel = ProfileManager.getValidPrevBackLight(brlevel, isExtendedBrightness);
                    } else {
                        // step down to the previous level with a different real brightness
                        while (brlevel > 0) {
                            brlevel--;
                            if (PrefManager.getRealBright(oldlevel) != PrefManager.getRealBright(brlevel))
                                break;
                        }
                        if (PrefManager.getRealBright(oldlevel) == PrefManager.getRealBright(brlevel))
                            brlevel = oldlevel;
                    }
                }
				
				if (brlevel != oldlevel)
					ProfileManager.setBrigthness(0x80000000 | (ProfileManager.isBrightnessSlide() ? brlevel << 8 : brlevel));

                // Below 100 the missing part becomes a shadow overlay, but only when bit 0x200000
                // of custom2 is clear. The window brightness is then (level-100)/100, so level 150
                // gives 0.50.
                if (ProfileManager.isBrightnessSlide()) {
                    if (brlevel < 100) brightnessLight = 100-brlevel;
                    if (!isExtendedBrightness) brightnessLight = 0;
                    if (brlevel > 200) brlevel = 200;
                    if (brlevel < ProfileManager.getMinSlideBacklight()) brlevel = ProfileManager.getMinSlideBacklight();

                    brlevel -= 100;
                    lp.screenBrightness = (brlevel)  / 100.0f;

                } else {

                    // The real value packs the brightness in bits 0-4 and the shadow level in bits
                    // 5-7. Raw 0 becomes 1, 30 and 31 are capped at 28, and 29 is kept apart.
                    ti = PrefManager.getRealBright(brlevel);
                    brightnessLight = (ti >> 5) & 7;

                    if ((ti & 0x1f) == 29)
                        brightness = 29;
                    else if ((ti & 0x1f) > 28)
                        brightness = 28;
                    else
                        brightness = (ti & 0x1f) == 0 ? 1 : ti & 31;

                    // For example, raw 5 gives 0.05, 11 gives (11-8)/20 = 0.15, 28 gives 1.0, and
                    // 29 is pinned to 0.12.
                    if (brightness <= 10) {
                        lp.screenBrightness = brightness / 100.0f;
                    } else {
                        if (brightness == 29)
                            lp.screenBrightness = 0.12f;
                        else
                            lp.screenBrightness = (brightness - 8) / 20.0f;
                    }
                }
				
				// Mode 4 drops the overlay and shadow and sets -1, which leaves the screen at the
				// system brightness.
				if (need_change != 4) {

					vis_all0.setBright(brightnessLight);
                    if ((PrefManager.isEink0() && AlApp.isDevice0() != 0) || vis_button.getVisibility() !=  View.VISIBLE)
                        ;
                    else
                        vis_button.invalidate();
                    APIWrap.setActionBright(this);

                    if (glsfv != null) {
                        if (brightnessLight > 0) {
                            if (!ProfileManager.isBrightnessSlide()) {
                                // The discrete shadow levels 1..7 map to this fixed table. Slide
                                // levels of 1..100 scale to 0..255, so 40 gives 102.
                                switch (brightnessLight) {
                                    case 1:
                                        brightnessLight = 12;
                                        break;
                                    case 2:
                                        brightnessLight = 25;
                                        break;
                                    case 3:
                                        brightnessLight = 43;
                                        break;
                                    case 4:
                                        brightnessLight = 64;
                                        break;
                                    case 5:
                                        brightnessLight = 89;
                                        break;
                                    case 6:
                                        brightnessLight = 128;
                                        break;
                                    case 7:
                                        brightnessLight = 169;
                                        break;
                                    default:
                                        brightnessLight = 0;
                                        break;
                                }
                            } else
                                brightnessLight = (int) (brightnessLight * 2.55);
                        } else
                            brightnessLight = 0;


                        glsfv.setProgrammShadow(brightnessLight);
                    }
                } else {
                    vis_all0.setBright(0);
                    if ((PrefManager.isEink0() && AlApp.isDevice0() != 0) || vis_button.getVisibility() !=  View.VISIBLE)
                        ;
                    else
                        vis_button.invalidate();
                    APIWrap.setActionBright(this);

                    if (glsfv != null) glsfv.setProgrammShadow(0);
                    lp.screenBrightness = -1.0f;
                }
				getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
            Log.e("brightness", "not set");
        }
		return true;
	}

	/**
	 * Sizes 9..12 are fixed choices. Anything else uses the calculated size, falling back to 1024,
	 * so the result is never below 1 and is safe as a divisor.
	 */
	public int getPageSize() {
        int p = PrefManager.getInt(R.string.keymain_pagesize);
        switch (p) {
            case 9:
                return 512;
            case 10:
                return 1024;
            case 11:
                return 2*1024;
            case 12:
                return 4*1024;
        }
        p = AlApp.main_calc.getPageSize();
        return p >= 1 ? p : 1024;
    }

}
