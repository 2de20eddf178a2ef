/*
 * Reads the description header of an XML book to fill in title, authors, genres, language, year,
 * annotation, series and cover name, and on a full scan it extracts the cover image. openFormat
 * chooses the code page from a byte-order mark or by detection, then runs Parser(), which calls
 * externPrepareTAG for each opening, self-ended and closing tag. state_scan is a bit set recording
 * which header sections enclose the current tag. Opening tags raise is_* flags and start text
 * capture, and closing tags store the text through setSpecialText(false). Author name parts are
 * buffered and joined by addAuthor. The cover name from coverpage is matched against binary ids in
 * startBinary and stopBinary.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class SFB2 extends SXML {

    /**
     * Bit flags for state_scan. DESCRIPTION is set on entering description, and a sub-section bit
     * is added only while state_scan equals DESCRIPTION alone, so at most one sub-section is
     * active at a time. Handlers compare with DESCRIPTION|TITLE_INFO (3) or
     * DESCRIPTION|PUBLISH_INFO (5).
     */
    private final static int SCAN_NONE = 0;
    private final static int SCAN_DESCRIPTION = 1;
    private final static int SCAN_TITLE_INFO = 2;
    private final static int SCAN_PUBLISH_INFO = 4;
    private final static int SCAN_DOCUMENT_INFO = 8;

    public SFB2() {
        super();

        ident = 1;
    }

    /**
     * Parses once from position 0. With full_scan it also collects annotation text and, after
     * parsing, copies the cover image bytes.
     */
    @Override
    public void openFormat(boolean full_scan) {

        parser_position = 0;
        this.full_scan = full_scan;
        use_cp = -1;

        // A byte-order mark decides the code page; without one, detection from the XML content is
        // tried.
        use_cp = getBOMCodePage();
        if (use_cp == -1) detect_xml_1200_1201_cp();

        setCodePage(use_cp);

        state_parser = 17;
        state_scan = SCAN_NONE;

        Parser();

        // A non-null image_cover means stopBinary found the cover in a binary element, so its
        // bytes are read through a MIMEInputStream over this reader. Otherwise the cover name is
        // looked up as an external image in the container.
        if (full_scan) {
            if (image_cover != null) {
                MIMEInputStream tmpAFiles = new MIMEInputStream(this, image_cover.positionS, image_cover.positionE);

                if (image_cover.isAcceptedStream(true))
                    image_cover.fillStream(tmpAFiles);
            } else {
                if (book_cover != null) {
                    image_cover = AlImage.addImage(book_cover, 0, 0, 0xff00);

                    if (aFiles.getExternalImage(image_cover)) {
                        MEMOInputStream tmpAFiles = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);

                        if (image_cover.isAcceptedStream(true))
                            image_cover.fillStream(tmpAFiles);
                    }
                }
            }
        }
    }

    /**
     * Name parts of the author element currently open. addAuthor joins them and resets all four to
     * null.
     */
    String firstAuthor = null;              //<first-name>
    String middleAuthor = null;             //<middle-name>
    String lastAuthor = null;               //<last-name>
    String nickAuthor = null;               //<nickname>


    /**
     * true clears the buffer and starts capture. false turns character 160 and characters below 32
     * into spaces and trims the text, except for the annotation. It then stores the text in the
     * field of the first raised flag, in the order first, middle, last and nick name, genre,
     * title, lang, year, annotation. A nickname is stored wrapped in double quotes.
     */
    public void setSpecialText(boolean st) {
        if (st) {
            state_special_flag = true;
            state_specialBuff.setLength(0);
        } else {
            String val;
            if (!is_annotation) {
                for (int j = 0; j < state_specialBuff.length(); j++)
                    if (state_specialBuff.charAt(j) == 160 || state_specialBuff.charAt(j) < 32)
                        state_specialBuff.setCharAt(j, ' ');
                val = state_specialBuff.toString().trim();
            } else {
                val = state_specialBuff.toString();
            }

            if (is_author_1) {
                is_author_1 = false;
                if (val.length() > 0) firstAuthor = val;
            } else if (is_author_2) {
                is_author_2 = false;
                if (val.length() > 0) middleAuthor  = val;
            } else if (is_author_3) {
                is_author_3 = false;
                if (val.length() > 0) lastAuthor  = val;
            } else if (is_author_4) {
                is_author_4 = false;
                if (val.length() > 0) nickAuthor  = "\"" + val + "\"";
            } else if (is_genre) {
                is_genre = false;
                if (val.length() > 0) book_genres0 |= AlGenre.getSympleGanre(val);
            } else if (is_book_title) {
                is_book_title = false;
                if (book_title == null && val.length() > 0) book_title = val;
            } else if (is_lang) {
                is_lang = false;
                if (book_lang == null && val.length() > 0) book_lang = val;
            } else if (is_year) {
                is_year = false;
                // The whole text must parse as an integer, unlike prepareDate. 2011 is taken, but
                // 2011-05-03 fails and sets nothing. The text is also ignored if a year already
                // exists, for example one that prepareDate read from an attribute when the tag
                // opened.
                if (val.length() > 0 && book_year == 0) {
                    int year = 0;
                    try {
                        year = Integer.parseInt(val);
                    } catch (Exception e) {
                    }
                    if (year > 0) book_year = year;
                }

            } else if (is_annotation) {
                is_annotation = false;
                if (val.length() > 0) {
                    if (book_annotation == null) book_annotation = val;
                    else
                        book_annotation += val;
                }
            }
            state_special_flag = false;
        }
    }

    /**
     * Builds one name in the order last, first, middle, nickname, trimming each part and joining
     * the non-empty ones with single spaces. Example: last Smith, first John, nick JS gives Smith
     * John "JS". Nothing is added when every part is empty, but the parts are cleared either way
     * so the next author starts fresh.
     */
    public void addAuthor() {
        StringBuilder val = new StringBuilder();

        if (firstAuthor != null) firstAuthor = firstAuthor.trim();
        if (middleAuthor != null) middleAuthor = middleAuthor.trim();
        if (lastAuthor != null) lastAuthor = lastAuthor.trim();
        if (nickAuthor != null) nickAuthor = nickAuthor.trim();

        if (lastAuthor != null && lastAuthor.length() > 0)
            val.append(lastAuthor);

        if (firstAuthor != null && firstAuthor.length() > 0) {
            if (val.length() != 0) val.append(' ');
            val.append(firstAuthor);
        }
        if (middleAuthor != null && middleAuthor.length() > 0) {
            if (val.length() != 0) val.append(' ');
            val.append(middleAuthor);
        }
        if (nickAuthor != null && nickAuthor.length() > 0) {
            if (val.length() != 0) val.append(' ');
            val.append(nickAuthor);
        }

        if (val.length() > 0) {
            if (book_authors0 == null) book_authors0 = new ArrayList<>();
            book_authors0.add(val.toString());
        }
        firstAuthor = null;
        middleAuthor = null;
        lastAuthor = null;
        nickAuthor = null;
    }

    /**
     * Called for opening and self-ended sequence tags. The name comes from the first attribute
     * 3373707 and the number from the first -1034364087. A missing or non-integer number stays 0,
     * which becomes -999999999 when not on a full scan. Example: Foo with number 2.5 fails
     * Integer.parseInt and adds (Foo, 0) on a full scan. An empty name adds nothing.
     */
    public void addSeries() {
        StringBuilder seria = new StringBuilder();
        StringBuilder numb = new StringBuilder();
        int number = 0;

        for (int i = 0; i < xml_atrcount; i++)
            if (arrAtr.get(i).aName == 3373707) {
                seria.append(arrAtr.get(i).aValue);
                break;
            }
        for (int i = 0; i < xml_atrcount; i++)
            if (arrAtr.get(i).aName == -1034364087) {
                numb.append(arrAtr.get(i).aValue);
                break;
            }

        String val1 = seria.toString();
        String val2 = numb.toString();
        val1 = val1.trim();
        val2 = val2.trim();
        try {
            number = Integer.parseInt(val2);
        } catch (Exception e) {
        }

        if (val1 != null && val1.length() > 0) {
            if (book_series == null) book_series = new ArrayList<>();
            if (number == 0 && !full_scan) number = -999999999;

            book_series.add(ScanSeries.addSeries(val1, number));
        }
    }

    /**
     * Takes the first non-empty attribute 3211051 of a cover image and drops a leading # so the
     * name matches binary ids: "#c.jpg" becomes "c.jpg", while "#" alone is kept. Only the first
     * cover name found is kept. Always returns false.
     */
    public boolean addImages() {
        String image_name = null;

        for (int i = 0; i < xml_atrcount; i++)
            if (arrAtr.get(i).aName == 3211051)
                if (arrAtr.get(i).aValue.length() > 0) {
                    image_name = arrAtr.get(i).aValue.toString();
                    break;
                }

        if (image_name != null && image_name.length() > 0)
            if (book_cover == null) {
                if (image_name.length() > 1)
                    if (image_name.charAt(0) == '#')
                        image_name = image_name.substring(1, image_name.length());
                book_cover = image_name.toString();
            }

        return false;
    }

    /**
     * image_start is set to this binary's start position only when its first non-empty attribute
     * 3355, with a leading # dropped, equals book_cover. Otherwise it stays 0, and stopBinary
     * skips the element.
     */
    protected void startBinary() {
        image_start = 0;

        for (int i = 0; i < xml_atrcount; i++)
            if (arrAtr.get(i).aName == 3355)
                if (arrAtr.get(i).aValue.length() > 0) {
                    String image_name = arrAtr.get(i).aValue.toString();
                    if (image_name.length() > 1)
                        if (image_name.charAt(0) == '#')
                            image_name = image_name.substring(1, image_name.length());
                    if (image_name.length() > 0)
                        if (image_name.contentEquals(book_cover))
                            image_start = start_position;
                    break;
                }
    }

    /**
     * When no year is set, the year comes from the first four characters of attribute 111972721,
     * so 2011-05-03 gives 2011. Only the first such attribute is examined, and the method returns
     * after it whether or not a year was found.
     */
    protected void prepareDate() {
        int year = 0;

        if (book_year == 0) {
            for (int i = 0; i < xml_atrcount; i++)
                if (arrAtr.get(i).aName == 111972721) {
                    String _val1 = arrAtr.get(i).aValue.toString();
                    if (_val1.length() >= 4) {
                        try {
                            year = Integer.parseInt(_val1.substring(0, 4));
                        } catch (Exception e) {
                        }
                        if (year > 0) {
                            book_year = year;
                            return;
                        }
                    }
                    return;
                }
        }
    }

    /**
     * When startBinary recorded a start, the cover spans from there to where this closing tag
     * begins. Turning off full_scan then stops the binary handlers from running again. image_start
     * is reset to -1 in every case.
     */
    protected void stopBinary() {
        if (image_start > 0) {
            image_stop = start_position_tag;
            image_cover = AlImage.addImage("*", image_start, image_stop, 0x100);
            state_parser = 18;
            full_scan = false;
        }
        image_start = -1;
    }

    /**
     * Returns true for attribute ids handled by this reader, including those read by addSeries,
     * addImages, startBinary and prepareDate; any other id is deferred to the superclass.
     */
    @Override
    public boolean isNeedAttribute(int aArr) {
        switch (aArr) {
            case 785670158:
            case 3355:
            case 111972721:
            case -1034364087:
            case 3373707:
            case 3575610:
            case 3211051:
            case 110371416: // title
                return true;
        }
        return super.isNeedAttribute(aArr);
    }

    /**
     * xml_tag_closed marks a closing tag and xml_tag_ended a self-closed one; any other tag is an
     * opening. Returns true only for an opening tag with id 70690926.
     */
    @Override
    public boolean externPrepareTAG(int tag) {
        if (xml_tag_closed) {
            switch (tag) {
                // A sub-section bit is subtracted only if it is set, so a stray closing tag cannot
                // make state_scan negative or clear another bit.
                case -1819862269: if ((state_scan & SCAN_TITLE_INFO) != 0) state_scan -= SCAN_TITLE_INFO; break;//title-info
                case -1910130004: if ((state_scan & SCAN_PUBLISH_INFO) != 0) state_scan -= SCAN_PUBLISH_INFO; break;//publish-info
                case 1539059232:if ((state_scan & SCAN_DOCUMENT_INFO) != 0) state_scan -= SCAN_DOCUMENT_INFO; break;//document-info
                case -1555043537: //annotation
                    // The stop is recorded only once, for the first annotation, matching the
                    // opening branch that records only the first start.
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) {
                        if (book_annotation_start != 0 && book_annotation_stop == 0) {
                            book_annotation_stop = start_position_tag;
                        }

                        if (full_scan) setSpecialText(false);
                    }
                    break;
                case -207161464://сомпоненты автора
                case 374896579:
                case 1966946146:
                case 70690926:
                    if (is_author) setSpecialText(false);
                    break;
                case 1980564166://coverpage
                    if (is_cover) is_cover = false;
                    break;
                case -1406328437://author
                    // The open capture is flushed first, then addAuthor joins the buffered name
                    // parts into one entry.
                    if (is_author) {
                        is_author = false;
                        setSpecialText(false);
                        addAuthor();
                    }
                    break;
                case 1208278644://book-title
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) setSpecialText(false);
                    break;
                case 3314158://lang
                    if (is_lang) setSpecialText(false);
                    break;
                case 3076014://date
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) setSpecialText(false);
                    break;
                case 3704893://pubinfo-date
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_PUBLISH_INFO)) setSpecialText(false);
                    break;

                case 98240899://genre
                    if (is_genre) setSpecialText(false);
                    break;
                // Without a cover name no binary can match, so full_scan is turned off and the
                // binary handlers are never reached.
                case -1724546052: //description
                    state_scan = SCAN_NONE;
                    if (book_cover == null) full_scan = false;
                    isReady = true;
                    state_parser = 18;
                    break;
                // Binary handlers run only after description has closed and while full_scan is
                // still on.
                case -1388966911://binary
                    if (full_scan && isReady)
                        stopBinary();
                    break;
            }
        } else if (xml_tag_ended) {

            switch (tag) {
                // image and sequence may be self-closed, so they are handled here as well as in
                // the opening branch.
                case 100313435://image
                    if (is_cover) addImages();
                    break;
                case 3076014://date
                    // A self-closed date has no text, so only its attribute is read.
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) prepareDate();
                    break;
                case 1349547969://sequence
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO) || (usePublishSeries && state_scan == (SCAN_DESCRIPTION | SCAN_PUBLISH_INFO))) addSeries();
                    break;
            }
        } else {//открыли тэг
            switch (tag) {
                case -1724546052: //description
                    // description is entered only from SCAN_NONE, so a nested one cannot reset the
                    // section bits.
                    if (state_scan == SCAN_NONE) state_scan = SCAN_DESCRIPTION;
                    break;
                case -1819862269://title-info
                    if (state_scan == SCAN_DESCRIPTION) state_scan += SCAN_TITLE_INFO;
                    break;
                case -1910130004://publish-info
                    if (state_scan == SCAN_DESCRIPTION) state_scan += SCAN_PUBLISH_INFO;
                    break;
                case 1539059232:
                    if (state_scan == SCAN_DESCRIPTION) state_scan += SCAN_DOCUMENT_INFO;
                    break;

                case 1980564166://coverpage
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) is_cover = true;
                    break;
                case 100313435://image
                    if (is_cover) addImages();
                    break;
                case -1406328437://author
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) is_author = true;
                    break;
                case -207161464://courponeta avtora
                case 374896579:
                case 1966946146:
                case 70690926:
                    // The four name-part tags map in order to is_author_1 through is_author_4, and
                    // text is captured only inside an author. Tag 70690926 makes the method return
                    // true even outside an author.
                    if (is_author) {
                        if (tag == -207161464)
                            is_author_1 = true;
                        else
                        if (tag ==374896579)
                            is_author_2 = true;
                        else
                        if (tag ==1966946146)
                            is_author_3 = true;
                        else
                            is_author_4 = true;

                        setSpecialText(true);
                    }
                    if (tag == 70690926) return true;
                    break;
                case 1208278644://book-title
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) {
                        is_book_title = true;
                        setSpecialText(true);
                    }
                    break;
                case 3314158://lang
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) {
                        is_lang = true;
                        setSpecialText(true);
                    }
                    break;
                case 3076014://date
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) {
                        // prepareDate runs first, so a year from the attribute wins over the
                        // captured text.
                        prepareDate();
                        is_year = true;
                        setSpecialText(true);
                    }
                    break;
                case 3704893://pubinfo-date
                    // A publication date sets the year under the same rule: only while book_year
                    // is still 0.
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_PUBLISH_INFO)) {
                        is_year = true;
                        setSpecialText(true);
                    }
                    break;
                case 98240899://genre
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) {
                        is_genre = true;
                        setSpecialText(true);
                    }
                    break;
                case 1349547969://sequence
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO) || (usePublishSeries && state_scan == (SCAN_DESCRIPTION | SCAN_PUBLISH_INFO))) addSeries();
                    break;
                case -1555043537: //annotation
                    if (state_scan == (SCAN_DESCRIPTION | SCAN_TITLE_INFO)) {
                        // Only the first annotation's start is kept. Capture restarts for each
                        // annotation, and setSpecialText(false) appends each one to
                        // book_annotation.
                        if (book_annotation_start == 0) {
                            book_annotation_start = start_position;
                        }
                        if (full_scan) {
                            is_annotation = true;
                            setSpecialText(true);
                        }
                    }
                    break;
                // In the annotation, empty-line adds two CR LF pairs and li and p add one each.
                // None is added before the first text, so the annotation never starts with a
                // break.
                case -1105554316://empty-line
                    if (full_scan)
                        if (is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
                            state_specialBuff.append('\r');
                            state_specialBuff.append('\n');
                            state_specialBuff.append('\r');
                            state_specialBuff.append('\n');
                        }
                    break;
                case 3453://li
                    if (full_scan)
                        if (is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
                            state_specialBuff.append('\r');
                            state_specialBuff.append('\n');
                        }
                    break;
                case 112://p
                    if (full_scan)
                        if (is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
                            state_specialBuff.append('\r');
                            state_specialBuff.append('\n');
                        }
                    break;
                case -1388966911://binary
                    if (full_scan && isReady)
                        startBinary();
                    break;
            }
        }
        return false;
    }

}
