/*
 * Turns the HTML text of a MOBI book into the reader's paragraph model by adding MOBI-specific tag
 * handling to the generic HTML parser. openFormat first reads the code page, cover, title, genres,
 * authors and table of contents from the FMOBI file object. It then runs the inherited Parser over
 * the whole file, and afterwards maps recorded link and TOC source offsets to paragraph starts.
 * While parsing, the superclass hands each tag to externPrepareTAG, which switches text and
 * paragraph style bits, skip state and list depth, and calls addNotes for anchors. openFormat sets
 * isOpened for its whole run, and that flag gates link recording, heading capture and cover
 * layout.
 */
package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FMOBI;
import com.obrovex.util.Base32Hex;

import java.util.ArrayList;

/**
 * Shares the superclass state (Paragraph bits, par, lnk, skip flags, parser state), so each
 * override must leave that state as the inherited parser expects it.
 */
public class UMOBI extends UHTML_PARS {

    /**
     * The start_position of the html tag where the cover was inserted, or -1 before any insertion;
     * openFormat resets it for each open.
     */
    private int firstInsertCover = -1;
    /**
     * TOC entries read from the file in openFormat; while this is null, h1 to h9 headings mark
     * special text instead.
     */
    private ArrayList<FMOBI.MOBITOC> level1TOC = null;

    /**
     * The code page is fixed from the file object in openFormat, which is why changing it is
     * turned off.
     */
    public UMOBI(AlFiles _aFiles) {
        super(_aFiles);

        ident = "MOBI";
        canChangeCodePage = false;
        isEditAndView = 1;
    }

    private final int findParagraphBySourcePos(int needpos) {
        int i = 0;
        for (i = 0; i < par.size(); i++) {
            if (par.get(i).positionS > needpos) {
                return i;
            }
        }

        return i-1;
    }

    // binary search over the paragraphs for the one containing the source position
    protected final int findParagraphBySourcePos1(int start, int end, int needpos) {
        // With end passed as par.size(), cur stays below end while start < end, so par.get(cur)
        // stays in range; an empty par list makes get throw.
        int cur =  (start + end) >> 1;

        AlPar   _t = par.get(cur);

        // Returns a paragraph's start rather than its index. Example: paragraphs at source 0, 10
        // and 20, needpos 15, range 0..3: cur=1 (10<15) recurses on 1..3; cur=2 (20>=15), and the
        // previous paragraph begins at 10<15, so if its positionE is above 15 its start is
        // returned, otherwise paragraph 2's.
        if (_t.positionS >= needpos) {
            if (cur == 0)
                return _t.start;

            if (par.get(cur -1).positionS < needpos) {
                if (par.get(cur -1).positionE > needpos)
                    return par.get(cur -1).start;

                return _t.start;
            }

            if (cur == end)
                return _t.start;

            return findParagraphBySourcePos1(start, cur, needpos);
        }

        // When the range can no longer shrink, the current paragraph is the closest one below
        // needpos.
        if (cur == start)
            return _t.start;

        return findParagraphBySourcePos1(cur, end, needpos);
    }

    private void convertLinkFromPosition() {
        if (lnk != null) {
            if (lnk.size() > 0) {
                for (int i = 0; i < lnk.size(); i++) {
                    AlLink _t = lnk.get(i);
                    // Links past index 60 get iType 0, so the break below can only trigger among
                    // the first 61 links.
                    if (i > 60) _t.iType = 0;

                    if (_t.iType == 1) break;

                    // Keeps the source offset in positionE before positionS is overwritten with
                    // the paragraph start.
                    _t.positionE = _t.positionS;
                    try {
                        _t.positionS = findParagraphBySourcePos1(0, par.size(), _t.positionS);
                    } catch (Exception e) {
                        // On failure this link falls back to 0, and the method returns at once, so
                        // later links and all TOC entries are left unconverted.
                        _t.positionS = 0;
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }

        if (level1TOC != null) {
            for (int i = 0; i < level1TOC.size(); i++) {
                FMOBI.MOBITOC _t = level1TOC.get(i);

                // Entries that hold only a fid/offset pair get their source position from the file
                // object; entries that still resolve below 0 are skipped and add no content item.
                if ((_t.pos < 0) && (_t.fid >= 0))
                    _t.pos = ((FMOBI)aFiles).getFIDPosition(_t.fid, _t.off);

                if (_t.pos >= 0) {
                    _t.real = findParagraphBySourcePos1(0, par.size(), _t.pos);
                    // Each resolved TOC entry becomes a content item at its paragraph start, in
                    // TOC order and keeping its level.
                    addContent(AlContent.addContent(_t.label, _t.real, _t.level));
                }
            }
        }

        Log.e ("MOBI Find Link 2", "stop");
    }

    @Override
    public void openFormat(int cpS, int cpR) {
        Log.i("open file " + ident, "start");
        // Must be set before Parser runs, since tag handling records links and headings only while
        // it is true.
        isOpened = true;

        size = 0;
        autoCodePage0 = false;

        // The code page comes from the file, not from cpS or cpR.
        use_cpR = ((FMOBI)aFiles).getCodePage();

        parser_position = 0;
        setCodePage0 (use_cpR, false, -1);

        if (((FMOBI)aFiles).getCover() != -1)
            coverName = Integer.toString(((FMOBI)aFiles).getCover());

        book_title = ((FMOBI)aFiles).getTitle();
        book_genres = ((FMOBI)aFiles).getGanres();
        book_authors = ((FMOBI)aFiles).getAuthors();

        // Loaded before parsing because heading handling tests level1TOC for null.
        level1TOC =  ((FMOBI)aFiles).getTOC();

        // Parsing starts in the skipped state, so text before the body or an html tag that clears
        // the flag is not emitted.
        state_parser = 17;
        state_skipped_flag = true;
        firstInsertCover = -1;

        Log.e ("MOBI Parser", "start");
        Parser(parser_position, real_file_size);
        Log.e ("MOBI Parser", "stop");

        // Runs after Parser because it needs the finished par list to map source offsets.
        convertLinkFromPosition();
        Log.e ("MOBI Parser", "link prepared");

        isOpened = false;

        Log.i("open file " + ident, "stop");
    }

    @Override
    protected boolean addNotes() {
        // href
        String att = getATTRValue(3211051);
        // Kindle position links are split by fixed offsets: the 4 characters right after the
        // 15-character prefix are the fid, and the 10 characters starting 9 past the prefix are
        // the offset, both Base32Hex-decoded.
        if ((att != null) && (att.indexOf("kindle:pos:fid:") != -1)) {
            int i = att.indexOf("kindle:pos:fid:");
            String fidt = att.substring(i + 15, i + 15 + 4);
            String offt = att.substring(i + 15 + 9, i + 15 + 9 + 10);

            int fid = (int) Base32Hex.decode2int(fidt, false);
            int off = (int) Base32Hex.decode2int(offt, false);

            int realOff = ((FMOBI) aFiles).getFIDPosition(fid, off);
            // When the fid/offset pair does not resolve, nothing is emitted, yet true is still
            // returned, so the anchor is treated as handled.
            if (realOff >= 0) {
                String att1 = ":" + fidt + offt;
                // The link key, wrapped in control characters 0x01 and 0x04, goes into the text;
                // the same key is registered with the resolved source offset.
                addTextFromTag((char) 0x01 + att1 + (char) 0x04, false);
                if (isOpened) addLink(AlLink.addLink(att1, realOff, 0));
            }
            return true;
        }

        // Any other href is put into the text in the same wrapper, but no link is registered for
        // it.
        if (att != null) {
            addTextFromTag(((char) 0x01) + att + ((char) 0x04), false);
            return true;
        }

        String att2 = getATTRValue(-854983848);
        if ((att2 != null)) {
            int realOff = -1;
            try {
                // A value that is not a number leaves realOff at -1, so the method falls through
                // and returns false.
                realOff = Integer.parseInt(att2);
            } catch (Exception ignored) {
            }

            if (realOff >= 0) {
                addTextFromTag(((char) 0x01) + att2 + ((char) 0x04), false);
                if (isOpened) addLink(AlLink.addLink(att2, realOff, 0));
                return true;
            }
        }

        return false;
    }

    @Override
    protected void newParagraph() {
        super.newParagraph();

        // Every alignment choice first clears the whole alignment mask, so only one alignment bit
        // stays set. justify leaves it cleared, inherit and unknown values leave it unchanged, and
        // a missing attribute clears it.
        String att = getATTRValue(92903173);
        if (att != null) {
            if (att.equalsIgnoreCase("center")) {
                clearParagraphStyle(81604378624L);
                setParagraphStyle(81604378624L);
            } else if (att.equalsIgnoreCase("left")) {
                clearParagraphStyle(81604378624L);
                setParagraphStyle(73014444032L);
            } else if (att.equalsIgnoreCase("right")) {
                clearParagraphStyle(81604378624L);
                setParagraphStyle(77309411328L);
            } else if (att.equalsIgnoreCase("justify")) {
                clearParagraphStyle(81604378624L);
            } else if (att.equalsIgnoreCase("inherit")) {
                // alignment is kept as it is
            }
        } else {
            clearParagraphStyle(81604378624L);
        }
    }

    @Override
    protected void incULNumber() {
        // The top four bits of Paragraph hold the list nesting depth, 0 to 15. Example: at depth 0
        // the list style bit is set and depth becomes 1, stored as 1<<60; at 15 the depth stays
        // 15.
        long num = (Paragraph >> 60) & 0xf;
        if (num == 0) {
            setParagraphStyle(68719476736L);
        }
        if (num < 0x0f) num++;
        num <<= 60;
        // Masking with 0x0fff... keeps the lower 60 style bits while the depth is replaced.
        Paragraph = (Paragraph & 0x0fffffffffffffffL) | num;
    }

    @Override
    protected void decULNumber() {
        long num = (Paragraph >> 60) & 0xf;
        // Depth never goes below 0; the list style bit is cleared once depth reaches 0, including
        // an unmatched closing tag at depth 0.
        if (num > 0) num--;
        if (num == 0) {
            clearParagraphStyle(68719476736L);
        }
        num <<= 60;
        Paragraph = (Paragraph & 0x0fffffffffffffffL) | num;
    }

    @Override
    public boolean externPrepareTAG (int tag_id) {

        // Closing tags are handled first, then self-closing ones, then opening ones. true means
        // the tag was consumed here, and false leaves it unhandled.
        if (html_tag_closed) {
            switch (tag_id) {
                case 97: // a
                    if ((Paragraph & 4L) != 0)
                        clearTextStyle(4);
                    return true;
                case 98: // b
                case -891980137: // strong
                    clearTextStyle(1);
                    return true;
                case -907685685: // script
                case 109780401: // style
                    // skip_count counts nested script/style elements; skipping ends only when the
                    // last one closes, otherwise the parser is kept in state 17.
                    if (skip_count > 0) skip_count--;
                    if (skip_count == 0) {
                        this.state_skipped_flag = false;
                    } else {
                        state_parser = 17;
                    }
                    return true;
                case -891985998: // strike
                case 115: // s
                case 99339: // del
                    clearTextStyle(64);
                    return true;
                case 105: // i
                case 3240: // em
                case 99371:
                    clearTextStyle(2);
                    return true;
                case 112: // p
                case 3200: // dd
                case 3216: // dt
                case 99473: // div
                    newParagraph();
                    return true;
                case 117: // u
                case 104430: // ins
                    clearTextStyle(32);
                    return true;
                case 3549: // ol
                case 3735: // ul
                    decULNumber();
                    return true;
                case 3712: // tt
                    clearTextStyle(128);
                    return true;
                case 111267: // pre
                    clearParagraphStyle(281474976710656L);
                    newParagraph();
                    state_code_flag = false;
                    return true;
                case 114240: // sub
                    clearTextStyle(16);
                    return true;
                case 114254: // sup
                    clearTextStyle(8);
                    return true;
                case 3029410: // body
                    clearParagraphStyle(4398046511104L);
                    newParagraph();
                    setParagraphStyle(262144L);
                    return true;
                case 3198432: // head
                    // Closing head turns skipping off again, matching the opening head that turned
                    // it on.
                    this.state_skipped_flag = false;
                    clearParagraphStyle(268435456L);
                    newParagraph();
                    return true;
                case 3536714: // span
                    clearParagraphStyle(81604378624L);
                    return true;
                case 110371416: // title
                    return true;
                case 3053911: // cite
                case 1303202319:
                    clearParagraphStyle(140737488355328L);
                    newParagraph();
                    // Has no return on purpose: closing a cite also runs the h1 closing steps
                    // below.
                    newEmptyTextParagraph();
                    // continues with the h1 closing
                case 3273: // h1
                    clearParagraphStyle(562949953421312L);
                    newParagraph();
                    newEmptyStyleParagraph();
                    // Ends the heading text started by the opening h1 tag, when the headings
                    // themselves act as the table of contents.
                    if (isOpened && (level1TOC == null)) setSpecialText(false);
                    return true;
                case 3274: // h2
                case 3275:
                case 3276:
                case 3277:
                case 3278:
                case 3279:
                case 3280:
                case 3281: // h9
                    clearParagraphStyle(1125899906842624L);
                    newParagraph();
                    newEmptyStyleParagraph();
                    if (isOpened && (level1TOC == null)) setSpecialText(false);
                    return true;
            }
            return false;
        }

        if (html_tag_ended) {
            switch (tag_id) {
                case 112: // p
                case 3200: // dd
                case 3216: // dt
                case 99473: // div
                    newParagraph();
                    newEmptyTextParagraph();
                    return true;
                case 3152: // br
                case 3338: // hr
                    newParagraph();
                    return true;
                case 104387: // img
                    addImages();
                    return true;
                case 3536714: // span
                    clearParagraphStyle(81604378624L);
                    return true;
                case 886585296:
                    newParagraph();
                    setParagraphStyle(262144L);
                    return true;
                case 3273: // h1
                case 3274:
                case 3275:
                case 3276:
                case 3277:
                case 3278:
                case 3279:
                case 3280:
                case 3281: // h9
                    newParagraph();
                    newEmptyStyleParagraph();
                    return true;
            }

            return false;
        }

        switch (tag_id) {
            case 97: { // a
                // Anchors with a name attribute are registered as link targets only during
                // openFormat.
                if (isOpened) {
                    // name
                    String att = getATTRValue(3373707);
                    if (att != null) addtestLink(att);
                }
                // The link text style is set only when addNotes recognized an href or a numeric
                // target.
                if (addNotes()) {
                    setTextStyle(4);
                }
            }
            return true;
            case 98: // b
            case -891980137: // strong
                setTextStyle(1);
                return true;
            case -907685685: // script
            case 109780401: // style
                // Opening script or style raises the nesting count and turns skipping on until the
                // matching closes bring it back to 0.
                skip_count++;
                this.state_skipped_flag = true;
                state_parser = 17;
                return true;
            case -891985998: // strike
            case 115: // s
            case 99339: // del
                setTextStyle(64);
                return true;
            case 105: // i
            case 3240: // em
            case 99371:
                setTextStyle(2);
                return true;
            case 112: // p
            case 3200: // dd
            case 3216: // dt
            case 99473: // div
                newParagraph();
                return true;
            case 117: // u
            case 104430: // ins
                setTextStyle(32);
                return true;
            case 3152: // br
            case 3338: // hr
                newParagraph();
                return true;
            case 3453: // li
                newParagraph();
                return true;
            case 3549: // ol
            case 3735: // ul
                incULNumber();
                return true;
            case 3712: // tt
                setTextStyle(128);
                return true;
            case 104387: // img
                addImages();
                return true;
            case 111267: // pre
                newParagraph();
                setParagraphStyle(281474976710656L);
                state_code_flag = true;
                return true;
            case 114240: // sub
                setTextStyle(16);
                return true;
            case 114254: // sup
                setTextStyle(8);
                return true;
            case 3029410: // body
                this.state_skipped_flag = false;
                // The body tag resets any unmatched script/style count and starts emitting text.
                skip_count = 0;
                newParagraph();
                return true;
            case 3053911: // cite
            case 1303202319:
                newParagraph();
                newEmptyTextParagraph();
                setParagraphStyle(140737488355328L);
                return true;
            case 3198432: // head
                if (isOpened) {
                    newParagraph();
                    setParagraphStyle(268435456L);
                }
                this.state_skipped_flag = true;
                return true;
            case 3213227: { // html
                // the cover image is inserted only once, at the first html tag
                if (coverName != null) {
                    // Inserts the cover at the first html tag, and again only when a later pass
                    // meets a tag at that same start_position, as happens when the same text is
                    // parsed again.
                    if ((firstInsertCover == -1) || (firstInsertCover == this.start_position)) {
                        if (firstInsertCover == -1) firstInsertCover = this.start_position;

                        // Skipping is turned off just long enough to emit the cover paragraph and
                        // then restored, so the cover also appears inside a skipped region.
                        boolean save_flag = this.state_skipped_flag;

                        if (isOpened) {
                            this.state_skipped_flag = false;
                            newParagraph();
                            setParagraphStyle(274877906944L);
                            addTextFromTag("" + ((char) 2) + ((char) 42) + ((char) 3), false);
                            newParagraph();
                            this.state_skipped_flag = save_flag;
                            setParagraphStyle(268435456L);
                            clearParagraphStyle(274877906944L);
                        } else {
                            if (coverName != null) addTextFromTag("" + ((char) 2) + ((char) 42) + ((char) 3), false);
                            else addTextFromTag("\u00a0\u00a0\u00a0", false);
                        }
                    }
                }
            }
            // Uses break rather than return, so the html tag still makes the method return false
            // after the cover work.
            break;
            case 110371416: // title
                return true;
            case 886585296:
                newParagraph();
                setParagraphStyle(262144L);
                return true;
            case 3273: // h1
                newParagraph();
                newEmptyStyleParagraph();
                setParagraphStyle(262144L);
                setParagraphStyle(562949953421312L);
                // With no TOC from the file, h1 starts special heading text at the current size
                // with section count 0; h2 to h9 below do the same with count 1.
                if (isOpened && (level1TOC == null)) {
                    section_count = 0;
                    is_title = true;
                    content_start = size;
                    setSpecialText(true);
                }
                return true;
            case 3274: // h2
            case 3275:
            case 3276:
            case 3277:
            case 3278:
            case 3279:
            case 3280:
            case 3281: // h9
                newParagraph();
                newEmptyStyleParagraph();
                setParagraphStyle(1125899906842624L);
                if (isOpened && (level1TOC == null)) {
                    section_count = 1;
                    is_title = true;
                    content_start = size;
                    setSpecialText(true);
                }
                return true;
        }
        return false;
    }


}
