package com.obrovex.alr;

import android.graphics.Bitmap;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

public class calcVisual {
    private int width = -1;

    private class StoredImage {
        public AlImage ais = null;
        public String name = null;
        public int scale = -1;
        public Bitmap image = null;
    }

    public class OneWord {
        public int count;
        public int complete;

        public int need_flags = 0;

        public final int[] pos = new int[386];
        public final int[] base_line_up = new int[386];
        public final int[] base_line_down = new int[386];
        public final long[] style = new long[386];
        public final char[] text = new char[386];
        public final byte[] hyph = new byte[388];
        public final float[] width = new float[386];
    }

    /**
     * One laid-out line. Its arrays hold realLength slots, and only the first count are used.
     */
    public class OneItem {
        public int start_pos = 0;
        public boolean needHeihtImage0 = true;
        public int cntImage = 0;
        
        public boolean isEnd = false;
        public boolean isStart = false;
        
        public float isRed = 0;
        public float isLeft = 0;
        public float isRight = 0;
        public int height = 0;
        public int base_line_up = 0;
        public int base_line_down = 0;
        public long justify = 0;
        public int count = 0;
        public int realLength = 384;
        public float textWidth = 0;
        public float allWidth = 0;
        public char[] text = new char[384];
        public long[] style = new long[384];
        public int[] pos = new int[384];
        public float[] width = new float[384];
        public boolean isNote = false;
        
        public boolean isPrepare = false;
        
        public float spaceAfterHyph0 = 0;

        public int interline = 0;
    }

    /**
     * One laid-out page. Items from countItems onward are not on this page; the first of them may
     * be read ahead for the slide animation.
     */
    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<>(0);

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

    private class listLink {
        int start = -1;
        int end = -1;
    }

    private static final void markPage(OnePage calculatedPage) {
        // The selection is applied when its start or its stop falls inside this page's half-open
        // position range.
        if ((AlApp.fMark0.startPos != -1) && ((((AlApp.fMark0.startPos >= calculatedPage.start_position0) && (AlApp.fMark0.startPos < calculatedPage.end_position0)) ||
            ((AlApp.fMark0.stopPos >= calculatedPage.start_position0) && (AlApp.fMark0.stopPos < calculatedPage.end_position0))))) {

            for (int i = 0; i < calculatedPage.countItems; i++) {
                OneItem it = calculatedPage.items.get(i);
                int cc = it.count;
                if (!it.isNote) {
                    if (cc != 0) {
                        for (int j = 0; j < it.count; j++) {
                            if ((it.pos[j] >= AlApp.fMark0.startPos) && (it.pos[j] <= AlApp.fMark0.stopPos)) {
                                // Flag 0x80000 is set on every non-note character whose position
                                // lies in the selection, both ends included.
                                it.style[j] |= 0x80000L;
                            }
                        }
                    }
                }
            }
        }

        if (AlApp.fMark2.size() > 0) {
            AlMarker mrk;
            OneItem item;
            for (int j = 0, size = AlApp.fMark2.size(), cntItems = calculatedPage.countItems; j < size; j++) {
                mrk = AlApp.fMark2.get(j);
                if (!mrk.active) {
                    continue;
                }
                // Active markers that overlap the page, ends included, set flag 0x1000 on the
                // characters they cover.
                if ((mrk.startPos <= calculatedPage.end_position0) && (mrk.stopPos >= calculatedPage.start_position0)) {
                    for (int i = 0; i < cntItems; i++) {
                        item = calculatedPage.items.get(i);
                        int cc = item.count;
                        if (!item.isNote) {
                            if (cc != 0) {
                                for (int k = 0; k < cc; k++) {
                                    if ((item.pos[k] >= mrk.startPos) && (item.pos[k] <= mrk.stopPos)) {
                                        item.style[k] |= 0x1000L;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private static final void prepareColumn(OnePage page, AlFontParameters font, int sLeft, int xx, boolean isChinezeOrAutoSpace) {

        int cntItems = page.countItems;
        OneItem item0;

        if (CustomAnimate.needASSlideCalc()) {
            // The list must hold at least countItems + 1 entries, because the item just past the
            // page is read. It joins this pass only when it starts at or after the page end, i.e.
            // it opens the next page that the slide animation shows.
            item0 = page.items.get(page.countItems);
            if ((item0 != null) && (item0.count > 0)) {
                if ((item0.pos[0] >= page.end_position0) && ((!ProfileManager.classicFirstLetter) ||
                        ((ProfileManager.classicFirstLetter && (item0.isEnd || ((item0.style[0] & 0x800000000L) == 0))))))
                    cntItems++;
            }
        }

        boolean normaliseBottom = true;
        int cc, cw, count;
        boolean goNext;
        int cntText;
        boolean justArb;
        OneItem item, item1 = null;
        float editDiff, localDiff;
        for (int i = 0; i < cntItems; i++) {
            item = page.items.get(i);

            // An item is prepared only once, so widths and offsets are not stretched twice when a
            // page is laid out again.
            if (item.isPrepare)
                continue;
            else
                item.isPrepare = true;

            count = item.count;

            if (item.spaceAfterHyph0 != 0) {
                // The trailing space after a hyphen is taken out of the measured width once and
                // then cleared, so later passes cannot subtract it again.
                item.textWidth -= item.spaceAfterHyph0;
                item.spaceAfterHyph0 = 0;
            }

            if (ProfileManager.classicFirstLetter && (item.height < 0)) {
                // A drop-cap continuation has a negative height. The nearest earlier non-note item
                // that carries the drop-cap flag gives up one font line plus interline, and this
                // item takes it over.
                int j = i - 1;
                item1 = null;
                while (j >= 0) {
                    if (page.items.get(j).isNote) {
                        j--;
                    } else {
                        item1 = page.items.get(j);
                        break;
                    }
                }
                if  ((item1 != null) && ((item1.style[0] & 0x800000000L) != 0)) {
                    item1.base_line_down -= font.height + item.interline;
                    item.height += font.height + item.interline;
                }
            }

            cw = cntText = 0;
            for (int j = 0; j < count; j++) {
                if (item.text[j] >= 32) {
                    cntText++;
                }
                if (item.text[j] == 3) {
                    cw++;
                }
            }

            if (cw > 0) {
                // A single code-3 marker followed by a generated hyphen (position -1) drops the
                // hyphen, so the marker stands alone.
                if ((cntText == 1) && (cw == 1) && (item.text[1] == '-') && (item.pos[1] == -1)) {
                    cntText = 0;
                    count--;
                    item.count--;
                    item.textWidth -= item.width[1];
                }

                // A line holding only one code-3 marker and no text is centred over the full width
                // with all indents removed. On a one-item page it is also pushed down by half the
                // free height, and bottom levelling is turned off.
                if ((cntText == 0) && (cw == 1)) {
                    item1 = null;
                    if ((item.count == 1) && ProfileManager.classicFirstLetter) {
                        int j = i - 1;
                        while (j >= 0) {
                            if (!page.items.get(j).isNote) {
                                item1 = page.items.get(j);
                                break;
                            }
                            j--;
                        }
                    }

                    if ((item1 != null) && ((item1.style[0] & 0x800000000L) != 0)) {
                        // After a drop-cap line the marker keeps its place but is clamped to the
                        // line width.
                        if (item.width[0] > item.allWidth) {
                            item.width[0] = item.allWidth;
                            item.textWidth = item.allWidth;
                        }
                    } else {
                        item.justify = 0x300000000L;
                        item.allWidth += item.isRed + item.isLeft + item.isRight;
                        item.isRed = item.isLeft = item.isRight = 0;
                        if (page.countItems == 1) {
                            if (page.pageHeight > page.textHeight) {
                                item.height += (page.pageHeight - page.textHeight) >> 1;
                            }
                            normaliseBottom = false;
                        }
                    }
                } else {
                    if (page.countItems == 1) {
                        normaliseBottom = false;
                    }
                }
            }

            justArb = false;
            for (int j = 0; j < count; j++) {
                if (AlSymbols.isArabic(item.text[j])) {
                    justArb = ArabicReverse.scanArabic(item, page.arabicItem);
                    break;
                }
            }

            if ((ProfileManager.getFontSpace(0) != 1) && (item.isEnd || (item.justify != 0) ||
                    (!PrefManager.getScreenFlag(65536)))) {
                cntText = 0;
                for (int j = 0; j < count; j++) {
                    if ((item.text[j] == 32) && ((item.style[j] & 0x7000000L) == 0)) {
                        cntText++;
                    }
                }

                if (cntText != 0) {
                    // Each plain space (style bits 0x7000000 clear) grows toward its unscaled
                    // width, but by no more than an even share of the free room. With allWidth
                    // 300, textWidth 280 and 4 spaces the share is 5; a 10-wide space at factor
                    // 0.5 could grow by 10, so it grows by 5. A factor above 1 gives a negative
                    // localDiff, which shrinks the space.
                    editDiff = (item.allWidth - item.textWidth) / cntText;
                    for (int j = 0; j < count; j++) {
                        if ((item.text[j] == 32) && ((item.style[j] & 0x7000000L) == 0)) {
                            localDiff = item.width[j] / ProfileManager.getFontSpace(0) - item.width[j];
                            if (localDiff > editDiff) {
                                item.width[j] += editDiff;
                                item.textWidth += editDiff;
                            } else {
                                item.width[j] += localDiff;
                                item.textWidth += localDiff;
                            }
                        }
                    }
                }
            }

            // a centered line with at least two spaces is switched to justify
            goNext = true;
            if ((item.count > 0) && (item.justify == 0x300000000L) &&
                ((item.style[0] & 0x420000000000L) == 0x420000000000L) && (!item.isEnd)) {
                cw = 0;
                for (int j = 0; j < count; j++) {
                    if (item.text[j] == ' ') {
                        cw++;
                    }
                }
                if (cw >= 2) {
                    goNext = false;
                    item.justify = 0;
                }
            }

            // right-to-left text is aligned right instead of left
            if (justArb && (item.justify == 0x100000000L)) {
                item.justify = 0x200000000L;
            }

            // A justify value of 0 means full justification. Opening brackets and quotes hang into
            // the left margin by sLeft, and the line widens by the same amount.
            if (item.justify == 0) {
                if ((item.count > 0) && ((item.style[0] >> 60) & 0x0F) == 0) {
                    cc = Character.getType(item.text[0]);
                    if ((cc == Character.START_PUNCTUATION) || (cc == Character.INITIAL_QUOTE_PUNCTUATION)) {
                        item.allWidth += sLeft;
                        item.isLeft -= sLeft;
                    }
                }
                // Unless screen flag 65536 is set, only centred lines switched to justify above
                // get stretched.
                if (goNext && !PrefManager.getScreenFlag(65536)) {
                    continue;
                }
                // The last line of a paragraph is not stretched. Right-to-left text is instead
                // moved right by the free room, minus the first-line indent.
                if (item.isEnd) {
                    if (justArb) {
                        item.isLeft += (int) (item.allWidth - item.textWidth);
                        if (item.isStart) {
                            item.isLeft -= item.isRed;
                        }
                    }
                    continue;
                }

                cntText = 0;
                if (isChinezeOrAutoSpace) {
                    for (int ii = 0; ii < count; ii++) {
                        // Stretch points are spaces and, in this mode, Chinese non-letter
                        // characters other than the last one. The loop below must test the same
                        // set, or the divisor could reach zero.
                        if ((item.text[ii] == 32) || ((AlSymbols.isChineze(item.text[ii])) && (ii != count - 1) && (!AlSymbols.isLetter(item.text[ii])))) {
                            cntText++;
                        }
                    }
                } else {
                    for (int ii = 0; ii < count; ii++) {
                        if (item.text[ii] == 32) {
                            cntText++;
                        }
                    }
                }
                if (cntText > 0) {
                    int last = count - 1;
                    // trailing punctuation may hang into the margin
                    cc = Character.getType(item.text[last]);
                    switch (cc) {
                        case Character.DASH_PUNCTUATION:
                        case Character.END_PUNCTUATION:
                        case Character.FINAL_QUOTE_PUNCTUATION:
                            item.textWidth -= xx;
                            break;
                        case Character.OTHER_PUNCTUATION:
                            switch (item.text[last]) {
                                case '!':
                                case '.':
                                case ',':
                                case ':':
                                case ';':
                                case 0x037E:
                                case '"':
                                case '\'':
                                case 0x002A:
                                case 0x2022:
                                case 0x2023://It's triangular dot bullets
                                case 0x2024://It's single dot
                                case 0x2025:
                                case 0x2026:
                                case 0x2027:
                                    item.textWidth -= xx;
                                    break;
                            }
                            break;
                    }

                    // The free room is shared with the divisor recomputed at each gap, so rounding
                    // lands on the later gaps: a rest of 10 over 3 gaps gives 3, 3 and 4, and the
                    // line ends exactly at allWidth.
                    int rest = (int) (item.allWidth - item.textWidth);
                    int add;
                    for (int j = 0; j < count; j++) {
                        if (item.text[j] == 32) {
                            add = rest / cntText;
                            item.width[j] += add;
                            cntText--;
                            rest -= add;
                        } else {
                            if ((isChinezeOrAutoSpace) && (AlSymbols.isChineze(item.text[j])) && ((j != last) && (!AlSymbols.isLetter(item.text[j])))) {
                                add = rest / cntText;
                                item.width[j] += add;
                                cntText--;
                                rest -= add;

                                if ((j == 0) || ((item.style[j - 1] & 0x10000000000000L) == 0))
                                    item.style[j] |= 0x10000000000000L;
                            }
                        }
                    }
                    if (justArb && item.isStart) {
                        item.isLeft += -item.isRed;
                    }
                } else
                    if (isChinezeOrAutoSpace) {
                        // With no spaces, the free room is spread over the Chinese characters
                        // alone. A share that rounds to 0 is skipped, and its room stays for later
                        // characters.
                        int jap = 0, rest, add;
                        for (int ii = 0; ii < count; ii++) {
                            if ((AlSymbols.isChineze(item.text[ii]))) {
                                jap++;
                            }
                        }
                        if (jap > 0) {
                            rest = (int) (item.allWidth - item.textWidth);
                            for (int ii = 0; ii < count; ii++) {
                                if ((AlSymbols.isChineze(item.text[ii]))) {
                                    add = rest / jap;
                                    jap--;
                                    if (add > 0) {
                                        item.width[ii] += add;
                                        rest -= add;

                                        if ((ii == 0) || ((item.style[ii - 1] & 0x10000000000000L) == 0))
                                            item.style[ii] |= 0x10000000000000L;
                                    }
                                }
                            }
                        }
                    }
            } else {
                // For left alignment an opening bracket or quote hangs into the left margin.
                if ((item.justify == 0x100000000L) && (((cc = Character.getType(item.text[0])) == Character.START_PUNCTUATION) || (cc == Character.INITIAL_QUOTE_PUNCTUATION))) {
                    item.isLeft -= sLeft;
                } else {
                    if (item.justify == 0x300000000L) {
                        // Centring shifts by half the free room, rounded down, e.g. 15 free pixels
                        // gives a shift of 7.
                        cw = ((int) (item.allWidth - item.textWidth)) >> 1;
                        item.isLeft += cw;
                    } else {
                        if (item.justify == 0x200000000L) {
                            cc = Character.getType(item.text[item.count - 1]);
                            switch (cc) {
                                case Character.DASH_PUNCTUATION:
                                case Character.END_PUNCTUATION:
                                case Character.FINAL_QUOTE_PUNCTUATION:
                                    // Trailing punctuation hangs past the right edge by xx.
                                    // Raising isLeft and lowering textWidth both move the line
                                    // right by xx.
                                    item.isLeft += xx;
                                    break;
                                case Character.OTHER_PUNCTUATION:
                                    switch (item.text[count - 1]) {
                                        case '!':
                                        case '.':
                                        case ',':
                                        case ':':
                                        case ';':
                                        case 0x037E:
                                        case '"':
                                        case '\'':
                                        case 0x002A:
                                            item.textWidth -= xx;
                                            break;
                                    }
                                    break;
                            }
                            cw = (int) (item.allWidth - item.textWidth);
                            item.isLeft += cw;
                        }
                    }
                }
            }
        }

        // The overhead is reset on each call. With the slide animation, when the next item opens
        // the next page, the free bottom space is kept as overhead and no levelling takes place.
        page.overhead = 0;
        if (CustomAnimate.needASSlideCalc()) {
            item0 = page.items.get(page.countItems);
            if ((item0 != null) && (item0.count > 0)) {
                if ((item0.pos[0] >= page.end_position0) && ((!ProfileManager.classicFirstLetter) ||
                        ((ProfileManager.classicFirstLetter && (item0.isEnd || ((item0.style[0] & 0x800000000L) == 0)))))) {
                    page.overhead = page.pageHeight - page.textHeight;
                }
            }
        } else
            if (PrefManager.getScreenFlag(131072) && normaliseBottom && (!page.notePresent)) {
                int mmm, mm1;
                mmm = page.pageHeight - page.textHeight;
                mm1 = 0;
                // The interline of the last non-empty text line is kept. A negative one has
                // already pulled lines together, so the usable free space shrinks by it.
                for (int j = 1; j < cntItems; j++) {
                    item = page.items.get(j);
                    if (!item.isNote && item.count > 0) {
                        mm1 = item.interline;
                    }
                }
                if (mm1 < 0) {
                    mmm += mm1;
                }

                // Levelling runs only when the gap is positive and no larger than about one font
                // height.
                if ((mmm > 0) && (mmm >> 1 <= font.height >> 1)) {
                    int dd = 0;
                    int llp = 0;
                    // Counting starts at item 1, so the first line never gets extra space.
                    // Paragraph starts carrying style bits 0x6000 are counted apart from the
                    // others.
                    for (int j = 1; j < cntItems; j++) {
                        item = page.items.get(j);

                        if (item.count < 1) {
                            continue;
                        }

                        if (((item.style[0] & 0x6000L) != 0) && (item.isStart)) {
                            llp++;
                        } else {
                            if (item.isStart) {
                                dd++;
                            }
                        }
                    }

                    // extra space per paragraph grows with screen density
                    int dplx = 2;
                    if (AlApp.main_metrics.densityDpi >= 240) dplx++;
                    if (AlApp.main_metrics.densityDpi >= 320) dplx++;
                    if (AlApp.main_metrics.densityDpi >= 480) dplx++;
                    if (AlApp.main_metrics.densityDpi >= 640) dplx++;
                    // The per-paragraph gap is lowered until the total fits strictly. With 20 free
                    // pixels, 5 paragraphs and dpi 320, 4 would use all 20, so 3 is used.
                    while (dplx > 0) {
                        if (dd * dplx < mmm) break;
                        dplx--;
                    }

                    if (dd * dplx < mmm) {
                        for (int j = 1; j < cntItems; j++) {
                            item = page.items.get(j);
                            if (item.isNote) continue;
                            if (item.count < 1) {
                                continue;
                            }
                            if (((item.style[0] & 0x6000L) == 0) || (!item.isStart)) {
                                if (item.isStart) {
                                    item.height += dplx;
                                    mmm -= dplx;
                                }
                            }
                        }
                    }

                    if (llp != 0) {
                        // What is left goes to the 0x6000 paragraph starts, with the divisor
                        // recomputed after each one, the same way the spaces are shared.
                        int ddp = mmm / llp;
                        for (int j = 1; j < cntItems; j++) {
                            item = page.items.get(j);
                            if (item.isNote) continue;
                            if (item.count < 1) {
                                continue;
                            }
                            if (((item.style[0] & 0x6000L) != 0) && (item.isStart)) {
                                item.height += ddp;
                                mmm -= ddp;
                                llp--;
                                if (llp != 0) ddp = mmm / llp;
                            }
                        }
                    }
                }

                if (mmm >> 1 <= font.height >> 1) {
                    // Half of whatever space is still free goes above the text, so the rest splits
                    // between top and bottom.
                    page.topMarg = mmm >> 1;
                }
        }
    }
}
