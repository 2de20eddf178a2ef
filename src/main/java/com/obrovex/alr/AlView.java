/*
 * Renders the reading page and turns touch input into reader commands. onDraw either runs an
 * active page-turn or AS animation from CustomAnimate over main_calc's two page bitmaps, or has
 * main_calc.drawText paint the page, then overlays a short-lived setting badge or the selection
 * context icon. Page changes go through setRecalc, which has main_calc recompute, starts any
 * transition animation and picks a redraw path by AlApp.isDevice0(), counting redraws in
 * eINKCounter so a stronger refresh runs periodically. onTouchEvent classifies each gesture with
 * MousePoint state reset on ACTION_DOWN and hands it to onMyTap, onMyShiftX, onMyShiftY or
 * onMyMulti, which fire parent.onCustomCommand. Screen mode, the selection fMark0 and hit results
 * in linkPressed live in static AlApp fields shared with the rest of the program.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlMarker;
import com.obrovex.util.APIWrap;
import com.obrovex.util.N2EpdController;
import com.onyx.android.sdk.device.EpdController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlView extends View {
    /**
     * Delay in milliseconds between animation frames; it is static, so every AlView instance
     * shares it. setRecalc sets it to 10 for page turns and derives it from a preference for AS
     * mode, and onDraw subtracts the time since the last invalidate from it when pacing AS frames.
     */
    private static long timeCadr = 25;

    /**
     * Set when the selection context icon should be drawn; onDraw shows it only in SELECT mode
     * when AlApp.is_touch is set, and touch handling clears it while a selection changes. The
     * bitmap is decoded on first display and kept.
     */
    private boolean paintContextMenu = false;
    private Bitmap paintContextBitmap = null;

    /**
     * Reflection handles for device-specific redraw calls, looked up lazily and cached. Whichever
     * device-id path runs stores its own lookup in these fields; if the lookup fails the handle
     * stays null, that path tries again on its next call and falls back to a plain invalidate.
     */
    Method invalidateMethod0 = null;
    Method invalidateMethod1 = null;

    /**
     * Wall time of the last invalidate(); onDraw uses it to subtract the time already spent from
     * timeCadr when scheduling the next AS frame.
     */
    private long lastCommandTime = 0;

    /**
     * Redraws counted since the last periodic refresh on the device-specific paths; once it
     * exceeds PrefManager.getEINKMax() in TEXT mode a stronger refresh is issued and it is reset
     * to 0. updateEink and noUpdateEink overwrite it directly.
     */
    private int eINKCounter = 0;

    /**
     * Badge state: whether it is shown, which value it shows and when it started; onDraw hides it
     * PAINT_TUNEVALUE_TIME (1500 ms) after the start.
     */
    private boolean paintTuneValue = false;
    private int paintTuneMode = 0;
    private long paintTuneValueStart = 0;
    private final static long PAINT_TUNEVALUE_TIME = 1500;
    /**
     * Reused drawing objects, so realPaintTuneValue allocates nothing per frame.
     */
    private Paint.FontMetrics mFM = new Paint.FontMetrics();
    private RectF mRect = new RectF();
    private Paint mPaint = new Paint();

    /**
     * Handler and flag for the type 2 AS timer; ASW2Restart is true while a callback is pending,
     * so enableASW2 keeps at most one scheduled.
     */
    private final Handler handlerASW2 = new Handler();
    private boolean ASW2Restart = false;
    /**
     * Clears the pending flag before requesting the redraw, so the onDraw it triggers is free to
     * schedule the next step.
     */
    Runnable mASW2Proc = new Runnable() {
        @Override
        public void run() {
            ASW2Restart = false;
            postInvalidateDelayed(0);
        }
    };

    /**
     * Per-gesture touch state, reset on each ACTION_DOWN and read by the tap, shift and
     * multi-touch handlers.
     */
    private class MousePoint {
        /**
         * Index 0 is the first finger's anchor, index 1 the second finger's (-1 until
         * ACTION_POINTER_DOWN). The shift handlers advance an anchor by each step they consume, so
         * leftover distance carries into the next move event.
         */
        int[] start_x = {0,0};
        int[] start_y = {0,0};

        /**
         * Commands bound to the current drag, one per direction; -1 means not yet resolved in this
         * gesture, 0 means the direction has no command.
         */
        int shiftcomUp = -1;
        int shiftcomDn = -1;

        /**
         * Direction lock, set once the finger passes the move threshold and kept for the rest of
         * the gesture.
         */
        boolean ismovex = false;
        boolean ismovey = false;
        /**
         * True once the gesture is consumed; later move and up events then issue nothing, except
         * in the branches that clear it again for selection dragging.
         */
        boolean doit = false;
        /**
         * Stays true while the finger remains within moveValue/2 of the anchor on both axes, which
         * keeps a long tap possible.
         */
        boolean maybelong = true;
        /**
         * Multi-touch mode: 0 none, 1 two fingers down but undecided, 2 finger distance changed, 3
         * two-finger horizontal drag, 4 two-finger vertical drag. Once 2, 3 or 4 is set, onMyMulti
         * runs only branches of that kind.
         */
        int multi = 0;
        /**
         * Which selection end the finger moves in forward mode: true moves startPos, false moves
         * stopPos.
         */
        boolean select_start = false;

        /**
         * Latest single-finger position, read by the delayed long-press runnable.
         */
        int last_x = 0;
        int last_y = 0;

        /**
         * Where the context icon was last drawn; ACTION_DOWN hit-tests against it with 15 px of
         * slack.
         */
        Rect contextRect = new Rect();
    }

    private MousePoint mousePoint = new MousePoint();
    /**
     * Drag step and gesture threshold of 30 dp in pixels, for example 60 px at density 2.
     * linkAreal is the 10 dp tolerance passed to main_calc hit tests.
     */
    private int moveValue = (int) (30 * AlApp.main_metrics.density);
    private int linkAreal = (int) (10 * AlApp.main_metrics.density);
    Context mcontext;
    AlReader3Activity parent;
    /**
     * The context must be an AlReader3Activity, otherwise the cast throws ClassCastException;
     * parent supplies dialogs, commands and sibling views.
     */
    public AlView(Context context) {
        super(context);
        mcontext = context;
        parent = (AlReader3Activity)context;
    }
    /**
     * Returns to TEXT mode, empties fMark0 and redraws through a type 1 recompute.
     */
    public void clearSelect() {
        AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
        AlMarker.clear(AlApp.fMark0);
        setRecalc(1,-1,0);
    }

    /**
     * Recomputes the page through main_calc for a request of type destype with argument pos,
     * starts any transition animation, then requests a redraw by the device's path. ilc is the
     * direction handed to the page-turn animation. Returns false only when a type 2 request in AS
     * mode left the start point unchanged; AS mode has then already been switched back to TEXT.
     */
    public boolean setRecalc(int destype, int pos, int ilc) {
        boolean rst = true;

        // If the book position has drifted from what main_calc shows, the request is replaced by
        // type 1 at the book position so the screen catches up first.
        if (AlApp.main_book.book_position != AlApp.main_calc.getStartPoint()) {
            Log.d("replace "+destype+" "+pos, ""+AlApp.main_book.book_position);
            destype = 1;
            pos = AlApp.main_book.book_position;
        }

        // Any request other than type 1 outside TEXT mode leaves that mode: AS and TTS keep their
        // mode, all others return to TEXT, and the selection is cleared unless in TTS.
        if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TEXT && destype != 1) {
            if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_AS && AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS) {
                // The low byte tp is the background type and the second byte a flag. The
                // background view is repainted unless tp is 0, 4 or 5, or tp is 3 with the flag
                // byte equal to 0x100; for example 0x0103 skips it and 0x0003 repaints it. The
                // repaint goes through runOnUiThread so it runs on the UI thread.
                int t = ProfileManager.useBackgroundType0();
                int tp = t & 0xff;

                if (tp != 0 && (tp == 3 ? (t & 0xff00) != 0x100 : tp != 4 && tp != 5)) {
                    AlApp.main_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.vis_background.invalidate();
                        }
                    });
                }
                if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS) AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
            }
            if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS)
                AlMarker.clear(AlApp.fMark0);
        }

        // A type 10 request in TEXT mode marks the context icon for display.
        if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && destype == 10) {
            paintContextMenu = true;
        }

        // Start point before the recompute, compared afterwards to learn whether the page actually
        // moved.
        int startPoint = AlApp.main_calc.getStartPoint();

        // onNewPosition runs when main_calc reports a change, or for any type 8 request, and only
        // once an activity exists.
        if (AlApp.main_calc.setRecalc(this,destype,pos) || destype == 8) {
            if (AlApp.main_activity != null) {
                onNewPosition();
            }
        }

        // Types 2 and 4 may animate. In AS mode a type 2 request advances the AS animation and
        // breaks out before the page-turn code.
        switch (destype) {
            case 2:
                if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_AS) {
                    if (startPoint != AlApp.main_calc.getStartPoint()) {
                        // The frame delay scales with the AS preference over twice the page
                        // height, capped at 100 ms; for example low bits 60000 and height 1000
                        // give 60000/2000 = 30 ms. If the start point did not move, AS mode is
                        // switched off, the page redrawn and false returned.
                        timeCadr = Math.min((long) ((PrefManager.getInt(R.string.keymain_as) & 0x00FFFFFF) / (AlApp.main_calc.getH() * 2.0f)), 100);
                        CustomAnimate.start_as(AlApp.main_calc.getW(), AlApp.main_calc.getH());
                    } else {
                        AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
                        AlApp.main_calc.DrawNeedBitmap();
                        rst = false;
                    }
                    break;
                }
                // otherwise the page turn animation below applies
            case 4: {
                // No page-turn animation when isDevice0() is non-zero, with the white theme, or
                // when the page did not move.
                if (AlApp.isDevice0() != 0 || PrefManager.isNeedWhiteTheme() || startPoint == AlApp.main_calc.getStartPoint()) {
                    break;
                }

                // Low nibble of the animator preference: 0 disables the animation, 2 picks a
                // default direction when the caller passed 0 (0x1000000 for type 2, 0x2000000
                // otherwise), any other value keeps ilc as given.
                int ia = PrefManager.getAnimator() & 0x0f;

                int aw = ilc;
                switch (ia) {
                 case 0: aw = 0; break;
                 case 2:
                 if (aw == 0) {
                     aw = destype == 2 ? 0x1000000 : 0x2000000;
                 }
                 break;
                }
                if (aw != 0) {
                    // Faster frames while a page turn runs. sh is the height of the status view or
                    // the left header, whichever the screen flag selects, and only when that view
                    // is visible; it goes to CustomAnimate with the page size.
                    timeCadr = 10;
                    int sh = 0;
                    if (AlApp.main_activity != null) {
                        if (PrefManager.getScreenFlag(0x2000000)) {
                            if (AlApp.main_activity.vis_status.getVisibility() == View.VISIBLE)
                                sh = AlApp.main_activity.vis_status.getHeight();
                        } else {
                            if (AlApp.main_activity.vis_headerL.getVisibility() == View.VISIBLE)
                                sh = AlApp.main_activity.vis_headerL.getHeight();
                        }
                    }

                    // A high nibble of 0x80 forces the direction from the request type, overriding
                    // ilc.
                    if ((PrefManager.getAnimator() & 0xF0) == 0x80) {
                        aw = destype == 2 ? 0x1000000 : 0x2000000;
                    }

                    CustomAnimate.start(moveValue, AlApp.main_calc.getW(), AlApp.main_calc.getH(), aw, sh, parent.glsfv);
                }
            }
            break;
        }

        // Redraw path by device id. For ids 7 and 10 every request is counted; when the count
        // passes the limit in TEXT mode, View.postInvalidate(int) or, failing that,
        // requestEpdMode(int) is looked up while both handles are null and invoked, with a plain
        // invalidate if neither exists. Below the limit a plain invalidate runs.
        if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            eINKCounter++;
            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                eINKCounter = 0;
                try {
                    if (invalidateMethod0 == null && invalidateMethod1 == null) {
                        try {
                            invalidateMethod0 = View.class.getMethod("postInvalidate", int.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("texet" + "postInvalidate", "not found");
                        }
                        if (invalidateMethod0 == null) {
                            try {
                                invalidateMethod1 = View.class.getMethod("requestEpdMode", int.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("texet" + "requestEpdMode", "not found");
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (invalidateMethod0 != null) {
                    try {
                        if (invalidateMethod0 != null)
                            invalidateMethod0.invoke(this,98);
                        else
                            invalidate();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Log.e("texet update 0", "error");
                    }
                } else if (invalidateMethod1 != null) {
                    try {
                        if (invalidateMethod1 != null)
                            invalidateMethod1.invoke(this,1);
                        else
                            invalidate();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Log.e("texet update 1", "error");
                    }
                } else
                    invalidate();
            } else
                invalidate();
        } else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6 || AlApp.isDevice0() == 9) {
            // For ids 4, 6 and 9 the plain invalidate always runs; requestEpdMode(1) is invoked
            // before it only when the counter passes the limit in TEXT mode. A failed lookup is
            // logged and tried again on the next call.
            eINKCounter++;
            int refresh = 0;
            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                eINKCounter = 0;
                refresh = 1;
            }
            try {
                if (invalidateMethod0 == null) {
                    invalidateMethod0 = View.class.getMethod("requestEpdMode",int.class);
                }
                if (invalidateMethod0 != null && refresh != 0)
                    invalidateMethod0.invoke(this,refresh);
            } catch (Exception e1) {
                Log.e("texet update", "error");
            }
            invalidate();
        } else if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8) {
            // For ids 3 and 8 the periodic refresh uses EpdController.invalidate with
            // UpdateMode.GC in place of the plain invalidate.
            eINKCounter++;
            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                EpdController.invalidate(this, EpdController.UpdateMode.GC);
                eINKCounter = 0;
            } else {
                invalidate();
            }
        } else {
            invalidate();
        }

        return rst;
    }

    /**
     * Every redraw request stamps lastCommandTime. Device ids 1, 11 and 5 also count redraws and
     * choose, depending on whether the counter passed the limit in TEXT mode, between
     * super.invalidate() and a reflective View method taking an int mode; other ids use the plain
     * invalidate. If the method is missing, super.invalidate() is used and the lookup is retried
     * on later calls.
     */
    @Override
    public void invalidate() {
        lastCommandTime = System.currentTimeMillis();

        if (AlApp.isDevice0() == 1) {
            try {
                // super.getClass() is the runtime class, so getMethod searches AlView and its
                // superclasses for a public invalidate(int).
                if (invalidateMethod0 == null) invalidateMethod0 = super.getClass().getMethod("invalidate",int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                eINKCounter++;
                // For id 1 the periodic refresh is the plain invalidate and ordinary redraws pass
                // mode 3 through the reflective call.
                if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                    super.invalidate();
                    eINKCounter = 0;
                } else {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 3);
                    } else super.invalidate();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else if (AlApp.isDevice0() == 11) {
            try {
                if (invalidateMethod0 == null) invalidateMethod0 = super.getClass().getMethod("invalidate",int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                eINKCounter++;
                // For id 11 both cases go through the reflective call with different mode values;
                // the plain invalidate is only the fallback.
                if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 536870917);
                    } else super.invalidate();
                    eINKCounter = 0;
                } else {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 268437764);
                    } else super.invalidate();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else if (AlApp.isDevice0() == 5) {
            try {
                if (invalidateMethod0 == null)
                    invalidateMethod0 = super.getClass().getMethod("postInvalidate",int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                eINKCounter++;
                // For id 5 only the periodic refresh uses the reflective postInvalidate(int);
                // ordinary redraws stay plain.
                if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                    if (invalidateMethod0 != null) {
                        invalidateMethod0.invoke(this, 34);
                    } else super.invalidate();
                    eINKCounter = 0;
                } else {
                    super.invalidate();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else
            super.invalidate();
    }

    /**
     * Forces the periodic refresh at the next counted redraw, provided PrefManager.getEINKMax() is
     * below 1000.
     */
    public void updateEink() {
        eINKCounter = 1000;
    }

    /**
     * Puts the counter one below its reset value, so the next periodic refresh comes one counted
     * redraw later.
     */
    public void noUpdateEink() {
        eINKCounter = -1;
    }

    /**
     * Shows the badge for value. Ignored when value is 1 on a non-zero device id, or while the
     * slide menu drawer is open. The delayed redraw is skipped while an AS animation of a type
     * other than 2 runs, because onDraw then keeps scheduling frames itself.
     */
    public void setPaintTuneValue(int value) {
        if ((AlApp.isDevice0() == 0 || value != 1) && (!PrefManager.useSlideMenu() || !parent.slide_menu.isDrawerOpen(parent.slide_list0))) {
            paintTuneValueStart = System.currentTimeMillis();
            paintTuneValue = true;
            paintTuneMode = value;
            if (!CustomAnimate.isWorkAS || CustomAnimate.getTypeAS() == 2)
                postInvalidateDelayed(100);
        }
    }

    /**
     * Draws a rounded badge holding the value's name in the base font and its value at 2.3 times
     * that size, side by side near the top. Returns without drawing when ProfileManager has no
     * name or string for value.
     */
    private void realPaintTuneValue(Canvas canvas, int value) {
        String n = ProfileManager.getPaintValueName(value);
        String v = ProfileManager.getPaintValueString(value);
        if (n == null || v == null) return;

        int w = getWidth();

        mPaint.setAntiAlias(ProfileManager.isClearType());
        mPaint.setTextSize(ProfileManager.getFontSize(3));
        mPaint.getFontMetrics(mFM);
        int nW = (int) mPaint.measureText(n);

        mPaint.setTextSize((float) (ProfileManager.getFontSize(3) * 2.3));
        mPaint.getFontMetrics(mFM);
        int vW = (int) mPaint.measureText(v);
        int vH = (int) (mFM.bottom-mFM.top+mFM.leading+0.5f);
        int vD = (int) mFM.bottom;

        // The box is symmetric about the centre: for width 1000, name width 200 and value width
        // 300, left is (500>>1)-15 = 235 and right is 1000-235 = 765.
        mRect.top = 10;
        mRect.left = ((w-nW-vW) >> 1)-15;
        mRect.right = w-mRect.left;

        // With the custom menu shown at the top, the badge moves out of its way: to the bottom in
        // portrait, or shifted left until its left edge sits at 15 px in landscape.
        if (parent.customMenu != null && parent.customMenu.isShowMenu() && parent.customMenu.isMenuUp()) {
            if (AlApp.main_metrics.heightPixels > AlApp.main_metrics.widthPixels) {
                mRect.top = getHeight() - 10 - vH;
            } else {
                int d = (int) (mRect.left-15);
                mRect.left-=d;
                mRect.right-=d;
            }
        }

        // The box is one line of the large font high; vD, that font's descent, puts both baselines
        // at the box bottom minus the descent.
        mRect.bottom = mRect.top + vH;

        // Grow by 1 px and fill in the icon color, then shrink back and fill in the back color,
        // leaving a 1 px outline. Non-zero device ids use black on white instead of the menu
        // colors.
        mRect.top-=1;
        mRect.left-=1;
        mRect.right+=1;
        mRect.bottom+=1;

        if (AlApp.isDevice0() == 0)
            mPaint.setColor(0xFF000000 | PrefManager.getMenuIconColor());
        else
            mPaint.setColor(0xFF000000);
        canvas.drawRoundRect(mRect,5f, 5f,mPaint);
        mRect.top+=1;
        mRect.left+=1;
        mRect.right-=1;
        mRect.bottom-=1;
        if (AlApp.isDevice0() == 0)
            mPaint.setColor( 0xFF000000 | PrefManager.getMenuBackColor());
        else
            mPaint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(mRect,5f, 5f,mPaint);

        if (AlApp.isDevice0() == 0)
            mPaint.setColor(0xFF000000 | PrefManager.getMenuIconColor());
        else
            mPaint.setColor(0xFF000000);
        canvas.drawText(v,mRect.right-vW-10,mRect.bottom-vD,mPaint);

        // The name is drawn last, after switching back to the base size it was measured with.
        mPaint.setTextSize(ProfileManager.getFontSize(3));
        canvas.drawText(n,mRect.left+10,mRect.bottom-vD,mPaint);
    }

    /**
     * Advances the type 2 wave animation by one item and schedules a redraw after
     * CustomAnimate.getWave2Time(); calls made while a callback is pending do nothing.
     */
    private void enableASW2() {
        if (ASW2Restart) return;
        ASW2Restart = true;
        CustomAnimate.wave2NextItem();
        handlerASW2.postDelayed(mASW2Proc, CustomAnimate.getWave2Time());
    }

    /**
     * Device id 2 first sets an N2EpdController mode; then an active AS or page-turn animation
     * draws and schedules its next frame, otherwise main_calc draws the page; finally the badge or
     * the context icon is drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Device id 2 counts draws; the periodic refresh uses one mode, otherwise the mode depends
        // on bit 0x4000 of the image preference.
        if (AlApp.isDevice0() == 2) {
            eINKCounter++;
            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && eINKCounter > PrefManager.getEINKMax()) {
                N2EpdController.setMode(2,0,5, parent);
                eINKCounter = 0;
            } else {
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0) {
                    N2EpdController.setMode(2,1,5, parent);
                } else {
                    N2EpdController.setMode(2,5,2, parent);
                }
            }
        }

        // Once neither animation runs, the GL surface's page provider is reset to null.
        if (parent.glsfv != null) {
            if (CustomAnimate.isWorkList == 0 && !CustomAnimate.isWorkAS && parent.glsfv.isPageProvider()) {
                parent.glsfv.setPageProvider0(null);
            }
        }
        if (CustomAnimate.isWorkAS) {
            // process_as returns true while the AS animation goes on. Type 2, and type 3 with the
            // white theme, are paced by enableASW2; others post the next frame after what remains
            // of timeCadr, for example 15 ms when timeCadr is 25 and 10 ms passed since the last
            // invalidate, or 1 ms once more than timeCadr passed.
            if (CustomAnimate.process_as(canvas, AlApp.main_calc.btm[1 - AlApp.main_calc.btm_active], AlApp.main_calc.btm[AlApp.main_calc.btm_active])) {
                long t = System.currentTimeMillis() - lastCommandTime;

                if (CustomAnimate.getTypeAS() == 2) {
                    enableASW2();
                } else {
                    if (PrefManager.isNeedWhiteTheme() && CustomAnimate.getTypeAS() == 3) {
                        enableASW2();
                    } else {
                        postInvalidateDelayed(t > timeCadr ? 1 : timeCadr - t);
                    }
                }
            } else {
                // When process_as returns false, a type 2 recompute moves on; if the page did not
                // move, AS mode has already been left, so the page is recomputed normally and
                // redrawn after 200 ms.
                if (!setRecalc(2, -1, 0)) {
                    setRecalc(1, -1, 0);
                    postInvalidateDelayed(200);
                }
            }
        } else if (CustomAnimate.isWorkList != 0) {
            // process returns 1 for the next frame after timeCadr, 2 for a slower redraw after 100
            // ms, and 0 when done; with 0 the view polls every 10 ms while the GL surface still
            // holds a page provider, which the check above clears once isWorkList is 0.
            switch (CustomAnimate.process(canvas, AlApp.main_calc.btm[1-AlApp.main_calc.btm_active], AlApp.main_calc.btm[AlApp.main_calc.btm_active])) {
                case 1: {
                    postInvalidateDelayed(timeCadr);
                }
                break;
                case 2: {
                    postInvalidateDelayed(100);
                }
                break;
                case 0: {
                    if (parent.glsfv != null && parent.glsfv.isPageProvider()) {
                        postInvalidateDelayed(10);
                    }
                }
                break;
            }
        }

        // Static text is drawn only when neither animation runs, since an active animation paints
        // the page itself.
        if (CustomAnimate.isWorkList == 0 && !CustomAnimate.isWorkAS) {
            AlApp.main_calc.drawText(this, canvas);
        }

        // The badge keeps requesting redraws until PAINT_TUNEVALUE_TIME passes, so a later onDraw
        // sees the expiry and clears it; non-zero device ids poll every 300 ms instead of 100 ms.
        if (paintTuneValue) {
            if (System.currentTimeMillis() - paintTuneValueStart < PAINT_TUNEVALUE_TIME) {
                realPaintTuneValue(canvas, paintTuneMode);
                if (!CustomAnimate.isWorkAS || CustomAnimate.getTypeAS() == 2)
                    postInvalidateDelayed(AlApp.isDevice0() != 0 ? 300 : 100);
            } else {
                paintTuneValue = false;
            }
        } else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT && paintContextMenu && AlApp.is_touch){
            if (paintContextBitmap == null)
                paintContextBitmap = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.im012);

            if (paintContextBitmap != null) {
                mousePoint.contextRect.right = (int) (getWidth() - 5 * AlApp.main_metrics.density);
                mousePoint.contextRect.left = mousePoint.contextRect.right - paintContextBitmap.getWidth();
                mousePoint.contextRect.bottom = (int) (getHeight() - 5 * AlApp.main_metrics.density);
                mousePoint.contextRect.top = mousePoint.contextRect.bottom - paintContextBitmap.getHeight();
                canvas.drawBitmap(paintContextBitmap, null, mousePoint.contextRect, null);
            }
        }
    }

    /**
     * Reports a moved page to AlApp through setBookPosition(0).
     */
    public void onNewPosition() {
        AlApp.ourInstance.setBookPosition(0);
    }

    /**
     * Marks the current gesture as consumed, so no further shift or tap is issued for it.
     */
    public void disableNextShift() {
        mousePoint.doit = true;
    }

    /**
     * Acts on a hit result by its res code: 2 recomputes with type 6 at lp.pos, 8 opens the link
     * table, and 3, 7 and 9 go to an external handler or a dialog depending on bit 0x8000 of the
     * image preference; other codes are ignored. removeDialog before showDialog discards the
     * cached dialog so it is built again for this link.
     */
    public void linkPress(AlLinkPressed lp) {
        switch (lp.res) {
            case 2: {
                setRecalc(6, lp.pos, 0);
                break;
            }
            case 3: {
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x8000) != 0) {
                    parent.openLinkOnBrowser();
                } else {
                    parent.removeDialog(1);
                    parent.showDialog(1);
                }
                break;
            }
            case 8: {
                parent.openLinkTable();
                break;
            }
            case 7: {
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x8000) != 0) {
                    parent.openMailExternal();
                } else {
                    parent.removeDialog(17);
                    parent.showDialog(17);
                }
                break;
            }
            case 9: {
                if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x8000) != 0) {
                    parent.openFileAsBook();
                } else {
                    parent.removeDialog(26);
                    parent.showDialog(26);
                }
                break;
            }

        }
    }

    /**
     * Handles a finished tap at the gesture anchor. Long taps in TEXT mode check links and images
     * first, then the long-tap mode; short taps check links, then the short-tap mode. Whatever is
     * not consumed reaches the 3x3 zone grid, which sends a zone command.
     */
    protected void onMyTap(boolean isLong, int shx, int shy, int w, int h) {
        int vt = 0;
        if (isLong) {
            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT) {
                // Bits 18-19 of the custom preference decide when links react: 1 for long taps
                // here, 0 for short taps below; any other value leaves links to neither.
                if (((PrefManager.getInt(R.string.keyoptuser_custom) >> 18) & 3) == 1 && AlApp.main_calc.getIsLink(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal)) {
                    linkPress(AlApp.linkPressed);
                    mousePoint.doit = true;
                    return;
                }

                // An image hit consumes the tap even when res is not 4; only res 4 opens the
                // viewer or dialog 2, chosen by bit 0x10000.
                if (AlApp.main_calc.getIsImage(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal)) {
                    if (AlApp.linkPressed.res == 4) {
                        if ((PrefManager.getInt(R.string.keyoptuser_image) & 0x10000) != 0) {
                            parent.openImageOnViewer();
                        } else {
                            parent.showDialog(2);
                        }
                    }
                    mousePoint.doit = true;
                    return;
                }
            }

            // Long-tap mode 1 sends command 45 for a word hit (res 5); mode 3 ignores the tap;
            // mode 2 starts a selection in TEXT mode; any other mode falls through to the zone
            // grid.
            final int t = PrefManager.getTapMode(false);
            switch (t) {
                case 1: {
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal) && AlApp.linkPressed.res == 5) {
                        parent.onCustomCommand(45, 0);
                    }
                    mousePoint.doit = true;
                    return;
                }
                case 3: {
                    mousePoint.doit = true;
                    return;
                }
                case 2: {
                    // Enters selection with a type 10 recompute, then treats the press like a
                    // selection drag so the word under shx, shy sets or extends fMark0. f starts
                    // from the context-icon flag, so the page is redrawn whenever the type 10
                    // recompute set it, even if the marker is unchanged; the flag is cleared while
                    // selecting.
                    if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT) {
                        setRecalc(AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_SELECT ? 10 : 11, -1,0);
                        boolean f = paintContextMenu;
                        paintContextMenu = false;
                        if (AlApp.main_calc.getIsText(AlApp.linkPressed, shx, shy, linkAreal)) {
                            // With bit 0x800 (forward mode) only the selection end nearer the
                            // touched word moves, and never past the other end. Example: mark
                            // 100..200, word 90..95: |100-90| = 10 <= |200-95| = 105 picks the
                            // start, which becomes 90. A word wholly after stopPos moves the end,
                            // one wholly before startPos the start. Without the bit the selection
                            // becomes the touched word.
                            boolean fwd = (PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0;
                            if (fwd) {
                                mousePoint.select_start = (Math.abs(AlApp.fMark0.startPos - AlApp.linkPressed.word_start0) <= Math.abs(AlApp.fMark0.stopPos - AlApp.linkPressed.word_end0));
                                if (AlApp.fMark0.stopPos < AlApp.linkPressed.word_start0) {
                                    mousePoint.select_start = false;
                                }
                                if (AlApp.fMark0.startPos > AlApp.linkPressed.word_end0) {
                                    mousePoint.select_start = true;
                                }

                                if (mousePoint.select_start) {
                                    if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                        f = true;
                                    }
                                } else {
                                    if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                        f = true;
                                    }
                                }
                            } else {
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                f = true;
                            }
                        }
                        if (f) {
                            setRecalc(1, -1, 0);
                        }
                        // doit stays false so following move events keep extending the selection.
                        mousePoint.doit = false;
                        return;
                    }
                }
            }
        } else {
            // Short tap: links react only when bits 18-19 are 0. Short-tap mode 1 sends command 45
            // for a word, mode 2 ignores the tap, other modes use the zone grid.
            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TEXT && ((PrefManager.getInt(R.string.keyoptuser_custom) >> 18) & 3) == 0 && AlApp.main_calc.getIsLink(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal)) {
                linkPress(AlApp.linkPressed);
                mousePoint.doit = true;
                return;
            }
            final int t = PrefManager.getTapMode(true);
            switch (t) {
                case 1: {
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, mousePoint.start_x[0], mousePoint.start_y[0], linkAreal) && AlApp.linkPressed.res == 5) {
                        parent.onCustomCommand(45, 0);
                    }
                    mousePoint.doit = true;
                    return;
                }
                case 2: {
                    return;
                }
            }
        }

        // tap zone on a 3x3 grid, numbered 1..9
        if (mousePoint.start_x[0] >= w * 2 / 3)
            vt = 3;
        else if (mousePoint.start_x[0] >= w * 1 / 3)
            vt = 2;
        else
            vt = 1;
        // Integer division sets the bands. Example: w 900, h 1500, anchor (700, 800): 700 >= 600
        // gives column 3, 800 >= 500 but < 1000 adds 3, so zone 6. The second argument is 4 for a
        // long tap and 3 for a short one.
        if (mousePoint.start_y[0] >= h * 2 / 3)
            vt += 6;
        else if (mousePoint.start_y[0] >= h * 1 / 3)
            vt += 3;

        parent.onCustomCommand(vt, isLong ? 4 : 3);
        mousePoint.doit = true;
    }

    /**
     * Horizontal drag: one command per moveValue of travel from the anchor, shiftcomUp tagged
     * 0x2000000 when moving right and shiftcomDn tagged 0x1000000 when moving left. Commands are
     * resolved on the first call of the gesture; a drag that starts and stays within 2*moveValue
     * of the top uses command 23 both ways.
     */
    protected void onMyShiftX(int shx, int shy) {
        disableHLP();
        if (mousePoint.shiftcomUp == -1) {
            if (mousePoint.start_y[0] < moveValue * 2 && shy < moveValue * 2) {
                mousePoint.shiftcomUp = 23;
                mousePoint.shiftcomDn = 23;
            } else {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_shiftxup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_shiftxdn);
            }
            // Preferences may hold any int, so both commands are bounds-checked against
            // ActionCommand.allAction; a bad value ends the gesture.
            if (mousePoint.shiftcomUp < 0 || mousePoint.shiftcomDn < 0 || mousePoint.shiftcomUp >= ActionCommand.allAction.length || mousePoint.shiftcomDn >= ActionCommand.allAction.length) {mousePoint.doit = true; return;}
        }

        int md = moveValue;

        // Example with moveValue 60: a 150 px drag right fires twice and moves the anchor 120 px,
        // leaving 30 px toward the next step. A command without flag 4096 fires once and ends the
        // gesture.
        if (shx > mousePoint.start_x[0]) {
            if (mousePoint.shiftcomUp != 0) {
                while (shx - mousePoint.start_x[0] > md) {
                    mousePoint.start_x[0] += md;
                    parent.onCustomCommand(mousePoint.shiftcomUp | 0x2000000, 0);
                    if (!ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096)) {
                        mousePoint.doit = true;
                        return;
                    }
                }
            }
        } else {
            if (mousePoint.shiftcomDn != 0) {
                while (mousePoint.start_x[0] - shx > md) {
                    mousePoint.start_x[0] -= md;
                    parent.onCustomCommand(mousePoint.shiftcomDn | 0x1000000, 0);
                    if (!ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096)) {
                        mousePoint.doit = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Vertical drag, like onMyShiftX but with edge bindings and its own step size. In fullscreen
     * on API 19 and above, a drag that starts within 10 dp of the top is dropped.
     */
    protected void onMyShiftY(int shx, int shy) {
        disableHLP();
        if (AlApp.in_fullscreen == 1 && AlApp.IS_API >= 19 && mousePoint.start_y[0] < 10 * AlApp.main_metrics.density) {
            mousePoint.doit = true;
            return;
        }
        if (mousePoint.shiftcomUp == -1) {
            // A drag that starts and stays within 2*moveValue of the left or right edge reads that
            // edge's binding; the listed values map to fixed up and down command pairs, and any
            // other value falls back to the ordinary vertical bindings.
            if ((mousePoint.start_x[0] < moveValue * 2 && shx < moveValue * 2) || ((mousePoint.start_x[0] > AlApp.main_metrics.widthPixels-moveValue * 2 && shx > AlApp.main_metrics.widthPixels-moveValue * 2))) {
                mousePoint.shiftcomUp = PrefManager.getInt(shx < moveValue * 2 ? R.string.keykey_shiftleft : R.string.keykey_shiftright);
                switch (mousePoint.shiftcomUp) {
                    default:{
                        mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_shiftyup);
                        mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_shiftydn);
                    }
                    break;
                    case 34:{mousePoint.shiftcomUp = 20; mousePoint.shiftcomDn = 21;}break;
                    case 35:{mousePoint.shiftcomUp = 14; mousePoint.shiftcomDn = 15;}break;
                    case 36:{mousePoint.shiftcomUp = 28; mousePoint.shiftcomDn = 29;}break;
                    case 47:{mousePoint.shiftcomUp = 49; mousePoint.shiftcomDn = 50;}break;
                    case 48:{mousePoint.shiftcomUp = 51; mousePoint.shiftcomDn = 52;}break;
                    case 58:{mousePoint.shiftcomUp = 56; mousePoint.shiftcomDn = 57;}break;
                }

            } else {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_shiftyup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_shiftydn);
            }
            if (mousePoint.shiftcomUp < 0 || mousePoint.shiftcomDn < 0 || mousePoint.shiftcomUp >= ActionCommand.allAction.length || mousePoint.shiftcomDn >= ActionCommand.allAction.length) {mousePoint.doit = true; return;}
        }

        // Downward drags use shiftcomDn, upward ones shiftcomUp. The step is the standard item
        // height for commands with flag 32768, otherwise 2*moveValue.
        int md = shy;

        if (md > mousePoint.start_y[0]) {
            if (mousePoint.shiftcomDn != 0) {
                int inc = ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 32768) ? AlApp.main_calc.getStandartItemHeight() : moveValue * 2;
                // Outside TTS and AS modes, command 18 downward and 16 upward are batched: the
                // number of whole steps goes to setRecalc as one type 5 or type 3 request.
                // Example: step 120 and a 250 px drag give 2, and the anchor moves 240.
                if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS && AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_AS && mousePoint.shiftcomDn == 18) {
                    int it = (md-mousePoint.start_y[0])/inc;
                    if (it < 1) return;
                    mousePoint.start_y[0]+=it*inc;
                    setRecalc(5, it, 0);
                } else {
                    // The 20/21 pair, which an edge binding of 34 selects, steps at half size.
                    if (mousePoint.shiftcomUp == 20 && mousePoint.shiftcomDn == 21) {
                        inc = inc >> 1;
                    }

                    while (md-mousePoint.start_y[0] > inc) {
                        mousePoint.start_y[0] += inc;
                        // Each step sends the command tagged 0x8000000 going down or 0x4000000
                        // going up; without flag 4096 it fires once and ends the gesture.
                        parent.onCustomCommand(mousePoint.shiftcomDn | 0x8000000, 0);
                        if (!ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096)) {
                            mousePoint.doit = true;
                            break;
                        }
                    };
                }
            }
        } else {
            if (mousePoint.shiftcomUp != 0) {
                int inc = ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 32768) ? AlApp.main_calc.getStandartItemHeight() : moveValue * 2;
                // The step is kept at least 1 so the division and loop below make progress.
                if (inc < 1) inc = 1;
                if (AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS && AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_AS && mousePoint.shiftcomUp == 16) {
                    int it = (mousePoint.start_y[0]-md)/inc;
                    if (it < 1) return;
                    mousePoint.start_y[0]-=it*inc;
                    setRecalc(3, it, 0);
                } else {
                    if (mousePoint.shiftcomUp == 20 && mousePoint.shiftcomDn == 21) {
                        inc = inc >> 1;
                    }
                    while (mousePoint.start_y[0]-md > inc) {
                        mousePoint.start_y[0] -= inc;
                        parent.onCustomCommand(mousePoint.shiftcomUp | 0x4000000, 0);
                        if (!ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096)) {
                            mousePoint.doit = true;
                            break;
                        }
                    };
                }
            }
        }
    }

    /**
     * Two-finger gestures over both anchors. cd is the anchors' distance, cpd the current
     * distance, cd1..cd4 each finger's x and y travel. Five branches test for a parallel drag
     * down, a distance change, a parallel drag up, right and left; the first match sets multi,
     * which limits later events to branches of the same kind.
     */
    protected void onMyMulti(MotionEvent ev) {
        int xp1 = (int) APIWrap.getX(ev, 0);
        int yp1 = (int) APIWrap.getY(ev, 0);
        int xp2 = (int) APIWrap.getX(ev, 1);
        int yp2 = (int) APIWrap.getY(ev, 1);

        int cd = (int) Math.sqrt((mousePoint.start_x[0]-mousePoint.start_x[1])*(mousePoint.start_x[0]-mousePoint.start_x[1])+(mousePoint.start_y[0]-mousePoint.start_y[1])*(mousePoint.start_y[0]-mousePoint.start_y[1]));
        int cpd = (int) Math.sqrt((xp1-xp2)*(xp1-xp2)+(yp1-yp2)*(yp1-yp2));
        int cd1 = xp1 - mousePoint.start_x[0];
        int cd2 = yp1 - mousePoint.start_y[0];
        int cd3 = xp2 - mousePoint.start_x[1];
        int cd4 = yp2 - mousePoint.start_y[1];

        // Both fingers moved down more than 2*moveValue with less than moveValue sideways. With
        // touch locked, command 39 is sent and the gesture ends. Otherwise commands go out
        // untagged, one per step, moving both anchors together.
        if ((mousePoint.multi == 1 || mousePoint.multi == 4) && Math.abs(cd1) < moveValue && Math.abs(cd3) < moveValue && cd2 > moveValue*2 && cd4 > moveValue*2) {
            if (mousePoint.shiftcomUp == -1 ) {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftyup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftydn);
            }
            mousePoint.multi = 4;
            if (AlApp.lock_touch) {
                parent.onCustomCommand(39,0);
                mousePoint.doit = true;
                return;
            }

            int inc = ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 32768) ? AlApp.main_calc.getStandartItemHeight() : moveValue * 2;
            while (yp1-mousePoint.start_y[0] > inc) {
                mousePoint.start_y[0] += inc;
                mousePoint.start_y[1] += inc;
                parent.onCustomCommand(mousePoint.shiftcomDn, 0);
                if (!ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096)) {
                    mousePoint.doit = true;
                    break;
                }
            };
        }

        // Finger distance changed by more than moveValue. Unless bit 4 of the image preference is
        // set the gesture just ends; otherwise command 14 (fingers apart) or 15 (together) is sent
        // and the anchors reset to the current points, so each further moveValue of change fires
        // again.
        if ((mousePoint.multi == 1 || mousePoint.multi == 2) && Math.abs(cpd-cd) > moveValue) {
            mousePoint.multi = 2;
            if (AlApp.lock_touch) {
                return;
            }

            if ((PrefManager.getInt(R.string.keyoptuser_image) & 4) == 0) {
                mousePoint.doit = true;
            } else {
                parent.onCustomCommand(cpd > cd ? 14 : 15,0);
                mousePoint.start_x[0] = xp1; mousePoint.start_y[0] = yp1; mousePoint.start_x[1] = xp2; mousePoint.start_y[1] = yp2;
            }
        }

        // Parallel drag up: as the downward case but with shiftcomUp, and a locked touch only sets
        // the mode.
        if ((mousePoint.multi == 1 || mousePoint.multi == 4) && Math.abs(cd1) < moveValue && Math.abs(cd3) < moveValue && cd2 < -moveValue*2 && cd4 < -moveValue*2) {
            if (mousePoint.shiftcomUp == -1 ) {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftyup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftydn);
            }

            int inc = ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 32768) ? AlApp.main_calc.getStandartItemHeight() : moveValue * 2;
            mousePoint.multi = 4;
            if (AlApp.lock_touch) {
                return;
            }
            while (mousePoint.start_y[0]-yp1 > inc) {
                mousePoint.start_y[0] -= inc;
                mousePoint.start_y[1] -= inc;
                parent.onCustomCommand(mousePoint.shiftcomUp, 0);
                if (!ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096)) {
                    mousePoint.doit = true;
                    break;
                }
            };
        }

        // Parallel drag right sends shiftcomUp from the multi x bindings; the left branch below
        // sends shiftcomDn.
        if ((mousePoint.multi == 1 || mousePoint.multi == 3) && Math.abs(cd2) < moveValue && Math.abs(cd4) < moveValue && cd1 > moveValue*2 && cd3 > moveValue*2) {
            if (mousePoint.shiftcomUp == -1 ) {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftxup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftxdn);
            }

            int inc = ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 32768) ? AlApp.main_calc.getStandartItemHeight() : moveValue * 2;
            mousePoint.multi = 3;
            if (AlApp.lock_touch) {
                return;
            }
            while (xp1-mousePoint.start_x[0] > inc) {
                mousePoint.start_x[0] += inc;
                mousePoint.start_x[1] += inc;
                parent.onCustomCommand(mousePoint.shiftcomUp, 0);
                if (!ActionCommand.getCommandFlag(mousePoint.shiftcomUp, 4096)) {
                    mousePoint.doit = true;
                    break;
                }
            };
        }

        if ((mousePoint.multi == 1 || mousePoint.multi == 3) && Math.abs(cd2) < moveValue && Math.abs(cd4) < moveValue && cd1 < -moveValue*2 && cd3 < -moveValue*2) {
            if (mousePoint.shiftcomUp == -1 ) {
                mousePoint.shiftcomUp = PrefManager.getInt(R.string.keykey_multi_shiftxup);
                mousePoint.shiftcomDn = PrefManager.getInt(R.string.keykey_multi_shiftxdn);
            }

            int inc = ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 32768) ? AlApp.main_calc.getStandartItemHeight() : moveValue * 2;
            mousePoint.multi = 3;
            if (AlApp.lock_touch) {
                return;
            }
            while (mousePoint.start_x[0]-xp1 > inc) {
                mousePoint.start_x[0] -= inc;
                mousePoint.start_x[1] -= inc;
                parent.onCustomCommand(mousePoint.shiftcomDn, 0);
                if (!ActionCommand.getCommandFlag(mousePoint.shiftcomDn, 4096)) {
                    mousePoint.doit = true;
                    break;
                }
            };
        }
    }

    /**
     * Long-press timer, posted 800 ms after ACTION_DOWN in modes other than SELECT and DICT, and
     * cancelled by disableHLP on any drag, extra finger, release or cancel.
     */
    private final Handler handlerLP = new Handler();
    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            // Runs the long tap at the latest single-finger position. Afterwards the gesture
            // counts as consumed unless long-tap mode 2 has put the view in SELECT mode, in which
            // case moves go on extending the selection.
            if (!AlApp.lock_touch && !mousePoint.doit) {
                onMyTap(true, mousePoint.last_x, mousePoint.last_y, getWidth(), getHeight());
            }
            mousePoint.doit = PrefManager.getTapMode(false) != 2 || AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_SELECT;
        }
    };

    private void disableHLP() {
        handlerLP.removeCallbacks(mLongPressed);
    }

    /**
     * Returns true for every event so the view receives the whole gesture. ACTION_DOWN resets
     * MousePoint and handles SELECT and DICT presses directly; later events go to selection or
     * DICT tracking, multi-touch, or drag and tap classification.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int shx = (int)ev.getX();
        int shy = (int)ev.getY();
        int w = getWidth();
        int y = getHeight();

        // A second finger starts multi-touch mode 1 unless the gesture is already consumed; three
        // or more fingers end the gesture.
        int eventcount = APIWrap.getPointerCount(ev);

        if (eventcount == 2) {
            disableHLP();
            if (!mousePoint.doit && mousePoint.multi == 0) {
                mousePoint.multi = 1;
            }
        } else if (eventcount > 2) {
            disableHLP();
            mousePoint.doit = true;
            return true;
        } else {
            mousePoint.last_x = shx; mousePoint.last_y = shy;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mousePoint.doit = false;
            mousePoint.ismovex = false;
            mousePoint.ismovey = false;
            mousePoint.maybelong = true;
            mousePoint.shiftcomUp = -1;
            mousePoint.shiftcomDn = -1;
            mousePoint.start_x[0] = shx;
            mousePoint.start_y[0] = shy;
            mousePoint.start_x[1] = -1;
            mousePoint.start_y[1] = -1;
            mousePoint.multi = 0;
            // Clears the stored word ranges so the first hit test of this gesture cannot match
            // stale ones.
            AlApp.linkPressed.word_start0 = -1; AlApp.linkPressed.word_end0 = -1;
            AlApp.linkPressed.word_start1 = -1; AlApp.linkPressed.word_end1 = -1;

            if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
                // A press on the context icon, with 15 px slack around its last drawn rectangle,
                // opens dialog 14 and consumes the gesture.
                if (paintContextBitmap != null && shx >= mousePoint.contextRect.left-15 && shx <= mousePoint.contextRect.right+15 && shy >= mousePoint.contextRect.top-15 && shy <= mousePoint.contextRect.bottom+15) {
                    mousePoint.doit = true;
                    parent.showDialog(14);
                    return true;
                }
                // A press in SELECT mode picks which end to move with the same rules as the long
                // tap in onMyTap, and redraws if anything changed.
                boolean f = paintContextMenu;
                paintContextMenu = false;
                if (AlApp.main_calc.getIsText(AlApp.linkPressed, shx, shy, linkAreal)) {
                    boolean fwd = (PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0;
                    if (fwd) {
                        mousePoint.select_start = (Math.abs(AlApp.fMark0.startPos - AlApp.linkPressed.word_start0) <= Math.abs(AlApp.fMark0.stopPos - AlApp.linkPressed.word_end0));
                        if (AlApp.fMark0.stopPos < AlApp.linkPressed.word_start0) {
                            mousePoint.select_start = false;
                        }
                        if (AlApp.fMark0.startPos > AlApp.linkPressed.word_end0) {
                            mousePoint.select_start = true;
                        }

                        if (mousePoint.select_start) {
                            if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                f = true;
                            }
                        } else {
                            if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                f = true;
                            }
                        }
                    } else {
                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                        f = true;
                    }
                }
                if (f) {
                    setRecalc(1, -1, 0);
                }
            } else if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
                AlLinkPressed.clearLinkFull(AlApp.linkPressed);
                if (AlApp.main_calc.getIsWord(AlApp.linkPressed, shx, shy, linkAreal) && AlApp.linkPressed.res == 5) {
                    if (AlApp.linkPressed.word_start1 != AlApp.linkPressed.word_start0 || AlApp.linkPressed.word_end1 != AlApp.linkPressed.word_end0) {
                        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                        setRecalc(1, -1, 0);
                    }
                }
            } else if (!AlApp.lock_touch) {
                handlerLP.postDelayed(mLongPressed,800);
            }

            return true;
        }

        // getAction() is not masked, so pointer events carry the pointer index; the POINTER_2
        // constants match the second finger.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // SELECT drag. Forward mode moves the chosen end under the same no-crossing rule;
                // otherwise the start only moves back while the end follows the finger. Example:
                // mark 100..200, dragging onto word 150..160 keeps start 100 and sets end 160.
                if (!mousePoint.doit && AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
                    // extend the selection while dragging
                    if (AlApp.main_calc.getIsText(AlApp.linkPressed, shx, shy, linkAreal)) {
                        boolean f = false;
                        boolean fwd = (PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0;
                        if (fwd) {
                            if (mousePoint.select_start) {
                                if (AlApp.linkPressed.word_start0 <= AlApp.fMark0.stopPos && AlApp.fMark0.startPos != AlApp.linkPressed.word_start0) {
                                    AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                    f = true;
                                }
                            } else {
                                if (AlApp.linkPressed.word_end0 >= AlApp.fMark0.startPos && AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                    AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                    f = true;
                                }
                            }
                        } else {
                            if (AlApp.linkPressed.word_start0 < AlApp.fMark0.startPos) {
                                AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
                                f = true;
                            }
                            if (AlApp.fMark0.stopPos != AlApp.linkPressed.word_end0) {
                                AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
                                f = true;
                            }
                        }
                        if (f) {
                            setRecalc(1, -1, 0);
                        }
                    }
                    return true;
                }
                // DICT drag: the marked word follows the finger, and word_start1/word_end1
                // remember it so the same word is not recomputed twice.
                if (!mousePoint.doit && AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, shx, shy, linkAreal) && AlApp.linkPressed.res == 5) {
                        if (AlApp.linkPressed.word_start1 != AlApp.linkPressed.word_start0 || AlApp.linkPressed.word_end1 != AlApp.linkPressed.word_end0) {
                            AlApp.fMark0.startPos = AlApp.linkPressed.word_start1 = AlApp.linkPressed.word_start0;
                            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end1 = AlApp.linkPressed.word_end0;
                            setRecalc(1, -1, 0);
                        }
                    }
                    return true;
                }

                if (mousePoint.doit) return true;
                if (mousePoint.multi != 0) {
                    onMyMulti(ev); return true;
                }

                // A locked touch allows only the multi-touch handling above.
                if (AlApp.lock_touch) return true;
                // Travel beyond moveValue/2 on either axis rules out a long tap; a finger held
                // still for over 1200 ms fires it from here as well as from the timer.
                if (mousePoint.maybelong && (Math.abs(shy - mousePoint.start_y[0]) > moveValue/2 || Math.abs(shx - mousePoint.start_x[0]) > moveValue/2)) mousePoint.maybelong = false;
                if (mousePoint.maybelong && ev.getEventTime()-ev.getDownTime() > 1200) {
                    onMyTap(true,shx,shy,w,y); return true;
                }
                // Direction is fixed once: past 0.8*moveValue on x and moveValue on y counts as
                // horizontal, otherwise whichever axis first passes moveValue wins. Example with
                // moveValue 60: dx 50 and dy 70 give horizontal; dx 10 and dy 65 give vertical.
                if (!mousePoint.ismovex && !mousePoint.ismovey) {
                    if (Math.abs(shx - mousePoint.start_x[0]) > moveValue * 0.8f && Math.abs(shy - mousePoint.start_y[0]) > moveValue) {
                        mousePoint.ismovex = true;
                    } else {
                        if (Math.abs(shx - mousePoint.start_x[0]) > moveValue)
                            mousePoint.ismovex = true;
                        else if (Math.abs(shy - mousePoint.start_y[0]) > moveValue)
                            mousePoint.ismovey = true;
                    }
                }

                if (mousePoint.ismovey)
                    onMyShiftY(shx, shy);
                else if (mousePoint.ismovex)
                    onMyShiftX(shx, shy);

                return true;
            }

            // Records the second finger's anchor unless the gesture is already consumed.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN: {
                if (!mousePoint.doit) {
                    mousePoint.start_x[1] = (int) APIWrap.getX(ev, 1);
                    mousePoint.start_y[1] = (int) APIWrap.getY(ev, 1);
                }
                return true;
            }

            // Lifting any finger ends the gesture. In SELECT mode the release shows the context
            // icon; in DICT mode it returns to TEXT and sends command 45 for a word under the
            // finger, otherwise repaints the background.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP: {
                disableHLP();
                if (!mousePoint.doit && AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_SELECT) {
                    paintContextMenu = true;
                    setRecalc(1,-1,0);
                    mousePoint.doit = true;
                } else if (!mousePoint.doit && AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
                    AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
                    if (AlApp.main_calc.getIsWord(AlApp.linkPressed, shx, shy, linkAreal)) {
                        if (AlApp.linkPressed.res == 5) {
                            parent.onCustomCommand(45, 0);
                        }
                    } else {
                        parent.vis_background.invalidate();
                    }
                    mousePoint.doit = true;
                } else {
                    // Otherwise a tap is evaluated only if no drag, multi-touch or lock consumed
                    // the gesture. A press over 700 ms counts as long, and is acted on only if the
                    // finger stayed within maybelong's radius.
                    if (mousePoint.multi != 0) {
                        mousePoint.doit = true;
                    }
                    if (AlApp.lock_touch) {
                        mousePoint.doit = true;
                    }
                    boolean isLong = ev.getEventTime()-ev.getDownTime() > 700;
                    if (!mousePoint.doit && !mousePoint.ismovey && !mousePoint.ismovex && (!isLong || mousePoint.maybelong)) {
                        onMyTap(isLong, shx, shy, w, y);
                    }
                }

                return true;
            }

            // A cancelled gesture is consumed and its pending long press dropped.
            case MotionEvent.ACTION_CANCEL: {
                disableHLP();
                mousePoint.doit = true;
                return true;
            }
        }

        // Other actions are accepted and ignored.
        return true;
    }
}
