package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.AlSymbols;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class calcVisual {	
    private Bitmap selectMarker = null;

    /**
     * This is the next number used for temporary image file names.
     */
    private static int imageExternalNumer = 19741812;

    private	AlFormats format;
    protected	long[]	styleNotes;
    protected	char[]	textNotes;

    private	AlFontParameters fontParam = new AlFontParameters();
    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private static long style_notes;

    public class OnePage {
        public final ArrayList<OneItem> items = new ArrayList<OneItem>(0);
        public int				start_position0 = -1, end_position0 = -1, countItems = 0;
        public int				textHeight = 0, pageHeight = 0, topMarg = 0, overhead = 0;
        public int				selectStart = -1, selectEnd = -1;
        public boolean			notePresent = false;
        public int				notesShift = 0;
        final public OneItem	arabicItem = new OneItem();
    }

    protected	final OneWord	tmp_word0 = new OneWord();
    protected	final OneWord	note_word = new OneWord();

    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();

    public class OneItem {
        public int				start_pos = 0;
        public boolean			needHeihtImage0 = true;
        public int				cntImage = 0;
        public boolean			isEnd = false;
        public boolean			isStart = false;
        public float			isRed = 0;
        public float			isLeft = 0;
        public float			isRight = 0;
        public int				height = 0;
        public int				base_line_up = 0;
        public int				base_line_down = 0;
        public long				justify = 0;
        public int				count = 0, realLength = 384;
        public float			textWidth = 0, allWidth = 0f;
        public char[]			text = new char[384];
        public long[]			style = new long[384];
        public int[]			pos = new int[384];
        public float[]			width = new float[384];
        public boolean			isNote = false, isPrepare = false;
        public float			spaceAfterHyph0 = 0;
        public int				interline = 0;
    }

    public class OneWord {
        public int				need_flags = 0;
        final public int[]		pos = new int[386];
        final public int[]		base_line_up = new int[386];
        final public int[]		base_line_down = new int[386];
        final public long[]		style = new long[386];
        final public char[]		text = new char[386];
        /**
         * hyph has two more slots than the other word arrays.
         */
        final public byte[]		hyph = new byte[388];
        public int				count;
        public int				complete;
        final public float[]	width = new float[386];
    }

    private int	height = -1;

    private boolean twoPage = false;
    private int	marginT = 0;
    private int	marginB = 0;

    private int	u301mode = 0;
    private int	redList = 0;

    protected	final char[]		arrCalc = new char [386];

    private long old_style = 0;
    private boolean is_need_gc = false;

    protected final boolean addNotesToPage0(int addMode, final OnePage p, int start, final int end) {
        note_word.need_flags = 0;
        note_word.count = 0;

        while (start < end) {
            final int bufferEnd = format.getTextBuffer_Notes(start);
            // The arrays are re-read after each getTextBuffer_Notes(start) call so that they match
            // the block being scanned. The inner loop stops at bufferEnd, and the outer loop then
            // loads the next block.
            textNotes = format.getTextArray(1);
            styleNotes = format.getStyleArray(1);

            // offset of the position inside the 16K notes buffer
            for (int j = start & 0x3fff; j < bufferEnd && start < end; j++, start++) {
                final char ch = textNotes[j];
                if (ch == 0) continue;

                // A char with style bit 0x8000 normally ends the pending word. If the previous
                // char carries bit 0x400000000000, a no-break space, bullet and no-break space are
                // added at this position instead, and the word continues. The count + 3 < 384 test
                // leaves room for these three chars.
                if ((styleNotes[j] & 0x8000L) != 0) {
                    if (note_word.count + 3 < 384 && note_word.count > 0
                            && (note_word.style[note_word.count - 1] & 0x400000000000L) != 0) {
                        note_word.text[note_word.count] = '\u00a0';
                        note_word.pos[note_word.count] = start;
                        note_word.style[note_word.count] = 0;
                        note_word.count++;
                        note_word.text[note_word.count] = '\u2022';
                        note_word.pos[note_word.count] = start;
                        note_word.style[note_word.count] = 0;
                        note_word.count++;
                        note_word.text[note_word.count] = '\u00a0';
                        note_word.pos[note_word.count] = start;
                        note_word.style[note_word.count] = 0;
                        note_word.count++;
                    } else if (note_word.count != 0 && addWord(note_word, p, addMode, 1)) {
                        return false;
                    }
                }

                if (ch != ' ' && ch != '\u3000') {
                    // A combining acute (U+0301) is never stored when u301mode is nonzero. Any
                    // mode other than 2 toggles the low two style bits of the preceding char, and
                    // mode 2 drops the accent. In mode 0 it is kept as an ordinary char.
                    if (ch == '\u0301' && note_word.count > 0 && u301mode != 0) {
                        if (u301mode != 2) note_word.style[note_word.count - 1] ^= 3L;
                        continue;
                    }
                    note_word.text[note_word.count] = textNotes[j];
                    note_word.style[note_word.count] = styleNotes[j];
                    note_word.pos[note_word.count] = start;
                    note_word.count++;
                    // A word that reaches 384 chars is flushed at once, so the 386-slot arrays
                    // never overflow. Bit 2 of tmp_word0.need_flags is set only for the duration
                    // of this forced call.
                    if (note_word.count >= 384) {
                        tmp_word0.need_flags |= 2;
                        if (addWord(note_word, p, addMode, 1)) return false;
                        tmp_word0.need_flags &= ~2;
                    }
                } else if (note_word.count != 0 && addWord(note_word, p, addMode, 1)) {
                    return false;
                }
            }
        }

        // A pending word is flushed, then addWord is called once more. The result is true only
        // when neither call returned true.
        final boolean result = (note_word.count == 0 || !addWord(note_word, p, addMode, 1))
                && !addWord(note_word, p, addMode, 1);
        // These references are dropped so the notes buffers of format are not held after the call.
        textNotes = null;
        styleNotes = null;
        return result;
    }

    public final int getAllItemCount(int cont) {
        OnePage p = page0;
        // A nonzero cont means the second page, which exists only in two-page mode; otherwise the
        // count is 0.
        if (cont == 0) p = page0; else if (!twoPage) return 0; else p = page1;
        return p.countItems;
    }

    public final void getCoordinates4Wave2(final int[] ar, int cont) {
        OnePage p = page0;
        if (0 != cont && !twoPage) return;
        if (0 != cont) p = page1;
        getCoordinates4Wave2Pages(ar, p, marginT, height - marginB);
    }

    public final void getCoordinates4Wave2Pages(final int[] ar, final OnePage p, final int tMarg, final int height0) {
        int cnt = tMarg + p.topMarg;
        int ti = 0;
        boolean notes = true;

        final boolean b = ProfileManager.classicFirstLetter;
        // Body lines come first and notes second, so ar needs one slot per item, p.countItems in
        // total. Before the first note, cnt jumps by the free space so that notes sit at the page
        // bottom.
        for (int ii = 0; ii < 2; ii++) {
            for (int oi = 0; oi < p.countItems; oi++) {
                final OneItem item = p.items.get(oi);
                if (0 == ii) {
                    if (item.isNote) continue;
                } else {
                    if (!item.isNote) continue;
                    if (notes) {
                        cnt += p.pageHeight - p.textHeight - p.topMarg;
                        notes = false;

                    }
                }
	            // Each entry is the bottom of a line. For example, starting at cnt 10 with height
	            // 20, base_line_up 4, base_line_down 5 and interline 2 gives ar 39 and leaves cnt
	            // at 41.
	            cnt += item.height + item.base_line_up;
                ar[ti] = cnt + item.base_line_down;
                cnt += item.base_line_down + item.interline;

                if (b && !item.isStart && !item.isNote) {
                    OneItem pitem = null;
                    for (int qqq = oi - 1; qqq >= 0; qqq--) {
                        if (!p.items.get(qqq).isNote) {
                            pitem = p.items.get(qqq);
                            break;
                        }
                    }
                    // With classic first letters, a line that follows a body line whose first char
                    // has bit 0x800000000 also writes its bottom into the previous entry. ti is at
                    // least 1 here because that earlier body line was already counted.
                    if (pitem != null && (pitem.style[0] & 0x800000000L) != 0) {
                        ar[ti - 1] = ar[ti];
                    }
                }
                ti++;
            }
        }
    }

    // mode: 0 - link, 1 - image, 2 - word at position, 3 - bounds of the word
    protected final boolean getLinkFromColumn(final AlLinkPressed lnk, final int marginL, final int marginR, final int marginT0, final int marginB0, final OnePage p, final int touchX, final int touchY, final int accuracy, final int mode) {
        boolean r = false;
        int cnt = marginT0 + p.topMarg;
        boolean notes = true;
        for (int ii = 0; ii < 2; ii++) {
            for (int oi = 0; oi < p.countItems; oi++) {
                final OneItem item = p.items.get(oi);

                if (0 == ii) {
                    if (item.isNote) continue;
                } else {
                    if (!item.isNote) continue;
                    if (notes) {
                        cnt += p.pageHeight - p.textHeight - p.topMarg;
                        notes = false;
                    }
                }
                float   addr = marginL + item.isLeft + item.isRed;
                final int count = item.count;
                cnt += item.height + item.base_line_up;

                for (int i = 0; i < count; i++) {
                    if (mode == 0 && (item.style[i] & 4L) != 0) {

                        // The hit box is the char width widened by accuracy on both sides.
                        // Vertically it runs from base_line_up above the baseline in cnt to
                        // base_line_down below it, also widened by accuracy.
                        if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
                            // Chars with a negative pos have no text position, so the link is
                            // taken from a neighbour. It uses the char before, or the char after
                            // when that one is also negative.
                            if (item.pos[i] < 0 && i > 0) {
                                i--;
                                if (item.pos[i] < 0 && i + 2 < item.count) i += 2;
                            }
                            lnk.pos = item.pos[i];
                            lnk.res = 1;
                            lnk.lnk = format.getLinkNameByPos(item.pos[i]);
                            if (lnk.lnk != null) AlLinkPressed.getTypeLink(format,  lnk);
                            return true;
                        }
                    } else if (mode == 1 && (item.style[i] & 0x800L) != 0) {
                        if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
                            lnk.pos = item.pos[i];
                            lnk.res = 1;

                            final String name = format.getImageNameByPos(lnk.pos);

                            if (name != null)
                                saveImage2File0(format, name, null, lnk);
                            return true;
                        }
                    } else if (mode == 2 && !item.isNote && item.pos[i] >= 0) {

                        if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
                            lnk.pos = item.pos[i];
                            lnk.res = 1;
                            String lnk_add = format.getWordByPos(lnk);
                            if (lnk_add != null && lnk_add.length() > 0) {
                                lnk.res = 5;
                                lnk.lnk = lnk_add;
                                return true;
                            }
                            // The first char hit ends the search even when no word is found there.
                            return false;
                        }
                    } else if (mode == 3 && !item.isNote && item.pos[i] >= 0 && item.text[i] != 160) {

                        if (addr - accuracy <= touchX && addr + item.width[i] + accuracy >= touchX && cnt - item.base_line_up - accuracy <= touchY && cnt + item.base_line_down + accuracy >= touchY) {
                            lnk.pos = item.pos[i];
                            lnk.res = 6;
                            lnk.word_start0 = lnk.word_end0 = item.pos[i];

                            // The word grows left and right until a space (32), a no-break space
                            // (160), a char without a position, or a CJK char. A CJK char under
                            // the touch is a word by itself. Min and max are used because the
                            // positions need not ascend.
                            if (!AlSymbols.isChineze(item.text[i])) {
                                for (int q = i - 1; q >= 0; q--) {
                                    if (item.text[q] == 32 || item.text[q] == 160 || item.pos[q] < 0 || AlSymbols.isChineze(item.text[q])) break;
                                    if (lnk.word_start0 > item.pos[q]) lnk.word_start0 = item.pos[q];
                                    if (lnk.word_end0 < item.pos[q]) lnk.word_end0 = item.pos[q];
                                }
                                for (int q = i + 1; q < item.count; q++) {
                                    if (item.text[q] == 32 || item.text[q] == 160 || item.pos[q] < 0 || AlSymbols.isChineze(item.text[q])) break;
                                    if (lnk.word_start0 > item.pos[q]) lnk.word_start0 = item.pos[q];
                                    if (lnk.word_end0 < item.pos[q]) lnk.word_end0 = item.pos[q];
                                }
                            }
                            return true;
                        }
                    }

                    // addr advances for every char, tested or not, so the x of later chars stays
                    // correct.
                    addr += item.width[i];
                }
                cnt += item.base_line_down;
                cnt += item.interline;
            }
        }
        return r;
    }

    public final boolean saveImage2File0(AlFormats f, String name, String editName, final AlLinkPressed lnk) {
        int getNum = 0;
        boolean result = false;

        AlImage img = f.getImageByName(name);
        // Bits 8-15 of iType select the stream type, and 0xff00 is excluded. Types other than
        // 0x100, 0x200 and 0x400 return false.
        if (img != null && (img.iType & 0xff00) != 0xff00) {
            InputStream s = null;

            switch (img.iType & 0xff00) {
                case 0x100:
                    s = new MIMEInputStream(f, img.positionS, img.positionE);
                    break;
                case 0x200:
                    s = new MEMOInputStream(f, img.positionS, img.positionE);
                    break;
                case 0x400:
                    s = new HEXInputStream(f, img.positionS, img.positionE);
                    break;
            }

            if (null == s) return false;

            try {
                if (editName == null) {
                    // Without a target name, the file name is taken from a static counter that
                    // rises with each save, so repeated saves do not reuse a name.
                    getNum = imageExternalNumer++;
                    editName = String.format("%s%d%s", PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/",
                            getNum, AlImage.getExtension(img));
                }

                File t = new File(editName);
                // Any old file is deleted and a new empty one created before writing. The method
                // fails when the file cannot be created.
                if (t.exists()) t.delete();
                t.createNewFile();
                if (!t.exists()) return false;
                FileOutputStream output = new FileOutputStream(t);
                try {
                    byte[] buffer = new byte[8 * 1024];
                    int read;

                    while ((read = s.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }

                    if (lnk != null) {
                        lnk.res = 4;
                        lnk.lnk = "file://" + editName;
                        lnk.textEdit = editName;
                    }

                    result = true;
                } finally {
                    output.close();
                }
            } catch (Exception af) {
                Log.e("write image error!", Integer.toString(img.positionS));
            }
        }
        return result;
    }

    protected final void drawColumn(Canvas canvas, final int marginL, final int marginT0, final int marginR, final int marginB0, final OnePage p) {
        // Nothing is drawn when the book cannot be locked. Otherwise the finally block always
        // unlocks it and clears format, which is only valid during the draw.
        if (!AlApp.ourInstance.lockBook(false)) return;

        try {
            format = AlApp.ourInstance.getBookFormat();
            if (format != null) {
                // The paint is reset with style 0 and old_style is set to match, so the first
                // style change on the page starts from a known state.
                AlFont.modifyPaint(textPaint, -1L, 0L, fontParam, true);
                old_style = 0;

                int countItems = p.countItems;
                // During a slide animation, one item past countItems is also drawn. This happens
                // only if it starts at or after end_position0, and p.items must then hold at least
                // countItems + 1 entries.
                if (CustomAnimate.needASSlideCalc()) {
                    final OneItem next = p.items.get(p.countItems);
                    if (next != null && next.count > 0 && next.pos[0] >= p.end_position0
                            && (!ProfileManager.classicFirstLetter || next.isEnd || (next.style[0] & 0x800000000L) == 0)) {
                        countItems++;
                    }
                }

                int cnt = marginT0 + p.topMarg;
                boolean notes = true;
                for (int ii = 0; ii < 2; ii++) {
                    for (int oi = 0; oi < countItems; oi++) {
                        final OneItem item = p.items.get(oi);

                        if (0 == ii) {
                            if (item.isNote) continue;
                        } else {
                            if (!item.isNote) continue;
                            if (notes) {
                                // Notes are drawn notesShift lower than their layout position. The
                                // separator sits 1 px under that point and runs from marginL + 7
                                // to three quarters of the line width. Its colour index comes from
                                // bits 36-40 of style_notes, giving 0..31.
                                cnt += p.pageHeight - p.textHeight - p.topMarg + p.notesShift;
                                linePaint.setColor(ProfileManager.getColor((int) ((style_notes & 0x1f000000000L) >> 36), true));
                                final float lineY = cnt + 1;
                                canvas.drawLine(marginL + 7, lineY, item.allWidth * 3.0f / 4.0f + marginL, lineY, linePaint);
                                notes = false;
                            }
                        }

                        // Adding 0.5 and casting rounds the line start to a whole pixel.
                        float addr = (int) (marginL + item.isLeft + item.isRed + 0.5f);
                        final int baseLine = cnt + item.height + item.base_line_up;

                        if (item.count > 0) {
                            // A list marker is drawn only on a paragraph's first line, when the
                            // top 4 bits of style[0] are nonzero and justify bit 0x200000000 is
                            // clear. It is placed redList pixels left of the text.
                            if (item.isStart && (item.justify & 0x200000000L) == 0
                                    && (item.style[0] & 0xf000000000000000L) != 0) {
                                final int marker = (int) (item.style[0] >> 60 & 0xf);
                                // The low 10 style bits are cleared for the marker, so the marker
                                // takes only the remaining font attributes.
                                final long markerStyle = item.style[0] & ~0x3ffL;
                                AlFont.modifyPaint(textPaint, old_style, markerStyle, fontParam, true);
                                old_style = markerStyle;
                                switch (marker) {
                                    case 1:
                                    case 4:
                                    case 7:
                                    case 10:
                                    case 13:
                                        arrCalc[0] = '\u2022';
                                        break;
                                    case 2:
                                    case 5:
                                    case 8:
                                    case 11:
                                    case 14:
                                        arrCalc[0] = '\u2022';
                                        break;
                                    case 3:
                                    case 6:
                                    case 9:
                                    case 12:
                                    case 15:
                                        arrCalc[0] = '\u2022';
                                        break;
                                    default:
                                        break;
                                }
                                canvas.drawText(arrCalc, 0, 1, addr - redList, baseLine, textPaint);
                            }

                            int partStart = 0;
                            int last = 0;
                            // Text is drawn in runs. A run breaks at every space and wherever the
                            // style bits in mask 0x1c01f8f788197f change. Spaces themselves are
                            // never drawn as glyphs; they only advance addr.
                            for (int i = 0; i < item.count; i++) {
                                if (item.text[i] == ' ') {
                                    if (last >= partStart)
                                        addr = drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);

                                    // Style bits 0x24 are continued across a space by a line 2 px
                                    // below the baseline. This happens only when the next char
                                    // carries them too, so the line never trails after the last
                                    // marked word.
                                    if ((old_style & 0x24L) != 0) {
                                        final int nextChar = i + 1;
                                        if (nextChar < item.count && (item.style[nextChar] & 0x24L) != 0) {
                                            linePaint.setColor(textPaint.getColor());
                                            final float lineY = baseLine + 2;
                                            canvas.drawLine(addr, lineY, item.width[i] + addr + 1.0f, lineY, linePaint);
                                        }
                                    }

                                    if ((old_style & 0x81000L) != 0) {
                                        final int nextChar = i + 1;
                                        if (nextChar < item.count && (item.style[nextChar] & 0x81000L) != 0) {
                                            // When both bits of 0x81000 are set, the fill is
                                            // colours 9 and 10 XORed together at alpha 0x60 (96 of
                                            // 255, about 38 %).
                                            if ((old_style & 0x81000L) == 0x81000L) {
                                                final int color = (ProfileManager.getColor(10, false)
                                                        ^ ProfileManager.getColor(9, false)) & 0xffffff | 0x60000000;
                                                linePaint.setColor(color);
                                            } else if ((old_style & 0x80000L) != 0) {
                                                linePaint.setColor(ProfileManager.getColor(10, false));
                                            } else {
                                                linePaint.setColor(ProfileManager.getColor(9, false));
                                            }
                                            canvas.drawRect(addr, baseLine - item.base_line_up, addr + item.width[i],
                                                    baseLine + item.base_line_down, linePaint);
                                        }
                                    }

                                    addr += item.width[i];
                                    partStart = i + 1;
                                } else if ((item.style[i] & 0x1c01f8f788197fL) != (old_style & 0x1c01f8f788197fL)) {
                                    if (last > partStart) {
                                        addr = drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);
                                    } else if (last == partStart && i != 0 && item.text[partStart] != ' ') {
                                        addr = drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);
                                    }
                                    // old_style must follow every modifyPaint call, since each
                                    // call is given the previous style to change from.
                                    AlFont.modifyPaint(textPaint, old_style, item.style[i], fontParam, true);
                                    old_style = item.style[i];
                                    partStart = i;
                                }
                                last = i;
                            }
                            // The returned x is not needed after the last run of the line.
                            if (last >= partStart)
                                drawPartItem(partStart, last, old_style, canvas, addr, baseLine, item, p);
                        }

                        cnt = baseLine + item.base_line_down + item.interline;
                    }
                }
            }

            // Selection handles are shown only in screen mode 2 on touch screens when option bit
            // 0x800 is set.
            if (AlApp.SCREEN_MODE == 2 && AlApp.is_touch
                    && (PrefManager.getInt(R.string.keyoptuser_custom) & 0x800) != 0) {
                // selection points keep x in the low 16 bits and y above them
                if (p.selectStart != -1) {
                    // The handle bitmap is decoded once and kept for later pages.
                    if (selectMarker == null)
                        selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.text_select_handle_middle);
                    if (selectMarker != null)
                        canvas.drawBitmap(selectMarker, (p.selectStart & 0xffff) - selectMarker.getWidth() / 2,
                                (p.selectStart & ~0xffff) >> 16, null);
                }
                if (p.selectEnd != -1) {
                    if (selectMarker == null)
                        selectMarker = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.text_select_handle_middle);
                    if (selectMarker != null)
                        canvas.drawBitmap(selectMarker, (p.selectEnd & 0xffff) - selectMarker.getWidth() / 2,
                                (p.selectEnd & ~0xffff) >> 16, null);
                }
            }
        } finally {
            // The flag is cleared before System.gc() runs, so a pending collection is requested
            // only once.
            if (is_need_gc) {
                is_need_gc = false;
                System.gc();
            }
            format = null;
            AlApp.ourInstance.unlockBook();
        }
    }
}
