package com.obrovex.alr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;
import com.onyx.android.sdk.device.EpdController;

public class AlReader3Activity extends Activity
  implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

  private LinearLayout vis_all1;
  public    ClockFrame vis_background;

  public    AlStatusClick vis_status;

  private BrightLayout vis_all0;


  public MyTextView vis_headerT;

  private MyTextView vis_page;
  private MyTextView vis_percent;
  private MyTextView vis_time;
  private MyTextView vis_battery;
  private MyTextView vis_as;
  private MyTextView vis_statuschapter;

  public    AlHeaderClick vis_headerL;

  private ImageView vis_btn01;
  private ImageView vis_btn2;
  private ImageView vis_btn3;
  private ImageView vis_btn4;
  private ImageView vis_btn5;
  private ImageView vis_btn6;
  private ImageView vis_btn7;
  private ImageView vis_btn8;
  private ImageView vis_btn9;

  private ImageView slide_btn1;
  private ImageView slide_btn2;
  private ImageView slide_btn3;
  private ImageView slide_btn4;
  public  ImageView slide_btn5;
  public  ImageView slide_btn6;

  private AlProgressLine vis_progress;

  private LinearLayout vis_button;
  private HorizontalScrollView vis_hsv;
  private int backcolorold = -1;

  AlView vis_text;

  private boolean newUpdatePosition = true;

  public void onChangeProfile() {
    AlFont.reCreateAll();

    int tmpxx = ProfileManager.getColor(7, true);

    vis_headerT.setTextColor(tmpxx);
    vis_page.setTextColor(tmpxx);
    vis_percent.setTextColor(tmpxx);
    vis_as.setTextColor(tmpxx);
    vis_battery.setTextColor(tmpxx);
    vis_time.setTextColor(tmpxx);
    vis_statuschapter.setTextColor(tmpxx);
    setStatusSize();

    tmpxx = ProfileManager.getColor(1, false);
    // OR-ing 0xff000000 forces full opacity whatever alpha the stored value has. For example,
    // 0x336699 becomes 0xff336699.
    vis_hsv.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
    vis_button.setBackgroundColor(0xff000000 | PrefManager.getMenuBackColor());
    APIWrap.setFilterToolbar(vis_btn01);
    APIWrap.setFilterToolbar(vis_btn2);
    APIWrap.setFilterToolbar(vis_btn3);
    APIWrap.setFilterToolbar(vis_btn4);
    APIWrap.setFilterToolbar(vis_btn5);
    APIWrap.setFilterToolbar(vis_btn6);
    APIWrap.setFilterToolbar(vis_btn7);
    APIWrap.setFilterToolbar(vis_btn8);
    APIWrap.setFilterToolbar(vis_btn9);

    if (PrefManager.useSlideMenu()) {
      APIWrap.setFilterToolbar(slide_btn1);
      APIWrap.setFilterToolbar(slide_btn2);
      APIWrap.setFilterToolbar(slide_btn3);
      APIWrap.setFilterToolbar(slide_btn4);
      APIWrap.setFilterToolbar(slide_btn5);
      APIWrap.setFilterToolbar(slide_btn6);
    }

    vis_all0.setBackgroundColor(tmpxx);

    boolean replace_background = true;
    int back_picture = ProfileManager.useBackgroundType0();

    // the low byte selects the background mode
    switch (back_picture & 0xff) {
      // Mode 0 has no picture. All drawables are cleared and vis_all1 shows the plain profile
      // color.
      case 0:
        vis_all1.setBackgroundDrawable(null);
        vis_text.setBackgroundDrawable(null);
        vis_headerL.setBackgroundDrawable(null);
        vis_status.setBackgroundDrawable(null);
        vis_headerL.setBackgroundColor(Color.TRANSPARENT);
        vis_status.setBackgroundColor(Color.TRANSPARENT);
        vis_background.setBackgroundColor(Color.TRANSPARENT);

        vis_all1.setBackgroundColor(tmpxx);
        break;

      // Modes 4 and 5 stretch one picture behind the whole reading area and leave the header and
      // status transparent.
      case 4:
      case 5:
        vis_headerL.setBackgroundColor(Color.TRANSPARENT);
        vis_status.setBackgroundColor(Color.TRANSPARENT);
        vis_background.setBackgroundColor(Color.TRANSPARENT);
        vis_all1.setBackgroundColor(Color.TRANSPARENT);

        vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
        vis_text.setBackgroundDrawable(null);
        vis_headerL.setBackgroundDrawable(null);
        vis_status.setBackgroundDrawable(null);


        break;

      // Modes 6 and 7 layer the back picture on vis_all1 under the main picture on vis_background.
      // Header and status pictures are applied only when they exist.
      case 6:
      case 7: {
        vis_all1.setBackgroundDrawable(null);
        vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundBackPicture());

        vis_headerL.setBackgroundColor(Color.TRANSPARENT);
        vis_status.setBackgroundColor(Color.TRANSPARENT);
        vis_background.setBackgroundColor(Color.TRANSPARENT);

        if (ProfileManager.getBackgroundPicture() != null) {
          vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
        }

        Drawable tmpd1;
        if ((tmpd1 = ProfileManager.getBackgroundHeaderPicture()) != null) {
          vis_headerL.setBackgroundDrawable(tmpd1);
        }
        if ((tmpd1 = ProfileManager.getBackgroundStatusPicture()) != null) {
          vis_status.setBackgroundDrawable(tmpd1);
        }
        vis_background.setPadding(0, 0, 0, 0);
        vis_status.setPadding(0, 0, 0, 0);
        vis_headerL.setPadding(0, 0, 0, 0);
        vis_button.setPadding(0, 0, 0, 0);
        break;
      }

      default:
        // The second byte must equal exactly 1. For example, 0x0105 takes this branch, but 0x0205
        // and 0x0005 go to the else branch.
        if ((back_picture & 0xff00) == 0x100) {
          vis_all1.setBackgroundDrawable(null);
          vis_text.setBackgroundDrawable(null);
          vis_headerL.setBackgroundDrawable(null);
          vis_status.setBackgroundDrawable(null);
          vis_headerL.setBackgroundColor(Color.TRANSPARENT);
          vis_status.setBackgroundColor(Color.TRANSPARENT);
          vis_background.setBackgroundColor(Color.TRANSPARENT);
          vis_all1.setBackgroundColor(tmpxx);

          if (ProfileManager.getBackgroundPicture() != null) {
            vis_all1.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
            Drawable tmpd1 = ProfileManager.getBackgroundBackPicture();
            if (tmpd1 != null)
              vis_all0.setBackgroundDrawable(tmpd1);
          } else {
            Drawable tmpd1 = ProfileManager.getBackgroundBackPicture();
            if (tmpd1 != null)
              vis_all1.setBackgroundDrawable(tmpd1);
          }

        } else {
          Drawable tmpd1 = null;

          // replace_background is always true here. It only becomes false when no back picture
          // exists, and the solid color below then replaces it.
          if (replace_background) tmpd1 = ProfileManager.getBackgroundBackPicture();
          if (tmpd1 != null)
            vis_all1.setBackgroundDrawable(tmpd1);
          else
            replace_background = false;
          if (!replace_background) {
            vis_all1.setBackgroundDrawable(null);
          }

          vis_headerL.setBackgroundColor(Color.TRANSPARENT);
          vis_status.setBackgroundColor(Color.TRANSPARENT);
          vis_background.setBackgroundColor(Color.TRANSPARENT);
          if (!replace_background) {
            vis_all1.setBackgroundColor(tmpxx);
          }

          if (ProfileManager.getBackgroundPicture() != null) {
            vis_background.setBackgroundDrawable(ProfileManager.getBackgroundPicture());
          }

          if ((tmpd1 = ProfileManager.getBackgroundHeaderPicture()) != null) {

            vis_headerL.setBackgroundDrawable(tmpd1);
          }
          if ((tmpd1 = ProfileManager.getBackgroundStatusPicture()) != null) {
            vis_status.setBackgroundDrawable(tmpd1);
          }
          vis_background.setPadding(0, 0, 0, 0);
          vis_status.setPadding(0, 0, 0, 0);
          vis_headerL.setPadding(0, 0, 0, 0);
          vis_button.setPadding(0, 0, 0, 0);
        }
        break;
    }
    // Called after the previous background drawables have been replaced, so their memory can be
    // reclaimed before the text buffer is rebuilt.
    System.gc();
    AlApp.ourInstance.resetTextBuffer();

    vis_background.invalidate();
    vis_progress.invalidate();
    vis_headerL.invalidate();
    // The text view must recalculate after the buffer reset above, because fonts and colors have
    // changed.
    vis_text.setRecalc(8, -1, 0);

    changeNavigationColor1(false);
  }

  public void changeNavigationColor1(boolean force) {
    int old1 = ProfileManager.getColor(1, false);

    // The cache key packs the fullscreen flag above bit 25 with the color, so a fullscreen toggle
    // alone also triggers a repaint. backcolorold starts at -1, and force skips the comparison
    // entirely.
    if (force || ((AlApp.in_fullscreen << 25) | old1) != backcolorold) {
        APIWrap.changeInterfaceColor1(this, 0xff000000 | old1);
        backcolorold = (AlApp.in_fullscreen << 25) | (old1);
      }
  }

  public void setHeaderMargins(int left, int top, int right, int bottom) {

    // Only zero versus nonzero matters for top and bottom. Any nonzero margin is replaced by the
    // header text height.
    if (top != 0) top = (int) vis_headerT.getTextSize();
    if (bottom != 0) bottom = (int) vis_headerT.getTextSize();

    if (PrefManager.isNeedWhiteTheme()) {
      int ll = vis_headerL.getPaddingLeft();
      int rr = vis_headerL.getPaddingRight();
      int bb = vis_headerL.getPaddingTop();
      int tt = vis_headerL.getPaddingBottom();

      if (ll != left || bb != top || rr != right || tt != bottom)
        vis_headerL.setPadding(left, PrefManager.getScreenFlag(33554432)?0:top, right, PrefManager.getScreenFlag(33554432)?top:0);
      ll = vis_status.getPaddingLeft();
      rr = vis_status.getPaddingRight();
      tt = vis_status.getPaddingTop();
      bb = vis_status.getPaddingBottom();

      if (ll != left || tt != 0 || rr != right || bb != bottom)
        vis_status.setPadding(left, PrefManager.getScreenFlag(33554432)?bottom:0, right, PrefManager.getScreenFlag(33554432)?0:bottom);
    } else {
      // Outside the white theme, padding is always reapplied. The header also gets 2 extra pixels
      // on each side.
      if (PrefManager.getScreenFlag(33554432)) {
        vis_headerL.setPadding(left + 2, 0, right + 2, top);
        vis_status.setPadding(left, bottom, right, 0);
      } else {
        vis_headerL.setPadding(left + 2, top, right + 2, 0);
        vis_status.setPadding(left, 0, right, bottom);
      }
    }
  }

  public void setStatusSize() {
    int fontsize = ProfileManager.getFontSize(3);

    Typeface tmpTPF = AlFont.getStatusTPF();

    // Bit 0x10 of keyoptuser_image centers the header text; otherwise it is right-aligned.
    vis_headerT.setGravity((PrefManager.getInt(R.string.keyoptuser_image) & 0x10) != 0 ? Gravity.CENTER : Gravity.RIGHT);
    vis_headerT.setTypeface(tmpTPF);
    vis_page.setTypeface(tmpTPF);
    vis_percent.setTypeface(tmpTPF);
    vis_time.setTypeface(tmpTPF);
    vis_battery.setTypeface(tmpTPF);
    vis_statuschapter.setTypeface(tmpTPF);
    vis_headerT.setTextSize(0.0F,  fontsize);
    vis_page.setTextSize(0.0F, fontsize);
    vis_percent.setTextSize(0.0F, fontsize);
    vis_time.setTextSize(0.0F, fontsize);
    vis_battery.setTextSize(0.0F, fontsize);
    vis_statuschapter.setTextSize(0.0F, fontsize);

    if (ProfileManager.isClearType()) {
      vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
      vis_page.setPaintFlags(vis_page.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
      vis_percent.setPaintFlags(vis_percent.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
      vis_time.setPaintFlags(vis_time.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
      vis_battery.setPaintFlags(vis_battery.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
      vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
    } else {
      vis_headerT.setPaintFlags(vis_headerT.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
      vis_page.setPaintFlags(vis_page.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
      vis_percent.setPaintFlags(vis_percent.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
      vis_time.setPaintFlags(vis_time.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
      vis_battery.setPaintFlags(vis_battery.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
      vis_statuschapter.setPaintFlags(vis_statuschapter.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
    }

    // The stored width is a percentage. For example, 100 gives a scale of 1.0 and 85 gives 0.85.
    float zzz = ((float) ProfileManager.getFontWidth(3)) / 100;

    vis_headerT.setTextScaleX(zzz);
    vis_page.setTextScaleX(zzz);
    vis_percent.setTextScaleX(zzz);
    vis_time.setTextScaleX(zzz);
    vis_battery.setTextScaleX(zzz);
    vis_statuschapter.setTextScaleX(zzz);
  }

  /**
   * Reads the network sync position off the UI thread. onPostExecute then runs on the UI thread to
   * apply it. The string argument is ignored.
   */
  private class SyncPositionTask extends
          AsyncTask<String, Void, String> {


    @Override
    protected String doInBackground(String... filename) {
      Log.e("SYNC","READ");
      AlApp.ourInstance.readSyncNet1();

      return null;
    }

    @Override
    protected void onPostExecute(String string){

      onFindNewPos();
    }
  }

  @Override
  public void onTaskComplete(Task task) {

    // A null task only refreshes the e-ink screen and redraws at the current position.
    if (task == null) {
      vis_text.updateEink();
      vis_text.setRecalc(1, -1,0);
      return;
    }

	  // State 27 opens the catalog with request code 12. Where isDevice0() is 0, a notification
	  // that reopens this activity reports the result; other devices show a toast.
	  if (task.mState == 27) {
      newUpdatePosition = true;

      startActivityForResult(new Intent(this,AlReader3GridCatalog.class).putExtra("LAST", true), 12);

		   if (AlApp.isDevice0() != 0) {
		     Toast.makeText(this, AlApp.TaskResult, Toast.LENGTH_LONG).show();
		   } else {

           int PI_FLAG = 0;

           PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), getClass()), PI_FLAG);

           APIWrap.addNotification(this, contentIntent, AlApp.main_resource.getString(R.string.scan_result), AlApp.TaskResult);
		   }
		   return;
    }

		// A 0x10000 bit in keyoptuser_custom2 silences only the success toast. A failed save is
		// always reported.
		if (task.mState == 16 || task.mState == 17 || task.mState == 30 || task.mState == 21 || task.mState == 22) {
			if ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()) {
		      Toast.makeText(this, task.getResult()?R.string.message_ok_savetxt:R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();
			}
			return;
		}

	  // State 18 has no return, so after its toast it falls through to the book-open check and the
	  // position refresh below.
	  if (task.mState == 18 && ((PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10000) == 0 || !task.getResult()))
		  Toast.makeText(this, task.getResult()?R.string.message_ok_edit:R.string.message_not_savetxt, Toast.LENGTH_SHORT).show();

	    if (task.mState == 3 || task.mState == 4) {
			  // A start position of -1 means the search found nothing. Otherwise the view jumps to
			  // the match with mode 16.
			  if (AlApp.fMark0.startPos == -1) {
					Toast.makeText(this, R.string.message_not_found, Toast.LENGTH_SHORT).show();
					vis_text.setRecalc(1, -1,0);
			  } else {
				    vis_text.setRecalc(16, AlApp.fMark0.startPos,0);
			  }
		  return;
	    }

	    if (task.mState == 33) {
		// If the sync succeeds without a new position, nothing is shown. A failure is reported
		// only when an error object exists.
		if (AlApp.main_sync0.getRes()) {
						if (AlApp.main_sync0.getNewPos() != -1) {
		                      showDialog(10);
						}
		} else
			if (AlApp.main_sync0.getError() != null)
				Toast.makeText(this, String.format("%s \"%s\"", AlApp.main_resource.getString(R.string.message_error_sync), AlApp.TaskResult), Toast.LENGTH_SHORT).show();
		return;
	}


    // A value of 2 means the book opened. On any other value the error toast wording depends on
    // whether the last name was a content: URI.
    if (AlApp.ourInstance.isBookOpened() != 2) {
      if (AlApp.lastLoadFileName != null) {
        if (AlApp.lastLoadFileName.startsWith("content:"))
          Toast.makeText(AlReader3Activity.this, R.string.load_content_error, Toast.LENGTH_SHORT).show();
        else
          Toast.makeText(AlReader3Activity.this, R.string.load_text_error, Toast.LENGTH_SHORT).show();
      } else
        Toast.makeText(AlReader3Activity.this, R.string.load_text_simple_error, Toast.LENGTH_SHORT).show();
    }

    // The view is redrawn even after a failed load. Device 8 additionally gets a full GC refresh.
    vis_text.updateEink();
    vis_text.setRecalc(1, AlApp.ourInstance.getBookPosition(), 0);
		if (AlApp.isDevice0() == 8)
			EpdController.refreshScreen(vis_text,  EpdController.UpdateMode.GC);

	    if (AlApp.ourInstance.isBookOpened() == 2) {
		    // the low two bits select how the reading position is synchronized
		    switch(PrefManager.getInt(R.string.keyoptuser_custom2) & 3) {
			    case 0:
				    if ((AlApp.ourInstance.isBookOpened() == 2 &&
				         task.mState == 1) ||
				         task.mState == 2)
						      AlApp.ourInstance.setBookPosition(1);
				    break;
			    case 1:

            AlApp.ourInstance.readSyncFile();
				    if (AlApp.main_sync0.getNewPos() != -1) {
		                      showDialog(10);
				    }
				    break;
			    case 2:
            Log.e("SYNC READ","onTask");
            (new SyncPositionTask()).execute("");
				    break;
		    }
	    }
  }


	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		int bbb = AlApp.isDevice0();

	   	 // Devices 3 and 8 stay fullscreen while the menu is open. onOptionsMenuClosed restores
	   	 // the mode from in_fullscreen.
	   	 if ((bbb != 3) && (bbb != 8)) setFullScreen(false, false);
	   	 return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	      setFullScreen((AlApp.in_fullscreen == 1), false);
	      super.onOptionsMenuClosed(menu);
	}


	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
		  APIWrap.setMenuColor(this, menu, true);
		  return  super.onPrepareOptionsMenu(menu);
	  }
}
