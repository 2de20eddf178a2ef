/*
 * Manages the app's SQLite database: a recent-books table RLIST, keyed by _ID and ordered by the
 * DF time in milliseconds, and a bookmark table BLIST whose BOOKID points at RLIST rows. A single
 * cached handle from getRDB serves all queries. The newest RLIST row by DF is what getLastBookID
 * treats as the last book, and saveNeedFileInfo1 moves a book to the front by stamping DF with the
 * current time. A static Time object is shared by every method that reads or writes DF.
 */
package com.obrovex.alr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.io.File;

public class WorkDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "alreader.db";
	private static final int DB_VER = 4;
	
	public static final String TABLE_RLIST = "RLIST";
	public static final String TABLE_BMK = "BLIST";
	public static final String TABLE_FAV = "FALIST";
	
	// Fields
	public static final String FIELD_FNAME = "FNAME";
	public static final String FIELD_POS = "POS";
	public static final String FIELD_SZ = "SZ";
	public static final String FIELD_DF = "DF";  // DateTime in long
	
	private static final Time bdlocaltime = new Time(Time.getCurrentTimezone());
	private SQLiteDatabase read_db = null;

	public WorkDB() {
		// AlApp.main_context must already be set when this constructor runs.
		super(AlApp.main_context, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 00		01					02			03			04			05			06			07			08			09
		db.execSQL("CREATE TABLE "	+ TABLE_RLIST + " " +
				"(_ID \tINTEGER PRIMARY KEY,"	+
				"FNAME \tTEXT,"					+ 				// 01
				"CP \tINTEGER,"					+ 				// 02
				"POS \tINTEGER,"				+ 				// 03
				"SZ \tINTEGER,"					+ 				// 04
				"TM \tINTEGER,"					+ 				// 05
				"TP\t\tINTEGER,"				+ 				// 06
				FIELD_DF + "\t\tINTEGER,"		+ 				// 07
				"R1\t\tINTEGER,"				+
				"R2\t\tTEXT,"					+
				"R3\t\tTEXT);");
		// Fresh installs get the bookmark table here; older databases get it from onUpgrade.
		addBookmarkTable(db);
	}
	
	private void addBookmarkTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "	+ TABLE_BMK + " " +
				"(_ID \tINTEGER PRIMARY KEY,"	+
				"BOOKID\tINTEGER,"				+ // 01
				"BNAME\tTEXT,"					+ // 02
				"BODY\tTEXT,"					+ // 03
				"POS \tINTEGER,"				+ // 04
				"SZ \tINTEGER,"					+ // 05
				FIELD_DF + "\t\tINTEGER,"		+ // 06
				"R1\t\tINTEGER,"				+
				"R2\t\tTEXT,"					+
				"R3\t\tTEXT);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Applies each version step in order. For example, going from 1 to 4 runs step 2, which
		// creates BLIST, and steps 3 and 4 change nothing. A database already at 2 or later gets
		// no changes.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				addBookmarkTable(db);
				break;
			case 3:
			case 4:
				break;
			}
		}
	}

	/**
	 * Opens the writable database once and returns the same handle on later calls; it is never
	 * closed here.
	 */
	public SQLiteDatabase getRDB() {
		if (read_db == null) {
			read_db = getWritableDatabase();
		}
		return read_db;
	}
	
	/**
	 * Columns come back in the order _id, FNAME, DF, POS, SZ, R2, newest first. Unless fullList is
	 * true, only the 256 most recent rows are returned.
	 */
	public Cursor getRecentCursor(boolean fullList) {
		String limit = "";
		
		if (!fullList)
			limit =  " LIMIT 256";

		// id        0
	    // FNAME     1
		// DF        2
	    // POS       3
	    // SZ        4
	    // R2        5
	    String t1 = "SELECT _id, FNAME, DF, POS, SZ, R2 FNAME FROM " +
                TABLE_RLIST +
                " ORDER BY DF DESC" +
                limit;
	    
	    return getRDB().rawQuery(t1, null);
	}

	public Cursor getOldBmk() {
		String t1 = "SELECT BOOKID, BNAME, BODY, POS, SZ, DF, R1, R2, R3 FROM " + TABLE_BMK;

	    return getRDB().rawQuery(t1, null);
	}

	/**
	 * True only when exactly one row was removed. The id is cast to int before it is built into
	 * the SQL.
	 */
	public boolean RecentdelDeletedNum(long num) {
		int res = getRDB().delete(TABLE_RLIST, "_id = " + Integer.toString((int) num), null);
		return (res == 1) ? true:false;
	}

	public void recentAllDeleted(long num) {
	    // Removes every recent entry except the one with id num, which keeps the current book's
	    // row.
	    getRDB().delete(TABLE_RLIST, "_ID != " + Integer.toString((int) num), null);
	}
	
	/**
	 * Drops recent entries whose file is gone, together with their bookmarks. The name is cut at
	 * the first ':', so "/sd/a.zip:x.fb2" is checked as "/sd/a.zip". After each successful row
	 * delete the cursor is closed and the query restarts, and the loop ends once a full pass
	 * deletes nothing.
	 */
	public void delDeleted() {
		while (true) {
			Cursor c = getRecentCursor(true);
			boolean cont = false;
			while ((!cont) && c.moveToNext()) {
				int id = c.getInt(0);
				String s = c.getString(1);
				int i = s.indexOf(':');
				if (i != -1)
					s = s.substring(0, i);
				File f = new File(s);

				if (!f.exists()) {
					getRDB().delete(TABLE_BMK, "BOOKID = " + Integer.toString(id), null);
					int res = getRDB().delete(TABLE_RLIST, "_id = " + Integer.toString(id), null);
					if (res == 1) {
						cont = true;
					}
				}
			}
			c.close();
			
			if (!cont)
				break;
		}
	}

	/**
	 * Returns the second-newest entry by DF, or -1 when fewer than two rows exist.
	 */
	public int getPrevBookID() {
		String selectQuery = "SELECT _id FROM RLIST ORDER BY DF DESC LIMIT 1 OFFSET 1";

		Cursor cursor = getRDB().rawQuery(selectQuery, null);

		if (cursor.moveToNext()) {
			int btmp = (int) cursor.getLong(0);
			cursor.close();
			
			return btmp;
		}
		cursor.close();

		return -1;
	}
	
	/**
	 * Returns the newest entry by DF, or -1 on an empty table.
	 */
	public int getLastBookID() {
		String selectQuery = "SELECT _id FROM RLIST ORDER BY DF DESC LIMIT 1 OFFSET 0";
		
		Cursor cursor = getRDB().rawQuery(selectQuery, null);
		
		if (cursor.moveToNext()) {
			int btmp = (int) cursor.getLong(0);
			cursor.close();
			
			return btmp;
		}
		cursor.close();
		
		return -1;
	}

	/**
	 * Exact name match with the name bound as a parameter; -1 if no row has that name.
	 */
	public int getIDByName(String fullName) {
		String selectQuery = "SELECT _id FROM RLIST WHERE FNAME = ? LIMIT 1 OFFSET 0";
		
		Cursor cursor = getRDB().rawQuery(selectQuery, new String[] {fullName});
		
		if (cursor.moveToNext()) {
			int btmp = (int) cursor.getLong(0);
			cursor.close();
			
			return btmp;
		}
		cursor.close();
		
		return -1;
	}
	
	/**
	 * Prefix match on FNAME that returns progress and time for the newest match. For example, POS
	 * 250 and SZ 1000 give "25.00%, " followed by the date. SZ of 0 gives 0, Time months start at
	 * 0 so one is added, and String.format uses the default locale. Returns null when nothing
	 * matches.
	 */
	public String getLastTimeFile(String file) {
		String selectQuery = "SELECT DF, POS, SZ FROM RLIST WHERE FNAME LIKE ? ORDER BY DF DESC LIMIT 1 OFFSET 0";
		
		Cursor cursor = getRDB().rawQuery(selectQuery, new String [] {file + "%%"});
		
		if (cursor.moveToNext()) {
			long fd = cursor.getLong(0);
				
			bdlocaltime.set(fd);
			int pos = cursor.getInt(1);
			int sz = cursor.getInt(2);
			cursor.close();
			
			return String.format("%.2f%%, %04d-%02d-%02d %02d:%02d", sz > 0 ? pos * 100.0f / sz : 0,
					bdlocaltime.year, bdlocaltime.month + 1,
					bdlocaltime.monthDay, bdlocaltime.hour, bdlocaltime.minute);
		}
		cursor.close();
		
		return null;
	}
	
	/**
	 * Same prefix lookup as getLastTimeFile but returns only the time, with a leading space, or
	 * null.
	 */
	public String getLastTimeDir(String dir) {
		String selectQuery = "SELECT DF FROM RLIST WHERE FNAME LIKE ? ORDER BY DF DESC LIMIT 1 OFFSET 0";
		
		Cursor cursor = getRDB().rawQuery(selectQuery, new String [] {dir + "%%"});
		
		if (cursor.moveToNext()) {
			long fd = cursor.getLong(0);
				
			bdlocaltime.set(fd);
			
			cursor.close();
			
			return String.format(" %04d-%02d-%02d %02d:%02d",
					bdlocaltime.year, bdlocaltime.month + 1, bdlocaltime.monthDay, bdlocaltime.hour, bdlocaltime.minute);
		}
		cursor.close();
		
		return null;
	}
	
	/**
	 * With id -1, the row is first looked up by fullName. If none is found, a new row is inserted,
	 * and -1 is still returned because the new row id is not read back. Either way DF is set to
	 * the current time, which makes this book the one getLastBookID returns.
	 */
	public int saveNeedFileInfo1(int id, String fullName, String R2, int position, int tm, int cp, int sz) {
		
		SQLiteDatabase db = getRDB();    	
		ContentValues cv = new ContentValues();
		
		if (id == -1)
			id = getIDByName(fullName);
		
		bdlocaltime.setToNow();

		String df = Long.toString(bdlocaltime.toMillis(true)); 
		
		if (id == -1) {
			cv.put("FNAME", fullName);
			cv.put("R2", R2);
			cv.put("POS", Integer.toString(position));
			cv.put("CP", cp);
			cv.put("TM", tm);
			cv.put("DF", df);
			cv.put("SZ", sz);
			cv.put("R1", 0);
			
			db.insert(TABLE_RLIST, null, cv);
		} else {
			cv.put("POS", Integer.toString(position));
			cv.put("R2", R2);
			cv.put("CP", cp);
			cv.put("TM", tm);
			cv.put("DF", df);
			cv.put("SZ", sz);
			cv.put("R1", 0);
			
			db.update(TABLE_RLIST, cv, "_ID = " + Integer.toString(id), null);
		}

		return id;
	}

	/**
	 * fullName is needed only when id is -1. If the open file name is then null, nothing is
	 * written and -1 is returned.
	 */
	public int saveFileInfo01(int id, String R2, int position, int tm, int cp, int sz) {
		String fullName = null;
		
		if (id == -1) {
			fullName = AlApp.ourInstance.getOpenFileName();
			if (fullName == null)
				return -1;
		}
		
		return saveNeedFileInfo1(id, fullName, R2, position, tm, cp, sz);
	}

	/**
	 * Same as saveFileInfo01 but takes the file name from getOpenFileNameNoLock.
	 */
	public int saveFileInfoNoLock(int id, String R2, int position, int tm, int cp, int sz) {
		String fullName = null;
		
		if (id == -1) {
			fullName = AlApp.ourInstance.getOpenFileNameNoLock();
			if (fullName == null)
				return -1;
		}
		
		return saveNeedFileInfo1(id, fullName, R2, position, tm, cp, sz);
	}

	/**
	 * Returns null when no row has this id. A TM value that cannot be read as an int is stored as
	 * 0.
	 */
	public DBBookInfo getBookInfo1(int id) {
		
		String selectQuery = "SELECT FNAME, POS, CP, TM FROM RLIST WHERE _id = " + Integer.toString(id) + " LIMIT 1 OFFSET 0";

		Cursor cursor = getRDB().rawQuery(selectQuery, null);
		
		if (cursor.moveToNext()) {
			DBBookInfo fileInfo = new DBBookInfo();
			
			fileInfo.fullName = cursor.getString(0);
			fileInfo.position = cursor.getInt(1);
			fileInfo.code_page = cursor.getInt(2);
			try {
				fileInfo.tm = cursor.getInt(3);
			} catch (Exception e) {
				fileInfo.tm = 0;
			}
			
			cursor.close();
			
			return fileInfo;
		}
		
		cursor.close();
		return null;
	}
}
