package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import java.util.ArrayList;

public class calcVisual {

    /**
     * Estimated number of characters per screen, recomputed by readAllOptions.
     */
    private int aPageSize;

    private AlFontParameters fontParam = new AlFontParameters();
    private Paint textPaint = new Paint();

    protected long[] style0;
    protected char[] text0;
    protected final OneWord tmp_word0 = new OneWord();

    private int width = -1;
    private int height = -1;

    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;
    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1f;

    private int[] interFH_0 = new int[8];
    private int[] interFH_1 = new int[8];
    private int[] interFH_2 = new int[8];
    private int[] interFI0 = new int[10+1];

    private  AlFormats format;

    private boolean twoPage = false;
    private int marginL = 0;
    private int marginT = 0;
    private int marginR = 0;
    private int marginB = 0;
    private int u301mode = 0;
    private int vikluchL = 0;
    private int vikluchR = 0;

    private int redLine = 0;
    private boolean isChinezeLocal = false;
    private int redList = 0;

    private int redParV = 0;

    private boolean summRedV = false;
    private int redLineV = 0;
    private int redStyle1 = 0;
    private int redStyle2 = 0;
    private int redStyle3 = 0;
    private int redStyleV = 0;

    private int reservHeight0 = 0;
    private boolean keepOneItem = true;

    private int btmW = 0;
    private int btmH = 0;
    public Canvas[] btmC = {null, null, null};
    public Bitmap[] btm = {null, null, null};
    private long old_style = 0L;

    private static long style_notes;
    private static long style_titlenotes;
    private static boolean fletter_colored;
    private static long fletter_mask0;
    private static long fletter_mask1;
    /**
     * Doubles the capacity of all four parallel arrays of an item together, so text, style, pos
     * and width always share realLength; only the first oldRealLength entries are copied. For
     * example, 384 becomes 768.
     */
    private static final void incItemLength(OneItem current) {
        int oldRealLength = current.realLength;
        current.realLength <<= 1;
        char[] tmp_text = new char[current.realLength];
        System.arraycopy(current.text, 0, tmp_text, 0, oldRealLength);
        current.text = tmp_text;
        long[] tmp_style = new long[current.realLength];
        System.arraycopy(current.style, 0, tmp_style, 0, oldRealLength);
        current.style = tmp_style;
        int[] tmp_pos = new int[current.realLength];
        System.arraycopy(current.pos, 0, tmp_pos, 0, oldRealLength);
        current.pos = tmp_pos;
        float[] tmp_width = new float[current.realLength];
        System.arraycopy(current.width, 0, tmp_width, 0, oldRealLength);
        current.width = tmp_width;
    }

    /**
     * One laid-out line; its four per-character arrays stay the same length through incItemLength.
     */
    public class OneItem {
        public int start_pos = 0;
        public boolean needHeihtImage0 = true;
        public int cntImage = 0;

        public boolean isEnd = false;
        public boolean isStart = false;
        public float isRed = 0f;

        public float isLeft =0f;
        public float isRight = 0f;

        public int height = 0;
        public int base_line_up = 0;
        public int base_line_down = 0;

        public long justify = 0;
        public int count = 0;

        public int realLength = 384;
        public float textWidth = 0f;
        public float allWidth = 0;
        public char[] text = new char[realLength];
        public long[] style = new long[realLength];
        public int[] pos = new int[realLength];
        public float[] width = new float[realLength];
        public boolean isNote = false;
        public boolean isPrepare = false;
        public float spaceAfterHyph0 = 0f;
        public int interline = 0;
    }

    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);
        public int start_position0 = -1;
        public int end_position0 = -1;
        public int countItems = 0;
        public int textHeight = 0;
        public int pageHeight = 0;
        public int topMarg = 0;

        public int overhead = 0;
        public int selectStart = -1;
        public int selectEnd = -1;
        public boolean notePresent = false;
        public int notesShift = 0;


        public final OneItem arabicItem = new OneItem();
    }

    public int getW() {
        return width;
    }

    public int getH() {
        return height;
    }

    public int getMarginLeft()
    {
        return marginL;
    }

    /**
     * The first column of a two-column layout mirrors the left margin on its right side.
     */
    public int getMarginRight(boolean page0)
    {
        if (twoPage && page0) {
            return marginL;
        } else {
            return marginR;
        }

    }



    private void readAllOptions(AlView parent) {
        // Chinese layout applies only to device types 0, 3 and 8 with main language "zh".
        if (AlApp.isDevice0() ==3 || AlApp.isDevice0() == 8 || AlApp.isDevice0() == 0 ) {
            isChinezeLocal = (AlApp.main_lang == null)?false:(AlApp.main_lang.contentEquals("zh"));
        } else {
            isChinezeLocal = false;
        }

        // Mode 1 always uses two columns; mode 2 uses them only when width exceeds height.
        switch (ProfileManager.isTwoColumn()) {
            case 1:
                twoPage = true;
                break;
            case 2:
                twoPage = (width > height);
                break;
            default:
                twoPage = false;
                break;
        }

        fletter_mask0 = PrefManager.getStyle(11);
        fletter_mask0 = fletter_mask0 & 0xc01f0f7800000L;
        fletter_mask0 |= 0x800000000L;
        if (ProfileManager.classicFirstLetter) {
            fletter_mask0 = fletter_mask0 & 0x1f8f7000000L;
            fletter_mask0 |= PrefManager.getStyle(15) & 0xc000000800000L;
            fletter_mask1 = PrefManager.getStyle(15) & 3L;
        } else {
            fletter_mask1 = PrefManager.getStyle(11) & 3L;
        }

        style_notes = PrefManager.getStyle(12);
        style_titlenotes =  PrefManager.getStyle(0) & 0x1f000000000L;

        fletter_colored = 0 == (PrefManager.getInt(R.string.keyoptuser_custom) & 8);

        marginL = ProfileManager.getMarg(0);
        marginT = ProfileManager.getMarg(1);
        marginR = ProfileManager.getMarg(2);
        marginB = ProfileManager.getMarg(3);
        // negative margins are percentages of the smaller screen side
        int minMetrics = Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels);
        if (marginL < 0) {
            // In two columns, the side margins are halved, so -5 on a 1080 px side gives 27
            // instead of 54.
            marginL = marginL * (-1) * minMetrics / (twoPage?200:100);
        }
        if (marginT < 0) {
            marginT = marginT * (-1) * minMetrics / 100;
        }
        if (marginR < 0) {
            marginR = marginR * (-1) * minMetrics / (twoPage?200:100);
        }
        if (marginB < 0) {
            marginB = marginB * (-1) * minMetrics / 100;
        }

        // Two columns keep a right margin of at least 10 dp.
        if (twoPage && (marginR < 10 * AlApp.main_metrics.density)) {
            marginR = (int)(10 * AlApp.main_metrics.density);
        }

        picture_need_tune = (PrefManager.getInt(R.string.keyoptuser_image) & 2) == 0;

        // picture scale factor
        switch ((PrefManager.getInt(R.string.keyoptuser_image) >> 28) & 7) {
            case 1:
                picture_need_tuneK = 1.5f;
                break;
            case 2:
                picture_need_tuneK = 2f;
                break;
            case 3:
                picture_need_tuneK = 2.5f;
                break;
            case 4:
                picture_need_tuneK = 3f;
                break;
            default:
                picture_need_tuneK = 1f;
                break;
        }
        keepOneItem = (PrefManager.getInt(R.string.keyoptuser_image) & 0x100000) != 0;
        u301mode = (PrefManager.getInt(R.string.keyoptuser_image) >> 17) & 3;

        for (int i = 0; i < 7; ++i) {
            AlFont.modifyPaint(textPaint, -1, (long) i << 24, fontParam, false);
            interFI0[i] = ProfileManager.getFontInter(i);

            interFH_0[i] = fontParam.base_line_down + fontParam.base_line_up;
            interFH_1[i] = fontParam.base_line_down;
            interFH_2[i] = fontParam.base_line_up;
        }
        interFI0[8] = ProfileManager.getFontInter(8);
        interFI0[9] = ProfileManager.getFontInter(9);
        interFI0[10] = ProfileManager.getFontInter(10);

        // Slots 0 and 3 take their interline from slots 8 and 9 instead of their own.
        interFI0[0] = interFI0[8];
        interFI0[3] = interFI0[9];

        // Restores the style 0 font after the loop, so later space and hyphen widths are measured
        // with it; old_style is reset to match.
        AlFont.modifyPaint(textPaint, -1, 0L, fontParam, false);
        old_style = 0L;

        if (isChinezeLocal) {
            // widen margins until the text width is a multiple of two standard spaces
            while (true) {
                free_picture_width0 = (width >> (twoPage?1:0)) - marginL - marginR - 1;
                int tmpK = (int) ((free_picture_width0) % (fontParam.space_width_standart * 2));
                if (tmpK < 2) break;
                marginL++;
                marginR++;
            }
        }

        // Free width is one column (half the view in two-column mode) minus the margins and 1 px.
        free_picture_width0 = (width >> (twoPage?1:0)) - marginL - marginR - 1;
        free_picture_height0 = height - marginT - marginB - 3;
        reservHeight0 = fontParam.def_reserv;

        int tmpredLL = PrefManager.getInt(R.string.keyscreen_paragraph);
        redLineV = ((tmpredLL) >> 8) & 255;
        redParV = tmpredLL & 255;
        redLine = (tmpredLL >> 16) & 255;
        // At 200 and above, the value is a percentage of the free width (205 on 1000 px gives 50).
        // From 100 to 199 it is a count of standard spaces, and below 100 it is pixels. The result
        // is then capped at 10% of the width.
        if (redLine >= 200) {
            redLine = (int)((redLine - 200) * (float)free_picture_width0 / 100F);
        } else if(redLine >= 100) {
            redLine = (int)((redLine - 100) * fontParam.space_width_standart);
        }
        if (redLine > 0.1f * free_picture_width0) {
            redLine = (int)(0.1f * free_picture_width0);
        }
        if (isChinezeLocal) {
            // Doubled after the cap, so Chinese layout may exceed it.
            redLine = redLine * 2;
        }

        // Three standard spaces, or four in Chinese layout.
        redList = (int) (fontParam.space_width_standart * (isChinezeLocal ? 4 : 3));

        redStyle1 = (tmpredLL >> 24) & 255;
        if (redStyle1 >= 200) {
            redStyle1 = (int)((redStyle1 - 200) * (float)free_picture_width0 / 100F);
        } else if (redStyle1 >= 100) {
            redStyle1 = (int)((redStyle1 - 100) * fontParam.space_width_standart);
        }
        // The same encoding is used for all three style indents, with a minimum of 1.
        if (redStyle1 < 1) redStyle1 = 1;

        tmpredLL = PrefManager.getInt(R.string.keyscreen_parlevel);

        summRedV = (tmpredLL & 0x80) != 0;
        redStyle2 = (tmpredLL >> 16) & 255;
        if (redStyle2 >= 200) {
            redStyle2 = (int)((redStyle2 - 200) * (float)free_picture_width0 / 100F);
        } else if (redStyle2 >= 100) {
            redStyle2 = (int)((redStyle2 - 100) * fontParam.space_width_standart);
        }
        if (redStyle2 < 1) redStyle2 = 1;

        redStyle3 = (tmpredLL >> 24) & 255;
        if (redStyle3 >= 200) {
            redStyle3 = (int)((redStyle3 - 200) * (float)free_picture_width0 / 100F);
        } else if (redStyle3 >= 100) {
            redStyle3 = (int)((redStyle3 - 100) * fontParam.space_width_standart);
        }
        if (redStyle3 < 1) redStyle3 = 1;
        redStyleV = ((tmpredLL) >> 8) & 255;




        if (PrefManager.getScreenFlag(8388608) && !isChinezeLocal) {
            // The smaller of the margin and hyph_width/2.5, rounded to the nearest pixel. For
            // example, hyph_width 10 with a margin of 20 gives 4.
            vikluchL = (int)(((marginL > fontParam.hyph_width / 2.5D)?fontParam.hyph_width / 2.5D:marginL) + 0.5D);
            vikluchR = (int)(((marginR > fontParam.hyph_width / 2.5D)?fontParam.hyph_width / 2.5D:marginR) + 0.5D);
        } else {
            vikluchL = 0;
            vikluchR = 0;
        }

        // In two-column mode, the header gets the left margin on both sides.
        int itmpL = getMarginLeft();
        int itmpR = getMarginRight(true);
        boolean ltmpL = (PrefManager.getInt(R.string.keyoptuser_image) & 8)!=0;
        boolean ltmpR = (PrefManager.getInt(R.string.keyoptuser_image) & 32)!=0;
        AlApp.setHeaderMargins0(itmpL, ltmpL?1:0, itmpR, ltmpR?1:0);


        // Average width of a seven-character sample, rounded.
        float avgEngWidth = (textPaint.measureText("Ш .ангй", 0, 7) + 0.5f) / 7;

        // Lines per page are the usable height divided by the font height plus interFI0[8]/20 of
        // it. For example, 1700 / (40 + 40*10/20) = 28. A non-positive line height gives 1.
        int cntChar = ((fontParam.base_line_down + fontParam.base_line_up + interFH_0[0] * interFI0[8]/20) > 0)?((height - marginT - marginB) / (fontParam.base_line_down + fontParam.base_line_up + interFH_0[0] * interFI0[8]/20)):1;

        // Characters per page are lines times 88% of the characters that fit in a column, doubled
        // for two columns.
        aPageSize = cntChar * (int)(((float)(((width >> (twoPage?1:0)) - marginL - marginR)) / avgEngWidth) * 88 / 100) * (twoPage?2:1);

        // Bitmaps are rebuilt only when the view grows past them or a canvas is missing. A zero
        // width skips this.
        if ((width > btmW || height > btmH) || btmC[0] == null || btmC[1] == null) {
            if (width != 0) {
                btmC[0] = null;
                btmC[1] = null;
                btmC[2] = null;
                if (btm[0] != null) {
                    btm[0].recycle();
                    btm[0] = null;
                }
                if (btm[1] != null) {
                    btm[1].recycle();
                    btm[1] = null;
                }
                if (btm[2] != null) {
                    btm[2].recycle();
                    btm[2] = null;
                }

                // Asks the VM to reclaim the dropped bitmaps before the two new full-screen
                // allocations.
                System.gc();

                try {
                    parent.parent.getWindow().getWindowManager().getDefaultDisplay().getMetrics(AlApp.main_metrics);

                    // Rounds each side up to a multiple of 4, so 1081 becomes 1084.
                    int newW = (Math.max(AlApp.main_metrics.widthPixels,width) + 3) & 0xffc;
                    int newH = (Math.max(AlApp.main_metrics.heightPixels,height) + 3) & 0xffc;

                    btm[0] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                    btm[1] = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                    try {
                        btm[0].setDensity(AlApp.NonCompatDendityDPI);
                        btm[1].setDensity(AlApp.NonCompatDendityDPI);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Canvases and the recorded size are set only when both bitmaps exist. Slot 2
                    // is left null.
                    if (btm[0] != null && btm[1] != null) {
                        btmC[0] = new Canvas(btm[0]);
                        btmC[0].drawColor(0x00ffffff);
                        btmC[1] = new Canvas(btm[1]);
                        btmC[1].drawColor(0x00ffffff);

                        btmW = newW;
                        btmH = newH;
                    }

                } catch (Exception e) {
                    btm[0] = null;
                    btmC[0] = null;
                    btm[1] = null;
                    btmC[1] = null;
                    btm[2] = null;
                    btmC[2] = null;
                }

            }

        }



    }

    public int getPageSize() {
        return aPageSize;
    }

    /**
     * Moves text_point to a nearby paragraph start or word boundary, so a page never starts
     * mid-word.
     */
    protected final int getCorrectStartPoint (int text_point, boolean to_next) {
        int result = text_point;

        int where = format.getNumParagraphByPoint(result);
        result = format.getStartPragarphByNum(where);

        // If the paragraph start lies within 128 characters before text_point, it is returned as
        // is.
        if ((result + 128) >= text_point) return result;

        if (!to_next) result = text_point;

        int end = format.getSize();

        // Scans forward from the paragraph start and returns the first space or 0x8000-styled
        // character that is less than 64 characters before text_point, or any such character after
        // it.
        if (to_next) {
            while (result < end) {
                int e = format.getTextBuffer_Text(result);
                text0 = format.getTextArray(0);
                style0 = format.getStyleArray(0);
                // Starts at result's offset inside its 0x4000-character block, so 20000 starts at
                // 20000 - 16384 = 3616. The bound e comes from the buffer call just above.
                for (int i = (result - (result & ~0x3fff)); i < e; ++i) {
                    if (text0[i] == 0) {
                    } else if ((style0[i] & 0x8000L) != 0 && (text_point - result < 64)) {
                        return result;
                    } else if (text0[i] == ' '&& (text_point - result < 64)) {
                        return result;
                    }
                    ++result;
                }
            }
        } else {
            // Starts at text_point and returns the first space or 0x8000-styled character at or
            // after it. Zero characters are skipped in both scans.
            while (result < end) {
                int e = format.getTextBuffer_Text(result);
                text0 = format.getTextArray(0);
                style0 = format.getStyleArray(0);
                for (int i = (result - (result & ~0x3fff)); i < e; ++i) {
                    if (text0[i] == 0) {
                    } else if ((style0[i] & 0x8000L) != 0 ) {
                        return result;
                    } else if (text0[i] == ' ') {
                        return result;
                    }
                    ++result;
                }
            }
        }

        // Reached only when the end of the text comes before any break; text_point is then
        // returned unchanged.
        return text_point;
    }

    protected final void recalcColumn(int newWidth, int newHeight, final OnePage what2, int start_point, final int what){
        what2.countItems = 0;
        // Requires at least one item in the page.
        what2.items.get(0).count = 0;
        what2.selectEnd = -1;
        what2.selectStart = -1;
        what2.pageHeight = newHeight;
        // When the slide animation is being calculated, heights start at minus the overhead.
        if (CustomAnimate.needASSlideCalc()) {
            what2.textHeight = -what2.overhead;
            what2.topMarg = -what2.overhead;
        } else {
            what2.textHeight = 0;
            what2.topMarg = 0;
        }
        what2.notePresent = false;
        what2.notesShift = 0;


        tmp_word0.need_flags = 0;
        tmp_word0.count = 0;
        final int endText = format.getSize();
        boolean make_space = false;

        // The notes offset starts at half the style 0 line height, plus any negative interline of
        // slot 0.
        what2.notesShift+= interFH_0[0] >> 1;
        if (interFI0[0]< 0) what2.notesShift-=interFI0[0];

        while (start_point < endText ) {
            int tmp_p = format.getTextBuffer_Text(start_point);
            text0 = format.getTextArray(0);
            style0 = format.getStyleArray(0);

            // i indexes the loaded block while start_point keeps the absolute text position, so
            // both advance together and pos records absolute positions.
            for (int i = (start_point - (start_point & ~0x3fff)); i < tmp_p; i++, start_point++) {
                if (text0[i] == 0) continue;

                // A style with bit 0x8000 flushes the pending word first, marking its last
                // character with 0x40000000000000L. A true result from addWord stops the layout of
                // this column.
                if ((style0[i] & 0x8000L) != 0) {
                    if (tmp_word0.count > 0) {
                        tmp_word0.style[tmp_word0.count - 1] |=  0x40000000000000L;
                        if (addWord(tmp_word0, what2, newWidth, what)) {
                            return;
                        } else {
                            make_space = true;
                        }
                    }
                    if (make_space) {
                        if (addWord(tmp_word0, what2, newWidth, what)) {
                            return;
                        }
                        make_space = false;
                    }
                }

                if (text0[i] == ' ') {
                    if (tmp_word0.count != 0) {
                        if (addWord(tmp_word0, what2, newWidth, what)) {
                            return;
                        }
                        make_space = true;
                    }
                    continue;
                } else if ('\u0301' == text0[i] && tmp_word0.count > 0 && u301mode != 0) {
                    if (2 != u301mode) tmp_word0.style[tmp_word0.count - 1] ^= 3;
                    continue;
                }

                tmp_word0.text[tmp_word0.count] = text0[i];
                tmp_word0.style[tmp_word0.count] = style0[i];
                tmp_word0.pos[tmp_word0.count] = start_point;
                tmp_word0.count++;


                // Words are cut at 384 characters. Bit 2 of need_flags is set only for the
                // duration of that addWord call, and the rest continues as a new word.
                if (tmp_word0.count >= 384) {

                    tmp_word0.need_flags|=2;
                    if (addWord(tmp_word0, what2, newWidth, what)){
                        return;
                    } else {
                        tmp_word0.need_flags&=~2;
                        make_space = true;
                    }
                }
            }
        }
        if (tmp_word0.count > 0) {
            addWord(tmp_word0, what2, newWidth, what);
        }
        if (!addWord(tmp_word0, what2, newWidth, what)) {
            what2.end_position0 = endText;
        }
    }


}
