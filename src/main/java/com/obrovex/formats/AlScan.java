/*
 * Base state for scanners that pull book metadata out of a file read through AlFiles. reset binds
 * a file and clears earlier results and tag flags. Subclasses implement openFormat and Parser,
 * choosing a code page with getBOMCodePage, detect_xml_1200_1201_cp or setCodePage, then decoding
 * characters at parser_position with getConvertChar. applyScan afterwards fills a missing
 * language, author, series and title with NOT_VALUE and returns error bits for the missing author
 * and title.
 */
package com.obrovex.formats;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;

public abstract class AlScan {
    public static String NOT_VALUE = "*";

    public static final int SCANERROR_NOERROR = 0;
    public static final int SCANERROR_AUTHOR = 1;
    public static final int SCANERROR_TITLE = 2;
    public static final int SCANERROR_IMAGE = 4;
    /**
     * Each error code is its own bit, so several combine with |; this one is 262144, clear of the
     * low bits.
     */
    public static final int SCANERROR_GANRE = 256 * 1024;

    protected int ident;

    /**
     * -1 means no code page chosen yet; getBOMCodePage probes only while it is -1.
     */
    protected int use_cp = -1;
    protected char[] code_page_data = null;

    protected AlFiles aFiles = null;

    /**
     * Byte offset of the next read in getConvertChar, which advances it by one to three bytes per
     * character depending on use_cp.
     */
    protected int parser_position = 0;

    protected int state_parser = 0;
    protected int state_scan = 0;

    protected int start_position = 0;
    protected int start_position_par = 0;
    protected int start_position_tag = 0;

    protected final StringBuilder str_entity = new StringBuilder(512);

    protected int image_start = 0;
    protected int image_stop = 0;

    public AlImage image_cover = null;

    /**
     * While true, doTextChar0 appends normalized text to state_specialBuff; otherwise it drops
     * every character.
     */
    protected boolean state_special_flag = false;
    protected final StringBuilder state_specialBuff = new StringBuilder(256);

    public boolean isReady = false;

    protected boolean usePublishSeries = false;

    protected boolean full_scan = false;
    public ArrayList<String> book_authors0 = null;
    public int book_genres0 = 0;
    public ArrayList<ScanSeries> book_series = null;

    public String book_title = null;
    public String book_lang = null;
    public int book_year = 0;

    public int book_annotation_start = 0;
    public int book_annotation_stop = 0;

    public String book_cover = null;
    public String book_annotation = null;

    protected boolean is_genre = false;
    protected boolean is_author = false;
    protected boolean is_author_1 = false;
    protected boolean is_author_3 = false;
    protected boolean is_author_4 = false;
    protected boolean is_author_2 = false;
    protected boolean is_annotation = false;
    protected boolean is_book_title = false;
    protected boolean is_cover = false;
    protected boolean is_lang = false;
    protected boolean is_year = false;
    protected boolean is_title = false;
    protected boolean is_sequence = false;
    protected boolean is_genreList = false;

    protected final byte[] parser_inBuff = new byte[65538];

    public AlScan() {
        isReady = false;
    }

    /**
     * Empties the author and series lists in place rather than dropping them; parser_position, the
     * parser states and is_genreList are left as they were.
     */
    public void reset(AlFiles disk, boolean publishSeries) {
        aFiles = disk;
        isReady = false;
        use_cp = -1;
        is_genre = false;
        is_author = false;
        is_author_1 = false;
        is_author_3 = false;
        is_author_4 = false;
        is_author_2 = false;
        is_annotation = false;
        is_book_title = false;
        is_cover = false;
        is_lang = false;
        is_year = false;
        is_title = false;
        is_sequence = false;

        if (book_authors0 != null) book_authors0.clear();
        book_genres0 = 0;
        if (book_series != null) book_series.clear();
        book_title = null;
        book_lang = null;
        book_annotation_stop = 0;
        book_annotation_start = 0;
        book_annotation = null;
        book_cover = null;
        book_year = 0;

        usePublishSeries = publishSeries;

        image_stop = 0;
        image_start = 0;
        image_cover = null;
    }

    /**
     * Returns 0 when author and title were found; with neither, the result is SCANERROR_AUTHOR |
     * SCANERROR_TITLE = 3. A missing language or series is filled without an error bit.
     */
    public int applyScan() {
        if (book_lang == null) book_lang = NOT_VALUE;
        if (book_authors0 == null) book_authors0 = new ArrayList<String>();

        int errors = 0;

        if (book_authors0.size() == 0) {
            errors = SCANERROR_AUTHOR;
            book_authors0.add(NOT_VALUE);
        }

        if (book_series == null) book_series = new ArrayList<ScanSeries>();
        if (book_series.size() == 0) book_series.add(ScanSeries.addSeries(NOT_VALUE, 0));

        if (book_title == null) {
            errors |= SCANERROR_TITLE;
            book_title = NOT_VALUE;
        }

        return errors;
    }

    public long getLastModifed() {
        return aFiles.getLastModifed();
    }

    /**
     * Decodes the first 256 characters (512 bytes) as little-endian, then big-endian UTF-16,
     * looking for "<?xml ". On a match parser_position is rewound and use_cp kept; otherwise
     * use_cp goes back to -1.
     */
    protected void detect_xml_1200_1201_cp() {
        char[] data = new char[256];

        setCodePage(1200);
        parser_position = 0;
        int i;
        for (i = 0; i < 256; i++) data[i] = getConvertChar();

        if (String.copyValueOf(data, 0, 256).indexOf("<?xml ") != -1) {
            parser_position = 0;
            use_cp = 1200;
            return;
        }

        setCodePage(1201);
        parser_position = 0;
        for (i = 0; i < 256; i++) data[i] = getConvertChar();

        if (String.copyValueOf(data, 0, 256).indexOf("<?xml ") != -1) {
            parser_position = 0;
            use_cp = 1201;
            return;
        }

        parser_position = 0;
        use_cp = -1;
    }

    protected abstract void Parser();

    public abstract void openFormat(boolean full);

    public String getFullName() {
        return aFiles.getFullName();
    }

    public String getPublicFullName() {
        return aFiles.getPublicFullName();
    }

    /**
     * Tries UTF-8, UTF-16LE and UTF-16BE in turn, decoding one character from offset 0 and
     * matching U+FEFF. On a match use_cp stays set and parser_position is just past the mark; if
     * use_cp was already set on entry, no probe runs and -1 is returned.
     */
    protected int getBOMCodePage() {
        parser_position = 0;
        if (use_cp == -1) {
            setCodePage(65001);
            char ch = getConvertChar();

            // EF BB BF decodes as (((0x0F << 6) + 0x3B) << 6) + 0x3F = 0xFEFF, consuming three
            // bytes.
            if (ch == '\uFEFF') return 65001;
            use_cp = -1;
        }

        parser_position = 0;
        if (use_cp == -1) {
            setCodePage(1200);
            char ch = getConvertChar();

            if (ch == '\uFEFF') return 1200;
            use_cp = -1;
        }

        parser_position = 0;
        if (use_cp == -1) {
            setCodePage(1201);
            char ch = getConvertChar();

            if (ch == '\uFEFF') return 1201;
            use_cp = -1;
        }

        return -1;
    }


    /**
     * code_page_data is read only by the single-byte branch of getConvertChar, so that branch
     * needs this call first.
     */
    protected void setCodePage(int cp) {
        use_cp = cp;
        code_page_data = AlCodeConvert.getCP(cp);
    }

    // reads one character at parser_position, decoded with the current code page
    protected char getConvertChar() {

        // Masking with 255 keeps the first byte in 0..255 whatever sign getByte gives it.
        char ch = (char) ((char) aFiles.getByte(parser_position++) & 255);

        switch (use_cp) {
            case 1200:
                // The second byte is the high half, so 3C 00 gives '<'.
                ch |= (char) ((char) aFiles.getByte(parser_position++) << 8);
                break;
            case 1201:
                // The first byte is the high half, so 00 3C gives '<'.
                ch = (char) (ch << 8);
                ch |= (char) ((char) aFiles.getByte(parser_position++) & 255);
                break;
            case 65001:
                // A lead byte with bit 5 clear takes one continuation byte, any other high lead
                // byte two; C3 A9 gives (0x03 << 6) + 0x29 = 0xE9.
                if ((ch & 0x80) != 0)
                    if ((ch & 0x20) == 0) {
                        ch = (char) ((ch & 0x1F) << 6);
                        ch += (char) ((char) aFiles.getByte(parser_position++) & 0x3F);
                    } else {
                        ch = (char) ((ch & 0x1F) << 6);
                        ch += (char) ((char) aFiles.getByte(parser_position++) & 0x3F);
                        ch = (char) (ch << 6);
                        ch += (char) ((char) aFiles.getByte(parser_position++) & 0x3F);
                    }
                break;
            default:
                // Bytes below 128 pass through unchanged; 0x80 maps to code_page_data[0].
                if (ch >= 128) ch = code_page_data[ch - 128];
                break;
        }
        return ch;
    }

    protected void addTextFromTag(String info) {
        int i_len = info.length();
        for (int i = 0; i < i_len; i++) {
            char ch = info.charAt(i);
            doTextChar0(ch);
        }
    }

    /**
     * NUL is ignored, and runs of space, no-break space and tab collapse to one space, dropped at
     * the buffer start. Newlines are kept, and other control characters are dropped, so "  a\t\t
     * b" adds "a b".
     */
    protected final void doTextChar0(char ch) {

        if (state_special_flag && ch != 0) {

            switch (ch) {
                case ' ':
                case '\u00A0':
                case '\t':
                    if (state_specialBuff.length() > 0) {
                        if (state_specialBuff.charAt(state_specialBuff.length() - 1) != ' ')
                            state_specialBuff.append(' ');
                    }
                    break;

                case '\n':
                    state_specialBuff.append(ch);
                    break;
                default:
                    if (ch >= ' ') state_specialBuff.append(ch);
                    break;
            }

        }
    }
}
