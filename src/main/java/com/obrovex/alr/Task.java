/*
 * Runs one of several reader, library, backup and network jobs on an AsyncTask worker thread,
 * chosen by the integer code given to the constructor. The caller creates a Task with one of the
 * TASK_ constants, optionally attaches an IProgressTracker and calls execute with string arguments
 * whose meaning depends on the code. doInBackground dispatches on mState, worker code can report
 * text through updText, and onPostExecute stores the Boolean result and notifies the tracker. A
 * tracker attached after completion is told at once, so a screen can reattach to a task that
 * finished while it was gone.
 */
package com.obrovex.alr;

import android.os.AsyncTask;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlMarker;

import java.io.File;

public final class Task extends AsyncTask<String, String, Boolean> {

	/**
	 * The first eight codes are written as octal literals, which is harmless because each is below
	 * 8 and so equals its decimal value.
	 */
	public static final int TASK_TEST						= 00;
	public static final int TASK_LOADBOOK					= 01;
	public static final int TASK_LOADLASTBOOK				= 02;
	public static final int TASK_FIND						= 03;
	public static final int TASK_FINDNEXT					= 04;
	public static final int TASK_CREATEDEBUG				= 05;
	public static final int TASK_CHANGECP					= 06;
	public static final int TASK_BACKUP_SAVE_ALL			= 07;
	public static final int TASK_BACKUP_LOAD_ALL			= 8;
	public static final int TASK_BACKUP_DEFAULT_ALL			= 9;
	public static final int TASK_BACKUP_SAVE_PROFILE		= 10;
	public static final int TASK_BACKUP_LOAD_PROFILE		= 11;
	public static final int TASK_BACKUP_DEFAULT_PROFILE		= 12;
	public static final int TASK_BACKUP_SAVE_STYLE			= 13;
	public static final int TASK_BACKUP_LOAD_STYLE			= 14;
	public static final int TASK_BACKUP_DEFAULT_STYLE		= 15;
	public static final int TASK_SAVETXT					= 16;
	public static final int TASK_SAVEHTML					= 17;
	public static final int TASK_SAVEEDIT					= 18;
	public static final int TASK_UNPACK						= 19;
	public static final int TASK_RECENT_DELETEDELETED		= 20;
	public static final int TASK_SAVECITE					= 21;
	public static final int TASK_SAVEBOOKMARK				= 22;
	public static final int TASK_SCANZIP					= 23;
	public static final int TASK_BOOKMARK_DELETEALL0		= 24;
	public static final int TASK_BOOKMARK_EXPORT			= 25;
	public static final int TASK_RECENT_DELETEALL			= 26;
	public static final int TASK_SCAN_ALL					= 27;
	public static final int TASK_SCAN_DIR					= 28;
	public static final int TASK_SCAN_FILE					= 29;
	public static final int TASK_ADD_FAVOR					= 30;
	public static final int TASK_FAVOR_DELETEALL			= 31;
	public static final int TASK_FAVOR_DELETEDELETED		= 32;

	public static final int TASK_SYNCPOSITION1				= 33;

    public static final int TASK_LIB00						= 34;
    public static final int TASK_LIB01						= 35;
    public static final int TASK_LIB02						= 36;
    public static final int TASK_LIB03						= 37;
    public static final int TASK_LIB04						= 38;
    public static final int TASK_LIB11						= 39;
    public static final int TASK_LIB12						= 40;
    public static final int TASK_LIB13						= 41;
    public static final int TASK_LIB21						= 42;
    public static final int TASK_LIB22						= 43;

    public static final int TASK_CHANGETUNE					= 44;
    public static final int TASK_NETLIBREAD					= 45;
    public static final int TASK_NETLIBDOWNLOADANDREAD		= 46;
    public static final int TASK_NETLIBDOWNLOAD				= 48;
    public static final int TASK_NETLIB_COVER				= 49;

    public static final int TASK_HISTORY_DELETEDELETED		= 50;

	/**
	 * Used both as the initial progress message and as the text sent to trackers when a task's
	 * progress text is not shown.
	 */
	private static final String emptyStr = "";
	
	/**
	 * Last text seen by onProgressUpdate, so repeated identical updates are dropped; it starts
	 * empty, so an initial empty update is ignored.
	 */
	private String mProgressMessage;
	
	/**
	 * Attached tracker, or null; cleared on cancel and after completion so the task does not keep
	 * a finished screen alive.
	 */
	private IProgressTracker mProgressTracker;
	public final int mState;

	public int getState() {
		return mState;
	}
	
	/**
	 * Null until onPostExecute runs, which is how setProgressTracker tells whether the task has
	 * already finished.
	 */
	private Boolean mResult;
	/**
	 * Returns false both for a failed task and for one that has not completed yet.
	 */
	public boolean getResult() {
		return mResult != null ? mResult : false;
	}

	public Task(int _state) {
		mState = _state;
		mProgressMessage = emptyStr;
	}
	
	/**
	 * Sends an empty progress tick right away and, if the result is already stored, onComplete as
	 * well. Passing null detaches the tracker without any callback.
	 */
	public void setProgressTracker(IProgressTracker pr) {
		mProgressTracker = pr;
		
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(emptyStr);
			if (mResult != null) {
				mProgressTracker.onComplete();
			}
		}
	}

	@Override
	protected void onCancelled() {
		mProgressTracker = null;
	}

	@Override
	protected void onProgressUpdate(String... value) {

		if (mProgressMessage.equals(value[0]))
			return;
		
		mProgressMessage = value[0];
		
		if (mProgressTracker != null) {
			if ((mState == Task.TASK_SCAN_ALL) || (mState == Task.TASK_NETLIBDOWNLOADANDREAD) || (mState == Task.TASK_NETLIBDOWNLOAD))
				mProgressTracker.onProgress(value[0]);
			else
				mProgressTracker.onProgress(emptyStr);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mResult = result;
        if (mProgressTracker != null) {
			mProgressTracker.onComplete();
		}
		mProgressTracker = null;
	}

    @Override
    protected Boolean doInBackground(String... value) {
        switch (mState) {
		case TASK_TEST:
			break;

		case TASK_SYNCPOSITION1:
			AlApp.ourInstance.readSyncNet1();
			break;

		case TASK_LOADBOOK:
			if (AlApp.ourInstance.lockBook(true))
				try {
					AlApp.ourInstance.openBook01(value[0], -2, 0);
					AlApp.ourInstance.clearTmpFiles();
				}finally {
					AlApp.ourInstance.unlockBook();
				}
			break;
		// value[0] must be a decimal integer string; Integer.valueOf throws NumberFormatException
		// otherwise. The book is reopened with that number as the second openBook01 argument and 0
		// as the third.
		case TASK_CHANGECP:
			if (AlApp.ourInstance.lockBook(true))
				try {
					int id = AlApp.main_DB.getLastBookID();
					if (id != -1) {
						DBBookInfo fileInfo = AlApp.main_DB.getBookInfo1(id);
						AlApp.ourInstance.openBook01(fileInfo.fullName, Integer.valueOf(value[0]), 0);
					}
				}finally {
					AlApp.ourInstance.unlockBook();
				}
			break;
		// Keeps the stored code page and passes the parsed value[0] as the third openBook01
		// argument.
		case TASK_CHANGETUNE:
			if (AlApp.ourInstance.lockBook(true))
				try {
					int id = AlApp.main_DB.getLastBookID();
					if (id != -1) {
						DBBookInfo fileInfo = AlApp.main_DB.getBookInfo1(id);
						AlApp.ourInstance.openBook01(fileInfo.fullName, fileInfo.code_page, Integer.valueOf(value[0]));
					}
				}finally {
					AlApp.ourInstance.unlockBook();
				}
			break;
		// With no recent entry, a readme zip is copied from the assets into the catalog's Books
		// folder, using the Russian variant when useLand("ru") is true. It is opened only if the
		// file exists afterwards, so a failed copy leaves nothing opened.
		case TASK_LOADLASTBOOK:
			if (AlApp.ourInstance.lockBook(true))
				try {
					int id;
					id = AlApp.main_DB.getLastBookID();
					if (id != -1) {
						DBBookInfo fileInfo = AlApp.main_DB.getBookInfo1(id);
						AlApp.ourInstance.openBook01(fileInfo.fullName, -2, 0);
					} else if (mState == Task.TASK_LOADLASTBOOK) {
						String rm = PrefManager.getString(R.string.keymain_catalog) + "Books/alreader_readme.zip";
						File f = new File(rm);
						if (!f.exists()) {
							// A failure to create the folder is swallowed; the later exists check
							// decides whether anything is opened.
							try {
								new File(PrefManager.getString(R.string.keymain_catalog) + "Books").mkdir();
							} catch (Exception e) {}
							AlApp.ourInstance.copyFromAsert2Card1(PrefManager.getString(R.string.keymain_catalog) + "Books", (AlApp.ourInstance.useLand("ru")) ? "alreader_readme_ru.zip":"alreader_readme.zip", "alreader_readme.zip", false);
						}
						if (f.exists()) {
							AlApp.ourInstance.openBook01(rm, -1, 0);
						}
					}
				}finally{
					AlApp.ourInstance.unlockBook();
				}
			break;
		case TASK_FIND:
			// The search marker is cleared before the lock is taken, so it is reset even when the
			// lock is refused.
			AlMarker.clear(AlApp.fMark0);
			if (AlApp.ourInstance.lockBook(true))
				try {
					AlApp.ourInstance.findStringFromStart();
				}finally{
					AlApp.ourInstance.unlockBook();
				}
			break;
		case TASK_FINDNEXT:
			AlMarker.clear(AlApp.fMark0);
			if (AlApp.ourInstance.lockBook(true))
				try {
					AlApp.ourInstance.findStringFromCurrent();
				}finally{
					AlApp.ourInstance.unlockBook();
				}
			break;
		case TASK_CREATEDEBUG:
			if (AlApp.ourInstance.lockBook(true))
				try {
					AlApp.ourInstance.createDebugFile();
				}finally{
					AlApp.ourInstance.unlockBook();
				}
			break;
		case TASK_BACKUP_SAVE_ALL:
			PrefManager.makeBackup(false, value[0]);
			break;
		case TASK_BACKUP_LOAD_ALL:
			PrefManager.makeRestore(value[0]);
			break;
		case TASK_BACKUP_DEFAULT_ALL:
			PrefManager.setDefaultAll();
			break;

		case TASK_BACKUP_SAVE_PROFILE:
			PrefManager.makeBackupProfile(value[0]);
			break;
		case TASK_BACKUP_LOAD_PROFILE:
			PrefManager.makeRestoreProfile(value[0]);
			break;
		case TASK_BACKUP_DEFAULT_PROFILE:
			PrefManager.setDefaultProfile();
			break;

		case TASK_BACKUP_SAVE_STYLE:
			PrefManager.makeBackupStyle(value[0]);
			break;
		case TASK_BACKUP_LOAD_STYLE:
			PrefManager.makeRestoreStyle(value[0]);
			break;
		case TASK_BACKUP_DEFAULT_STYLE:
			PrefManager.setDefaultStyle();
			break;

		case TASK_SAVETXT:
			return AlApp.ourInstance.saveTxtFile();

		case TASK_SAVEHTML:
			return AlApp.ourInstance.saveHTMLFile();

		case TASK_SAVECITE:
			return AlApp.ourInstance.saveCite(value[0]);

		// Both cases need the library database path to be an existing, writable directory and
		// return false otherwise. ADD_FAVOR reads value[0] and value[1]; SAVEBOOKMARK reads only
		// value[0].
		case TASK_SAVEBOOKMARK:
		case TASK_ADD_FAVOR: {
			String path = PrefManager.getLibraryDBPath();
	    	File d = new File(path);
	    	if (!d.exists() || !d.canWrite() || !d.isDirectory())
	    		return false;
			if (mState == Task.TASK_ADD_FAVOR)
				return AlApp.getMainFavor().addFavor(value[0], value[1]);
			else
				return AlApp.ourInstance.saveBookmark(value[0]);
		}

		case TASK_BOOKMARK_DELETEALL0:
			return AlApp.ourInstance.deleteBookmark(value[0]);
			
		case TASK_BOOKMARK_EXPORT:
			return AlApp.ourInstance.exportBookmark(value[0]);

		case TASK_SCANZIP: {
			// Any nonzero count from scanZIP counts as success.
			return (AlApp.main_book.scanZIP(value[0]) != 0) ? true:false;
		}
		case TASK_SAVEEDIT:
		case TASK_UNPACK:
			// The result of the save or unpack is what the task returns, and the last book is
			// reopened whether or not that step succeeded.
			boolean retUnpack = (mState == Task.TASK_UNPACK) ? AlApp.ourInstance.unpackFile() : AlApp.ourInstance.saveEditFile();
			
			// reopen the last book after saving or unpacking
			if (AlApp.ourInstance.lockBook(true))
				try {
					int id = AlApp.main_DB.getLastBookID();
					if (id != -1) {
						DBBookInfo fileInfo = AlApp.main_DB.getBookInfo1(id);
						AlApp.ourInstance.openBook01(fileInfo.fullName, -2, 0);
					}
				}finally {
					AlApp.ourInstance.unlockBook();
				}
			
			return retUnpack;

		case TASK_RECENT_DELETEDELETED:
			AlApp.main_DB.delDeleted();
			break;
		case TASK_RECENT_DELETEALL:
			AlApp.main_DB.recentAllDeleted(AlApp.main_book.book_idbase0);
			break;
		case TASK_FAVOR_DELETEALL:
			AlApp.getMainFavor().favorAllDeleted();
			break;
		case TASK_FAVOR_DELETEDELETED:
			AlApp.getMainFavor().favordelDeleted();
			break;
		case TASK_SCAN_ALL:
			// Passing this lets the scan report progress through updText; TASK_SCAN_ALL is one of
			// the codes whose text reaches the tracker.
			return AlApp.ourInstance.scanDIR(null, this);
		case TASK_SCAN_DIR:
			// A single directory scan gets no task reference, so it publishes no progress.
			return AlApp.ourInstance.scanDIR(value[0], null);
		case TASK_SCAN_FILE:
			return AlApp.ourInstance.scanFile(value[0]);

        // The cursors are fetched only on the worker thread and their return values are dropped
        // here; the task always reports true.
        case TASK_LIB00:
            AlApp.main_library.getCursor00();
            break;

        case TASK_LIB01:
            AlApp.main_library.getCursor01();
            break;

        case TASK_LIB02:
            AlApp.main_library.getCursor02();
            break;

        case TASK_LIB03:
            AlApp.main_library.getCursor03();
            break;

        case TASK_LIB04:
            AlApp.main_library.getCursor04();
            break;

        case TASK_LIB11:
            AlApp.main_library.getCursor11();
            break;

        case TASK_LIB12:
            AlApp.main_library.getCursor12();
            break;

        case TASK_LIB13:
            AlApp.main_library.getCursor13();
            break;

        case TASK_LIB21:
            AlApp.main_library.getCursor21();
            break;

        case TASK_LIB22:
            AlApp.main_library.getCursor22();
			break;

        case TASK_NETLIBREAD: {
                return OPDSUtility1.readLib();
			}
        case TASK_NETLIBDOWNLOAD:
        // value[0] and value[1] are passed straight to downloadBook0 with this task, whose
        // progress text reaches the tracker for both codes.
        case TASK_NETLIBDOWNLOADANDREAD: {
            return OPDSUtility1.downloadBook0(value[0], value[1], this);
        }
        case TASK_NETLIB_COVER: {
            // A null value[0] fails at once. Any existing cover file is deleted first, and a
            // failed delete also returns false.
            if (value[0] == null)
                return false;
            File ff = new File(PrefManager.getNetLibCoverName());
            if (ff.exists()) {
                if (!ff.delete())
                    return false;
            }
            return OPDSUtility1.downloadBook0(value[0], PrefManager.getNetLibCoverName(), this);
        }
		case TASK_HISTORY_DELETEDELETED:
			AlApp.getMainFavor().opdsDownLoaddelDeleted();
		  	break;
		default:
			break;
		}
    	return true;
    }
	
    /**
     * Public wrapper over the protected publishProgress, so code running inside doInBackground can
     * send progress text.
     */
    public void updText(String s) {
    	publishProgress(s);
    }
}
