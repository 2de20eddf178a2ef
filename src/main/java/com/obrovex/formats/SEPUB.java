/*
 * Reads the metadata element of an HTML-like book document to fill in title, authors, genres,
 * language, year, annotation and series, and on a full scan it also loads the cover image.
 * openFormat resets the parser state, sets the code page and takes the cover name from the
 * container, then runs Parser(), which calls externPrepareTAG for each opening, self-ended and
 * closing tag. Inside metadata, an opening tag raises one is_* flag and starts text capture with
 * setSpecialText(true). The matching closing tag calls setSpecialText(false), which stores the
 * text in the field that flag selects. Series name and index come from self-ended meta tags and
 * are added to book_series once parsing ends.
 */
package com.obrovex.formats;

import com.obrovex.enjine.FEPUB;

import java.util.ArrayList;

public class SEPUB extends SHTML {

    /**
     * Values of state_scan: SCAN_METADATA holds between the opening and closing metadata tags, and
     * the metadata handlers below act only in that state.
     */
    private final static int SCAN_NONE = 0;
    private final static int SCAN_METADATA = 1;

    /**
     * Sets the inherited ident to 2 after the superclass constructor has run; SFB2 uses 1.
     */
    public SEPUB() {
        super();
        ident = 2;

    }

    /**
     * Series name and index from meta tags. -1 marks an index not yet seen, so only the first
     * series_index is kept, and openFormat resets both before each parse.
     */
    private String SeriesName1 = null;
    private float SeriesNum1 = -1;

    /**
     * Parses once from position 0. full_scan decides whether annotation text and cover image bytes
     * are also collected.
     */
    @Override
    public void openFormat(boolean full_scan) {

        parser_position = 0;
        this.full_scan = full_scan;
        use_cp = 65001;

        setCodePage(use_cp);

        // The parser starts in state 17; externPrepareTAG moves it to 18 when metadata closes.
        state_parser = 17;
        state_scan = SCAN_NONE;

        SeriesName1 = null;
        SeriesNum1 = -1;

        // The cover name is known before parsing because it comes from the container. aFiles must
        // be an FEPUB, or this cast throws ClassCastException.
        book_cover = ((FEPUB)aFiles).getCoverName();

        Parser();

        // A series with no index gets -1000000000 instead of -1. For example, series Foo with no
        // series_index meta is added as (Foo, -1000000000). An index with no series name adds
        // nothing.
        if (SeriesName1 != null) {
            if (SeriesNum1 == -1) SeriesNum1 = -1000000000;
            if (book_series == null) book_series = new ArrayList<>();

            book_series.add(ScanSeries.addSeries(SeriesName1, SeriesNum1));
        }

        // On a full scan the cover is registered by name, and the container is asked for the
        // external image. The bytes between positionS and positionE are copied in only if the
        // image accepts the stream.
        if (full_scan && book_cover != null) {
            image_cover = AlImage.addImage(book_cover, 0, 0, 0xff00);

            if (aFiles.getExternalImage(image_cover)) {
                MEMOInputStream tmpAFiles = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);

                if (image_cover.isAcceptedStream(true))
                    image_cover.fillStream(tmpAFiles);
            }
        }
    }

    /**
     * true clears the buffer and starts capture. false stores the text: for every field except the
     * annotation, character 160 and characters below 32 become spaces and the text is trimmed, so
     * a line break inside a title turns into a space. Annotation text keeps its CR LF breaks. Only
     * the first raised flag, in the order author, title, genre, lang, year, annotation, is used
     * and cleared.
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

            if (is_author) {
                is_author = false;
                if (val.trim().length() > 0) {
                    if (book_authors0 == null) book_authors0 = new ArrayList<>();
                    book_authors0.add(val.trim());
                }
            } else if (is_book_title) {
                is_book_title = false;
                // Only the first non-empty title is kept; language follows the same rule below.
                if (book_title == null && val.trim().length() > 0) book_title = val.trim();
            } else if (is_genre) {
                is_genre = false;
                // Genres are OR-ed into a bit set, so several genre elements add up.
                if (val.trim().length() > 0) book_genres0 |= AlGenre.getSympleGanre(val.trim());
            } else if (is_lang) {
                is_lang = false;
                if (book_lang == null && val.length() > 0) book_lang = val;
            } else if (is_year) {
                is_year = false;
                // The year is the first four characters, so 2011-05-03 gives 2011. A non-numeric
                // prefix leaves book_year unchanged, and a later valid date overwrites an earlier
                // one.
                if (val.length() >= 4) {
                    int year = 0;
                    try {
                        year = Integer.parseInt(val.substring(0, 4));
                    } catch (Exception e) {
                    }
                    if (year > 0) book_year = year;
                }
            } else if (is_annotation) {
                is_annotation = false;
                if (val.length() > 0) {
                    // Text from several description elements is joined with no separator.
                    if (book_annotation == null) book_annotation = val;
                    else
                        book_annotation += val;
                }
            }
            state_special_flag = false;
        }
    }

    /**
     * Called per tag id: html_tag_closed marks a closing tag, html_tag_ended a self-closed one,
     * and any other tag is an opening. Always returns false.
     */
    @Override
    public boolean externPrepareTAG(int tag) {
        if (html_tag_closed) {
            switch (tag) {
                case -1613589672://lang
                case -1867885268://genre
                case 3076014://date
                case 110371416://book-title
                case 1028554796://author
                    if (state_scan == SCAN_METADATA) setSpecialText(false);
                    break;
                case -1724546052://description
                    if (state_scan == SCAN_METADATA)
                        if (book_annotation_start != 0) {
                            book_annotation_stop = start_position_tag;

                            if (full_scan) setSpecialText(false);
                        }
                    break;
                // Closing metadata ends the scan, sets isReady and moves the parser to state 18.
                case -450004177://metadata
                    state_scan = SCAN_NONE;
                    isReady = true;
                    state_parser = 18;
                    break;
            }
        } else if (html_tag_ended) {
            if (state_scan == SCAN_METADATA) {
                switch (tag) {
                    case 3347973://meta
                        // Attribute 3373707 is compared with the series keys, and 951530617
                        // supplies the value.
                        String name = getATTRValue(3373707);
                        String content = getATTRValue(951530617);

                        if (name != null && content != null) {
                            if (name.contentEquals("calibre:series") && SeriesName1 == null)
                                SeriesName1 = content; else
                            if (name.contentEquals("calibre:series_index") && SeriesNum1 == -1)
                                try {
                                    // An unparseable index becomes 0, and because later
                                    // series_index metas need -1, they can no longer replace it.
                                    SeriesNum1 = Float.parseFloat(content.trim());
                                } catch (Exception e) {
                                    SeriesNum1 = 0;
                                }
                        }

                        break;
                }
            }
        } else {
            switch (tag) {
                case -1867885268://genre
                    if (state_scan == SCAN_METADATA) {
                        is_genre = true;
                        setSpecialText(true);
                    }
                    break;
                case -1613589672://lang
                    if (state_scan == SCAN_METADATA) {
                        is_lang = true;
                        setSpecialText(true);
                    }
                    break;
                case 3076014://date
                    if (state_scan == SCAN_METADATA) {
                        // A date whose attribute 96891546 reads modification (in any case) is
                        // skipped, so it never sets the year.
                        String event = getATTRValue(96891546);
                        if (event == null || !event.toLowerCase().contentEquals("modification")) {
                            is_year = true;
                            setSpecialText(true);
                        }
                    }
                    break;
                case -1724546052://description
                    if (state_scan == SCAN_METADATA) {
                        book_annotation_start = start_position;
                        if (full_scan) {
                            is_annotation = true;
                            setSpecialText(true);
                        }
                    }
                    break;
                case 110371416://book-title
                    if (state_scan == SCAN_METADATA) {
                        is_book_title = true;
                        setSpecialText(true);
                    }
                    break;
                case 1028554796://author
                    if (state_scan == SCAN_METADATA) {
                        // Only authors with attribute 3506294 absent or equal to aut are kept. If
                        // attribute -855048669 holds something other than unknown, it is used with
                        // its commas removed, so "Smith, John" becomes "Smith John" and no text is
                        // captured. Otherwise the element text is captured.
                        String role = getATTRValue(3506294);
                        if (role == null || role.equalsIgnoreCase("aut")) {
                            String fa = getATTRValue(-855048669);
                            if (fa != null && !fa.toLowerCase().contentEquals("unknown")) {
                                fa = fa.replace(",", "");
                                if (book_authors0 == null) book_authors0 = new ArrayList<>();
                                book_authors0.add(fa.trim());
                            } else {
                                is_author = true;
                                setSpecialText(true);
                            }
                        }
                    }
                    break;
                case -450004177://metadata
                    state_scan = SCAN_METADATA;
                    break;

                // In the annotation, each opening p adds CR LF, but not before the first text, so
                // the annotation never starts with a break.
                case 112://p
                    if (full_scan)
                        if (is_annotation && (state_specialBuff.toString().trim().length() > 0 || book_annotation != null)) {
                            state_specialBuff.append('\r');
                            state_specialBuff.append('\n');
                        }
                    break;
            }
        }
        return false;
    }
}
