/*
 * Builds the library catalogue database and also reads single-book metadata for display.
 * scanDirectory walks a directory tree and picks a scanner by file extension; scanFileZIP
 * dispatches archive entries the same way. writeResult turns each scanned book into rows of the
 * listall table, one per author and series pair. The database, insert statement, error log and
 * author aliases are opened only by the root scanDirectory call and released when it ends, and
 * inserts are grouped into transactions of MAXDBWRITE rows. scanFile instead scans one file or
 * archive entry without writing, after which the getters read from ActiveFormat, the scanner that
 * ran last.
 */
package com.obrovex.formats;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alr.Task;
import com.obrovex.alreader.R;
import com.obrovex.enjine.AlFileList;
import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FBypass;
import com.obrovex.enjine.FEPUB;
import com.obrovex.enjine.FFB3;
import com.obrovex.enjine.FMOBI;
import com.obrovex.enjine.FPDB;
import com.obrovex.enjine.FZip;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance holds the state of one scan at a time: scanners, counters, the database handle and
 * the reused file reader are all instance fields changed during a scan, and the string helpers
 * share one static builder.
 */
public class AlBookScan {
	/**
	 * Number of inserted rows after which writeResult commits the open transaction and begins a
	 * new one; the check runs before each book, so a batch can exceed it by the rows of one book.
	 */
	private static int MAXDBWRITE = 1024;
	/**
	 * Interval in milliseconds between progress messages sent to the Task during scanDirectory.
	 */
	private static final long TIME_REPORT = 800;
	
	private static final String PATH_ROOT = "/";

	/**
	 * Alias value that marks an author name for removal in writeResult.
	 */
	private static final String VALUE_FOR_DELETE = "-";
	
	/**
	 * Format codes compared with AlScan.ident in writeResult and stored in the file_type column;
	 * only the codes listed in writeResult's chain produce rows.
	 */
	public static final int TYPE_FB2 = 1;
	public static final int TYPE_EPUB = 2;
	public static final int TYPE_MOBI = 3;
	public static final int TYPE_TEXT = 4;
	public static final int TYPE_OFFICE = 5;
	public static final int TYPE_WEB = 6;
	public static final int TYPE_TCR = 7;
	
	public static final int TYPE_FB3 = 8;
	
	public static final int TYPE_OTHER = 11;

	/**
	 * One scanner per format, reused for every file of that format; reset prepares it before each
	 * file, and ActiveFormat points at whichever ran last.
	 */
	SFB3	fb3_scaner = new SFB3();
	SFB2	fb2_scaner = new SFB2();
	SEPUB	epub_scaner = new SEPUB();
	SMOBI	mobi_scaner = new SMOBI();
	SOtherBook other_scaner = new SOtherBook();
	
	/**
	 * Start time of a root scan in milliseconds; when the scan ends it is overwritten with the
	 * elapsed time, which toString and getResultStr report.
	 */
	private long time_scan = 0;
	/**
	 * Moving threshold for progress messages, advanced by TIME_REPORT each time one is sent.
	 */
	private long time_report = 0;
	
	/**
	 * Single file reader reused across files: created on first use, then re-pointed with
	 * resetNewFile, and closed only at the end of a root scan.
	 */
	private AlFiles ActiveFile = null;
	private AlScan ActiveFormat = null;
	
	/**
	 * Counters reset at the start of each root scan: readable files seen by the directory filter,
	 * books written, and files that failed to open or parse.
	 */
	private int countFiles = 0;
	private int countBooks = 0;
	private int countError = 0;
	
	/**
	 * Set from bit flags in readUseParameters.
	 */
	private boolean useNoMedia = false;
	private boolean useCirillicUp = false;
	private boolean usePublishSeries = false;
	private boolean useNoENArticle = false;
	private boolean useUpperCase = false;
	
	private String report_fmt = null;
	
	/**
	 * Open only between the start and end of a root scanDirectory call; writeResult relies on it
	 * and on writeStmt being non-null.
	 */
	SQLiteDatabase db = null;
	private int DB_VERSION = 1;
	
	/**
	 * Rows inserted in the current transaction; 0 means no transaction has been begun yet.
	 */
	private int countDBWrite = 0;
	/**
	 * Running number of written books, stored in the rst column and negated when the book has a
	 * cover.
	 */
	private int numberFiles = 0;
	
	/**
	 * True when the scan starts at the file-system root; symlinked directories are then not
	 * followed.
	 */
	private boolean scanRootOnly = false;
	
	/**
	 * Error log opened next to the catalogue at the start of a root scan; writeLog encodes into
	 * writeData, which is replaced by a larger array when a message needs writeLen bytes or more.
	 */
	private FileOutputStream fos = null;
	private int writeLen = 32 * 1024;
	byte [] writeData = new byte[writeLen];

	/**
	 * Compiled insert into listall, shared by all writeResult calls of one scan.
	 */
	private SQLiteStatement writeStmt = null;

	/**
	 * Reads the option bitmask: 0x020 honours .nomedia, 0x008 puts Cyrillic capitals first, 0x004
	 * is passed to each scanner's reset, 0x010 drops leading English articles from sort keys,
	 * 0x040 upper-cases stored text. Clearing fletSort_init makes getFLetSort rebuild its table,
	 * so a changed Cyrillic setting takes effect.
	 */
	private void readUseParameters() {
		int opt_user = PrefManager.getInt(R.string.keyoptuser_custom2);
		
		useNoMedia = (opt_user & 0x020) != 0;
		useCirillicUp = (opt_user & 0x008) != 0;
		usePublishSeries = (opt_user & 0x004) != 0;
		useNoENArticle = (opt_user & 0x010) != 0;
		useUpperCase = (opt_user & 0x040) != 0;
		
		fletSort_init = false;
	}
	
		
	/**
	 * Reads one book's metadata without writing to the database: every direct scan call here
	 * passes isUpdate false, and scanFileZIP gets the full name as its entry filter, so it also
	 * hands entries on with isUpdate false. Returns false when the file is missing or unreadable,
	 * or when a MOBI-family file is not recognised; a readable file with any other extension
	 * returns true but leaves ActiveFormat null, so the getters return null.
	 */
	public boolean scanFile(String fullFileName, boolean global) {
		
		readUseParameters();
		
		// Cleared first so the getters never report the previous book when this one is rejected.
		ActiveFile = null;
		ActiveFormat = null;
		
		// A name like /books/a.zip:b.fb2 names an entry inside an archive; only the part before
		// the first colon, /books/a.zip, must exist on disk.
		int ix = fullFileName.indexOf(':');
		String fname = fullFileName;
			
		if (ix != -1)
			fname = fullFileName.substring(0, ix);
			
		File ftest = new File(fname);
			
			
		if (ftest.exists() && ftest.isFile() && ftest.canRead()) { 
			String lowFile = fname.toLowerCase();
				
			if (lowFile.endsWith(".zip") || lowFile.endsWith(".fbz")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ftest.getAbsolutePath(), null);
				else
					ActiveFile.resetNewFile(ftest.getAbsolutePath(), null, null);
				// Archives receive the full name, colon part included, so scanFileZIP can pick the
				// matching entry.
				scanFileZIP(ActiveFile, fullFileName, global);
			} else if (lowFile.endsWith(".fb2")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ftest.getAbsolutePath(), null);
				else
					ActiveFile.resetNewFile(ftest.getAbsolutePath(), null, null);
				scanFileFB2(ActiveFile, global, false);
			} else if (lowFile.endsWith(".fb3")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ftest.getAbsolutePath(), null);
				else
					ActiveFile.resetNewFile(ftest.getAbsolutePath(), null, null);
				scanFileFB3(ActiveFile, global, false);
			} else if (lowFile.endsWith(".epub")) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ftest.getAbsolutePath(), null);
				else
					ActiveFile.resetNewFile(ftest.getAbsolutePath(), null, null);
				scanFileEPUB(ActiveFile, global, false);
			} else if (lowFile.endsWith(".mobi") || lowFile.endsWith(".azw") || lowFile.endsWith(".azw3")
					|| lowFile.endsWith(".prc") || lowFile.endsWith(".pdb") ) {
				if (ActiveFile == null)
					ActiveFile = new FBypass(ftest.getAbsolutePath(), null);
				else
					ActiveFile.resetNewFile(ftest.getAbsolutePath(), null, null);
				if (!scanFileMOBI(ActiveFile, global, false))
					return false;
			}
				  	
			return true;
		}
			
		return false;
	}
	  	
	/**
	 * Returns the raw cover image bytes of the last scanned book, or null when no book is active
	 * or it has no cover.
	 */
	public byte[] getCover() {
		if (ActiveFormat != null) {
			byte[] tmp1 = null;
			if (ActiveFormat.image_cover != null)
				tmp1 = ActiveFormat.image_cover.image_data;
			return tmp1;
		} else
			return null;
	}
	  	

	public String getFileCover() {
		return null;
	}

	public String getFileTitle() {
		if (ActiveFormat != null)
			return ActiveFormat.book_title;
		else
			return null;
	}
	
	public ArrayList<String> getAllAuthor() {
		if (ActiveFormat != null)
			return ActiveFormat.book_authors0;
		else
			return null;
	}
	
	/**
	 * Joins all authors with a comma and a space, e.g. [A, B] gives "A, B"; returns null when
	 * there are none.
	 */
	public String getFileAuthor() {
		if (ActiveFormat == null || ActiveFormat.book_authors0 == null || ActiveFormat.book_authors0.size() <= 0)
			return null;
		 
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ActiveFormat.book_authors0.size(); i++) {
			sb.append(ActiveFormat.book_authors0.get(i));
			if (i < ActiveFormat.book_authors0.size() - 1)
				sb.append(", ");
		}
		return sb.toString();
	}
	
	/**
	 * Builds the first author, an ellipsis when there are more, a bullet and the title, using the
	 * localised no-author and no-title strings for missing fields; e.g. authors [A, B] and title T
	 * give "A, … • T".
	 */
	public String getShortFileAuthorAndTitle() {
		if (ActiveFormat == null)
			return null;

		StringBuilder sb = new StringBuilder();
		if (ActiveFormat.book_authors0 == null || ActiveFormat.book_authors0.size() <= 0) {
			sb.append(AlApp.main_resource.getString(R.string.library_woauthor));
		} else {
			sb.append(ActiveFormat.book_authors0.get(0));
			if (ActiveFormat.book_authors0.size() > 1) {
				sb.append(", \u2026");
			}  				
		}
		sb.append(" \u2022 ");
		
		if (ActiveFormat.book_title != null)
			sb.append(ActiveFormat.book_title);
		else
			sb.append(AlApp.main_resource.getString(R.string.library_wotitle));
		
	  	return sb.toString();

	}
	
	
	/**
	 * Collects language, year, series and genres into a multi-line summary and returns null when
	 * nothing is present. Example: lang ru, year 2001 and one series X numbered 2 give RU, 2001, a
	 * CRLF, then "X • 2.0"; a series number of 0 is left out.
	 */
	public String getFileLang() {
		if (ActiveFormat == null)
			return null;
		
		StringBuilder sb = new StringBuilder();

		if (ActiveFormat.book_lang != null)
			sb.append(ActiveFormat.book_lang.toUpperCase());
		
		if (ActiveFormat.book_year > 0) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(Integer.toString(ActiveFormat.book_year));
		}
				
		if (ActiveFormat.book_series != null && ActiveFormat.book_series.size() > 0) {
			if (sb.length() > 0)
				sb.append("\r\n");
			for (int i = 0; i < ActiveFormat.book_series.size(); i++) {
				sb.append('"');
				sb.append(ActiveFormat.book_series.get(i).Name);
				if (ActiveFormat.book_series.get(i).Num != 0.0f) {
					sb.append(" \u2022 ");
					sb.append(Float.toString(ActiveFormat.book_series.get(i).Num));
				}
				sb.append('"');
				if (i < ActiveFormat.book_series.size() - 1)
					sb.append(", ");
			}
		}
		
		if (ActiveFormat.book_genres0 != 0) {
			String tmp_genre = AlGenre.getAllGanre(ActiveFormat.book_genres0);
			if (tmp_genre != null && tmp_genre.length() > 0) {
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append(tmp_genre);
			}
		}
				
		return (sb.length() > 0) ? sb.toString() : null;
	}

	
	public String getFileAnnotation() {
		if (ActiveFormat != null)
			return ActiveFormat.book_annotation;
		else
			return null;
	}

	/**
	 * Prefers the active scanner's name and falls back to the reader's, so a file whose format was
	 * not recognised is still named.
	 */
	public String getFileName() {
		String fname = null;
		if (ActiveFormat != null)
			fname = ActiveFormat.getFullName();
		else if (ActiveFile != null)
			fname = ActiveFile.getFullName();
			
		
		return fname;
	}
	
	public String getPublicFileName() {
		String fname = null;
		
		if (ActiveFormat != null)
			fname = ActiveFormat.getPublicFullName();
		else if (ActiveFile != null)
			fname = ActiveFile.getPublicFullName();
			
		return fname;
	}
	
	/**
	 * ActiveFile is the outer reader, so after an archive scan this is the size reported by the
	 * archive's reader, not by the entry's.
	 */
	public int getPublicFileSize() {
		int size = 0;
		
		if (ActiveFile != null)
			size = ActiveFile.getSize();
			
		return size;
	}
	
	
	/**
	 * Runs one statement and turns any exception into false, letting upgradeSchema and createIndex
	 * stop at the first failure.
	 */
	public boolean execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the two tables only when the database version is below DB_VERSION; scanDirectory
	 * deletes the old file first, so this runs on every root scan. libstate gets one initial row
	 * whose rst holds the creation time in milliseconds. The version is raised last, so a failure
	 * partway leaves it below DB_VERSION.
	 */
	private boolean upgradeSchema() {
		if (!db.needUpgrade(DB_VERSION))
			return true;
		
		db.setPageSize(8192);
		db.setLockingEnabled(false);
		
		if (!execSQL("CREATE TABLE IF NOT EXISTS libstate (" + 
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"state INTEGER NOT_NULL," +
				"flet_first INTEGER NOT_NULL," +
				"name_one VARCHAR NOT_NULL," +
				"name_two VARCHAR NOT_NULL," +
				"benew INTEGER NOT_NULL," +
				"async INTEGER NOT_NULL," +
				"ganre INTEGER NOT_NULL," +
				"lang VARCHAR NOT_NULL," +
				"filter VARCHAR NOT_NULL," +
				"yr INTEGER NOT NULL," +
				"ver INTEGER NOT NULL," +
				"rst INTEGER NOT NULL" +
				")"))
			return false;
		
		if (!execSQL("INSERT INTO libstate " +
				"(state, flet_first, name_one, name_two, benew, async, ganre, lang, filter, yr, ver, rst) VALUES " +
				"(0,0,\"\",\"\",0,0,0,\"\",\"\",-1,0," + Long.toString(System.currentTimeMillis()) + ")"))
			return false;
		
		if (!execSQL("CREATE TABLE IF NOT EXISTS listall (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"lang VARCHAR NOT_NULL," +
				"ganre VARCHAR NOT_NULL," +
				"flet_author INTEGER NOT NULL," +
				"author VARCHAR NOT NULL," +
				"author_sort VARCHAR NOT NULL," +
				"flet_series INTEGER NOT NULL," +
				"series_name VARCHAR NOT NULL," +
				"series_name_sort VARCHAR NOT NULL," +
				"series_num INTEGER NOT NULL," +
				"flet_title INTEGER NOT NULL," +
				"title VARCHAR NOT NULL," + 
				"title_sort VARCHAR NOT NULL," +
				"file_name VARCHAR NOT NULL," +
				"file_size INTEGER NOT NULL," +
				"file_type INTEGER NOT NULL," +
				"book_year INTEGER NOT NULL," +
				"dt LONG NOT NULL," +
				"rst INTEGER NOT NULL" +
				")"))
			return false;

		if (db.getVersion() < DB_VERSION)
			db.setVersion(DB_VERSION);
		
		return true;
	}
	
	/**
	 * Runs after all rows are inserted, inside the transaction scanDirectory opens for it, and
	 * stops at the first index that fails.
	 */
	private boolean createIndex() {
		if (!execSQL("CREATE INDEX IF NOT EXISTS lang_index ON listall (lang ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS ganre_index ON listall (ganre ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS flet_author_index ON listall (flet_author ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS author_index ON listall (author ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS author_sort_index ON listall (author_sort ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS flet_series_index ON listall (flet_series ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS series_name_index ON listall (series_name ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS series_name_sort_index ON listall (series_name_sort ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS flet_title_index ON listall (flet_title ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS book_year_index ON listall (book_year ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS title_index ON listall (title ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS title_sort_index ON listall (title_sort ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS dt_index ON listall (dt ASC) "))
			return false;
		if (!execSQL("CREATE INDEX IF NOT EXISTS rst_index ON listall (rst ASC) "))
			return false;
						
		return true;
	}
	
	
	/**
	 * Resolves only the parent directory and re-attaches the bare name, so the result is true only
	 * when the last path element itself is a link; a link higher up is already folded into the
	 * canonical parent. A file without a parent is compared as is, and a parent that cannot be
	 * resolved yields false.
	 */
	public static boolean isSymlink(File file) throws IOException {
		File fileInCanonicalDir = null; 
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
        	try {
	            File canonicalDir = file.getParentFile().getCanonicalFile();
	            fileInCanonicalDir = new File(canonicalDir, file.getName());
        	} catch (Exception e) {
        		fileInCanonicalDir = null;
        	}
        }
        if (fileInCanonicalDir == null)
        	return false;
        
        return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }
	
	/**
	 * Prefix test on a lower-cased path, where a null path counts as system; being a plain prefix
	 * test, /datafoo matches just as /data does.
	 */
	public static boolean isSystemPath0(String path) {
		 return  (path == null) ||
				 (path.startsWith("/cache")) ||
			 	 (path.startsWith("/data")) ||
				 (path.startsWith("/dev")) ||
				 (path.startsWith("/acct")) ||
				 (path.startsWith("/sbin")) ||
				 (path.startsWith("/sys")) ||
				 (path.startsWith("/system")) ||

				 (path.startsWith("/root")) ||
				 (path.startsWith("/proc")) ||
				 (path.startsWith("/res")) ||
				 (path.startsWith("/selinux")) ||
				 (path.startsWith("/etc"))
				 ;
	}

	/**
	 * Author aliases keyed by the normalised upper-case name; null when no alias file was loaded.
	 */
	private HashMap<String, String> aliase1 = null;
	
	/**
	 * Loads key=value lines from aliases.utf8.txt under the catalogue directory. The file is first
	 * copied from the app assets when it is missing, the API level is at least 14 and
	 * useLand("ru") holds. It is read only when readable, writable and longer than 3 bytes.
	 */
	private void loadAliase() {
		freeAliase();
		
		String scd_path = PrefManager.getString(R.string.keymain_catalog);
		String cc_name = scd_path + "AlReader/aliases.utf8.txt";
			
		File scd_f = new File(cc_name);

		if (!scd_f.exists() && AlApp.IS_API >= 14 && AlApp.ourInstance.useLand("ru")) {
			try {
				String cs = PrefManager.getString(R.string.keymain_catalog);
				String f_to = cs + "AlReader";
				AlApp.ourInstance.copyFromAsert2Card1(f_to, "aliases.utf8.txt", null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		FileInputStream ff = null;
		
		if (scd_f.exists() && scd_f.canRead() && scd_f.canWrite() && scd_f.length() > 3) {
			try {
				ff = new FileInputStream(scd_f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (ff != null) {
				aliase1 = new HashMap<String, String>();
				
				StringBuffer sb1 = new StringBuffer();
				StringBuffer sb2 = new StringBuffer();
				sb1.setLength(0);
				sb2.setLength(0);
				
				int read_bytes = 0;
				byte tmpData[] = new byte[4096]; 
				char cch1 = 0;
				// iskey stays true until the first '=' of a line switches input from the key
				// buffer sb1 to the value buffer sb2.
				boolean iskey = true;
				// 2 marks a malformed line, which is skipped up to its end
				int only_point = 0;
				// Bytes are decoded by hand. 0 waits for a lead byte, 1 expects the last byte of a
				// two-byte sequence, 2 and 3 the two trailing bytes of a three-byte one, and 16
				// means cch1 holds a finished character.
				int iUTF8 = 0;
				
				do {
					try {
						read_bytes = ff.read(tmpData); 
					} catch (IOException e) {
						e.printStackTrace();
						read_bytes = 0;
					}
							
					if (read_bytes < 1)
						break;
					
					if (read_bytes < 4096)
						tmpData[read_bytes] = 0x0A;
							
					for (int i = 0; i < read_bytes; i++) {
						char c1 = (char)((char)tmpData[i] & 0xff);
							
						if (iUTF8 == 0) {
							if ((c1 & 0x80) != 0) {
								// A lead byte with bit 0x20 clear starts a two-byte sequence;
								// otherwise three bytes are assumed. For 0xD0 0x95: 0xD0 & 0x1f is
								// 0x10, shifted left 6 gives 0x400, plus 0x95 & 0x3f = 0x15 gives
								// 0x415.
								if ((c1 & 0x20) == 0) {
									iUTF8 = 1;
									cch1 = (char)((c1 & 0x1f) << 6);
									continue;
								} else {
									iUTF8 = 2;
									cch1 = (char)((c1 & 0x1f) << 6);
									continue;
								}
							} else {
								cch1 = c1;
								iUTF8 = 16;
							}
						} else if (iUTF8 == 2) {
							cch1 = (char)((char)(cch1 + (char)(c1 & 0x3f)) << 6);
							iUTF8 = 3;
							continue;
						} else if (iUTF8 == 3) {
							cch1 = (char)(cch1 + (char)(c1 & 0x3f));
							iUTF8 = 16;
						} else if (iUTF8 == 1) {
							cch1 = (char)(cch1 + (char)(c1 & 0x3f));
							iUTF8 = 16;
						}
								
							
						if (iUTF8 == 16) {
							// '=' switches to the value only once and only after a non-empty key;
							// a second '=', or one at the start, marks the line malformed.
							if (cch1 == '=') {
								if (sb1.length() > 0 && iskey && only_point == 0) {
									iskey = false;
								} else {
									only_point = 2;
								}
							} else if (cch1 == 0x0A) {
								if (!iskey && only_point == 0 && sb1.length() > 0 && sb2.length() > 0) {
									String tmp = getUpperStr(sb1.toString().trim());

									String s = sb2.toString().trim();
									String old = aliase1.put(tmp, s);
									if (old != null) {
										Log.d("ALIACE DUBLE \"" + tmp + "\"", old + " > " + s);
									}
								}
								iskey = true;
								only_point = 0;
								sb1.setLength(0);
								sb2.setLength(0);
							} else if (cch1 == 0x20 || cch1 == 0xA0 || cch1 == 0x09) { 
								if (sb1.length() > 0 && iskey && only_point == 0) {
									if (!(sb1.charAt(sb1.length() - 1) == 0x20))
										sb1.append(' ');
								} else if (!iskey && only_point == 0 && sb2.length() > 0) {
									if (!(sb2.charAt(sb2.length() - 1) == 0x20))
										sb2.append(' ');
								} 
							} else if (cch1 == '.' || cch1 == ',') {
								if (sb1.length() > 0 && iskey && only_point == 0) {
									if (!(sb1.charAt(sb1.length() - 1) == ' '))
										sb1.append(' ');
								} else if (!iskey && only_point == 0) {
									sb2.append('.');
								}
							} else if (cch1 >= 0x20 && cch1 != 0xfeff) {					
								if (only_point == 0) {
									if (iskey) {
										if (cch1 == 'Ё' || cch1 == 'ё') 
											sb1.append('Е');
										else
											sb1.append(cch1);
									} else
										sb2.append(cch1);
								}
							}
									
							iUTF8 = 0;
						}
							
					}
					
				} while (true);
				
				try {
					ff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

		
	private void freeAliase() {
		if (aliase1 != null)
			aliase1.clear();
		aliase1 = null;
	}

	/**
	 * Closes the statement and database only for the root call and always returns false, so
	 * callers can return its value as the scan's result.
	 */
	private boolean closeScanDb(boolean isroot) {
		if (isroot) {
			try {
				if (writeStmt != null)
					writeStmt.close();
			} catch (Exception e) {
				Log.e("libwrite", "state error");
			}
			writeStmt = null;
			try {
				if (db != null)
					db.close();
			} catch (Exception e) {
				Log.e("libwrite", "close error");
			}
			db = null;
		}
		return false;
	}
		
	/**
	 * The root call (isroot true) sets up, walks the tree and finalises; nested calls with isroot
	 * false only walk. Setup loads aliases, closes the shared main library, opens the error log,
	 * deletes and recreates catalogAR.db and compiles the insert; any failure there returns false.
	 * A null dirName means the configured library scan path.
	 */
	public boolean scanDirectory(String dirName, boolean isroot, final Task task) {
		if (dirName == null)
			dirName = PrefManager.getLibraryScanPath();
		
		
		if (isroot) {
			try {
				loadAliase();
			} catch (Exception e) {
				e.printStackTrace();
				freeAliase();
			}

			scanRootOnly = dirName.equalsIgnoreCase(File.separator);
			
			readUseParameters();
			
			// The shared library handle is released before its database file is deleted and
			// recreated below.
			if (AlApp.main_library != null) {
				AlApp.main_library.close();
				AlApp.main_library = null;
				System.gc();
			}

			if (report_fmt == null)	
				report_fmt = AlApp.main_resource.getString(R.string.library_reportfmt);		
						
			if (fos == null) {
				String name = PrefManager.getLibraryDBPath() + "/catalogAR.db.error";
				try {
					fos = new FileOutputStream(name);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
				
			countFiles = 0;
			countError = 0;
			countBooks = 0;
			time_scan = System.currentTimeMillis();
					
			// Set back by one interval so the first file already triggers a progress message.
			time_report = time_scan - TIME_REPORT;
			
			try {
				String name = PrefManager.getLibraryDBPath() + "/catalogAR.db";
				File ffff = new File(name);
				// An existing catalogue is deleted, so every root scan fills a fresh empty
				// database; a path that is not writable or not a regular file aborts the scan.
				if (ffff.exists()) {
					if (!ffff.canWrite() || !ffff.isFile()) {
						Log.e("libwrite", "no file or no write permission");
						return false;
					}
					ffff.delete();
				}
				
				db = SQLiteDatabase.openOrCreateDatabase(name, null);

				if (db == null) {
					Log.e("libwrite", "open error");
				   	 return false;
				}
				if (!upgradeSchema()) {
					Log.e("libwrite", "upgrade error");
		   			return false;
				}
				
				if (writeStmt == null) {
					// Placeholder order follows this column list, not the table: 14 is rst, 15
					// file_type, 16 file_size, 17 dt, 18 book_year, and writeResult binds by these
					// numbers.
					writeStmt = db.compileStatement("INSERT INTO listall (lang, ganre, flet_author, author, author_sort, flet_series, series_name, series_name_sort, series_num, flet_title, title, title_sort, file_name, rst, file_type, file_size, dt, book_year) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}

				if (writeStmt == null) {
					Log.e("libwrite", "state create error");
					return false;
				}					
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			countDBWrite = 0;
			numberFiles = 0;
		}
		
		File ff = new File(dirName);
		
		// For a root call this closes the database through closeScanDb; either way the result is
		// false.
		if (!ff.exists() || !ff.isDirectory() || !ff.canRead()) {
			return closeScanDb(isroot);
		}
        
        try {
			// Both the given and the resolved path are checked, so a link pointing into a system
			// area is refused too.
			if (isSystemPath0(ff.getAbsolutePath().toLowerCase()))
				return closeScanDb(isroot);
			if (isSystemPath0(ff.getCanonicalPath().toLowerCase()))
				return closeScanDb(isroot);
			// Links are logged; they are skipped only when the scan starts at the root, and
			// followed otherwise.
			if (isSymlink(ff)) {
	            Log.e("link dir", ff.getAbsolutePath() + "^" + ff.getCanonicalPath());
	            if (scanRootOnly)
	            	return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return closeScanDb(isroot);
		}
        
        // With the .nomedia option, a directory holding that marker is skipped along with its
        // subtree.
        if (useNoMedia && (new File(dirName + "/.nomedia")).exists())
        	return true;
		
		// The filter does all the work and always returns false, so listFiles builds an empty
		// array. Subdirectories recurse depth-first from inside the callback, and hidden names and
		// unreadable entries are ignored.
		ff.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String s) {
						if (s.startsWith("."))
							return false;
						
						File f_n = new File(dir + "/" + s);
						
						if (!f_n.canRead())
							return false;

						if (f_n.isDirectory()) {
							String fn = f_n.getAbsolutePath();
							if (fn != null && 
									!fn.contains("\\tmp\\_d") &&
									!fn.contains("\\tmp\\_net"))
								scanDirectory(fn, false, task);
							return false;
						} 
						
						if (!f_n.isFile()) {
							return false;
						}
						
						String ls = s.toLowerCase();
						File f = f_n;
						
						// Counts every readable regular file, whether or not it turns out to be a
						// book.
						countFiles++;
						
						// Each message moves the threshold by a fixed TIME_REPORT rather than to
						// the current time, so after a slow file several files in a row may
						// report.
						if (task != null && System.currentTimeMillis() - time_report > 800) {
							time_report += TIME_REPORT;
							task.updText(String.format(report_fmt, countBooks, countFiles,
									(System.currentTimeMillis() - time_scan) / 1000));
						}

						// Dispatch by extension. .pdb reaches the MOBI branch first, so
						// isValidOtherExt's .pdb never applies here. Every branch re-points the
						// shared ActiveFile and scans with isUpdate true, so writeResult stores
						// the book.
						if (ls.endsWith(".zip") || ls.endsWith(".fbz")) {
							Log.e("zip", f.getAbsolutePath());
							
						  	if (ActiveFile == null)
						  		ActiveFile = new FBypass(f.getAbsolutePath(), null);	
						  	else
						  		ActiveFile.resetNewFile(f.getAbsolutePath(), null, null);
						  	
						  	scanFileZIP(ActiveFile, null, false);
							
						} else if (ls.endsWith(".fb2")) {
							if (ActiveFile == null) {
								ActiveFile = new FBypass(f.getAbsolutePath(), null);
							} else
								ActiveFile.resetNewFile(f.getAbsolutePath(), null, null);
							Log.e("fb2", f.getAbsolutePath());
							scanFileFB2(ActiveFile, false, true);
						  
						} else if (ls.endsWith(".fb3")) {
							if (ActiveFile == null) {
								ActiveFile = new FBypass(f.getAbsolutePath(), null);
							} else
								ActiveFile.resetNewFile(f.getAbsolutePath(), null, null);
							Log.e("fb3", f.getAbsolutePath());
							scanFileFB3(ActiveFile, false, true);
						  
						} else if (ls.endsWith(".epub")) {
							if (ActiveFile == null) {
								ActiveFile = new FBypass(f.getAbsolutePath(), null);
							} else
								ActiveFile.resetNewFile(f.getAbsolutePath(), null, null);
							Log.e("epub", f.getAbsolutePath());
							scanFileEPUB(ActiveFile, false, true);
						  
						} else if (ls.endsWith(".mobi") || ls.endsWith(".azw") ||
								   ls.endsWith(".azw3") || ls.endsWith(".prc") || ls.endsWith(".pdb")) {
							
							if (ActiveFile == null) {
								ActiveFile = new FBypass(f.getAbsolutePath(), null);
							} else
								ActiveFile.resetNewFile(f.getAbsolutePath(), null, null);
							Log.e("mobi", f.getAbsolutePath());
							scanFileMOBI(ActiveFile, false, true);
							
						} else {
							if (isValidOtherExt(ls)) {
								if (ActiveFile == null) {
									ActiveFile = new FBypass(f.getAbsolutePath(), null);
								} else
									ActiveFile.resetNewFile(f.getAbsolutePath(), null, null);
								Log.e("other", f.getAbsolutePath());
								scanFileOther(ActiveFile, false, true);
									
							}
						}
					  	
				return false;
            }
		});
		
		
		// Finalisation: commit the last batch, build the indexes, then close the statement,
		// database and error log in that order.
		if (isroot) {
			if (ActiveFile != null)
				ActiveFile.closeFile();
			try {
				if (db != null && db.inTransaction()) {
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			} catch (Exception e) {
				Log.e("libwrite", "transact error");
			}
			
			try {
				db.beginTransaction();
				createIndex();
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				Log.e("libwrite", "index error");
			}
			
			try {
				writeStmt.close();
				writeStmt = null;
			} catch (Exception e) {
				Log.e("libwrite", "state error");
			}
			
			try {
				db.close();
				db = null;
			} catch (Exception e) {
				Log.e("libwrite", "close error");
			}
			
			
			// From here on time_scan holds the elapsed milliseconds instead of the start time.
			time_scan = System.currentTimeMillis() - time_scan;
			
			Log.e("end scan", toString());
			
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			freeAliase();
		}
		
		
		
		return true;
	}
		
	/**
	 * Format books/files/errors/seconds/books-per-second; the +1 keeps the rate finite at 0 ms.
	 * Example: 500 books, 800 files and 3 errors in 9999 ms give 500/800/3/9/50.0.
	 */
	@Override
	public String toString() {
		
		return 	Integer.toString(countBooks) + "/" + Integer.toString(countFiles) + "/" + Integer.toString(countError) + "/" +
				Long.toString((long)((float)time_scan / 1000)) + "/" + 
				Float.toString((float)(1000.0f * countBooks) / (time_scan + 1));
	}
		
	/**
	 * Only meaningful after a root scan, when time_scan holds the elapsed milliseconds.
	 */
	public String getResultStr() {
		return String.format(AlApp.main_resource.getString(R.string.library_reportfmt), countBooks, countFiles, (long)((float)time_scan / 1000));
	}

	/**
	 * Recognises text, web, office, TCR, PDB and RTF names by suffix; bit 0x40 of the custom3
	 * option turns them all off.
	 */
	public static final boolean isValidOtherExt(String ext) {
		
		if ((PrefManager.getInt(R.string.keyoptuser_custom3) & 0x40) != 0)
			return false;
		
		return		(ext.endsWith(".txt")  ||
				  	 ext.endsWith(".html") ||
				  	 ext.endsWith(".shtml") ||
				  	 ext.endsWith(".htm") ||

				  	 ext.endsWith(".odt") ||
				  	 ext.endsWith(".doc") ||

				 	 ext.endsWith(".sxw") ||
				 	 ext.endsWith(".docx") ||
				 	 ext.endsWith(".docm") ||

				 	 ext.endsWith(".tcr") ||
				 	 ext.endsWith(".pdb") ||
				 	 ext.endsWith(".rtf"))
				;
	}
	
	/**
	 * Walks the entries that FZip.isZIPFile lists into ff, but only when it returns 3; otherwise
	 * nothing is scanned. With fileEntry null every supported entry is scanned and written, and
	 * nested archives recurse. With fileEntry set, the first matching entry is scanned with
	 * isUpdate false and the method returns. The result is always true.
	 */
	public boolean scanFileZIP(AlFiles f, String fileEntry, boolean isUpdate) {
		
		ArrayList<AlFileList> ff = new ArrayList<AlFileList>();
		
		boolean result = true;
		
		int zip_reopen = FZip.isZIPFile(null, f, ff, ".zip");
		
		if (zip_reopen == 3) {
				
			for (int ii = 0; ii < ff.size(); ii++) {
				String fname = ff.get(ii).fName.toLowerCase(); 
				
				if (fname.endsWith(".zip") || fname.endsWith(".fbz")) {
				  	
					FZip f1 = new FZip(ff.get(ii).fName, f, ff);
					Log.e("zip", f.getFullName() + ":" + ff.get(ii).fName);
										
					if (fileEntry == null) {
					  	scanFileZIP(f1, fileEntry, false);
					} else {
					  	String str = f.getFullName() + ":" + ff.get(ii).fName; 
					  	// A filter that extends this entry's name, such as the name plus ":c.fb2",
					  	// also matches, so the search descends into the nested archive and then
					  	// returns.
					  	if (fileEntry.startsWith(str) || str.startsWith(fileEntry)) {
					  		scanFileZIP(f1, fileEntry, isUpdate);
					  		
					  		return true;
					  	} else
					  		Log.e("zip skip", f.getFullName() + ":" + ff.get(ii).fName);
					}
				} else if (fname.endsWith(".fb2")) {
					FZip f1 = new FZip(ff.get(ii).fName, f, ff);

					if (fileEntry == null) {
						Log.e("fb2", f.getFullName() + ":" + ff.get(ii).fName);
						scanFileFB2(f1, false, true);
					} else {
					  	String str = f.getFullName() + ":" + ff.get(ii).fName; 
					  	// FB2 entries match on an equal name or on a filter that is a prefix of
					  	// the name, so a filter naming only the archive matches its first FB2
					  	// entry.
					  	if (fileEntry.contentEquals(str) || str.startsWith(fileEntry)) {
					  		scanFileFB2(f1, isUpdate, false);
					  		return true;
					  	} else
					  		Log.e("fb2 skip", f.getFullName() + ":" + ff.get(ii).fName);
					}
				} else if (fname.endsWith(".fb3")) {
					FZip f1 = new FZip(ff.get(ii).fName, f, ff);
				    if (fileEntry == null) {
						Log.e("fb3", f.getFullName() + ":" + ff.get(ii).fName);
						scanFileFB3(f1, false, true);
					} else {
					  	String str = f.getFullName() + ":" + ff.get(ii).fName; 
					  	if (fileEntry.contentEquals(str) || str.startsWith(fileEntry)) {
					  		scanFileFB3(f1, isUpdate, false);
					  		return true;
					  	} else
					  		Log.e("fb3 skip", f.getFullName() + ":" + ff.get(ii).fName);
					}
				} else if (fname.endsWith(".epub")) {
					FZip f1 = new FZip(ff.get(ii).fName, f, ff);
					if (fileEntry == null) {
						Log.e("fb2", f.getFullName() + ":" + ff.get(ii).fName);
						scanFileEPUB(f1, false, true);
					} else {
					  	String str = f.getFullName() + ":" + ff.get(ii).fName; 
					  	if (fileEntry.startsWith(str) || str.startsWith(fileEntry)) {
					  		scanFileEPUB(f1, isUpdate, false);
					  		return true;
					  	} else
					  		Log.e("epub skip", f.getFullName() + ":" + ff.get(ii).fName);
					}
				} else if (fname.endsWith(".mobi") || fname.endsWith(".azw") || fname.endsWith(".azw2") || fname.endsWith(".prc") || fname.endsWith(".pdb")) {
					FZip f1 = new FZip(ff.get(ii).fName, f, ff);
					// Inside archives a MOBI-family entry is scanned only when FPDB.isPDBFile
					// returns 10, the same test scanFileMOBI applies.
					if (FPDB.isPDBFile(null, f1, ff, ".azw") == 10) {
						if (fileEntry == null) {
							Log.e("mobi", f.getFullName() + ":" + ff.get(ii).fName);
							scanFileMOBI(f1, false, true);
						} else {
						  	String str = f.getFullName() + ":" + ff.get(ii).fName; 
						  	if (fileEntry.startsWith(str) || str.startsWith(fileEntry)) {
						  		scanFileMOBI(f1, isUpdate, false);
						  		return true;
						  	} else
						  		Log.e("mobi skip", f.getFullName() + ":" + ff.get(ii).fName);
						}
					}
				} else if (isValidOtherExt(fname)) {
					FZip f1 = new FZip(ff.get(ii).fName, f, ff);
					if (fileEntry == null) {
						Log.e("other", f.getFullName() + ":" + ff.get(ii).fName);
						scanFileOther(f1, false, true);
						
					} else {
					  	String str = f.getFullName() + ":" + ff.get(ii).fName; 
					  	if (fileEntry.contentEquals(str) || str.startsWith(fileEntry)) {
					  		scanFileOther(f1, isUpdate, false);
					  		return true;
					  	} else
					  		Log.e("other skip", f.getFullName() + ":" + ff.get(ii).fName);
					}
				}
			}
		} else
			result = true;
		
		return result;
	}

	
	/**
	 * Returns false without counting an error when FPDB.isPDBFile does not return 10; otherwise
	 * wraps the file in FMOBI and scans it. A zero-size file counts as an error but is still
	 * passed to writeResult, which decides by the scanner's isReady flag.
	 */
	public boolean scanFileMOBI(AlFiles f, boolean internal, boolean isUpdate) {
		ArrayList<AlFileList> ff = new ArrayList<AlFileList>();
		
		int zip_reopen = FPDB.isPDBFile(null, f, ff, ".azw");
		
		if (zip_reopen != 10)
			return false;
		
		FMOBI pdb = new FMOBI(f.getFullName(), f, ff);

		ActiveFormat = mobi_scaner;
		ActiveFormat.reset(pdb, usePublishSeries);
		
		if (f.getSize() > 0) {
			ActiveFormat.openFormat(internal);
			if (isUpdate) writeResult();
		} else {
			countError++;
			if (isUpdate) writeResult();
		}
				
		return true;
	}
	
	/**
	 * Scans the file directly with the generic scanner; always returns true.
	 */
	public boolean scanFileOther(AlFiles f, boolean internal, boolean isUpdate) {
		
		ActiveFormat = other_scaner;
		ActiveFormat.reset(f, usePublishSeries);
		
		if (f.getSize() > 0) {
			ActiveFormat.openFormat(internal);
			if (isUpdate) writeResult();
		} else {
			countError++;
			if (isUpdate) writeResult();
		}
				
		return true;
	}
	
	/**
	 * Needs FZip.isZIPFile to return 17, otherwise it counts an error; the book is read through
	 * /fb3/body.xml inside the archive.
	 */
	public boolean scanFileFB3(AlFiles f, boolean internal, boolean isUpdate) {
		ArrayList<AlFileList> ff = new ArrayList<AlFileList>();
		
		int zip_reopen = FZip.isZIPFile(null, f, ff, ".fb3");
		
		if (zip_reopen != 17) {
			countError++;
			return true;
		}
		
		FZip z = new FZip("/fb3/body.xml", f, ff);
		FFB3 fb3 = new FFB3("/fb3/body.xml", z, ff, true);
		
		ActiveFormat = fb3_scaner;
		ActiveFormat.reset(fb3, usePublishSeries);
		
		if (f.getSize() > 0) {
			ActiveFormat.openFormat(internal);
			if (isUpdate) writeResult();
		} else {
			countError++;
			if (isUpdate) writeResult();
		}
				
		return true;
	}

	/**
	 * Needs isZIPFile to return 6, otherwise it counts an error. FEPUB starts from
	 * META-INF/container.xml, and the entry reader z is then re-pointed at the name getFileContent
	 * returns, before scanning.
	 */
	public boolean scanFileEPUB(AlFiles f, boolean internal, boolean isUpdate) {
		ArrayList<AlFileList> ff = new ArrayList<AlFileList>();
		
		int zip_reopen = FZip.isZIPFile(null, f, ff, ".epub");
		
		if (zip_reopen != 6) {
			countError++;
			return true;
		}
		
		FZip z = new FZip("/META-INF/container.xml", f, ff);
		FEPUB fepub = new FEPUB("/META-INF/container.xml", z, ff, true);
		
		z.setRealFileName(fepub.getFileContent());
		
		ActiveFormat = epub_scaner;
		ActiveFormat.reset(fepub, usePublishSeries);
		
		if (f.getSize() > 0) {
			ActiveFormat.openFormat(internal);
			if (isUpdate) writeResult();
		} else {
			countError++;
			if (isUpdate) writeResult();
		}
				
		return true;
	}
	
	
	/**
	 * Opens the file only if it has content and UFB2.isFB2 accepts it; otherwise counts an error.
	 */
	public boolean scanFileFB2(AlFiles f, boolean internal, boolean isUpdate) {
		ActiveFormat = fb2_scaner;
		ActiveFormat.reset(f, usePublishSeries);
		
		if (f.getSize() > 0 && UFB2.isFB2(f)) {
			ActiveFormat.openFormat(internal);
			if (isUpdate) writeResult();
		} else {
			countError++;
			if (isUpdate) writeResult();
		}
				
		return true;
	}
	
	
	/**
	 * Encodes str to UTF-8 in writeData, first measuring it and replacing the buffer when the
	 * needed length reaches writeLen; write errors are printed and otherwise ignored.
	 */
	private void writeLog(String str) {
		int len_new = AlCodeConvert.char2utf8_test(str.toCharArray(), str.length());
		if (len_new >= writeLen) {
			writeLen = len_new;
			writeData = new byte[writeLen];
		}
		
		len_new = AlCodeConvert.char2utf8(str.toCharArray(), str.length(), writeData);
		
		if (len_new > 0) {
  	    	try {
  	    		fos.write(writeData, 0, len_new);
  	    	} catch (IOException e) {
  	    		e.printStackTrace();
  	    	}
		}
	}

	/**
	 * Scratch buffer shared by the three static string helpers; each clears it first and returns a
	 * new String, so results stay valid, but the helpers must not run concurrently.
	 */
	private static StringBuilder sdst = new StringBuilder();

	/**
	 * Upper-cases only characters AlSymbols treats as letters; digits and punctuation pass
	 * unchanged.
	 */
	public static String getUpperStr(String src) {
		 sdst.setLength(0);
		 for (int i = 0; i < src.length(); i++) {
			 char ch1 = src.charAt(i);
			 if (AlSymbols.isLetter(ch1))
				 sdst.append(Character.toUpperCase(ch1));
			 else
				 sdst.append(ch1);
		 }
		 return sdst.toString();
	}

	/**
	 * Builds the alias lookup key. Letters are upper-cased with Ё and ё written as Е, runs of
	 * space, no-break space, tab, '.', ',' and '=' shrink to one space, leading and trailing ones
	 * are dropped, and control characters are removed. Example: "Smith, J." becomes "SMITH J".
	 */
	public static String getAuthorUpperStr(String src) {
		sdst.setLength(0);
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			if (AlSymbols.isLetter(ch)){
				if (ch == 'Ё' || ch == 'ё') {
					sdst.append((char)1045);
				} else
					sdst.append(Character.toUpperCase(ch));
			} else {
				if ( ch == ' ' || ch == 0xa0 || ch == 0x9 || ch == '.' || ch == ',' || ch == '=') {
					if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) != ' ')
						sdst.append(' ');
				} else if (ch >= 0x20) { 
					sdst.append(ch);
				} 
			}
		}
		if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) == ' ')
			sdst.deleteCharAt(sdst.length() - 1);
		return sdst.toString();
	}

	
	
	/**
	 * Makes a sort key: letters are upper-cased, digits kept, and each run of other characters
	 * becomes one '!', with none at the start. With noarticle a leading A, AN or THE followed by
	 * '!' is removed, so "The Cat" gives THE!CAT and then CAT. An empty result becomes U+FFFD, so
	 * the key is never empty.
	 */
	public static String getDBStr(String src, boolean noarticle) {
		sdst.setLength(0);
		
		for (int i = 0; i < src.length(); i++) {
			char ch1 = src.charAt(i);

			if (AlSymbols.isLetter(ch1)) {
				sdst.append(Character.toUpperCase(ch1));
			} else if (AlSymbols.isDigit(ch1)) {
				sdst.append(ch1);
			} else {
				if (sdst.length() > 0 && sdst.charAt(sdst.length() - 1) != '!')
					sdst.append('!');
			}
		}
		
		if (noarticle) {
			int real_len = sdst.length();
			
			// The length decides which articles fit with their '!' and at least one following
			// character: 3 allows A!x, 4 also AN!x, and THE! is tried only from length 5.
			switch (real_len) {
			case 0:
			case 1:
			case 2:
				break;
			case 3: //A
				if (sdst.charAt(0) == 'A') {
					if (sdst.charAt(1) == '!')
						sdst.delete(0, 2);
				}
				break;
			case 4: //AN
				if (sdst.charAt(0) == 'A') {
					if (sdst.charAt(1) == '!')
						sdst.delete(0, 2);
					else if (sdst.charAt(1) == 'N' && sdst.charAt(2) == '!')
						sdst.delete(0, 3);
				}
				break;
			default:
				if (sdst.charAt(0) == 'A') { //AN
					if (sdst.charAt(1) == '!')
						sdst.delete(0, 2);
					else if (sdst.charAt(1) == 'N' && sdst.charAt(2) == '!')
						sdst.delete(0, 3);
				} else if (sdst.charAt(0) == 'T') { // THE
					if (sdst.charAt(1) == 'H' && sdst.charAt(2) == 'E' && sdst.charAt(3) == '!')
						sdst.delete(0, 4);
				}
				break;
			}
		}
		
		if (sdst.length() == 0)
			sdst.append((char)0xfffd);
		
		return sdst.toString();
	}
	
	/**
	 * Takes the first letter or digit of src, or 42 when there is none, and packs it as code |
	 * sortKey << 16, so ordering the column orders first by sort key. Example: B (66) has no table
	 * entry, so its sort key is 66, giving 66 + 66 × 65536 = 4325442.
	 */
	private long getFLet(String src) {
		int i = 0;
		long result_let = 42;
		
		do {
			if (i < src.length()) {
				if (AlSymbols.isLetterOrDigit(src.charAt(i)))
					result_let = src.charAt(i);
				else {
					i++;
					continue;
				}
			}
			break;
		} while (true);

		return result_let | (getFLetSort(result_let) << 16);
	}

	private HashMap<Integer, Integer> fletSort = null;
	private boolean fletSort_init = false;
	
		/**
		 * The table is built once per option read. 42 maps to 131072 and each digit to 65536 +
		 * code, so both sort after other characters, whose key is their own code. With
		 * useCirillicUp, Cyrillic capitals get negative keys from -590 to -270, spaced to fit
		 * other Cyrillic letters between: 1043 → -560, 1168 → -555, 1027 → -553, 1044 → -550. For
		 * 1040 the packed value is 1040 | (-590 << 16) = -38665200.
		 */
		private long getFLetSort(long code) {
			if (!fletSort_init) {
				fletSort = new HashMap<Integer, Integer>();
				
				final int DEFLOAD = 131072;
				fletSort.put((int) 42, DEFLOAD);
				for (int i = 32; i < 0xffff; i++)
					if (AlSymbols.isDigit((char) i))
						fletSort.put((int) i, 65536 + i);
				
				if (useCirillicUp) {
					int ii = -590;
	
					fletSort.put(1040, ii);
					fletSort.put(1041, ii += 10);
					fletSort.put(1042, ii += 10);
					fletSort.put(1043, ii += 10);
					fletSort.put(1168, ii += 5); // GHE+UP
					fletSort.put(1027, ii += 2); // GJE
					fletSort.put(1044, ii += 3);
					fletSort.put(1026, ii += 5); // DJE
					fletSort.put(1045, ii += 5);
					fletSort.put(1028, ii += 5); // IE_UKR
					fletSort.put(1025, ii += 5);
					fletSort.put(1046, ii += 10);
					fletSort.put(1047, ii += 10);
					fletSort.put(1048, ii += 10);
					fletSort.put(1030, ii += 4);
					fletSort.put(1031, ii += 3);
					fletSort.put(1049, ii += 3);
					fletSort.put(1050, ii += 10);
					fletSort.put(1051, ii += 10);
					fletSort.put(1033, ii += 5); //LJE
					fletSort.put(1052, ii += 5);
					fletSort.put(1053, ii += 10);
					fletSort.put(1034, ii += 5); //NJE
					fletSort.put(1054, ii += 5);
					fletSort.put(1055, ii += 10);
					fletSort.put(1056, ii += 10);
					fletSort.put(1057, ii += 10);
					fletSort.put(1058, ii += 10);
					fletSort.put(1035, ii += 5); //TSHE
					fletSort.put(1059, ii += 5); //U
					fletSort.put(1038, ii += 5); //SHORT U
					fletSort.put(1060, ii += 5);
					fletSort.put(1061, ii += 10);
					fletSort.put(1062, ii += 10);
					fletSort.put(1063, ii += 10);
					fletSort.put(1039, ii += 5); //DZHE
					fletSort.put(1064, ii += 5);
					fletSort.put(1065, ii += 10);
					fletSort.put(1066, ii += 10);
					fletSort.put(1067, ii += 10);
					fletSort.put(1068, ii += 10);
					fletSort.put(1069, ii += 10);
					fletSort.put(1070, ii += 10);
					fletSort.put(1071, ii += 10);
				}
				
			}
			
			fletSort_init = true;
				
			Integer opt = fletSort.get((int)code);
			if (opt == null)
				return code;
			else
				return opt;
		}
	

	/**
	 * A ready scanner of a listed type counts as a book and is inserted; a ready scanner of any
	 * other type is dropped; a scanner that is not ready counts an error and is logged. Once
	 * countDBWrite reaches MAXDBWRITE the open transaction is committed, and a new one begins
	 * whenever the counter is 0.
	 */
	private void writeResult() {
		if (ActiveFormat.isReady) {
			
			if (ActiveFormat.ident == TYPE_FB3)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_FB2)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_EPUB)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_MOBI)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_OTHER)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_TEXT)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_OFFICE)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_WEB)
				countBooks++;
			else if (ActiveFormat.ident == TYPE_TCR)
				countBooks++;
			else
				return;
			
			if (countDBWrite >= MAXDBWRITE) {
				db.setTransactionSuccessful();
				db.endTransaction();
				countDBWrite = 0;
			}
			
			if (countDBWrite == 0)
				db.beginTransaction();				
			
			// applyScan returns a bit set; bits 0x01, 0x02, 0x04 and 0x40000 are logged as Author,
			// Title, Cover and Genre, and the book is still written.
			int err = ActiveFormat.applyScan();
			
			if (err != 0) {
				writeLog(String.format("\r\nError: \"%s\"\r\n", ActiveFormat.getFullName()));
			  		if ((err & 0x01) != 0)
			  			writeLog(" Author");
			  		if ((err & 0x02) != 0)
			  			writeLog(" Title");
			  		if ((err & 0x04) != 0)
			  			writeLog(" Cover");
			  		if ((err & 0x40000) != 0)
			  			writeLog(" Genre");
			}
							
			try {
				String lang = ActiveFormat.book_lang.toUpperCase();
				int ganre = ActiveFormat.book_genres0;
				String dbTitle = useUpperCase ? getUpperStr(ActiveFormat.book_title) : ActiveFormat.book_title;
				String dbTitle_sort = getDBStr(dbTitle, useNoENArticle);
				long flet_title = getFLet(dbTitle_sort);
				
				String fbFile = ActiveFormat.getFullName();
				
				// precover carries the running book number into the rst column, negated when a
				// cover was found; e.g. the 7th book with a cover gets -7.
				numberFiles++;
					int precover = numberFiles; 
					if (ActiveFormat.book_cover != null)
						precover = -precover;
					
				long last_modified = ActiveFormat.getLastModifed();
				int file_type = ActiveFormat.ident;
				
				// Size is taken one reader level up for MOBI and two for FB3 and EPUB, matching
				// how many readers scanFileMOBI, scanFileFB3 and scanFileEPUB stack on the scanned
				// file.
				int file_size = 0;
				switch (ActiveFormat.ident) {
					case TYPE_MOBI:
						file_size = ActiveFormat.aFiles.getParent().getSize();
						break;
					case TYPE_FB3:
						file_size = ActiveFormat.aFiles.getParent().getParent().getSize();
						break;
					case TYPE_EPUB:
						file_size = ActiveFormat.aFiles.getParent().getParent().getSize();
						break;
					default:
						file_size = ActiveFormat.aFiles.getSize();
						break;
				
				}
								
				// Each author is normalised and, when aliases are loaded, looked up by
				// getAuthorUpperStr; an unknown name is kept. An alias of "-" drops the author,
				// except the first such author of the book, which is written as AlScan.NOT_VALUE.
				boolean first = true;
			  	for (int i = 0; i < ActiveFormat.book_authors0.size(); i++) { 
			  		String fl = APIWrap.getNormalizeUnicode(ActiveFormat.book_authors0.get(i));
			  		String dbAuthor;
			  		String wrFl;
			  		String dataString1;
			  		
			  		if (aliase1 != null) {
			  			String tmp = getAuthorUpperStr(fl);
			  			
			  			dataString1 = aliase1.get(tmp);								
						if (dataString1 != null) {
							if (dataString1.contentEquals(VALUE_FOR_DELETE)) {
								if (!first) {
									countDBWrite++;
									continue;
								} else {
									dataString1 = AlScan.NOT_VALUE;
									first = false;
								}
							} else if (useUpperCase)
								dataString1 = getUpperStr(dataString1);								
							
						} else {
							dataString1 = fl;
							if (useUpperCase)
								dataString1 = getUpperStr(dataString1);								
						}
				  		
			  			wrFl = dataString1;
			  		} else {
				  		wrFl = fl;
				  		if (useUpperCase)
				  			wrFl = getUpperStr(wrFl);								
			  		}
			  		
			  		dbAuthor = getDBStr(wrFl, false);
			  		long authorFLet = getFLet(dbAuthor);
			  		
			  		// One row per author and series pair: 2 authors and 3 series give 6 inserts
			  		// and raise countDBWrite by 6. All 18 parameters are bound again after
			  		// clearBindings.
			  		for (int j = 0; j < ActiveFormat.book_series.size(); j++) {
				    	writeStmt.clearBindings();
				    	writeStmt.bindString(1, lang);
						writeStmt.bindLong(2, ganre);
				    	writeStmt.bindLong(10, flet_title);
				    	writeStmt.bindString(11, dbTitle);
				    	writeStmt.bindString(12, dbTitle_sort);
				    	writeStmt.bindString(13, fbFile);
				    	writeStmt.bindLong(14, precover);
				    	writeStmt.bindLong(15, file_type);
				    	writeStmt.bindLong(17, last_modified);
				    	writeStmt.bindLong(18, ActiveFormat.book_year);
				    	writeStmt.bindLong(16, file_size);
				    	writeStmt.bindLong(3, authorFLet);
				    	writeStmt.bindString(4, wrFl);
				    	writeStmt.bindString(5, dbAuthor);
				    	String ss1, ss2;
				    	if (useUpperCase) {
				    		ss1 = getUpperStr(ActiveFormat.book_series.get(j).Name);
				    	} else
				    		ss1 = ActiveFormat.book_series.get(j).Name;
				    	ss2 = getDBStr(ss1, useNoENArticle);
				    	writeStmt.bindLong(6, getFLet(ss2));
				    	writeStmt.bindString(7, ss1);
				    	writeStmt.bindString(8, ss2);
				    	writeStmt.bindDouble(9, ActiveFormat.book_series.get(j).Num);
				    	writeStmt.executeInsert();
				    	countDBWrite++;
			  		}					    	
			  	}
			} catch (Exception e) {
		  		e.printStackTrace();
			}			  
			
		} else {
			countError++;
			
			writeLog(String.format("\r\nError scan: %s", ActiveFormat.getFullName()));
		}
		
		
		
	}
		
}
