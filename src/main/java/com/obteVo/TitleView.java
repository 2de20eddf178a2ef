/*
 * Draws a short piece of text as one or more wrapped lines, using its own line breaker,
 * hyphenation markers and a start, end or middle ellipsis rather than a platform text layout.
 * Setters keep style and size in mTextPaint and the fields below. Any change that affects metrics
 * or line breaking calls nullLayouts, which clears the cached PageItems and recomputes the line
 * height and the widths of hyphen, space and ellipsis. recalcText splits mText into words in
 * tmp_word0 and hands each one to addWord, which fills OneItem lines through addWordToItem0 and
 * splits words at hyphenation markers when needed. onMeasure runs recalcText to size the view, and
 * drawText runs it again when the width has changed or the layout was cleared, then draws the
 * lines that fit.
 */
package com.obteVo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.obrovex.alreader.R;

import java.util.ArrayList;

/**
 * The nested classes are inner, not static, because PageItems.getHeight reads the enclosing view's
 * itemHeight.
 */
public class TitleView extends View {
    /**
     * Typeface indices read from attributes; setTypefaceByIndex maps them, and any other value,
     * including -1, leaves the typeface null.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;
    /**
     * Modes telling whether mMaximum and mMinimum count lines or pixels; onMeasure reads only
     * mMaxMode among them.
     */
    private static final int LINES = 1;
    private static final int PIXELS = 2;
    /**
     * Starting capacity of each OneItem's arrays; incItemLength doubles it, giving 16, 32, 64 and
     * so on.
     */
    private static final int ITEM_LEN_INIT = 16;
    private static final int FLAG_WORD_NONE = 0;
    /**
     * Bits in OneWord.need_flags: while DOHYPH is clear, addWordToItem0 asks ALHyphen for break
     * markers before splitting; recalcText sets NOINSERTALL only while it flushes a word that
     * reached 512 characters.
     */
    protected static final int FLAG_WORD_DOHYPH = 1;
    protected static final int FLAG_WORD_NOINSERTALL = 2;

    /**
     * Padding characters placed on both sides of a word in calculateWordLength; the NUL one is
     * used when the word starts and ends in the 1424..1791 range.
     */
    private static final char CHAR4CALC_STD = 'a';
    private static final char CHAR4CALC_ARA = 0;

    /**
     * One laid-out line. text, pos and width are parallel arrays filled up to count; pos holds
     * each character's index in mText, or -1 for a space or hyphen that the layout inserted.
     */
    public class OneItem {
        public int start_pos = 0;
        public boolean isEnd = false;
        public boolean isStart = false;

        /**
         * count is the number of used slots and realLength the capacity; addW2I and addC2I0 grow
         * the arrays as soon as count reaches realLength, so count < realLength holds after every
         * add.
         */
        public int count = 0;
        public int realLength = ITEM_LEN_INIT;
        /**
         * textWidth is the summed width of the placed characters; allWidth is the width the line
         * may use.
         */
        public float textWidth = 0;
        public float allWidth = 0;
        public char[] text = new char[ITEM_LEN_INIT];
        public int[] pos = new int[ITEM_LEN_INIT];
        public float[] width = new float[ITEM_LEN_INIT];
        public boolean isPrepare = false;
    }

    /**
     * One word while it is being placed on lines. recalcText flushes it at 512 characters, so
     * count + 2 stays within the 514-slot arrCalc and tmp_wl used to measure it.
     */
    public class OneWord {
        public int need_flags = FLAG_WORD_NONE;

        public int count;
        public final int[] pos = new int[512 + 2];
        public final char[] text = new char[512 + 2];
        /**
         * One marker per character, read in addWordToItem0 as a break just before that character:
         * 'D' and 'B' break without a hyphen, and '-' and '0' add one.
         */
        public final byte[] hyph = new byte[512 + 4];
        public final float[] width = new float[512 + 2];

        /**
         * Number of leading characters that addWordToItem0 placed on the current line; 0 means
         * none fit, and the word moves to a new line.
         */
        public int complete;
    }

    /**
     * Layout result. The line list is kept and reused between layouts, and countItems is both the
     * number of finished lines and the index of the line being filled.
     */
    public class PageItems {
        public final ArrayList<OneItem> items;
        public int countItems = 0;
        /**
         * Content width the lines were broken for; drawText compares it with the current width to
         * decide whether to lay out again.
         */
        public int width = 0;
        public boolean isNewParagraph = false;
        /**
         * Set by reset and cleared at the end of recalcText.
         */
        public boolean needRecalc = true;

        /**
         * Starts with one empty line, so items.get(countItems) is valid from the first word on.
         */
        public PageItems() {
            items = new ArrayList<OneItem>(0);
            items.add(new OneItem());
            reset();
        }

        public int getLineCount() {
            return countItems;
        }

        /**
         * Width of the widest finished line, with each textWidth truncated to int; the line still
         * being filled, at index countItems, is not counted.
         */
        public int getWidth() {
            int result = 0;

            for (int i = 0; i < countItems; i++) {
                result = (int) Math.max(result, items.get(i).textWidth);
            }

            return result;
        }

        /**
         * Height of the finished lines at the current itemHeight; for example, 3 lines of 18 px
         * give 54.
         */
        public int getHeight() {
            return countItems * itemHeight;
        }

        /**
         * Only the first line's count is cleared; addItem2Page0 clears each later line as the
         * layout reaches it.
         */
        public void reset() {
            countItems = 0;
            items.get(0).count = 0;

            needRecalc = true;
        }
    }

    /**
     * Scratch buffers shared by every layout pass: tmp_word0 collects the word being read, tmp_wl
     * receives glyph widths, and arrCalc holds the padded word while it is measured.
     */
    protected final OneWord tmp_word0 = new OneWord();
    protected final float[] tmp_wl = new float[512 + 2];
    protected final char[] arrCalc = new char[512 + 2];

    private boolean mIgnoreParagraph = false;
    /**
     * Passed to ALHyphen.getHyph each time a word needs break markers.
     */
    private boolean mUseHyphenation = false;

    private PageItems mLayout = new PageItems();

    /**
     * Line height and the baseline's distance above a line's bottom, both set by nullLayouts from
     * the paint's font metrics.
     */
    private int itemHeight;
    private int itemBaseLine;

    /**
     * Rounded widths of '-', ' ' and the ellipsis character, set by nullLayouts and used by both
     * line breaking and drawing.
     */
    private int hyphWidth;
    private int spaceWidth;
    private int ellipseWidth;

    /**
     * Color picked from mTextColor for the current drawable state by updateTextColors; drawText
     * paints with it.
     */
    private int mCurTextColor;

    private int mGravity = Gravity.TOP | Gravity.LEFT;

    /**
     * Together with mMaxMode, caps the height in onMeasure; the default Integer.MAX_VALUE lies
     * outside the 1..0x1FFF range onMeasure accepts, so it means no cap.
     */
    private int mMaximum = Integer.MAX_VALUE;
    private int mMaxMode = LINES;
    private int mMinimum = 0;
    private int mMinMode = LINES;

    /**
     * Caps the measured width in onMeasure when the width spec is not exact.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxWidthMode = PIXELS;
    private int mMinWidth = 0;
    private int mMinWidthMode = PIXELS;
    private int mLines;
    private boolean mSingleLine;
    /**
     * Starts as null, so the constructor's setEllipsize call always counts as a change and runs
     * nullLayouts, which sets the itemHeight that drawText divides by.
     */
    private TextUtils.TruncateAt mEllipsize = null;

    private CharSequence mText = "";
    private ColorStateList mTextColor = null;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Reads the styled attributes by index in two passes: first the appearance style referenced at
     * index 0, then the view's own attributes, so a value set on the view overrides the same value
     * from its appearance. Size, typeface, style, color, ellipsize, text and scale are collected
     * in locals and applied after both arrays are recycled. Layout limits, gravity and width go
     * straight to their setters. Each read has its own try, so a bad value loses only that one
     * attribute.
     */
    public TitleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final Resources.Theme theme = context.getTheme();

        // Text size in pixels when no attribute gives one; it goes to setRawTextSize without unit
        // conversion.
        int textSize = 15;
        int typefaceIndex = -1;
        int styleIndex = -1;
        int ellipsize = -1;

        ColorStateList textColor = null;
        float fontScaleXFactor = 1;
        TypedArray a = theme.obtainStyledAttributes(attrs,
                R.styleable.readTextView, defStyle, 0);

        CharSequence text = "";

        if (a != null) {
            try {
                // Index 0 holds a reference to an appearance style; -1 means there is none.
                final int appearanceId = a.getResourceId(0, -1);
                if (appearanceId != -1) {
                    final TypedArray appearance = theme.obtainStyledAttributes(
                            appearanceId, R.styleable.readTextViewAppearance);

                    if (appearance != null) {
                        try {
                            final int aaN = appearance.getIndexCount();
                            for (int i = 0; i < aaN; i++) {
                                int aaAttr = appearance.getIndex(i);

                                // Appearance indices: 0 is the size, 1 the typeface index, 2 the
                                // style bits and 3 the color list; a null color list keeps the
                                // earlier color.
                                switch (aaAttr) {
                                    case 0:
                                        try {
                                            textSize = appearance.getDimensionPixelSize(
                                                    aaAttr, textSize);
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        break;
                                    case 1:
                                        try {
                                            typefaceIndex = appearance.getInt(
                                                    aaAttr, typefaceIndex);
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        try {
                                            styleIndex = appearance.getInt(
                                                    aaAttr, styleIndex);
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        break;
                                    case 3:
                                        try {
                                            ColorStateList textColor2 = appearance.getColorStateList(aaAttr);

                                            if (textColor2 != null) {
                                                textColor = textColor2;
                                            }
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        } finally {
                            appearance.recycle();
                        }
                    }
                }

                final int n = a.getIndexCount();
                for (int i = 0; i < n; i++) {
                    int attr = a.getIndex(i);

                    // The view's own indices feed the same locals shifted by one (1 size, 2
                    // typeface, 3 style, 4 color); the remaining indices call the matching width,
                    // height, line-count or gravity setters at once.
                    switch (attr) {
                        case 1:
                            try {
                                textSize = a.getDimensionPixelSize(attr, textSize);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 2:
                            try {
                                typefaceIndex = a.getInt(attr, typefaceIndex);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 3:
                            try {
                                styleIndex = a.getInt(attr, styleIndex);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 4:
                            try {
                                ColorStateList textColor2 = a.getColorStateList(attr);
                                if (textColor2 != null) {
                                    textColor = textColor2;
                                }
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 5:
                            try {
                                ellipsize = a.getInt(attr, ellipsize);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 6:
                            try {
                                setGravity(a.getInt(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                            break;
                        case 17:
                            try {
                                setWidth(a.getDimensionPixelSize(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 7:
                            try {
                                setMaxWidth(a.getDimensionPixelSize(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 15:
                            try {
                                setHeight(a.getDimensionPixelSize(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 14:
                            try {
                                setLines(a.getInt(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 8:
                            try {
                                setMaxHeight(a.getDimensionPixelSize(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 13:
                            try {
                                setMaxLines(a.getInt(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 9:
                            try {
                                setMinWidth(a.getDimensionPixelSize(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 10:
                            try {
                                setMinHeight(a.getDimensionPixelSize(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 16:
                            try {
                                setMinLines(a.getInt(attr, -1));
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 11:
                            try {
                                text = a.getText(attr);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;
                        case 12:
                            try {
                                fontScaleXFactor = a.getFloat(attr, fontScaleXFactor);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }

                            break;

                    }
                }
            } finally {
                a.recycle();
            }
        }

        // No ellipsize attribute means truncation in the middle
        if (ellipsize < 0) {
            ellipsize = 2;
        }

        // Mapping: 1 is START, 2 MIDDLE, 3 END and 4 MARQUEE, and any other value falls back to
        // END; drawText has no MARQUEE branch and draws such text without an ellipsis.
        switch (ellipsize) {
            case 1:
                setEllipsize(TextUtils.TruncateAt.START);
                break;
            case 2:
                setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;
            case 3:
                setEllipsize(TextUtils.TruncateAt.END);
                break;
            case 4:
                setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;
            default:
                setEllipsize(TextUtils.TruncateAt.END);
                break;
        }

        // Applied after both passes, so a typeface from the appearance and a style from the view,
        // or the reverse, still combine.
        setTypefaceByIndex(typefaceIndex, styleIndex);

        setRawTextSize(textSize);
        setTextScaleX(fontScaleXFactor);

        setText(text);

        // Without a color attribute the text is drawn in opaque black.
        if (textColor == null) {
            textColor = ColorStateList.valueOf(0xFF000000);
        }

        setTextColor(textColor);
    }

    public int length() {
        return mText.length();
    }

    /**
     * Only a real change of padding clears the layout; invalidate runs either way.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (left != getPaddingLeft() || right != getPaddingRight() ||
                top != getPaddingTop() || bottom != getPaddingBottom()) {
            nullLayouts();
        }

        super.setPadding(left, top, right, bottom);
        invalidate();
    }

    /**
     * A change clears the layout and requests both a new measure and a redraw, as the other
     * layout-affecting setters below do.
     */
    public void setGravity(int newGravity) {
        if (newGravity != mGravity) {
            mGravity = newGravity;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public int getGravity() {
        return mGravity;
    }

    public int getPaintFlags() {
        return mTextPaint.getFlags();
    }

    public void setIgnoreParagraph(boolean ignore) {
        if (mIgnoreParagraph != ignore) {
            mIgnoreParagraph = ignore;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public void setHyphenationEnable(boolean enable) {
        if (mUseHyphenation != enable) {
            mUseHyphenation = enable;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public void setPaintFlags(int flags) {
        if (mTextPaint.getFlags() != flags) {
            mTextPaint.setFlags(flags);
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public void setMinLines(int minlines) {
        mMinimum = minlines;
        mMinMode = LINES;
        requestLayout();
        invalidate();
    }

    public void setMinHeight(int minHeight) {
        mMinimum = minHeight;
        mMinMode = PIXELS;
        requestLayout();
        invalidate();
    }

    /**
     * setMaxLines and setMaxHeight share mMaximum, so the later call wins and sets its unit
     * through mMaxMode.
     */
    public void setMaxLines(int maxlines) {
        mMaximum = maxlines;
        mMaxMode = LINES;
        requestLayout();
        invalidate();
    }

    public void setMaxHeight(int maxHeight) {
        mMaximum = maxHeight;
        mMaxMode = PIXELS;
        requestLayout();
        invalidate();
    }

    /**
     * Sets both bounds; with setLines(2) and itemHeight 18, onMeasure caps a non-exact height at
     * 36 plus the vertical padding.
     */
    public void setLines(int lines) {
        mMinimum = lines;
        mMaximum = lines;
        mMinMode = LINES;
        mMaxMode = LINES;
        requestLayout();
        invalidate();
    }

    public void setHeight(int pixels) {
        mMinimum = pixels;
        mMaximum = pixels;
        mMinMode = PIXELS;
        mMaxMode = PIXELS;
        requestLayout();
        invalidate();
    }

    public void setMinWidth(int minpixels) {
        mMinWidth = minpixels;
        mMinWidthMode = PIXELS;
        requestLayout();
        invalidate();
    }

    public void setMaxWidth(int maxpixels) {
        mMaxWidth = maxpixels;
        mMaxWidthMode = PIXELS;
        requestLayout();
        invalidate();
    }

    /**
     * Both width bounds take the same pixel value.
     */
    public void setWidth(int pixels) {
        mMinWidth = pixels;
        mMaxWidth = pixels;
        mMinWidthMode = PIXELS;
        mMaxWidthMode = PIXELS;
        requestLayout();
        invalidate();
    }

    public TextPaint getPaint() {
        return mTextPaint;
    }

    /**
     * Applies a text appearance style. An absent color or a size of 0 leaves the current value,
     * but the typeface is always reapplied: a style with neither typeface nor text style sets the
     * null default typeface and clears fake bold and skew.
     */
    public void setTextAppearance(Context context, int resid) {
        final TypedArray appearance =
                context.obtainStyledAttributes(
                        resid,
                        R.styleable.readTextViewAppearance);

        final ColorStateList textColor = appearance.getColorStateList(3);
        if (textColor != null) {
            setTextColor(textColor);
        }

        final int textSize = appearance.getDimensionPixelSize(0, 0);
        if (textSize != 0) {
            setRawTextSize(textSize);
        }

        setTypefaceByIndex(appearance.getInt(1, -1), appearance.getInt(2, -1));

        appearance.recycle();
    }

    /**
     * Clears the line layout and refreshes every metric derived from the font. Each setter that
     * changes the paint calls it, and onMeasure calls it around each layout pass so that drawText
     * lays out again for the final size.
     */
    private void nullLayouts() {
        if (mLayout == null) return;
        mLayout.reset();

        final Paint.FontMetrics fm = new Paint.FontMetrics();

        mTextPaint.getFontMetrics(fm);

        // ascent is negative, so this is the full line height, rounded: ascent -14.2, descent 3.8
        // and leading 0 give 18.5, stored as 18.
        itemHeight = (int) (0.5f + fm.descent - fm.ascent + fm.leading);
        // Distance from a line's bottom up to its baseline; drawText subtracts it from the line
        // bottom.
        itemBaseLine = (int) fm.descent;

        // Only tmp_wl[0] is read, because each string measured here is a single character.
        mTextPaint.getTextWidths("-", tmp_wl);
        hyphWidth = (int) (0.5f + tmp_wl[0]);

        mTextPaint.getTextWidths(" ", tmp_wl);
        spaceWidth = (int) (0.5f + tmp_wl[0]);

        mTextPaint.getTextWidths(String.valueOf((char) 0x2026), tmp_wl);
        ellipseWidth = (int) (0.5f + tmp_wl[0]);
    }

    /**
     * Maps 1, 2 and 3 to the sans, serif and monospace families; any other index passes null, so
     * the default family for the style is used.
     */
    private void setTypefaceByIndex(int typefaceIndex, int style) {
        Typeface tf = null;
        switch (typefaceIndex) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;
            case SERIF:
                tf = Typeface.SERIF;
                break;
            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }

        setTypeface(tf, style);
    }

    /**
     * When style > 0 a styled typeface is derived from tf, or from the default family when tf is
     * null; otherwise fake bold and skew are cleared and tf is used as given.
     */
    public void setTypeface(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            setTypeface(tf);

            // Emulate the style bits the typeface itself does not provide
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            // need holds the style bits the font lacks: asking for BOLD|ITALIC (3) from a font
            // that is only BOLD (1) gives 3 & ~1 = 2, so only the -0.25 skew is applied.
            int need = style & ~typefaceStyle;
            mTextPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            mTextPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSkewX(0);

            setTypeface(tf);
        }
    }

    /**
     * Compares by reference, so an equal but distinct Typeface object still clears the layout.
     */
    public void setTypeface(Typeface tf) {
        if (mTextPaint.getTypeface() != tf) {
            mTextPaint.setTypeface(tf);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public Typeface getTypeface() {
        return mTextPaint.getTypeface();
    }

    public int getTextSize() {
        return (int) mTextPaint.getTextSize();
    }

    /**
     * Applies size straight to the paint as pixels, with no unit conversion.
     */
    public void setTextSize(float size1, float size) {
        if (mTextPaint.getTextSize() != size) {
            mTextPaint.setTextSize(size);
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Treats size as scaled pixels; the int overload is chosen because COMPLEX_UNIT_SP is an int
     * constant.
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Falls back to the system resources when there is no context, then converts with the display
     * metrics; for example, SP with size 10 and a scaled density of 2 gives 20 px.
     */
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        setRawTextSize(TypedValue.applyDimension(
                unit, size, r.getDisplayMetrics()));
    }

    /**
     * Size in pixels; an equal size does no work, so repeated calls do not clear the layout.
     */
    private void setRawTextSize(float size) {
        if (size != mTextPaint.getTextSize()) {
            mTextPaint.setTextSize(size);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public float getTextScaleX() {
        return mTextPaint.getTextScaleX();
    }

    /**
     * Horizontal glyph scale, where 1 means no scaling; it changes measured widths, so the layout
     * is cleared.
     */
    public void setTextScaleX(float scaleX) {
        if (scaleX != mTextPaint.getTextScaleX()) {
            mTextPaint.setTextScaleX(scaleX);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Null becomes the empty string. The comparison ignores case, so a new text that differs from
     * the current one only in letter case is not stored. A stored text also becomes the content
     * description.
     */
    public void setText(CharSequence text) {
        if (text == null) text = "";

        if (!text.toString().equalsIgnoreCase(mText.toString())) {
            mText = text;
            setContentDescription(text);

            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Copies i2 characters starting at offset i; a negative offset or length, or a range past the
     * end of c, returns without changing anything.
     */
    public final void setText(char[] c, int i, int i2) {
        if (i < 0 || i2 < 0 || (i + i2) > (c.length)) return;
        if (mText == null) return;

        setText(String.copyValueOf(c, i, i2));
    }

    public final void setText(int resid) {
            setText(getContext().getResources().getText(resid));
    }

    /**
     * Wraps one color as a state list, then picks the color for the current state.
     */
    public void setTextColor(int color) {
        mTextColor = ColorStateList.valueOf(color);
        updateTextColors();
    }

    public void setTextColor(ColorStateList colors) {
        if (colors == null) {
            return;
        }
        mTextColor = colors;
        updateTextColors();
    }

    public final ColorStateList getTextColors() {
        return mTextColor;
    }

    public final int getCurrentTextColor() {
        return mCurTextColor;
    }

    /**
     * Called only from the two setTextColor methods. It picks the list's color for the view's
     * drawable state, 0 if none matches, and redraws only when that color changed.
     */
    private void updateTextColors() {
        final ColorStateList textColor = mTextColor;
        final int[] stateSet = getDrawableState();
        final int newTextColor = textColor.getColorForState(stateSet, 0);
        boolean isInvalidate = false;
        if (newTextColor != mCurTextColor) {
            mCurTextColor = newTextColor;
            isInvalidate = true;
        }
        if(isInvalidate) {
            invalidate();
        }
    }

    /**
     * Counts finished lines from the last layout; since onMeasure clears the layout at its end,
     * this is 0 after a measure until drawText lays out again.
     */
    public int getLineCount() {
        return mLayout != null ? mLayout.getLineCount() : 0;
    }

    public void setSingleLine() {
        setSingleLine(true);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        if (mEllipsize != where) {
            mEllipsize = where;
            if (mLayout != null) {
                nullLayouts();
                requestLayout();
                invalidate();
            }
        }
    }

    public TextUtils.TruncateAt getEllipsize() {
        return mEllipsize;
    }

    /**
     * Does nothing if the mode is already set.
     */
    public void setSingleLine(boolean singleLine) {
        if (mSingleLine == singleLine) return;
        applySingleLine(singleLine, true, true);
    }

    /**
     * Single line fixes the height to one line; leaving single-line mode sets the line cap to
     * 0x7fffffff, which onMeasure treats as no cap.
     */
    private void applySingleLine(boolean singleLine, boolean applyTransformationMethod, boolean changeMaxLines) {
        mSingleLine = singleLine;
        if (singleLine) {
            setLines(1);
        } else if (changeMaxLines) {
            setMaxLines(0x7fffffff);
        }
    }

    /**
     * Lays the text out to find the size it needs. For a non-exact width it breaks the text at the
     * spec size and takes the widest line plus padding; for a non-exact height it breaks again at
     * the chosen width minus padding and counts the lines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = -1;
        int height = -1;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // Clears the layout so that recalcText starts from fresh metrics and an empty line
            // list.
            nullLayouts();

            // The text is broken at the full spec size, without subtracting padding.
            recalcText(widthSize);

            width = mLayout.getWidth() + getPaddingLeft() + getPaddingRight();

            // At least the suggested minimum width, at most mMaxWidth, and no more than the spec
            // size when the mode is AT_MOST.
            width = Math.max(width, getSuggestedMinimumWidth());
            width = Math.min(width, mMaxWidth);

            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(widthSize, width);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            nullLayouts();

            // Breaks again at the content width of the chosen width, so the line count matches
            // what drawText lays out at that width.
            recalcText(width - getPaddingLeft() - getPaddingRight());

            height = mLayout.getHeight() + getPaddingTop() + getPaddingBottom();

            // Values outside 1..0x1FFF mean no cap; this covers Integer.MAX_VALUE and 0x7fffffff
            // and keeps itemHeight * mMaximum from overflowing. For example, 5 lines of 18 px with
            // 4 px padding at top and bottom give 98, and setMaxLines(2) caps that at 8 + 36 = 44.
            if (mMaximum > 0 && mMaximum < 0x2000) {
                if (mMaxMode == LINES) {
                    height = Math.min(height, getPaddingTop() + getPaddingBottom() + itemHeight * mMaximum);
                } else if (mMaxMode == PIXELS) {
                    height = Math.min(height, getPaddingTop() + getPaddingBottom() + mMaximum);
                }
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        // Cleared again so that drawText breaks the text for the size the view is finally given.
        nullLayouts();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawText(canvas);
    }

    /**
     * Prepares a line for its first word: start_pos is that word's source index and allwidth the
     * width to fill. The first line after isNewParagraph consumes that flag and is marked isStart.
     */
    private final void initOneItem(OneItem item, int start_pos, int allwidth) {
        item.allWidth = allwidth;
        item.textWidth = 0;
        item.isStart = false;
        item.isEnd = false;

        item.start_pos = start_pos;

        item.isPrepare = false;

        if (mLayout.isNewParagraph) {
            mLayout.isNewParagraph = false;

            item.isStart = true;
        }
    }

    /**
     * Doubles the capacity of all three arrays and copies all realLength entries, so a full
     * 16-slot line becomes 32 slots.
     */
    private final void incItemLength(OneItem item) {
        int pLong = item.realLength << 1;
        char[] np = new char[pLong];

        System.arraycopy(item.text, 0, np, 0, item.realLength);
        item.text = np;

        int[] pip = new int[pLong];

        System.arraycopy(item.pos, 0, pip, 0, item.realLength);
        item.pos = pip;

        float[] fp = new float[pLong];

        System.arraycopy(item.width, 0, fp, 0, item.realLength);
        item.width = fp;

        item.realLength = pLong;
    }

    /**
     * Appends the first len characters of word with their source positions and widths; it does not
     * change textWidth, which callers add themselves.
     */
    protected final void addW2I(OneItem item, OneWord word, int len) {
        for (int i = 0; i < len; i++) {
            item.text[item.count] = word.text[i];
            item.pos[item.count] = word.pos[i];
            item.width[item.count] = word.width[i];

            if (++item.count >= item.realLength) {
                incItemLength(item);
            }
        }
    }

    /**
     * Appends a character that is not in the source text, such as the separating space or a
     * hyphen; pos -1 lets drawText tell it apart.
     */
    protected final void addC2I0(OneItem item, char c, float w) {
        item.text[item.count] = c;
        item.pos[item.count] = -1;
        item.width[item.count] = w;

        if (++item.count >= item.realLength) {
            incItemLength(item);
        }
    }

    /**
     * Closes the line being filled and opens the next one, reusing a OneItem already in the list;
     * an empty line is not closed, so consecutive line breaks add no empty lines.
     */
    protected final void addItem2Page0(OneItem item) {
        if (item.count == 0) {
            Log.d("found", "0 count");
            return;
        }

        mLayout.countItems++;
        if (mLayout.countItems >= mLayout.items.size()) {
            mLayout.items.add(new OneItem());
        }

        mLayout.items.get(mLayout.countItems).count = 0;
    }

    /**
     * Places as much of word as fits on the current line and leaves that count in word.complete.
     * On an empty line, a word that fits, or a single character, is taken whole. A word longer
     * than 3 then tries break points from the longest prefix down: 'D' first, then '-' or 'B',
     * then '0'. Failing those, it is cut wherever the prefix plus a hyphen fits. On a line that
     * already has text, it adds a space and then the whole word, or a prefix at a 'D', '-' or 'B'
     * point, or nothing.
     */
    private final void addWordToItem0(OneWord word, int width) {
        final OneItem item = mLayout.items.get(mLayout.countItems);

        float wlen = 0;
        for (int i = 0; i < word.count; i++) {
            wlen += word.width[i];
        }

        word.complete = 0;

        // An empty line must not stay empty, or addWord would close no line and retry forever;
        // each path below places at least one character.
        if (item.count == 0) {
            initOneItem(item, word.pos[0], width);

            if (wlen <= item.allWidth || word.count == 1) {
                item.textWidth += wlen;

                addW2I(item, word, word.count);

                word.complete = word.count;

                return;
            }

            // Words of 3 characters or fewer skip the marker search and go straight to the forced
            // cut below.
            if (word.count > 3) {
                if ((word.need_flags & FLAG_WORD_DOHYPH) == 0) {
                    ALHyphen.getHyph(word, mUseHyphenation);
                }

                // Width of the part of the word before word.complete
                float prefixLen = wlen;

                // complete counts down from count-1 to 1, and prefixLen is the width of characters
                // 0..complete-1, so a marker at complete means a break just before that character.
                word.complete = word.count;
                do {
                    word.complete--;
                    prefixLen -= word.width[word.complete];

                    if (word.hyph[word.complete] == 'D') {
                        if (prefixLen <= item.allWidth) {
                            item.textWidth += prefixLen;

                            addW2I(item, word, word.complete);

                            return;
                        }
                    }
                } while (word.complete != 1);

                prefixLen = wlen;

                word.complete = word.count;
                do {
                    word.complete--;
                    prefixLen -= word.width[word.complete];

                    if (word.hyph[word.complete] == '-') {
                        // A '-' point is skipped where the character at that point has zero width.
                        if (word.width[word.complete] != 0) {
                            if (prefixLen + hyphWidth <= item.allWidth) {
                                item.textWidth += prefixLen + hyphWidth;

                                addW2I(item, word, word.complete);
                                addC2I0(item, '-', hyphWidth);

                                return;
                            }
                        }
                    } else if (word.hyph[word.complete] == 'B') {
                        if (prefixLen <= item.allWidth) {
                            item.textWidth += prefixLen;

                            addW2I(item, word, word.complete);

                            return;
                        }
                    }
                } while (word.complete != 1);

                prefixLen = wlen;

                word.complete = word.count;
                do {
                    word.complete--;
                    prefixLen -= word.width[word.complete];

                    if (word.hyph[word.complete] == '0') {
                        if (prefixLen + hyphWidth <= item.allWidth) {
                            item.textWidth += prefixLen + hyphWidth;

                            addW2I(item, word, word.complete);
                            addC2I0(item, '-', hyphWidth);

                            return;
                        }
                    }
                } while (word.complete != 1);
            }

            // No hyphenation point fits: break the word wherever it fits
            word.complete = word.count;
            // Example: with allWidth 100, hyphWidth 6 and ten characters 12 px wide (wlen 120),
            // complete 9 gives 108+6, 8 gives 96+6 and 7 gives 84+6 = 90, so 7 characters and a
            // hyphen are placed, textWidth becomes 90 and 3 characters remain. At complete 1 the
            // loop stops even if that does not fit.
            do {
                word.complete--;
                wlen -= word.width[word.complete];
            } while ((wlen + hyphWidth > item.allWidth) && (word.complete != 1));

            item.textWidth += wlen + hyphWidth;
            addW2I(item, word, word.complete);
            addC2I0(item, '-', hyphWidth);

            return;
        }

        // The line already has text: the word goes in whole after a space if both fit.
        if ((item.textWidth + spaceWidth + wlen) <= item.allWidth) {
            item.textWidth += spaceWidth + wlen;

            addC2I0(item, ' ', spaceWidth);
            addW2I(item, word, word.count);

            word.complete = word.count;

            return;
        }

        // Only 'D', '-' and 'B' points are tried here, with no '0' points and no forced cut, since
        // the word can still start the next line.
        if (word.count > 3) {
            if ((word.need_flags & FLAG_WORD_DOHYPH) == 0) {
                ALHyphen.getHyph(word, mUseHyphenation);
            }

            word.complete = word.count;
            float prefixLen = wlen;
            do {
                word.complete--;
                prefixLen -= word.width[word.complete];

                if (word.hyph[word.complete] == 'D') {
                    if (item.textWidth + prefixLen + spaceWidth <= item.allWidth) {
                        item.textWidth += spaceWidth + prefixLen;

                        addC2I0(item, ' ', spaceWidth);
                        addW2I(item, word, word.complete);

                        return;
                    }
                }
            } while (word.complete != 1);

            // From here on wlen itself is reused as the prefix width.
            word.complete = word.count;
            do {
                word.complete--;
                wlen -= word.width[word.complete];

                if (word.hyph[word.complete] == '-') {
                    if (word.width[word.complete] != 0) {
                        if (item.textWidth + wlen + spaceWidth + hyphWidth <= item.allWidth) {
                            item.textWidth += wlen + spaceWidth + hyphWidth;

                            addC2I0(item, ' ', spaceWidth);
                            addW2I(item, word, word.complete);
                            addC2I0(item, '-', hyphWidth);

                            return;
                        }
                    }
                } else if (word.hyph[word.complete] == 'B') {
                    if (item.textWidth + wlen + spaceWidth <= item.allWidth) {
                        item.textWidth += wlen + spaceWidth;

                        addC2I0(item, ' ', spaceWidth);
                        addW2I(item, word, word.complete);

                        return;
                    }
                }
            } while (word.complete != 1);

            // No point fit, so nothing is placed and addWord moves the whole word to a new line.
            word.complete = 0;
        }
    }

    /**
     * Feeds word into lines until all of it is placed. Each round measures the remaining
     * characters and places a part. If any remain, it closes the line and shifts the rest, hyphen
     * markers included, to the front of the buffers. With isEnd the last line is then closed and
     * marked as the end of a paragraph.
     */
    private final void addWord(OneWord word, int width, boolean isEnd) {
        // Clearing DOHYPH makes addWordToItem0 request hyphenation markers for this word again.
        word.need_flags &= ~FLAG_WORD_DOHYPH;
        word.complete = 0;

        while (word.count != 0) {
            int ccc = word.count;

            calculateWordLength(word);

            addWordToItem0(word, width);

            if (word.complete == ccc) {
                word.count = 0;
                continue;
            }

            // Only part of the word fit, or none of it, so the current line is closed; when
            // nothing fit, the loop retries the same word on the new line.
            addItem2Page0(mLayout.items.get(mLayout.countItems));

            if (word.complete == 0) continue;

            // Move the rest of the word to the start of the buffer
            int j = 0;
            for (int i = word.complete; i < word.count; i++) {
                word.text[j] = word.text[i];
                word.pos[j] = word.pos[i];
                word.width[j] = word.width[i];
                word.hyph[j] = word.hyph[i];

                j++;
            }
            word.count -= word.complete;
            word.complete = 0;

            if (word.width[0] == 0) {
                if (isLetterOrDigit(word.text[0])) {
                    calculateWordLength(word);
                }
            }

            // For a word flushed at 512 characters whose rest starts above 0x3000, the rest stays
            // in the buffer, so recalcText keeps appending to it rather than placing it now.
            if (word.text[0] > 0x3000 && ((word.need_flags & FLAG_WORD_NOINSERTALL) != 0) && !isEnd) return;
        }

        if (isEnd) {
            final OneItem o = mLayout.items.get(mLayout.countItems);
            o.isEnd = true;
            addItem2Page0(o);
        }
    }

    /**
     * Tests the character's general category against a bit mask of the letter categories and
     * decimal digits; every category number is below 32, so one int mask covers them all.
     */
    public final boolean isLetterOrDigit(char character) {
        final int mask = (
                (1 << Character.UPPERCASE_LETTER) |
                        (1 << Character.LOWERCASE_LETTER) |
                        (1 << Character.TITLECASE_LETTER) |
                        (1 << Character.MODIFIER_LETTER) |
                        (1 << Character.OTHER_LETTER) |
                        (1 << Character.DECIMAL_DIGIT_NUMBER));

        return ((mask >> Character.getType(character)) & 1) != 0;
    }

    /**
     * Same test as isLetterOrDigit, without decimal digits.
     */
    public static final boolean isLetter(char character) {
        final int mask = (
                (1 << Character.UPPERCASE_LETTER) |
                        (1 << Character.LOWERCASE_LETTER) |
                        (1 << Character.TITLECASE_LETTER) |
                        (1 << Character.MODIFIER_LETTER) |
                        (1 << Character.OTHER_LETTER));

        return ((mask >> Character.getType(character)) & 1) != 0;
    }

    /**
     * Breaks mText into lines for width. Characters are collected into tmp_word0 together with
     * their index in mText. Characters that ALHyphen.isSpaceSeparator accepts, except 160
     * (no-break space), end the current word. Unless mIgnoreParagraph is set, a line feed or
     * carriage return ends the paragraph.
     */
    private void recalcText(int width) {
        mLayout.countItems = 0;
        mLayout.items.get(0).count = 0;
        mLayout.width = width;

        tmp_word0.need_flags = FLAG_WORD_NONE;
        tmp_word0.count = 0;

        int ccount = mText.length();

        // The first line laid out starts a paragraph.
        mLayout.isNewParagraph = true;

        for (int i = 0; i < ccount; i++) {
            char ch = mText.charAt(i);

            if (ch == 10 || ch == 13) {
                if (mIgnoreParagraph) {
                    ch = ' ';
                } else {
                    // Flushes the current word as the end of a paragraph, which closes its last
                    // line and marks it isEnd.
                    addWord(tmp_word0, width, true);
                    while (tmp_word0.count != 0) addWord(tmp_word0, width, true);

                    // The next line to receive a word gets isStart.
                    mLayout.isNewParagraph = true;

                    continue;
                }
            }

            if (ALHyphen.isSpaceSeparator(ch) && ch != 160) {
                while (tmp_word0.count != 0) addWord(tmp_word0, width, false);
            } else {
                ch = mText.charAt(i);

                // Characters below 32 are never put into a word.
                if (ch >= 32) {
                    tmp_word0.text[tmp_word0.count] = ch;
                    tmp_word0.pos[tmp_word0.count] = i;

                    tmp_word0.count++;

                    // Flush an overlong word before the buffer overflows
                    if (tmp_word0.count >= 512) {
                        // NOINSERTALL lets addWord keep the unplaced rest of this word in the
                        // buffer; flushing here keeps count at no more than 512, inside the
                        // 514-slot measuring buffers.
                        tmp_word0.need_flags |= FLAG_WORD_NOINSERTALL;

                        addWord(tmp_word0, width, false);

                        tmp_word0.need_flags &= ~FLAG_WORD_NOINSERTALL;
                    }
                }
            }
        }
        while (tmp_word0.count != 0) addWord(tmp_word0, width, false);

        // Closes the last line; without this the final line stays open and is not counted by
        // getLineCount, getWidth or getHeight.
        addWord(tmp_word0, width, true);

        mLayout.needRecalc = false;
    }

    /**
     * Fills word.width with one width for each of the word's count characters; count must be from
     * 1 to 512, since text[count-1] is read and count+2 slots are measured.
     */
    private final void calculateWordLength(OneWord word) {
        // Measure the word between two padding characters; words of Hebrew/Arabic letters are padded with NUL
        System.arraycopy(word.text, 0, arrCalc, 1, word.count);
        arrCalc[word.count + 1] = CHAR4CALC_STD;
        // 1424..1791 is U+0590..U+06FF, and both the first and the last character must fall in it.
        if (word.text[0] >= 1424 && word.text[0] <= 1791 && word.text[word.count - 1] >= 1424 && word.text[word.count - 1] <= 1791) {
            arrCalc[word.count + 1] = CHAR4CALC_ARA;
            arrCalc[0] = CHAR4CALC_ARA;
        } else {
            arrCalc[0] = CHAR4CALC_STD;
        }

        // Measuring count+2 characters and then dropping the two padding widths gives the first
        // and last characters a neighbour on each side while they are measured.
        mTextPaint.getTextWidths(arrCalc, 0, word.count + 2, tmp_wl);

        System.arraycopy(tmp_wl, 1, word.width, 0, word.count);
    }

    /**
     * Lays out again if the layout was cleared or the content width changed, then draws as many
     * whole lines as fit in the content height, following the ellipsis mode.
     */
    private void drawText(Canvas canvas) {
        int textWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        if (mLayout.needRecalc || (textWidth != mLayout.width)) {
            recalcText(textWidth);
        }

        int vspace = getHeight() - getPaddingTop() - getPaddingBottom();
        int maxLines = 0;
        int y = 0;
        int left = 0;
        left = getPaddingLeft();
        // Baseline of the first line: the line's bottom at paddingTop + itemHeight, raised by the
        // descent.
        y = getPaddingTop() - itemBaseLine + itemHeight;

        // Whole lines that fit: a content height of 100 with itemHeight 18 allows 5, so 3 laid-out
        // lines all fit.
        maxLines = Math.min(mLayout.countItems, vspace / itemHeight);
        boolean allLinesFit = maxLines == mLayout.countItems;
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            default:
            case Gravity.TOP:
                break;
            case Gravity.CENTER_VERTICAL:
                // Centering uses only the lines drawn: 100 px for 3 lines of 18 moves the first
                // baseline down by (100-54)/2 = 23.
                y += (vspace - itemHeight * maxLines) / 2;
                break;
            case Gravity.BOTTOM:
                y += vspace - itemHeight * maxLines;
                break;
        }

        OneItem item;

        mTextPaint.setColor(mCurTextColor);


        // START: the last maxLines lines are drawn, and the first of them gets a leading ellipsis.
        if (mEllipsize == TextUtils.TruncateAt.START) {
            if (!allLinesFit) {
                int pi = mLayout.countItems - maxLines;
                for (int i = pi; i < pi + maxLines; i++) {
                    item = mLayout.items.get(i);

                    if (i == pi) {
                        // If the ellipsis would overflow, leading characters are dropped until
                        // their width reaches ellipseWidth; widths 5, 5, 5, 5 with ellipseWidth 12
                        // drop three characters (ww 15).
                        if (item.textWidth + ellipseWidth > item.allWidth) {
                            float ww = 0;
                            int ij = 1;

                            for (; ij < item.count; ij++) {
                                ww += item.width[ij - 1];

                                if (ww >= ellipseWidth) {
                                    break;
                                }
                            }

                            drawOneString(canvas,
                                    String.valueOf((char) 0x2026) + String.valueOf(item.text, ij, item.count - ij),
                                    left, y, textWidth,
                                    (item.textWidth - ww) + ellipseWidth);
                        } else {
                            drawOneString(canvas,
                                    String.valueOf((char) 0x2026) + String.valueOf(item.text, 0, item.count),
                                    left, y, textWidth,
                                    item.textWidth + ellipseWidth);
                        }
                    } else {
                        drawOneString(canvas,
                                String.valueOf(item.text, 0, item.count),
                                left, y, textWidth,
                                item.textWidth);
                    }
                    y += itemHeight;
                }
                return;
            }
        } else if (mEllipsize == TextUtils.TruncateAt.END) {
            // END: the first maxLines lines are drawn, and the last of them ends in an ellipsis.
            if (!allLinesFit) {
                for (int i = 0; i < maxLines; i++) {
                    item = mLayout.items.get(i);

                    if (i == maxLines - 1) {
                        // Trailing characters are dropped until their width reaches ellipseWidth;
                        // if the walk reaches the first character, only the ellipsis is drawn.
                        if (item.textWidth + ellipseWidth > item.allWidth) {
                            float ww = 0;
                            int ij = item.count - 1;

                            for (; ij > 0; ij--) {
                                ww += item.width[ij];

                                if (ww >= ellipseWidth) {
                                    break;
                                }
                            }

                            if (ij != 0) {
                                drawOneString(canvas,
                                        String.valueOf(item.text, 0, ij) + String.valueOf((char) 0x2026),
                                        left, y, textWidth,
                                        (item.textWidth - ww) + ellipseWidth);
                            } else {
                                drawOneString(canvas,
                                        String.valueOf((char) 0x2026),
                                        left, y, textWidth,
                                        (ellipseWidth));
                            }
                        } else {
                            // A trailing inserted space or hyphen (pos -1) is replaced by the
                            // ellipsis rather than followed by it.
                            if (item.count > 1 && item.pos[item.count - 1] == -1) {
                                drawOneString(canvas,
                                        String.valueOf(item.text, 0, item.count - 1) + String.valueOf((char) 0x2026),
                                        left, y, textWidth,
                                        (item.textWidth - item.width[item.count - 1]) + ellipseWidth);
                            } else {
                                drawOneString(canvas,
                                        String.valueOf(item.text, 0, item.count) + String.valueOf((char) 0x2026),
                                        left, y, textWidth,
                                        (item.textWidth) + ellipseWidth);
                            }
                        }
                    } else {
                        drawOneString(canvas,
                                String.valueOf(item.text, 0, item.count),
                                left, y, textWidth,
                                item.textWidth);
                    }
                    y += itemHeight;
                }
                return;
            }
        } else if (mEllipsize == TextUtils.TruncateAt.MIDDLE) {
            if (!allLinesFit) {
                maxLines--;
            }
        } else {
            // Any other mode, MARQUEE or null, draws the lines that fit with no ellipsis.
            allLinesFit = true;
        }

        {
            for (int i = 0; i < maxLines; i++) {
                item = mLayout.items.get(i);

                drawOneString(canvas,
                        String.valueOf(item.text, 0, item.count),
                        left, y, textWidth,
                        item.textWidth);
                y += itemHeight;
            }

            // The joined line: the start of the line at index maxLines, an ellipsis, then the end
            // of the last laid-out line.
            if (!allLinesFit) {
                maxLines = Math.max(maxLines, 0);

                int pi = mLayout.countItems - 1;
                item = mLayout.items.get(pi);

                // Tail of the last line: cut at a non-letter past half the width, or at two thirds
                float len = 0;
                // Walking back from the last character, len includes the character where the walk
                // stops, and the tail starts there; with textWidth 120 the walk stops at the first
                // non-letter once len passes 60, or at any character once len passes 80.
                int ij = item.count - 1;
                int ijl = 0;

                for (; ij >= 0; ij--) {
                    len += item.width[ij];

                    if ((len > textWidth / 2 && !isLetterOrDigit(item.text[ij])) || len > (textWidth * 2) / 3) {
                        break;
                    }
                    ijl = ij;
                }
                // If the walk passed the whole line without stopping, the tail is the entire last
                // line.
                if (ij < 0) ij = ijl;
                final int ij0 = ij;

                // Head of the visible line: as much as fits, cut after the last non-letter
                item = mLayout.items.get(maxLines);
                ijl = -1;
                float llen = 0;
                for (ij = 0; ij < item.count; ij++) {
                    // Characters are taken while the ellipsis, head, tail and next character fit
                    // in textWidth; ijl remembers the last non-letter taken.
                    if (ellipseWidth + llen + len + item.width[ij] > textWidth) {
                        break;
                    }
                    if (!isLetterOrDigit(item.text[ij])) {
                        ijl = ij;
                    }

                    llen += item.width[ij];
                }

                // With no non-letter, the head ends at the last character that fit, keeping at
                // least the first one; otherwise the widths after ijl are subtracted so llen
                // covers characters 0..ijl.
                if (ijl == -1) ijl = Math.max(ij - 1, 0);
                else for (ij = ij - 1; ij > ijl; ij--) llen -= item.width[ij];

                drawOneString(canvas,
                        String.valueOf(item.text, 0, ijl + 1) + String.valueOf((char) 0x2026) + String.valueOf(mLayout.items.get(pi).text, ij0, mLayout.items.get(pi).count - ij0),
                        left, y, textWidth,
                        llen + ellipseWidth + len);
            }
        }
    }

    /**
     * Draws s at baseline y, placed by horizontal gravity. cs is the width of s, so centering adds
     * (maxWidth - cs) / 2 and right gravity adds maxWidth - cs; with maxWidth 200 and cs 150 the
     * offsets are 25 and 50. Any other gravity draws at left.
     */
    private void drawOneString(Canvas canvas, String s, int left, int y, float maxWidth, float cs) {
        switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                canvas.drawText(s, left, y, mTextPaint);
                break;
            case Gravity.CENTER_HORIZONTAL:
                canvas.drawText(s, left + (maxWidth - cs) / 2, y, mTextPaint);
                break;
            case Gravity.RIGHT:
                canvas.drawText(s, left + (maxWidth - cs), y, mTextPaint);
                break;
            default:
                canvas.drawText(s, left, y, mTextPaint);
                break;
        }
    }
}
