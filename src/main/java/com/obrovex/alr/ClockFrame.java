/*
 * Draws either a border or a large translucent digital clock as the frame's own content, behind
 * its child views. In dictionary screen mode, onDraw strokes the four edges in profile color 9.
 * Otherwise, when the profile enables the clock under the text and the white theme is off, it does
 * the following on each draw. It renders the current HH:MM into a small offscreen bitmap, then
 * scales that bitmap up and centers it in the view. init_all runs lazily once to size the paint,
 * the bitmap and the scale factor from the screen metrics.
 */
package com.obrovex.alr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ClockFrame extends FrameLayout {
    public ClockFrame(Context context) {
        super(context);
    }

    public ClockFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
     }

    public ClockFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set by init_all so the paint, sizes and bitmap are built only once per view.
     */
    private boolean first_init = false;
    private Bitmap btm;
    private Canvas ctm;
    private Paint clockPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Time myTime = new Time(Time.getCurrentTimezone());
    /**
     * Base text size before density scaling.
     */
    private int clock_size = 74;

    /**
     * Factor from bitmap size to on-screen size, fixed at init from the screen size rather than
     * the view size.
     */
    private float clock_multiple = 1.0f;

    private Rect rclock = new Rect();

    private int clock_height = 0;
    private int clock_width = 0;
    private int clock_line = 0;

    private boolean debug = false;

    private void init_all() {
        first_init = true;

        clockPaint.setAntiAlias(true);
        clockPaint.setTextScaleX(0.5f);
        // Density is offset by 0.5 before scaling, e.g. density 2.0 gives 74 * 2.5 = 185 px.
        clockPaint.setTextSize((int) (clock_size * (AlApp.main_metrics.density + 0.5f)));
        // Keeps only the top bit of alpha, so an opaque color such as 0xFF112233 becomes
        // 0x80112233 (half transparent), and an alpha below 0x80 becomes 0.
        int cl = (int) (ProfileManager.getColor(13, false)) & 0x80ffffff;
        clockPaint.setColor(cl);

        Paint.FontMetrics fm = new Paint.FontMetrics();
        clockPaint.getFontMetrics(fm);

        // Height spans the font's full top-to-bottom extent, and the baseline sits -top pixels
        // below the bitmap's top edge.
        clock_height = (int) (fm.bottom - fm.top + 0.5f);
        clock_line = (int) (-fm.top + 0.5f);

        // Width is measured on a fixed five-digit sample, the same length as "HH:MM", so the
        // bitmap never resizes as the time changes.
        clock_width = (int) (clockPaint.measureText(test_clock) + 0.5f);
        // Rounds up to a multiple of 4 within 12 bits, e.g. 97 + 3 = 100, and 100 & 0xffc = 100.
        clock_width = (clock_width + 3) & 0xffc;
        clock_height = (clock_height + 3) & 0xffc;

        // Picks the tighter axis so the clock fills at most 90% of the screen, e.g. a 1080x1920
        // screen and a 200x200 bitmap give min(4.86, 8.64) = 4.86.
        clock_multiple = Math.min((0.9f * AlApp.main_metrics.widthPixels) / clock_width,
                (0.9f * AlApp.main_metrics.heightPixels) / clock_height);

        // ARGB_4444 keeps an alpha channel, so the cleared background stays transparent; onDraw
        // skips drawing when either bitmap or canvas is null.
        btm = Bitmap.createBitmap(clock_width, clock_height, Bitmap.Config.ARGB_4444);
        if (btm != null)
            ctm = new Canvas(btm);
    }

    private static final String test_clock = "00000";

    @Override
    protected void onDraw(Canvas canvas) {
        int w;
        if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_DICT) {
            // The border path needs no bitmap, so initialization here only happens on one device
            // kind and only once.
            if (AlApp.isDevice0() == 0 && !first_init)
                init_all();
            w = getWidth();
            int h = getHeight();
            int cl = (int) (ProfileManager.getColor(9, false));
            clockPaint.setColor(Color.RED);
            clockPaint.setStrokeWidth(6);
            clockPaint.setColor(cl);

            // Four separate lines trace the view's outer edges with a 6 px stroke.
            canvas.drawLine(0, 0, w - 1, 0, clockPaint);
            canvas.drawLine(w - 1, 0, w - 1, h - 1, clockPaint);
            canvas.drawLine(0, h - 1, w - 1, h - 1, clockPaint);
            canvas.drawLine(0, 0, 0, h - 1, clockPaint);

        } else {
            // Without the clock option or with the white theme, nothing is drawn at all.
            if (!ProfileManager.useClockUnderText() || PrefManager.isNeedWhiteTheme())
                return;

            if (!first_init)
                init_all();
            if (btm == null || ctm == null)
                return;

            w = getWidth();
            int h = getHeight();
            int cl = (int) (ProfileManager.getColor(13, false)) & 0x80ffffff;
            // Re-reads the profile color each frame so a changed color shows without re-init, and
            // calls setColor only when the value differs.
            if (cl != clockPaint.getColor())
                clockPaint.setColor(cl);

            myTime.setToNow();
            String itm = String.format("%02d:%02d", myTime.hour, myTime.minute);
            // Clears to fully transparent first, otherwise the previous minute's digits would
            // remain under the new ones.
            ctm.drawColor(0, PorterDuff.Mode.CLEAR);
            int iw = (int) clockPaint.measureText(itm);
            // Centers the text horizontally in the bitmap and uses the precomputed baseline
            // vertically.
            ctm.drawText(itm, (clock_width - iw) >> 1, clock_line,
                    clockPaint);

            // Centers the scaled rectangle in the view, e.g. w = 1080 and 4.86 * 200 = 972 give
            // left = 54.
            rclock.left = (int) (w - clock_multiple * clock_width) >> 1;
            rclock.right = (int) (rclock.left + clock_multiple * clock_width);
            rclock.top = (int) (h - clock_multiple * clock_height) >> 1;
            rclock.bottom = (int) (rclock.top + clock_multiple * clock_height);
            // A null source rect uses the whole bitmap; the paint's filter flag smooths the
            // upscale, and its half alpha also applies to this draw.
            canvas.drawBitmap(btm, null, rclock, clockPaint);
        }
    }
}
