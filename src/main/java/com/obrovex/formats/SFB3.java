/*
 * Reads book metadata (title, authors, series, genres, language, year, annotation and cover) from
 * a package of XML parts by reacting to tags while the inherited parser runs. openFormat resets
 * the parser state and calls Parser. externPrepareTAG handles the recognised tag ids, routing
 * first by active_file01, the part currently open, and then by state_scan, a small set of scan
 * flags that decides which element's text is wanted. Text capture is bracketed by
 * setSpecialText(true) and setSpecialText(false), and one is_* flag, set just before the opening
 * call, picks the field that receives the text. Author name pieces collect in three fields until
 * addAuthor joins them when the author element closes.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class SFB3 extends SHTML {

    public SFB3() {
        super();
        ident = 8;
    }

    // index of the package part being parsed: 0 - relationships, 1 - description, 2 - genre list; 4095 - none
    private int active_file01 = 4095;
    /**
     * Name pieces of the author being read; setSpecialText fills them, and addAuthor joins them
     * and then clears them.
     */
    String firstAuthor = null;
    String middleAuthor = null;
    String lastAuthor = null;
    /**
     * Raw series number attribute of the current sequence element, parsed in setSpecialText; null
     * when the attribute is missing.
     */
    String SeriesNum = null;

    @Override
    public void openFormat(boolean full) {
        // Position and scan state are reset before Parser runs; state_scan must start at SCAN_NONE
        // because every tag that enters a scan state requires the masked state to equal it or one
        // fixed combination.
        parser_position = 0;
        full_scan = full;

        use_cp = 65001;
        setCodePage(use_cp);

        state_parser = 17;
        state_scan = SCAN_NONE;

        Parser();

        // Ready when at least one of authors, title, annotation, cover or language was found;
        // genres, series and year alone do not count.
        isReady = book_authors0 != null || book_title != null || book_annotation != null || book_cover != null || book_lang != null;

        // The cover is loaded only on a full scan: it is registered from the relationship target
        // and fetched through aFiles, and its byte range positionS..positionE is streamed in if
        // the image accepts the stream.
        if (full_scan && book_cover != null) {
            image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
            if (aFiles.getExternalImage(image_cover)) {
                MEMOInputStream is = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
                if (image_cover.isAcceptedStream(true))
                    image_cover.fillStream(is);
            }
        }
    }

    // tag and attribute ids are hash codes of their names
    @Override
    public boolean isNeedAttribute(int tag) {

        // Returns true for the listed ids and leaves every other id to the superclass; each
        // attribute id that externPrepareTAG reads with getATTRValue is in this list.
        switch (tag) {
            case -1882631503:
            case -1413299531:
            case -1034364087:
            case -880905839:
            case 3355:
            case 114148:
            case 116513:
            case 3211051:
            case 3321850:
            case 3373707:
            case 3387378:
            case 3575610:
            case 92903173:
            case 96620249:
            case 100061592:
            case 110371416:
            case 111972721:
            case 739074380:
            case 785670158:
            case 951530617:
            case 1711222099:
                return true;
            default:
                return super.isNeedAttribute(tag);
        }
    }

    /**
     * All scan flags fit in the low byte; checks mask with this and then compare for equality, so
     * each check matches one exact flag combination, not any state that merely contains the flag.
     */
    final private static int SCAN_MASK = 0xff;

    final private static int SCAN_NONE = 0;
    final private static int SCAN_SEQUENCE = 1;
    final private static int SCAN_SUBJECT_AUTHOR = 2;
    final private static int SCAN_RELATIONS = 4;
    final private static int SCAN_WRITTEN = 8;
    final private static int SCAN_TRASH = 16;

    /**
     * SCAN_SUBJECT_AUTHOR is the only flag added on top of another (SCAN_RELATIONS); every other
     * flag is added only from SCAN_NONE and removed only when it is the sole flag, so states do
     * not otherwise nest.
     */
    protected int state_scan = SCAN_NONE;

    /**
     * Joins the trimmed pieces in the order last, first, middle with single spaces, skipping empty
     * ones; for example last "B", first "A" and middle null give "B A". Nothing is added when all
     * pieces are empty, and the pieces are cleared either way so the next author starts blank.
     */
    public void addAuthor() {
        StringBuilder S = new StringBuilder();

        if (firstAuthor != null) firstAuthor = firstAuthor.trim();
        if (middleAuthor != null) middleAuthor = middleAuthor.trim();
        if (lastAuthor != null) lastAuthor = lastAuthor.trim();

        if (lastAuthor != null && lastAuthor.length() > 0) S.append(lastAuthor);
        if (firstAuthor != null && firstAuthor.length() > 0) {
            if (S.length() != 0) S.append(' ');
            S.append(firstAuthor);
        }
        if (middleAuthor != null && middleAuthor.length() > 0) {
            if (S.length() != 0) S.append(' ');
            S.append(middleAuthor);
        }
        if (S.length() > 0) {
            if (book_authors0 == null) book_authors0 = new ArrayList<String>();
            book_authors0.add(S.toString());
        }
        firstAuthor = null;
        middleAuthor = null;
        lastAuthor = null;
    }

    /**
     * Opening clears the shared buffer and sets state_special_flag; closing turns the buffer into
     * text, stores it in the field chosen by the first set is_* flag in the chain below, and
     * clears that flag.
     */
    public void setSpecialText(boolean on) {
        if (on) {
            state_special_flag = true;
            state_specialBuff.setLength(0);
        } else {
            String S;
            // Except for annotations, no-break spaces (160) and control characters below 32 become
            // spaces and the ends are trimmed; annotation text is kept exactly as captured.
            if (!is_annotation) {
                for (int ii = 0; ii < state_specialBuff.length(); ii++) {
                    if (state_specialBuff.charAt(ii) == 160 || state_specialBuff.charAt(ii) < 32)
                        state_specialBuff.setCharAt(ii, ' ');
                }
                S = state_specialBuff.toString().trim();
            } else S = state_specialBuff.toString();

            if (is_sequence) {
                // Series text is taken from the buffer again and trimmed; a missing or non-numeric
                // number parses to 0, so " 3 " gives 3 and "x" gives 0.
                S = state_specialBuff.toString().trim();
                int num = 0;
                if (SeriesNum != null) {
                    try {
                        num = Integer.parseInt(SeriesNum.trim());
                    } catch (Exception e) {
                        num = 0;
                    }
                }
                if (S != null && S.length() > 0) {
                    if (book_series == null) book_series = new ArrayList<ScanSeries>();
                    // When full_scan is off, an unnumbered series is stored with -999999999
                    // instead of 0; a full scan keeps 0.
                    if (num == 0 && !full_scan) num = -999999999;

                    book_series.add(ScanSeries.addSeries(S, num));
                }
                is_sequence = false;
            } else if (is_author_1) {
                if (S.length() > 0) firstAuthor = S;
                is_author_1 = false;
            } else if (is_author_2) {
                if (S.length() > 0) middleAuthor = S;
                is_author_2 = false;
            } else if (is_author_3) {
                if (S.length() > 0) lastAuthor = S;
                is_author_3 = false;
            } else if (is_genreList) {
                if (S.length() > 0) {
                    // The list is split on single spaces and each token's genre value is OR-ed
                    // into book_genres0, so genres from several elements accumulate.
                    String[] ganreList = S.split(" ");
                    for (String ganre: ganreList) {
                        book_genres0 |= AlGenre.getSympleGanre(ganre);
                    }
                }

                is_genreList = false;
            } else if (is_genre) {
                if (S.length() > 0) book_genres0 |= AlGenre.getSympleGanre(S);
                is_genre = false;
            } else if (is_book_title) {
                // Title and language keep the first non-empty value; later elements are ignored.
                if (book_title == null && S.length() > 0) book_title = S;
                is_book_title = false;
            } else if (is_lang) {
                if (book_lang == null && S.length() > 0) book_lang = S;
                is_lang = false;
            } else if (is_year) {
                if (S.length() > 0) {
                    // Element text sets the year only if no year is set yet and it parses to a
                    // positive number: "2001" gives 2001, while "c. 2001" fails to parse and
                    // leaves 0.
                    if (book_year == 0) {
                        int num = 0;
                        try {
                            num = Integer.parseInt(S);
                        } catch (Exception e) {
                        }
                        if (num > 0) {
                            book_year = num;
                        }
                    }
                }
                is_year = false;
            } else if (is_annotation) {
                if (S.length() > 0) {
                    // Several annotation elements are concatenated with no separator.
                    if (book_annotation == null) book_annotation = S;
                    else book_annotation += S;
                }
                is_annotation = false;
            }
            state_special_flag = false;
        }
    }

    @Override
    public boolean externPrepareTAG(int tag) {

        // Returns true for every tag id listed here, whether or not it acted, and false for all
        // others; opening actions run only when neither html_tag_closed nor html_tag_ended is set.
        switch (tag) {

            // Part marker: an opening tag takes the part index from an attribute, a missing or
            // non-numeric value gives 4095 (none), and the closing tag resets it to none.
            case -1305639139:
                if (html_tag_closed) {
                    active_file01 = 4095;
                } else if (!html_tag_ended) {
                    try {
                        active_file01 = Integer.parseInt(getATTRValue(-1882631503));
                    } catch (Exception e) {
                        active_file01 = 4095;
                    }
                }
                return true;
            // Annotation, title and language text is captured only in part 1 and only with no scan
            // flag set, so the same tags inside a series, author, written or TRASH block are
            // skipped.
            case -1555043537:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        setSpecialText(false);
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        is_annotation = true;
                        setSpecialText(true);
                    }

                }
                return true;
            case 3343801:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        setSpecialText(false);
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        is_book_title = true;
                        setSpecialText(true);
                    }

                }
                return true;
            case 3314158:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        setSpecialText(false);
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        is_lang = true;
                        setSpecialText(true);
                    }
                }
                return true;
            // Date inside a written block: a leading run of digits in the attribute sets the year,
            // replacing any earlier one, so "1999-05-01" gives 1999; an empty run fails to parse
            // and leaves the year alone. If there is still no year, the element text is captured
            // instead.
            case 3076014:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_WRITTEN) {
                        setSpecialText(false);
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_WRITTEN) {
                        String data = getATTRValue(111972721);
                        if (data != null) {
                            StringBuilder yr = new StringBuilder();
                            for (int ii = 0; ii < data.length(); ii++) {
                                if ((data.charAt(ii) >= 48 && data.charAt(ii) <= 57)) {
                                    yr.append(data.charAt(ii));
                                } else {
                                    break;
                                }
                            }
                            int year = 0;
                            try {
                                year = Integer.parseInt(yr.toString());
                            } catch (Exception e) {
                                year = 0;
                            }
                            if (year > 0) {
                                book_year = year;
                            }
                        }
                        if (book_year == 0) {
                            is_year = true;
                            setSpecialText(true);
                        }
                    }
                }
                return true;
            // SCAN_WRITTEN is entered only from SCAN_NONE, so the date case above acts only while
            // this element is open.
            case 1603019031:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_WRITTEN) {
                        state_scan -= SCAN_WRITTEN;
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        state_scan += SCAN_WRITTEN;
                    }
                }
                return true;
            // These four ids open the TRASH state; while it is set, title, annotation and language
            // capture is off, and one id further down captures its text as a genre.
            case -1824032374:
            case 93464956:
            case 382350310:
            case 384952326:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_TRASH) {
                        state_scan -= SCAN_TRASH;
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        state_scan += SCAN_TRASH;
                    }
                }
                return true;
            // The genre list part needs no scan state check.
            case 50511102:
                if (active_file01 != 2)
                    return true;
                if (html_tag_closed) {
                    setSpecialText(false);
                } else if (!html_tag_ended) {
                    is_genreList = true;
                    setSpecialText(true);
                }
                return true;
            // Inside a relations block, an opening tag whose role attribute is "author" (in any
            // case) adds SCAN_SUBJECT_AUTHOR, and its closing tag commits the collected name with
            // addAuthor; inside TRASH the same id captures a single genre.
            case -1867885268:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == (SCAN_RELATIONS | SCAN_SUBJECT_AUTHOR)) {
                        addAuthor();
                        state_scan -= SCAN_SUBJECT_AUTHOR;
                    } else if ((state_scan & SCAN_MASK) == SCAN_TRASH) {
                        setSpecialText(false);
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_RELATIONS) {
                        String role = getATTRValue(3321850);
                        if (role != null && role.toLowerCase().contentEquals("author")) {
                            state_scan += SCAN_SUBJECT_AUTHOR;
                        }
                    } else if ((state_scan & SCAN_MASK) == SCAN_TRASH) {
                        is_genre = true;
                        setSpecialText(true);
                    }
                }
                return true;
            // Name pieces have no part check and act only inside an author subject; each id
            // selects the first, middle or last slot.
            case -207161464:
            case 374896579:
            case 1966946146:
                if ((state_scan & SCAN_MASK) == (SCAN_RELATIONS | SCAN_SUBJECT_AUTHOR)) {
                    if (html_tag_closed) {
                        setSpecialText(false);
                    } else if (!html_tag_ended) {
                        if (tag == -207161464) {
                            is_author_1 = true;
                        }
                        if (tag == 374896579) {
                            is_author_2 = true;
                        }
                        if (tag == 1966946146) {
                            is_author_3 = true;
                        }
                        setSpecialText(true);
                    }
                }
                return true;
            // Series: opening from SCAN_NONE reads the number attribute and starts capturing the
            // series title, and closing stores the series through setSpecialText and then drops
            // the flag.
            case 1349547969:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_SEQUENCE) {
                        setSpecialText(false);
                        state_scan -= SCAN_SEQUENCE;
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        SeriesNum = null;
                        state_scan += SCAN_SEQUENCE;
                        SeriesNum = getATTRValue(-1034364087);
                        is_sequence = true;
                        setSpecialText(true);
                    }
                }
                return true;
            // Either id opens the relations block within which authors are recognised.
            case -1808160095:
            case -7649801:
                if (active_file01 != 1)
                    return true;
                if (html_tag_closed) {
                    if ((state_scan & SCAN_MASK) == SCAN_RELATIONS) {
                        state_scan -= SCAN_RELATIONS;
                    }
                } else if (!html_tag_ended) {
                    if ((state_scan & SCAN_MASK) == SCAN_NONE) {
                        state_scan += SCAN_RELATIONS;
                    }
                }
                return true;
            // Relationship entries are read only in part 0, on opening or self-closed tags; a
            // relationship of the thumbnail type whose target is non-empty and has no ':' becomes
            // the cover path, resolved from the package root "/".
            case -261851592:
                if (!html_tag_closed) {
                    if (active_file01 == 0) {
                        String type = getATTRValue(3575610);
                        String obj = getATTRValue(-880905839);
                        if (type != null && type.contentEquals("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail")) {
                            if (obj != null && obj.length() > 0 && obj.indexOf(':') == -1) {
                                book_cover = aFiles.getRealExternalFileName("/", obj);
                            }
                        }
                    }
                }
                return true;

            default:
                return false;
        }
    }
}
