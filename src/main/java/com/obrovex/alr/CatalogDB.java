/*
 * Wraps a SQLite book catalog for a browse screen that walks from a summary, through letter,
 * author, series and title lists, down to books, keeping its position and filters in public
 * fields. Each getCursorNN method runs one query for the current screen and leaves the result in
 * cursor. When noFlet is set, or some levels hold nothing to choose, the method steps state up or
 * down following movedown and calls the neighbouring method instead. Each getCursorNN query
 * appends the text built by getWhere from the language, year, genre, recency and search filters.
 * writeState and readState save and restore the same fields in the single libstate row, and the
 * getPresent methods count entries and set noFlet, which the letter-screen methods then read.
 */
package com.obrovex.alr;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlBookScan;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;

public class CatalogDB extends SQLiteOpenHelper {
    /**
     * File name appended to PrefManager.getLibraryDBPath(); the leading slash makes it a file
     * inside that folder.
     */
    public static final String LIBRARYNAME = "/catalogAR.db";
    public static long DBMAGIC = 197418122L;

    public static final int SCREEN_NODB = 255;
    /**
     * Screen ids: the author branch uses 1 to 4, series 17 to 19 and titles 33 to 34. Stepping
     * down adds one, and stepping back from the first screen of a branch subtracts 1, 17 or 33 to
     * reach SCREEN_FIRST (0).
     */
    public static final int SCREEN_FIRST = 0;
    public static final int SCREEN_AUTHOR_LETTER = 1;
    public static final int SCREEN_AUTHOR_LIST = 2;
    public static final int SCREEN_AUTHOR_SERIES = 3;
    public static final int SCREEN_AUTHOR_BOOKS = 4;
    public static final int SCREEN_SERIES_LETTER = 17;
    public static final int SCREEN_SERIES_LIST = 18;
    public static final int SCREEN_SERIES_BOOKS = 19;
    public static final int SCREEN_TITLE_LETTER = 33;
    public static final int SCREEN_TITLE_BOOKS = 34;
    /**
     * Distinct-entry count below which the getPresent methods turn on noFlet and skip the letter
     * screen, unless bit 0x100 of keyoptuser_custom2 is set; for example 500 authors gives true
     * and 20000 gives false.
     */
    private static final int MAX_FLET = 16384;

    /**
     * Direction of the current move, true when descending and false when going back; the getCursor
     * methods read it to choose which neighbour to jump to when a level is skipped.
     */
    public boolean movedown = false;
    /**
     * Current screen, one of the SCREEN_ ids; the getCursor methods change it themselves when they
     * skip a level.
     */
    public int state = SCREEN_FIRST;
    /**
     * Letter key chosen on a letter screen, compared with the low 16 bits of flet_author,
     * flet_series or flet_title (column & 65535).
     */
    public int flet_first = 0;
    /**
     * Selected author on the author branch (getCursor03, getCursor04) or selected series on the
     * series branch (getCursor13); set to AlScan.NOT_VALUE when a level is skipped.
     */
    public String name_one = null;
    /**
     * Selected series within name_one's author, used by getCursor04.
     */
    public String name_two = null;
    /**
     * Language filter compared for equality with the lang column; null or empty means no language
     * filter.
     */
    public String filterLang = null;
    /**
     * Genre bit mask: a row passes when its ganre shares any bit with it, and 0 turns the filter
     * off.
     */
    public int  filterGanre = 0;
    /**
     * Recency filter from 0 to 4: values 1, 2, 3 and 4 keep books whose dt lies within the last 7,
     * 14, 31 and 90 days, and 0 turns it off.
     */
    public int  filterBeNew = 0;
    public int  filterNew = 0;
    /**
     * Search text as typed, shown in the filter summary and saved in libstate; queries use the
     * normalized filterTextReal instead.
     */
    public String filterText = null;
    /**
     * Normalized form of filterText from AlBookScan.getDBStr, matched with LIKE against the sort
     * columns; makeFilterTextReal sets and clears both together.
     */
    private String filterTextReal = null;
    /**
     * When true the letter screens are skipped and the list screens show every entry ordered by
     * letter key; saved in libstate's ver column.
     */
    public boolean noFlet = false;
    public boolean async = false;
    /**
     * Year filter matched against book_year; -1 means none.
     */
    public int filterYear = -1;

    /**
     * Result of the latest getCursorNN call, replaced on each call and set to null by most of them
     * on an exception.
     */
    public Cursor cursor = null;
    /**
     * Set by readState when libstate has no row or reading it fails.
     */
    public boolean isErrorIdent = false;
    /**
     * Taken from libstate's rst column by readState, 0 when nothing could be read.
     */
    public long baseDate = 0;

    /**
     * Single connection from getWritableDatabase, opened lazily by getRDB and used for both reads
     * and writes.
     */
    private SQLiteDatabase read_db = null;
    /**
     * Compiled once by writeState and reused for every later save.
     */
    private SQLiteStatement writeStmt = null;

    /**
     * 1 when at least one row passing the filters has the '*' series name, else 0; recomputed by
     * getCursor00.
     */
    public int countEmptySeries = 0;


    /**
     * Resets position and filters to the summary screen with no filter; readState calls it when
     * the saved screen id is unknown or reading fails.
     */
    void init2NULL() {
        state = SCREEN_FIRST;
        flet_first = 0;
        name_one = null;
        name_two = null;
        filterLang = null;
        filterGanre = 0;
        filterNew = 0;
        filterText =  null;
        filterTextReal = null;
        filterYear = -1;
        noFlet = false;
    }

    /**
     * Returns the cached connection, opening it on first use; every query in this class goes
     * through it, so one instance opens one connection.
     */
    public SQLiteDatabase getRDB() {
        if (read_db ==  null)
            read_db = getWritableDatabase();
        return  read_db;
    }

    /**
     * Opens the catalog through a context whose openOrCreateDatabase ignores the requested name
     * and opens catalogAR.db inside the library folder, creating the file when needed. With
     * version 1 and empty onCreate and onUpgrade, the tables listall and libstate that the queries
     * use are never created here.
     */
    public CatalogDB() {
        super((new ContextWrapper(AlApp.main_context){
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                // the database always lives in the library folder, whatever name is requested
                String path = new String(PrefManager.getLibraryDBPath() + LIBRARYNAME);
                return SQLiteDatabase.openDatabase(path,
                        null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        }), PrefManager.getLibraryDBPath() + LIBRARYNAME, null, 1);
    }

    /**
     * Opens the same path through the application context directly, without the redirecting
     * wrapper; the int argument is not used.
     */
    public CatalogDB(int dummy) {
        super(AlApp.main_context, PrefManager.getLibraryDBPath() + LIBRARYNAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Saves screen, selection and filters into libstate row 1: null or empty strings are written
     * as "", a negative year as -1, and noFlet as 0 or 1 in the ver column. Errors are printed and
     * otherwise ignored.
     */
    public void writeState() {
        try {
            // The UPDATE is compiled once and only rebound on later saves.
            if (writeStmt == null) {
                if (getRDB() != null)
                    writeStmt = getRDB().compileStatement("UPDATE libstate SET state = ?, flet_first = ?, " +
                            "name_one = ?, name_two = ?, benew = ?, ganre = ?, lang = ?, filter = ?, yr = ?,ver = ? WHERE id = 1");
            }
            if (writeStmt != null) {
                writeStmt.bindLong(1, state);
                writeStmt.bindLong(2, flet_first);
                writeStmt.bindString(3, (name_one != null && name_one.length() > 0) ? name_one : "");
                writeStmt.bindString(4, (name_two != null && name_two.length() > 0) ? name_two : "");
                writeStmt.bindLong(5, filterBeNew);
                writeStmt.bindLong(6, filterGanre);
                writeStmt.bindString(7, (filterLang != null && filterLang.length() > 0) ? filterLang : "");
                writeStmt.bindString(8, (filterText != null && filterText.length() > 0) ? filterText : "");
                writeStmt.bindLong(9, filterYear >= 0 ? filterYear : -1);
                writeStmt.bindLong(10, noFlet ? 1 : 0);

                writeStmt.execute();
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }
    }

    /**
     * Restores the fields saved by writeState. An unknown screen id resets everything through
     * init2NULL, an empty table sets isErrorIdent, and an exception does both. Empty strings in
     * the row leave name_one, name_two and filterLang at their current values rather than clearing
     * them.
     */
    public void readState() {
        baseDate = 0;
        try {
            if (getRDB() != null) {
                Cursor query = getRDB().rawQuery("select state,flet_first,name_one,name_two,benew,async,ganre,lang,filter,ver,rst,yr from libstate ", null);
                if (query != null && query.getCount() > 0) {
                    query.moveToFirst();
                    // baseDate is read before the screen id is checked, so it is kept even when
                    // the saved position is discarded.
                    baseDate = query.getLong(10);
                    // Only known screen ids are accepted; anything else, such as SCREEN_NODB
                    // (255), falls through to init2NULL.
                    if (query.getInt(0) == SCREEN_FIRST ||
                            query.getInt(0) == SCREEN_AUTHOR_LETTER ||
                            query.getInt(0) == SCREEN_AUTHOR_LIST ||
                            query.getInt(0) == SCREEN_AUTHOR_SERIES ||
                            query.getInt(0) == SCREEN_AUTHOR_BOOKS ||
                            query.getInt(0) == SCREEN_SERIES_LETTER ||
                            query.getInt(0) == SCREEN_SERIES_LIST ||
                            query.getInt(0) == SCREEN_SERIES_BOOKS ||
                            query.getInt(0) == SCREEN_TITLE_LETTER ||
                            query.getInt(0) == SCREEN_TITLE_BOOKS) {
                        state = query.getInt(0);
                        filterGanre = query.getInt(6);

                        String s0 = query.getString(7);
                        if (s0 != null && s0.length() > 0)
                            filterLang = s0;
                        // Saved search text goes through makeFilterTextReal so filterTextReal is
                        // rebuilt; if it normalizes to fewer than two characters, both fields are
                        // cleared.
                        s0 = query.getString(8);
                        if (s0!= null && s0.length() > 0)
                            makeFilterTextReal(s0, true);

                        s0 = query.getString(2);
                        if (s0 != null && s0.length() > 0)
                            name_one = s0;
                        s0 = query.getString(3);
                        if (s0 != null && s0.length() > 0)
                            name_two = s0;

                        flet_first = query.getInt(1);
                        // Skipping the letter screens is restored only while bit 0x100 of
                        // keyoptuser_custom2 is clear, the same bit that blocks it in the
                        // getPresent methods.
                        noFlet =  (query.getInt(9) == 1) && ((
                                PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0);
                        async = (query.getInt(5) != 0);

                        // Out-of-range recency values such as 7 fall back to 0, and a year below
                        // -1 becomes -1.
                        filterBeNew = query.getInt(4);
                        if (filterBeNew < 0 || filterBeNew > 4)
                            filterBeNew = 0;
                        filterYear = query.getInt(11);
                        if (filterYear < -1)
                            filterYear = -1;
                    } else {
                        init2NULL();
                    }
                } else
                    isErrorIdent = true;
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            isErrorIdent = true;
            init2NULL();
        }
    }


    /**
     * Takes the federate flag for AlBookScan.getDBStr from bit 0x10 of keyoptuser_custom2.
     */
    public boolean makeFilterTextReal(String s, boolean change) {
        return  (makeFilterTextReal(s, change, (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x10) != 0));
    }


    /**
     * Normalizes s with AlBookScan.getDBStr and accepts it only when the result is longer than one
     * character; null or empty s gives false. With change true, success sets both fields and
     * failure clears both. With change false nothing is stored, and the return value only tells
     * whether s would be accepted.
     */
    public boolean makeFilterTextReal(String s, boolean change, boolean federate) {
        boolean res = false;

        final String ss = ((s != null && s.length() > 0) ? AlBookScan.getDBStr(s,
                federate) : "");
        if (ss.length() > 1) {
            if (change) {
                filterText = s;
                filterTextReal = ss;
            }
            res = true;
        } else {
            if (change) {
                filterText = null;
                filterTextReal = null;
            }
        }
        return  res;
    }

    /**
     * Separator placed between parts of the filter summary.
     */
    private static final String FSECT = " \u2022 ";

    /**
     * Builds a one-line summary of the active filters in the order language, genre name, quoted
     * search text, year and recency label, joined by FSECT, and returns null when none is set. It
     * reads the filters of AlApp.main_library, not this object's fields. Example: lang "en" and
     * year 2001 give "en • 2001".
     */
    public String getCurrentFiler() {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        if (AlApp.main_library.filterLang != null && AlApp.main_library.filterLang.length() > 0)
            sb.append(AlApp.main_library.filterLang);
        if (AlApp.main_library.filterGanre != 0) {
            if (sb.length() > 0)	sb.append(FSECT);
            sb.append(AlGenre.getGanreName(AlApp.main_library.filterGanre));
        }
        if (AlApp.main_library.filterText != null && AlApp.main_library.filterText.length() > 0) {
            if (sb.length() > 0)	sb.append(FSECT);
            sb.append("«" + AlApp.main_library.filterText + "»");
        }
        if (AlApp.main_library.filterYear != -1) {
            if (sb.length() > 0)	sb.append(FSECT);
            sb.append(Integer.toString(AlApp.main_library.filterYear));
        }
        if (AlApp.main_library.filterBeNew > 0) {
            if (sb.length() > 0)	sb.append(FSECT);
            switch (AlApp.main_library.filterBeNew) {
                case 1:
                    sb.append(AlApp.main_resource.getString(R.string.filterlast7day));
                    break;
                case 2:
                    sb.append(AlApp.main_resource.getString(R.string.filterlast14day));
                    break;
                case 3:
                    sb.append(AlApp.main_resource.getString(R.string.filterlast31day));
                    break;
                case 4:
                    sb.append(AlApp.main_resource.getString(R.string.filterlast90day));
                    break;
            }
        }

        if (sb.length() > 0)
            return sb.toString();
        else
            return null;
    }

    /**
     * Removes every listall row with this rst, the value getAnalizeAuthor and getAnalizeSeries use
     * to gather one book's authors and series, and returns true when at least one row was deleted.
     */
    public boolean deleteFile(long rst) {
        return  (getRDB().delete("listall", "rst == " +
                        Long.toString(rst), null) > 0);
    }

    // builds the filter condition; head selects a leading "where" instead of "AND"
    private String getWhere(boolean head) {
        // Joins the active filters with AND; head true prefixes "where " for a query with no other
        // condition, and head false prefixes "AND " to extend one. With no filter a single space
        // is returned, so callers can always concatenate it. Example: lang "de" and genre 4 with
        // head true give " where lang = 'de'  AND (ganre & 4) <> 0".
        StringBuilder sb = new StringBuilder();

        sb.setLength(0);
        // The leading space works as a marker: length above 1 means a condition was added, which
        // decides both the AND separators and the final prefix.
        sb.append(' ');

        if (filterLang != null && filterLang.length() > 0) {
            sb.append("lang = '");
            // Single quotes are doubled because the value is spliced into an SQL string literal.
            sb.append(filterLang.replace("'", "''"));
            sb.append("' ");
        }
        if (filterYear >= 0) {
            if (sb.length() > 1) sb.append(" AND ");
            sb.append("book_year = " + Integer.toString(filterYear));
        }

        if (filterGanre != 0) {
            if (sb.length() > 1) sb.append(" AND ");
            sb.append("(ganre & " + Integer.toString(filterGanre) + ") <> 0");
        }

        // Each case keeps rows whose dt plus a window is later than the current time in
        // milliseconds: 604800000 is 7 × 86400000, and the other cases give 14, 31 and 90 days the
        // same way.
        if (filterBeNew >= 1 && filterBeNew <= 4) {
            if (sb.length() > 1) sb.append(" AND ");
            switch (filterBeNew) {
                case 1:
                    sb.append("(dt +  604800000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
                case 2:
                    sb.append("(dt + 1209600000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
                case 3:
                    sb.append("(dt + 2678400000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
                case 4:
                    sb.append("(dt + 7776000000 > " + Long.toString(System.currentTimeMillis()) + ") <> 0");
                    break;
            }
        }

        // A row passes when the normalized search text occurs anywhere in its author, series or
        // title sort key, with quotes doubled as for the language.
        if (filterTextReal != null && filterText.length() > 0) {
            String escaped = filterTextReal.replace("'", "''");
            if (sb.length() > 1) sb.append(" AND ");
            sb.append("(author_sort LIKE '%");
            sb.append(escaped);
            sb.append("%' OR series_name_sort LIKE '%");
            sb.append(escaped);
            sb.append("%' OR title_sort LIKE '%");
            sb.append(escaped);
            sb.append("%' )");
        }


        if (head) {
            if (sb.length() > 1)
                sb.insert(1, "where ");
        } else {
            if (sb.length() > 1)
                sb.insert(1, "AND ");
        }
        return sb.toString();
    }

    /**
     * Summary screen: first records in countEmptySeries whether any filtered row has the '*'
     * series name, then leaves in cursor one row with the distinct counts of authors, series names
     * and titles under the filters.
     */
    public void getCursor00() {
        try {
            if (getRDB() != null) {

                countEmptySeries = 0;
                // getWhere(false) extends the series_name condition with AND.
                Cursor testcur = getRDB().rawQuery("select count(series_name) from listall where series_name = '*' " + getWhere(false), null);
                if (testcur != null && testcur.getCount() == 1) {
                    testcur.moveToFirst();
                    long ll = testcur.getInt(0);
                    if (ll > 0)
                        countEmptySeries = 1;
                }
                if (testcur != null)
                    testcur.close();

                cursor = getRDB().rawQuery("select count(distinct author), count(distinct series_name), count(distinct title) from listall " + getWhere(true), null);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }
    }

    /**
     * Author letter screen, one row per flet_author key with its count of distinct authors. With
     * noFlet the screen is skipped: moving down goes to the author list (1 → 2) and moving up
     * returns to the summary (1 → 0).
     */
    public void getCursor01() {
        if (noFlet) {
            if (movedown) {
                state++;
                getCursor02();
            } else {
                state--;
                getCursor00();
            }
            return;
        }
        try {
            if (getRDB() != null) {
                cursor = getRDB().rawQuery("select flet_author, count(distinct author) from listall " + getWhere(true) + " group by flet_author order by flet_author", null);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Author list with each author's count of distinct rst values: with noFlet every author
     * ordered by letter key, otherwise only authors whose flet_author low 16 bits equal
     * flet_first.
     */
    public void getCursor02() {
        try {
            if (getRDB() != null) {
                if (noFlet)
                cursor = getRDB().rawQuery("select author, count(distinct rst) from listall " + getWhere(true) + " group by author order by flet_author, author_sort", null);
                else
                    cursor = getRDB().rawQuery("select author, count(distinct rst) from listall where (flet_author & 65535) = " + Integer.toString(flet_first) + " " + getWhere(false) + " group by author order by author_sort", null);

                // A list holding only the AlScan.NOT_VALUE author offers no choice, so it is
                // skipped: down to that author's series with name_one set (2 → 3), or back to the
                // letter screen (2 → 1), which may itself skip further.
                if ((cursor.getCount() == 1)) {
                    cursor.moveToFirst();
                    if (cursor.getString(0).contentEquals(AlScan.NOT_VALUE)) {
                        if (movedown) {
                            state++;
                            name_one = AlScan.NOT_VALUE;
                            getCursor03();
                        } else {
                            state--;
                            getCursor01();
                        }
                    }
                }
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Series of the author in name_one with their counts of distinct rst values; the name is
     * passed as a bound argument, so it needs no quoting.
     */
    public void getCursor03() {
        try {
            if (getRDB() != null) {
                String[] args = new String[1];
                args[0] = new String(name_one);
                cursor = getRDB().rawQuery("select series_name, count(distinct rst) from listall where author = ? " + getWhere(false) + " group by series_name order by series_name_sort", args);
                // As in getCursor02, a lone NOT_VALUE series is skipped: down to its books with
                // name_two set (3 → 4), or back to the author list (3 → 2).
                if ((cursor.getCount() == 1)) {
                    cursor.moveToFirst();
                    if (cursor.getString(0).contentEquals(AlScan.NOT_VALUE)) {
                        if (movedown) {
                            state++;
                            name_two = AlScan.NOT_VALUE;
                            getCursor04();
                        } else {
                            state--;
                            getCursor02();
                        }
                    }
                }
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Book rows for author name_one in series name_two, ordered by series number and then title
     * sort key, in the column order title, series_num, file_name, file_type, file_size, rst,
     * ganre, lang, book_year.
     */
    public void getCursor04() {
        try {
            if (getRDB() != null) {
                String[] args = new String[2];
                args[0] = new String(name_one);
                args[1] = new String(name_two);
                cursor = getRDB().rawQuery("select distinct title, series_num, file_name, file_type, file_size, rst, ganre, lang, book_year from listall " +
                        " where author = ? AND series_name = ? " + getWhere(false) + " order by series_num, title_sort", args);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Series letter screen counting distinct series per flet_series key, leaving out keys whose
     * low 16 bits are 42. With noFlet it jumps down to the series list (17 → 18) or back to the
     * summary by subtracting 17 (17 → 0).
     */
    public void getCursor11() {
        if (noFlet) {
            if (movedown) {
                state++;
                getCursor12();
            } else {
                state -= 17;
                getCursor00();
            }
            return;
        }

        try {
            if (getRDB() != null) {
                cursor = getRDB().rawQuery("select flet_series, count(distinct series_name) from listall " +
                        "where (flet_series & 65535) <> 42" +
                        " " + getWhere(false) + " group by flet_series order by flet_series", null);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Series list with each series' count of distinct rst values, either every series ordered by
     * letter key (noFlet) or those under flet_first, with the same key-42 exclusion as
     * getCursor11.
     */
    public void getCursor12() {
        try {
            if (getRDB() != null) {
                if (noFlet) cursor = getRDB().rawQuery("select series_name, count(distinct rst) from listall " +
                        "where (flet_series & 65535) <> 42" +
                        " " + getWhere(false) + " group by series_name order by flet_series, series_name_sort", null);
                else cursor = getRDB().rawQuery("select series_name, count(distinct rst) from listall where (flet_series & 65535" +
                        ") = " + Integer.toString(flet_first) + " " + getWhere(false) + " group by series_name order by series_name_sort", null);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Books of the series in name_one, in the same nine columns as getCursor04 so that one row
     * layout serves both.
     */
    public void getCursor13() {
        try {
            if (getRDB() != null) {
                String[] args = new String[1];
                args[0] = new String(name_one);
                cursor = getRDB().rawQuery("select distinct title, series_num, file_name, file_type, file_size, rst, ganre, lang, book_year from listall " +
                        "where series_name = ? " + getWhere(false) + " order by series_num, flet_title, title_sort", args);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Title letter screen counting distinct titles per flet_title key; with noFlet it goes down to
     * the title list (33 → 34) or back to the summary by subtracting 33 (33 → 0).
     */
    public void getCursor21() {
        if (noFlet) {
            if (movedown) {
                state++;
                getCursor22();
            } else {
                state -= 33;
                getCursor00();
            }
            return;
        }
        try {
            if (getRDB() != null) {
                cursor = getRDB().rawQuery("select flet_title, count(distinct title) from listall " + getWhere(true) + " group by flet_title order by flet_title", null);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Title list, already at book level; a constant 0 stands in the series_num position so rows
     * keep the nine-column layout of getCursor04 and getCursor13.
     */
    public void getCursor22() {
        try {
            if (getRDB() != null) {
                if (noFlet) cursor = getRDB().rawQuery("select distinct title, 0, file_name, file_type, file_size, rst, ganre, lang, book_year from listall " +
                        getWhere(true) + " order by flet_title, title_sort", null);
                else {
                    cursor = getRDB().rawQuery("select distinct title, 0, file_name, file_type, file_size, rst, ganre, lang, book_year from listall " +
                            "where (flet_title & 65535) = "
                            + Integer.toString(flet_first) + " " + getWhere(false) + " order by flet_title, title_sort", null);
                }
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            cursor = null;
        }
    }

    /**
     * Returns authors related to an entry, chosen by screen: on the series list all authors of
     * series name, on an author's series the other authors of series name, on an author's books
     * the other authors of book rst, elsewhere all authors of book rst. Key-42 authors are left
     * out, the first two cases also drop the '*' series, and null comes back on failure; cursor is
     * not touched.
     */
    public Cursor getAnalizeAuthor(int rst, String name) {
        Cursor res = null;
        try {
            if (getRDB() != null) {
                if (state == SCREEN_SERIES_LIST) {
                    String[] args = new String[1];
                    args[0] = new String(name);
                    res = getRDB().rawQuery("select distinct flet_author, author from listall where (flet_author & " +
                            "65535) <> 42 AND series_name = ? AND series_name <> '*' " + getWhere(false) + " order by flet_author, author_sort", args);
                } else if (state == SCREEN_AUTHOR_SERIES){
                    String[] args = new String[2];
                    args[0] = new String(name_one);
                    args[1] = new String(name);
                    res = getRDB().rawQuery("select distinct flet_author, author from listall where (flet_author & 65535" +
                            ") <> 42 AND author <> ? AND series_name = ? AND series_name <> '*' " + getWhere(false) +
                            " order by flet_author, author_sort", args);
                } else if (state == SCREEN_AUTHOR_BOOKS) {
                    String[] args = new String[1];
                    args[0] = new String(name_one);
                    res = getRDB().rawQuery("select distinct flet_author, author from listall where (flet_author & " +
                            "65535) <> 42 AND author <> ? AND rst = "
                            + Integer.toString(rst) + getWhere(false) + " order by flet_author, author_sort", args);
                } else {
                    res = getRDB().rawQuery("select distinct flet_author, author from listall where (flet_author & " +
                            "65535) <> 42 AND rst = " + Integer.toString(rst)
                            + getWhere(false) + " order by flet_author, author_sort", null);
                }
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }

        return res;
   }

    /**
     * Distinct language values across all of listall, ignoring the current filters; null on error.
     */
    public Cursor getLangList() {
        Cursor res = null;
        try {
            if (getRDB() != null)
                res = getRDB().rawQuery("select distinct lang from listall order by lang", null);
        } catch (Exception e0) {
            e0.printStackTrace();
        }
        return res;
    }


    /**
     * Distinct book_year values across all of listall, ignoring the filters; null on error.
     */
    public Cursor getYearList() {
        Cursor res = null;
        try {
            if (getRDB() != null)
                res = getRDB().rawQuery("select distinct book_year from listall order by book_year", null);
        } catch (Exception e0) {
            e0.printStackTrace();
        }
        return res;
    }

    /**
     * Returns series related to an entry, chosen by screen: none on the series list, the series
     * name itself on an author's series, the other series of book rst on a series' books, and all
     * series of book rst elsewhere. Key-42 series are left out, and null comes back on failure.
     */
    public Cursor getAnalizeSeries(int rst, String name) {
        Cursor res = null;
        if (state == SCREEN_SERIES_LIST) return null;

        try {
            if (getRDB() != null) {
                if (state == SCREEN_AUTHOR_SERIES) {
                    String[] args = new String[1];
                    args[0] = new String(name);
                    res = getRDB().rawQuery("select distinct flet_series, series_name from listall where (flet_series & " +
                            "65535) <> 42" +
                            " AND series_name = ? " + getWhere(false) + " order by flet_series, series_name_sort", args);
                } else if (state == SCREEN_SERIES_BOOKS) {
                    String[] args = new String[1];
                    args[0] = new String(name_one);
                    res = getRDB().rawQuery("select distinct flet_series, series_name from listall " +
                            "where (flet_series & 65535) <> 42" +
                            " AND series_name <> ? AND rst = " + Integer.toString(rst)
                            + getWhere(false) + " order by flet_series, series_name_sort", args);
                } else
                    res = getRDB().rawQuery("select distinct flet_series, series_name from listall where (flet_series & " +
                            "65535) <> 42 AND rst = " +
                            Integer.toString(rst) + getWhere(false) + " order by flet_series, series_name_sort", null);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }
        return res;
    }

    /**
     * Reports whether any author passes the filters and, as a side effect, sets noFlet when fewer
     * than MAX_FLET do and bit 0x100 of keyoptuser_custom2 is clear; getCursor01 then reads that
     * flag.
     */
    public boolean getPresentAuthor() {
        long res = 0;
        // noFlet is cleared first, so a failed query leaves the letter screens in use.
        noFlet =  false;
        try {
            if (getRDB() != null) {
                Cursor q = getRDB().rawQuery("select count(distinct author) from listall " + getWhere(true), null);
                if (q != null && q.getCount() > 0){
                    q.moveToFirst();
                    res = q.getLong(0);
                    noFlet = (res < MAX_FLET) && ((
                            PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0);
                }
                if (q != null)
                    q.close();
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            res = 0;
        }

        return (res > 0);
    }

    /**
     * Same check as getPresentAuthor for series, counting only entries whose flet_series low 16
     * bits are not 42.
     */
    public  boolean getPresentSeries() {
        long res = 0;
        noFlet = false;
        try {
            if (getRDB() != null) {
                Cursor q = getRDB().rawQuery("select count(distinct series_name) from listall where (flet_series & " +
                        "65535) <> 42" +" " + getWhere(false), null);
                if (q != null && q.getCount() > 0){
                    q.moveToFirst();
                    res = q.getLong(0);
                    noFlet = (res < MAX_FLET) && ((
                            PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0);
                }
                if (q != null)
                    q.close();
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            res = 0;
        }
        return (res > 0);
    }

    /**
     * Same check for distinct titles.
     */
    public  boolean getPresentTitles() {
        long res = 0;
        noFlet = false;
        try {
            if (getRDB() != null) {
                Cursor q = getRDB().rawQuery("select count(distinct title) from listall " + getWhere(true), null);
                if (q != null && q.getCount() > 0){
                    q.moveToFirst();
                    res = q.getLong(0);
                    noFlet = (res < MAX_FLET) && ((
                            PrefManager.getInt(R.string.keyoptuser_custom2) & 0x100) == 0);
                }
                if (q != null)
                    q.close();
            }
        } catch (Exception e0) {
            e0.printStackTrace();
            res = 0;
        }
        return (res > 0);
    }

    /**
     * Counts every listall row with no filter applied, returning 0 for an empty table or on error;
     * it also clears noFlet.
     */
    public long getPresentFilter() {
        long res = 0;
        noFlet = false;
        try {
            if (getRDB() != null) {
                Cursor q = getRDB().rawQuery("select count(*) from listall ", null);
                if (q != null && q.getCount() > 0){
                    q.moveToFirst();
                    res = q.getLong(0);
                }
                if (q != null)
                    q.close();
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }
        return  res;
    }

}
