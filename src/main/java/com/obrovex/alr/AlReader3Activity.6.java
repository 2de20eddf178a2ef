package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * The reading activity; it also receives task completions and speech utterance completions.
 */
public class AlReader3Activity extends Activity implements OnTaskCompleteListener, TextToSpeech.OnUtteranceCompletedListener {

    private AsyncTaskManager mAsyncTaskManager;
    /**
     * Null until onCreateOptionsMenu has run once. It holds the last menu built.
     */
    private Menu myMenu = null;

    protected DrawerLayout slide_menu;
    protected BrightLayout slide_list0;
    protected LinearLayout slide_layout03;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (PrefManager.useSlideMenu()) {
            getMenuInflater().inflate(R.menu.mainmenu2_slide, menu);

            try {

                // Each slot setting is an index into the parallel arrays allImage, allAction and
                // allName. A value of 0 or below, an entry with no image, or an action failing
                // isNeedAPI keeps the item from the XML layout. onOptionsItemSelected repeats the
                // same test so the command run matches the icon shown.
                int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
                if (c > 0 && ActionCommand.allImage[c] != 0) {
                    if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        MenuItem menuItem = menu.getItem(0);
                        if (menuItem != null) {

                            menuItem.setIcon(ActionCommand.allImage[c]);
                            menuItem.setTitle(ActionCommand.allName[c]);

                        }
                    }
                }

                c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                if (c > 0 && ActionCommand.allImage[c] != 0) {
                    if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        MenuItem menuItem = menu.getItem(1);
                        if (menuItem != null) {
                            menuItem.setIcon(ActionCommand.allImage[c]);
                            menuItem.setTitle(ActionCommand.allName[c]);

                        }
                    }
                }

                c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                if (c > 0 && ActionCommand.allImage[c] != 0) {
                    if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        // Slot b3 writes position 3, not 2, and position 2 is never replaced.
                        // These positions must stay in step with the item order in
                        // mainmenu2_slide.
                        MenuItem menuItem = menu.getItem(3);
                        if (menuItem != null) {
                            menuItem.setIcon(ActionCommand.allImage[c]);
                            menuItem.setTitle(ActionCommand.allName[c]);

                        }
                    }
                }

                c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                if (c > 0 && ActionCommand.allImage[c] != 0) {
                    if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        MenuItem menuItem = menu.getItem(4);
                        if (menuItem != null) {

                            menuItem.setIcon(ActionCommand.allImage[c]);
                            menuItem.setTitle(ActionCommand.allName[c]);

                        }
                    }
                }

                c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                if (c > 0 && ActionCommand.allImage[c] != 0) {
                    if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        MenuItem menuItem = menu.getItem(5);
                        if (menuItem != null) {
                            menuItem.setIcon(ActionCommand.allImage[c]);
                            menuItem.setTitle(ActionCommand.allName[c]);
                        }
                    }
                }

                c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
                if (c > 0 && ActionCommand.allImage[c] != 0) {
                    if (ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        MenuItem menuItem = menu.getItem(6);
                        if (menuItem != null) {
                            menuItem.setIcon(ActionCommand.allImage[c]);
                            menuItem.setTitle(ActionCommand.allName[c]);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // These calls sit outside the try, so positions 5 and 6 must exist in mainmenu2_slide.
            if (APIWrap.isShowAllMenuPoint()) {
                menu.getItem(5).setVisible(true);
                menu.getItem(6).setVisible(true);
            }
        } else {
            getMenuInflater().inflate(R.menu.mainmenu2, menu);

            if (APIWrap.isShowAllMenuPoint()) {
                // In the plain layout, showing all points makes 2, 6 and 7 visible but hides 5.
                menu.getItem(2).setVisible(true);
                menu.getItem(5).setVisible(false);
                menu.getItem(6).setVisible(true);
                menu.getItem(7).setVisible(true);
            }
        }

        myMenu = menu;

        // Colouring runs after every icon and visibility change, so it sees the final items.
        APIWrap.setMenuColor(this, menu, true);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // A null item is reported as handled.
        if (item == null) return true;
        boolean retValue = false;

        switch (item.getItemId()) {
            case R.id.command_addbookmark:
                // Each menu id maps to a numeric command code. The result of onCustomCommand is
                // what the framework receives.
                retValue = onCustomCommand(64, 0);
                break;

            case R.id.command_addcite:
                retValue = onCustomCommand(60, 0);
                break;

            case android.R.id.home:
                // Returns true even when there is no drawer, so the home press is always consumed.
                if (slide_menu != null) {
                    if (slide_menu.isDrawerOpen(slide_list0)) {
                        slide_menu.closeDrawer(slide_list0);
                    } else {
                        slide_menu.openDrawer(slide_list0);
                    }
                }
                return true;
            case R.id.mainmenu_open_file:
                retValue = onCustomCommand(1, 0);
                break;
            case R.id.newmainmenu_open_file:
                // showStartMenu reports nothing back, so the item is treated as handled.
                showStartMenu(8193);
                retValue = true;
                break;
            case R.id.newmainmenu_goto:
                showStartMenu(8194);
                retValue = true;
                break;
            case R.id.mainmenu_as:
                retValue = onCustomCommand(54, 0);
                break;
            case R.id.mainmenu_tts:
                retValue = onCustomCommand(91, 0);
                break;
            case R.id.mainmenu_help:
                retValue = onCustomCommand(97, 0);
                break;
            case R.id.mainmenu_next_profile:
                retValue = onCustomCommand(5, 0);
                break;
            case R.id.mainmenu_prev_profile:
                retValue = onCustomCommand(40, 0);
                break;
            case R.id.mainmenu_action_backapplication:
                retValue = onCustomCommand(30, 0);
                break;
            case R.id.mainmenu_goto_content:
                retValue = onCustomCommand(6, 0);
                break;
            case R.id.mainmenu_goto_percent:
                retValue = onCustomCommand(31, 0);
                break;
            case R.id.mainmenu_goto_start:
                retValue = onCustomCommand(9, 0);
                break;
            case R.id.mainmenu_goto_end:
                retValue = onCustomCommand(10, 0);
                break;
            case R.id.mainmenu_goto_find:
                retValue = onCustomCommand(3, 0);
                break;
            case R.id.mainmenu_actions:
                retValue = onCustomCommand(71, 0);
                break;
            case R.id.mainmenu_goto_bookmark:
                retValue = onCustomCommand(63, 0);
                break;
            case R.id.mainmenu_quickoptions:
                showStartMenu(8198);
                return true;
            case R.id.mainmenu_options:
                retValue = onCustomCommand(2, 0);
                break;
            case R.id.mainmenu_top:
                retValue = onCustomCommand(103, 0);
                break;
            case R.id.mainmenu_dictionary:
                retValue = onCustomCommand(46, 0);
                break;
            case R.id.mainmenu_action_backup:
                retValue = onCustomCommand(37, 0);
                break;
            case R.id.mainmenu_action_incfont:
                retValue = onCustomCommand(14, 0);
                break;
            case R.id.mainmenu_action_decfont:
                retValue = onCustomCommand(15, 0);
                break;
            case R.id.mainmenu_action_addon:
                retValue = onCustomCommand(72, 0);
                break;
            case R.id.mainmenu_action_fullscreen:
                retValue = onCustomCommand(7, 0);
                break;
            case R.id.newmainmenu_file:
                showStartMenu(8196);
                return true;
            case R.id.newmainmenu_openmenu:
                retValue = onCustomCommand(23, 0);
                break;
            case R.id.mainmenu_action_rotate:
                retValue = onCustomCommand(22, 0);
                break;
            case R.id.mainmenu_action_changetune:
                retValue = onCustomCommand(78, 0);
                break;
            case R.id.mainmenu_action_changecodepage:
                retValue = onCustomCommand(73, 0);
                break;
            case R.id.mainmenu_action_select:
                retValue = onCustomCommand(4, 0);
                break;
            case R.id.mainmenu_action_quit:
                retValue = onCustomCommand(33, 0);
                break;
            case R.id.mainmenu_info:
                retValue = onCustomCommand(8, 0);
                break;
            case R.id.mainmenu_goto_next10:
                retValue = onCustomCommand(24, 0);
                break;
            case R.id.mainmenu_goto_prev10:
                retValue = onCustomCommand(25, 0);
                break;
            case R.id.mainmenu_goto_nextcontent:
                retValue = onCustomCommand(11, 0);
                break;
            case R.id.mainmenu_goto_prevcontent:
                retValue = onCustomCommand(12, 0);
                break;
            case R.id.mainmenu_goto_nextposition:
                retValue = onCustomCommand(26, 0);
                break;
            case R.id.mainmenu_goto_prevposition:
                retValue = onCustomCommand(27, 0);
                break;
            case R.id.slideaction_b1:
                {
                    // A failed test runs this slot's default, 5, which is also the command for
                    // mainmenu_next_profile.
                    final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b1);
                    if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        retValue = onCustomCommand(c,0);
                    } else {
                        retValue = onCustomCommand(5,0);
                    }
                }
                break;
            case R.id.slideaction_b2:
                {
                    final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b2);
                    if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        retValue = onCustomCommand(c,0);
                    } else {
                        // This is the default for slot b2, the same command as
                        // mainmenu_goto_content.
                        retValue = onCustomCommand(6,0);
                    }
                }
                break;
            case R.id.slideaction_b3:
                {
                    final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b3);
                    if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        retValue = onCustomCommand(c,0);
                    } else {
                        // This is the default for slot b3, the same command as mainmenu_goto_find.
                        retValue = onCustomCommand(3,0);
                    }
                }
                break;
            case R.id.slideaction_b4:
                {
                    final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b4);
                    if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        retValue = onCustomCommand(c,0);
                    } else {
                        // This is the default for slot b4, the same command as
                        // command_addbookmark.
                        retValue = onCustomCommand(64,0);
                    }
                }
                break;
            case R.id.slideaction_b5:
                {
                    final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b5);
                    if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        retValue = onCustomCommand(c,0);
                    } else {
                        // This is the default for slot b5, the same command as mainmenu_as.
                        retValue = onCustomCommand(54,0);
                    }
                }
                break;
            case R.id.slideaction_b6:
                {
                    final int c = PrefManager.getReplaceCommandInt(R.string.keyslideaction_b6);
                    if (c > 0 && ActionCommand.allImage[c] != 0 && ActionCommand.isNeedAPI(ActionCommand.allAction[c])) {
                        retValue = onCustomCommand(c,0);
                    } else {
                        // This is the default for slot b6, the same command as mainmenu_tts.
                        retValue = onCustomCommand(91,0);
                    }
                }
                break;
        }
        return retValue;
    }

    /**
     * start enters or leaves fullscreen. With cmds true the change is recorded in
     * AlApp.in_fullscreen and the visible elements are refreshed. With cmds false only the window
     * flags and the wrapper are touched.
     */
    public void setFullScreen(boolean start, boolean cmds) {
        if (cmds) {
            if (start) {
                APIWrap.setWrapFullScreen(this, true, true);
                if (PrefManager.getScreenFlag(16384)) {
                    // Both flags are in the mask, so exactly one of them ends up set. With screen
                    // flag 16384 the window stays out of system fullscreen even on entry.
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                } else {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
                // The layout is shown only in slide-menu mode with the action bar, and only if it
                // has been set.
                if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && slide_layout03 != null)
                    slide_layout03.setVisibility(View.VISIBLE);
                AlApp.in_fullscreen = 1;
            } else {
                APIWrap.setWrapFullScreen(this, false, true);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (PrefManager.useSlideMenu() && APIWrap.modeActionBar && slide_layout03 != null)
                    slide_layout03.setVisibility(View.GONE);
                AlApp.in_fullscreen = 0;
            }
            // This runs after in_fullscreen is updated, so it sees the new state.
            setVisibleElements();
        } else {
            if (start) {
                // Skipped when isDevice0() returns 8.
                if (AlApp.isDevice0() != 8)
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                APIWrap.setWrapFullScreen(this, true, true);
            } else {
                // Leaving without cmds only adds FLAG_FORCE_NOT_FULLSCREEN; FLAG_FULLSCREEN and
                // the wrapper state are left as they were.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
        // This runs on every path, including the non-command ones.
        changeNavigationColor1(true);
    }

    protected void openImageOnViewer(){
        if (AlApp.linkPressed.lnk != null &&  AlApp.linkPressed.lnk.length() > 0){
            try {
                // Failures to start the viewer are only printed.
                startActivity(APIWrap.getOpenFileIntent(this, AlApp.linkPressed.lnk));
            } catch (Exception ignored){
                ignored.printStackTrace();
            }
        }
    }

    protected void openLinkOnBrowser(){
        if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 0){
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AlApp.linkPressed.lnk));
            try {
                // When no activity can handle the link, the exception is dropped without any
                // output.
                startActivity(i);
            } catch (Exception ignored){

            }
        }
    }

    protected void openFileAsBook(){
        // The first seven characters of the link are dropped before it is used as the path. A
        // 12-character link gives a 5-character path. Links of seven characters or fewer are
        // ignored.
        if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 7){
            // The book position is set before the open task is queued.
            AlApp.ourInstance.setBookPosition(1);
            mAsyncTaskManager.setupTask(new Task(1), AlApp.linkPressed.lnk.substring(7));
        }
    }

    protected void openLinkTable(){
        if (AlApp.linkPressed.lnk != null && AlApp.linkPressed.lnk.length() > 0) {
            int n = 0;
            try {
                // A link that does not parse leaves n at 0, the same as a link of "0", and nothing
                // is opened.
                n = Integer.parseInt(AlApp.linkPressed.lnk);
            } catch (Exception ignored){}
            if (n != 0) {
                String body = AlApp.ourInstance.getTableBody(n);

                 // A table number with no body opens nothing.
                 if (body != null) {
                     Intent in = new Intent(this, AlReader3Table.class);
                     in.putExtra("TABLE_BODY", body);
                     // The table viewer is started for a result with request code 15.
                     startActivityForResult(in, 15);
                }
            }
        }
    }

    protected void openHelp() {
        Intent in = null;
        try {
            in = new Intent(this, AlReader3Help.class);
            startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void openMailExternal(){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The whole link text becomes the single recipient.
        String aEmailList[] = { Uri.parse(AlApp.linkPressed.lnk).toString() };
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        try {
            startActivity(Intent.createChooser(emailIntent, "send mail..."));
        }catch (Exception ignored){

        }
    }

}
