/*
 * Stores reading lists in one SQLite file under the library directory. FAVORTABLE holds favorites,
 * OPDS downloads, OPDS bookmarks and one stored OPDS name, told apart by the record kind in R1.
 * BOOKMARKLIST holds bookmarks inside books. onCreate and onUpgrade build the schema and migrate
 * older data, including bookmarks copied from AlApp.main_DB. The public methods all go through
 * getRDB, which opens one writable handle and keeps it. DF timestamps come from a shared static
 * Time.
 */
package com.obrovex.alr;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import com.obrovex.alreader.R;

import java.io.File;

public class FavorDB extends SQLiteOpenHelper {

    /**
     * onUpgrade steps through each version from the old one up to this value; version 4 has no
     * step of its own.
     */
    private final static int DB_VER = 5;

    public static final String FAVORNAME = "/favorAR.db";
    public static final String FAVORTABLE = "FAVORLIST";
    public static final String BMKTABLE = "BOOKMARKLIST";
    /**
     * These FV_ values go into R1 of FAVORTABLE. Each read, check and bulk delete filters on one
     * of them so the record kinds stay apart.
     */
    private final static int FV_FAVOR = 1;
    private final static int FV_OPDSDOWNLOAD = 2;
    private final static int FV_OPDSBOOKMARK = 3;
    private final static int FV_OPDSNAMES = 4;

    /**
     * Cached handle that getRDB fills on its first call. This class never closes it.
     */
    private SQLiteDatabase read_db = null;

    public final static int BMKSORT_DATEDESC = 0;
    public final static int BMKSORT_DATEASC = 1;
    public final static int BMKSORT_POS = 2;
    public final static int BMKSORT_NAME = 3;

    /**
     * Added to list queries when fullList is false, so at most 512 rows come back.
     */
    private static final String ADD_LIMIT0 = " LIMIT 512";

    /**
     * One Time object shared by all instances. Each user calls setToNow right before toMillis, so
     * the value is always fresh epoch milliseconds.
     */
    static private final Time bdlocaltime = new Time(Time.getCurrentTimezone());


    /**
     * The anonymous wrapper handles the helper's request to open the database by opening the file
     * at the library path, and creates the file when it is absent.
     */
    public FavorDB() {
        super(
                new ContextWrapper(AlApp.main_context) {
                    @Override
                    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                                               SQLiteDatabase.CursorFactory factory) {

                        return SQLiteDatabase.openDatabase(
                                PrefManager.getLibraryDBPath() + FAVORNAME,
                                null,
                                SQLiteDatabase.CREATE_IF_NECESSARY);

                    }

                }, PrefManager.getLibraryDBPath() + FAVORNAME, null, DB_VER);
    }

    /**
     * The int argument is not used. The helper gets the plain app context and the same library
     * path.
     */
    public FavorDB(int init) {
        super(AlApp.main_context,PrefManager.getLibraryDBPath() + FAVORNAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Of these columns, only FNAME, PNAME, DF, R1 and R2 are written by this class. R2 is set
        // only for OPDS bookmarks.
        db.execSQL("CREATE TABLE " + FAVORTABLE + " (_ID " +
				"\tINTEGER PRIMARY KEY," +

                "FNAME " +
                "\tTEXT NOT NULL," +

                "PNAME " +
                "\tTEXT NOT NULL," +

                "CP " +
                "\tINTEGER," + 	// CP

                "POS " +
                "\tINTEGER," + 	// POS

                "SZ " +
                "\tINTEGER," + 		// SZ

                "TM " +
                "\tINTEGER," + 		// Time

                "TP" +
                "\t\tINTEGER," +

                "DF" +
                "\t\tINTEGER," +		// date added

                "R1" +
                "\t\tINTEGER," +		// record type (FV_*)

                "R2" +
                "\t\tTEXT," +		// extra data of OPDS bookmarks

                "R3" +
                "\t\tTEXT);");   	// RESERVED

        // A fresh database runs the steps of upgrades 2 and 5, but not those of upgrade 3.
        addBookmarkTable(db);
        // This step must follow addBookmarkTable, because it inserts into BOOKMARKLIST.
        copyOldBmk(db);

        correctOPDSName(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, upgrading from 2 to 5 visits 3, 4 and 5. Case 4 matches default and does
        // nothing.
        for (int index = oldVersion+1; index <= newVersion; index++) {
            switch (index) {
                case 2:
                    addBookmarkTable(db);
                    copyOldBmk(db);
                    break;
                case 3:
                    // Sets R1 to FV_FAVOR on every row present, so these rows show up in queries
                    // that filter on the favorite kind.
                    correctFavor(db);
                    correctBookmark(db);
                    break;

                case 5:
                    correctOPDSName(db);
                    break;

                default:
            }
        }
    }

    private void correctFavor(SQLiteDatabase db) {
        try {
            db.execSQL("UPDATE " + FAVORTABLE + " SET R1 = " + Integer.toString(FV_FAVOR) + ";");
        } catch (Exception e) {
            Log.e("correct favor", "error");
            e.printStackTrace();
        }
    }

    private void correctBookmark(SQLiteDatabase db) {
        try {
            // The position is turned into a negative R1. For example, POS 100 gives (100 + 32) *
            // -1 = -132.
            db.execSQL("UPDATE " + BMKTABLE + " SET R1 = ((POS + 32) * -1);");
        } catch (Exception e) {
            Log.e("correct bookmark", "error");
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new FV_OPDSNAMES row and never updates one. Its name comes from the preference
     * key, or is empty when the preference is absent. The db parameter is used because this runs
     * inside onCreate or onUpgrade.
     */
    private void correctOPDSName(SQLiteDatabase db) {
        ContentValues update0_values = new ContentValues();
        String name = PrefManager.getString(R.string.keynetlib);
        if (name == null) name = "";
        update0_values.put("FNAME", name);
        update0_values.put("PNAME", "1");
        update0_values.put("R1", FV_OPDSNAMES);

        db.insert(FAVORTABLE, null, update0_values);
    }

    /**
     * Returns FNAME of the first FV_OPDSNAMES row. It returns an empty string when no such row
     * exists or when the query throws.
     */
    public String getOPDSName() {
        try {
            Cursor cursor = getRDB().rawQuery(
                    "SELECT FNAME FROM " + FAVORTABLE + " WHERE R1 = ?",
                    new String[]{Integer.toString(FV_OPDSNAMES)});

            if (cursor.moveToNext()) {
                String result = cursor.getString(0);
                cursor.close();
                return result;
            } else cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Works as an upsert. If the lookup fails, find stays false and a new row is inserted. The
     * update rewrites every FV_OPDSNAMES row.
     */
    public void setOPDSName(String name) {
        boolean find = false;
        try {
            Cursor cursor = getRDB().rawQuery(
                    "SELECT FNAME FROM " + FAVORTABLE + " WHERE R1 = ?",
                    new String[]{Integer.toString(FV_OPDSNAMES)});

            find = cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (name == null) name = "";

            ContentValues update_values = new ContentValues();
            update_values.put("FNAME", name);
            update_values.put("PNAME", "1");
            update_values.put("R1", FV_OPDSNAMES);


            if (find) {
                getRDB().update(FAVORTABLE, update_values, "R1 = " + Integer.toString(FV_OPDSNAMES), null);
            } else {
                getRDB().insert(FAVORTABLE, null, update_values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies old bookmarks, taking cursor columns as follows: 7 becomes the name (PNAME), 8 the
     * path (FNAME), 2 BNAME, 6 CP, 3 POS, 4 SZ and 5 DF. A row that fails is logged and skipped. A
     * failure outside the row loop ends the copy.
     */
    private void copyOldBmk(SQLiteDatabase db) {
        try {
            Cursor localCU;
            localCU = AlApp.main_DB.getOldBmk();

            // A null or empty cursor copies nothing.
            if (( localCU != null) && localCU.getCount() > 0) {
                localCU.moveToFirst();
                do {
                    try {
                        saveBookmark(db, localCU.getString(7), localCU.getString(8),
                                localCU.getString(2), localCU.getInt(6),
                                localCU.getInt(3), localCU.getInt(4),
                                localCU.getLong(5));
                    } catch (Exception e) {
                        Log.e("clone bmk", "error insert");
                        e.printStackTrace();
                    }
                } while (localCU.moveToNext());
            }
        } catch (Exception e) {
			Log.e("clone bmk", "error all");
            e.printStackTrace();
        }
    }

    /**
     * Every column is NOT NULL, so saveBookmark must fill each one.
     */
    private void addBookmarkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + BMKTABLE + " (_ID " +
                "\tINTEGER PRIMARY KEY," +

                "FNAME " +
                "\tTEXT NOT NULL," +

                "PNAME " +
                "\tTEXT NOT NULL," +

                "BNAME" +
                "\tTEXT NOT NULL," +

                "CP " +
                "\tINTEGER NOT NULL," + 	// CP

                "POS " +
                "\tINTEGER NOT NULL," + 	// POS

                "SZ " +
                "\tINTEGER NOT NULL," + 		// SZ

                "DF" +
                "\t\tINTEGER NOT NULL," +		// DIFF TIME

                "R1" +
                "\t\tINTEGER NOT NULL);");
    }

    /**
     * Returns false and inserts nothing when a favorite with the same path already exists.
     * Otherwise it inserts the row with the current time in DF. COUNT(*) always yields one row, so
     * only the count value decides.
     */
    public boolean addFavor(String name, String path) {
        SQLiteDatabase SQL = getRDB();
        Cursor cursor = getRDB().rawQuery(
                "SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE FNAME = ? AND R1 = ?",
                new String[]{path, Integer.toString(FV_FAVOR)});

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int value = cursor.getInt(0);
                if (value > 0) {cursor.close(); return false;}
            }
        }

        if (cursor != null) cursor.close();

        ContentValues update_values = new ContentValues();

        bdlocaltime.setToNow();
        // DF is passed as text. The INTEGER column affinity stores it as a number, which lets
        // ORDER BY DF sort by time.
        String diff = Long.toString(bdlocaltime.toMillis(true));


        update_values.put("FNAME", path);
        update_values.put("PNAME", name);
        update_values.put("DF", diff);
        update_values.put("R1", FV_FAVOR);

        SQL.insert(FAVORTABLE, null, update_values);
        return true;

    }

    /**
     * Follows the same rules as addFavor, but the duplicate check only looks at download rows.
     */
    public boolean addDownLoads(String name, String path) {
        SQLiteDatabase SQL = getRDB();
        Cursor cursor = getRDB().rawQuery(
                "SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE FNAME = ? AND R1 = ?",
                new String[]{path, Integer.toString(FV_OPDSDOWNLOAD)});

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int value = cursor.getInt(0);
                if (value > 0) {cursor.close(); return false;}
            }
        }

        if (cursor != null) cursor.close();

        ContentValues update_values = new ContentValues();
        bdlocaltime.setToNow();
        String diff = Long.toString(bdlocaltime.toMillis(true));

        update_values.put("FNAME", path);
        update_values.put("PNAME", name);
        update_values.put("DF", diff);
        update_values.put("R1", FV_OPDSDOWNLOAD);

        SQL.insert(FAVORTABLE, null, update_values);
        return true;
    }

    /**
     * Always inserts and returns true, with no duplicate check. FNAME holds the OPDS position that
     * getOPDSBookmarkCursor filters on, and R2 holds dop.
     */
    public boolean addOPDSBookmark(String path, String name, String dop) {
        SQLiteDatabase SQL = getRDB();

        ContentValues update_values = new ContentValues();
        bdlocaltime.setToNow();
        String diff = Long.toString(bdlocaltime.toMillis(true));

        update_values.put("FNAME", path);
        update_values.put("PNAME", name);
        update_values.put("R2", dop);
        update_values.put("DF", diff);
        update_values.put("R1", FV_OPDSBOOKMARK);

        SQL.insert(FAVORTABLE, null, update_values);
        return true;
    }

    /**
     * Matches on _ID alone, so a row of any kind can be renamed.
     */
    public void FavorRenameNum(int forNum, String name) {
        SQLiteDatabase SQL = getRDB();

        ContentValues update_values = new ContentValues();

        update_values.put("PNAME", name);

        SQL.update(FAVORTABLE, update_values, "_ID = " + Integer.toString(forNum), null);
    }


    /**
     * All public methods share this handle. The first call may run onCreate or onUpgrade through
     * getWritableDatabase.
     */
    public SQLiteDatabase getRDB() {
        if (read_db == null)
            read_db = getWritableDatabase();
        return read_db;
    }

    /**
     * Column order is 0 _id, 1 FNAME, 2 PNAME, 3 DF, newest first. favordelDeleted reads indexes 0
     * and 1.
     */
    public Cursor getFavorCursor(boolean fullList) {
        return getRDB().rawQuery(
                "SELECT _id, FNAME, PNAME, DF FROM " + FAVORTABLE + " WHERE R1 = ?" +
                        " ORDER BY DF DESC" + (fullList ? "" : ADD_LIMIT0), new String[]{Integer.toString(FV_FAVOR)});
    }

    /**
     * Filters on one OPDS position. The short list is capped at 256 rows instead of ADD_LIMIT0's
     * 512.
     */
    public Cursor getOPDSBookmarkCursor(String opdsPosition, boolean fullList) {
        return getRDB().rawQuery(
                "SELECT _id, FNAME, PNAME, DF, R2 FROM " + FAVORTABLE + " WHERE R1 = ? AND FNAME = ?" +
                        " ORDER BY DF DESC" + (fullList ? "" : " LIMIT 256"), new String[]{Integer.toString(FV_OPDSBOOKMARK), opdsPosition});
    }

    public Cursor getDownloadsCursor(boolean fullList) {
        return getRDB().rawQuery(
                "SELECT _id, FNAME, PNAME, DF FROM " + FAVORTABLE + " WHERE R1 = ?" +
                        " ORDER BY DF DESC" + (fullList ? "" : ADD_LIMIT0), new String[]{Integer.toString(FV_OPDSDOWNLOAD)});
    }

    /**
     * Returns 0 when the query fails.
     */
    public int getFavorCursorCount() {
        int c = 0;
        try {
            Cursor cursor = getRDB().rawQuery(
                    "SELECT COUNT(*) FROM " + FAVORTABLE + " WHERE R1 = ?",
                    new String[]{Integer.toString(FV_FAVOR)});

            if (cursor.moveToNext()) {
                c = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {}
        return c;
    }

    public boolean FavordelDeletedNum(long forNum) {
        // The id is narrowed to int. The method returns true only when exactly one row of any kind
        // was removed.
        return (getRDB().delete(FAVORTABLE, "_id = " + Integer.toString((int) forNum), null) == 1);
    }

    public void favorAllDeleted() {
        // Only favorite rows go. Downloads, OPDS bookmarks and the OPDS name row stay.
        getRDB().delete(FAVORTABLE, "_ID != -1 AND R1 = "+Integer.toString(FV_FAVOR), null);
    }

    /**
     * Removes favorites whose file no longer exists. Only the text before the first ':' is
     * checked, so "/x/a.zip:b" checks "/x/a.zip". After each delete the scan stops and reruns with
     * a new cursor. The outer loop ends after a pass that deletes nothing.
     */
    public void favordelDeleted() {
        boolean b;
        do {
            Cursor cursor = getFavorCursor(true);
            b = false;
            while ((cursor != null) && cursor.moveToNext()) {
                int _id = cursor.getInt(0);
                String favname = cursor.getString(1);
                int ii = favname.indexOf(':');
                if (ii != -1) favname = favname.substring(0, ii);
                File tmp = new File(favname);
                if (!tmp.exists()) {
                    if (getRDB().delete(FAVORTABLE,"R1 = "+Integer.toString(FV_FAVOR)+" AND _id = " + Integer.toString(_id), null) == 1) {
                        b = true;
                        break;
                    }
                }
            }
            if (cursor != null) cursor.close();
        } while (b);
    }

    /**
     * Same pass as favordelDeleted, applied to download rows.
     */
    public void opdsDownLoaddelDeleted() {
        boolean b;
        do {
            Cursor cursor = getDownloadsCursor(true);
            b = false;
            while ((cursor != null) && cursor.moveToNext()) {
                int _id = cursor.getInt(0);
                String favname = cursor.getString(1);
                int ii = favname.indexOf(':');
                if (ii != -1) favname = favname.substring(0, ii);
                File tmp = new File(favname);
                if (!tmp.exists()) {
                    if (getRDB().delete(FAVORTABLE,"R1 = "+Integer.toString(FV_OPDSDOWNLOAD)+" AND _id = " + Integer.toString(_id), null) == 1) {
                        b = true;
                        break;
                    }
                }
            }
            if (cursor != null) cursor.close();
        } while (b);
    }

    /**
     * fname is not used. The method counts the distinct (PNAME, FNAME) pairs across all bookmarks,
     * and returns 0 when there are none.
     */
    public int getBookmarkCursorCount0(String fname) {
        Cursor cursor = getBookmarkGlobalCursor();
        int ret = 0;

        if ((cursor != null) && cursor.moveToNext())
            ret = cursor.getCount();

        if (cursor != null) cursor.close();

        return ret;
    }

    public Cursor getBookmarkGlobalCursor() {
        // The constant 0 columns only pad the row shape. DISTINCT applies to the PNAME and FNAME
        // pair.
        return getRDB().rawQuery("SELECT distinct 0, PNAME, FNAME, 0 FROM " + BMKTABLE +
                        " ORDER BY DF DESC", null);
    }

    /**
     * Returns columns in the order 0 _id, 1 BNAME, 2 DF, 3 POS, 4 SZ. Any sortBy outside the three
     * cases, including BMKSORT_DATEDESC, falls through to newest first.
     */
    public Cursor getBookmarkCursor(boolean fullList, String fname, int sortBy) {
        String x = (fullList) ? "" : ADD_LIMIT0;
        switch (sortBy) {
            case BMKSORT_POS:
                return getRDB().rawQuery(
                        "SELECT _id, BNAME, DF, POS, SZ FROM " + BMKTABLE + " WHERE FNAME = ?" +
                                " ORDER BY POS ASC" + x, new String[]{fname});
            case BMKSORT_NAME:
                return getRDB().rawQuery(
                    "SELECT _id, BNAME, DF, POS, SZ FROM " + BMKTABLE + " WHERE FNAME = ?" +
                            " ORDER BY BNAME ASC" + x, new String[]{fname});
            case BMKSORT_DATEASC:
                return getRDB().rawQuery(
                        "SELECT _id, BNAME, DF, POS, SZ FROM " + BMKTABLE + " WHERE FNAME = ?" +
                        " ORDER BY DF ASC" + x, new String[]{fname});
        }
        return getRDB().rawQuery(
                "SELECT _id, BNAME, DF, POS, SZ FROM " + BMKTABLE + " WHERE FNAME = ?" +
                        " ORDER BY DF DESC" + x, new String[]{fname});
    }

    public boolean BookmarkdelDeletedNum(long forNum) {
        return (getRDB().delete(BMKTABLE, "_id = " + Integer.toString((int) forNum), null) == 1);
    }

    public boolean delBookmarkAll(String fname) {
        // Returns true when at least one bookmark of that book was removed.
        return (getRDB().delete(BMKTABLE, "FNAME =  ? ", new String [] {fname}) >= 1);
    }

    /**
     * Stamps the bookmark with the current time and writes it through the shared handle.
     */
    public boolean saveBookmark(String name, String path, String bname, int cp, int pos, int sz) {
        bdlocaltime.setToNow();
        long diff = bdlocaltime.toMillis(true);
        return saveBookmark(getRDB(),name,path,bname,cp,pos,sz,diff);
    }


    /**
     * New bookmarks get R1 0. Returns true in every case.
     */
    private boolean saveBookmark(SQLiteDatabase SQL, String name, String path, String bname,
                                 int cp, int pos, int sz, long df) {

        ContentValues update_values = new ContentValues();

        update_values.put("PNAME", name);
        update_values.put("FNAME", path);
        update_values.put("BNAME", bname);
        update_values.put("R1", 0);
        update_values.put("POS", pos);
        update_values.put("CP", cp);
        update_values.put("DF", df);
        update_values.put("SZ", sz);

        SQL.insert(BMKTABLE, null, update_values);

        return true;
    }

}
