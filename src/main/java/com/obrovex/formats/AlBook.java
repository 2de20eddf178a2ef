/*
 * Opens one book at a time. A path may name entries inside containers, separated by ':'.
 * openBook01 builds a chain of AlFiles layers from the disk file inward, each new layer taking the
 * previous one as parent. It then picks an AlFormats reader for the innermost layer, restores
 * position, code page and tune from the database, and updates system data on two device types.
 * closeBook releases the reader and then the layers from the inside out. The state, read through
 * synchronized methods, controls what getActiveFormat returns; the ReentrantLock is touched only
 * through lockBook and unlockBook.
 */
package com.obrovex.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.AlStack;
import com.obrovex.alr.DBBookInfo;
import com.obrovex.alr.PrefManager;
import com.obrovex.alreader.R;
import com.obrovex.enjine.AlFileList;
import com.obrovex.enjine.AlFiles;
import com.obrovex.enjine.FBypass;
import com.obrovex.enjine.FEPUB;
import com.obrovex.enjine.FFB3;
import com.obrovex.enjine.FGZip;
import com.obrovex.enjine.FMOBI;
import com.obrovex.enjine.FODT;
import com.obrovex.enjine.FPDB;
import com.obrovex.enjine.FPDBUnk;
import com.obrovex.enjine.FTCR;
import com.obrovex.enjine.FTar;
import com.obrovex.enjine.FZip;
import com.obrovex.util.SonyBookSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AlBook {

	protected interface BookType {
		public static final int TXT		= 0;
		public static final int FB2		= 1;
		public static final int EPUB	= 2;
	}
	
	private static final String NOOK_COVER_NAME = "/media/screensavers/currentbook/nook_cover";

	private AlFiles ActiveFile = null;
	private AlFormats ActiveFormat = null;

	public static final int BOOK_STATE_NULL = 0;
	public static final int BOOK_STATE_PROCESS = 1;
	public static final int BOOK_STATE_OPEN = 2;
	public static final int BOOK_STATE_FIRST = 255;

	/**
	 * The start value is BOOK_STATE_FIRST rather than BOOK_STATE_NULL, so a book never opened
	 * reads differently from a closed one.
	 */
	private int bookOpened = BOOK_STATE_FIRST;

	public int book_position = 0;
	public int book_size = 0;
	public String book_files0 = "";
	public int book_idbase0 = -1;
	public String book_public = "";

	private final ReentrantLock lock = new ReentrantLock();

	public synchronized void setBookOpened(int aVal) {
		bookOpened = aVal;
	}

	public synchronized int isBookOpened() {
		return bookOpened;
	}

	/**
	 * With wait true, the call blocks until it holds the lock and returns true. With wait false,
	 * it tries once and returns whether it got the lock. Every successful call needs a matching
	 * unlockBook.
	 */
	public boolean lockBook(boolean wait) {
		boolean result = false;

		if (wait) {
			lock.lock();
			result = true;
		} else
			result = lock.tryLock();

		return result;
	}

	public void unlockBook() {
		// The isLocked check skips unlock when no thread holds the lock.
		if (lock.isLocked())
			lock.unlock();
	}

	public AlFormats getActiveFormat() {

		// Returns null in every state except OPEN, including while openBook01 is still working.
		return (isBookOpened() == BOOK_STATE_OPEN) ? ActiveFormat : null;
	}

	public boolean closeBook() {
		try {
			AlFiles F;
			// The state drops to NULL first, so getActiveFormat returns null before anything is
			// closed.
			setBookOpened(BOOK_STATE_NULL);
			if (ActiveFormat != null) {
				ActiveFormat.closeFile();
				ActiveFormat = null;
			}

			F = ActiveFile;

			// Closes each layer from the innermost outward, moving through getParent until it
			// yields null.
			while (F != null) {
				F = ActiveFile.getParent();
				ActiveFile.closeFile();
				ActiveFile = F;
			}

			return true;
		} catch (Exception e) {
			// On an exception, the remaining references are dropped without being closed. True is
			// returned either way.
			ActiveFile = null;
			ActiveFormat = null;
		}

		return true;
	}

	public boolean openBook01(String FName, int codePage, int tune) {
		String prevExt;
		String currName;
		String remaining;
		int ftype;

		setBookOpened(BOOK_STATE_PROCESS);

		// Splits at the first ':': "/sd/a.zip:b.fb2" gives the disk file "/sd/a.zip" and the inner
		// path "b.fb2".
		ftype = FName.indexOf(':');
		if (ftype == -1) {
			remaining = "";
			currName = FName;
		} else {
			currName = FName.substring(0, ftype);
			remaining = FName.substring(ftype + 1);
		}

		// Device type 1: if the file has no content id yet, the system scanner is told about it.
		// Errors are printed and ignored.
		switch (AlApp.isDevice0()) {
		case 1: // Sony
			try {
				SonyBookSelector selector = new SonyBookSelector(AlApp.main_activity);
				long contentId = selector.getContentId(currName);
		        if (contentId == 0)
		        	selector.notifyScanner(currName);
			}catch (Exception e){
		        e.printStackTrace();
		    }
			break;
		}

		// The bottom layer reads the disk file and has no parent.
		ActiveFile = new FBypass(currName, null);

		while (!ActiveFile.getError()) {
			// prevExt is the previous name's extension with its dot, such as ".zip". The next name
			// is cut from remaining the same way and becomes "" once remaining is used up.
			ftype = currName.lastIndexOf('.');
			prevExt = (ftype == -1) ? null : currName.substring(ftype);

			ftype = remaining.indexOf(':');
			if (ftype == -1) {
				currName = remaining;
				remaining = "";
			} else {
				currName = remaining.substring(0, ftype);
				remaining = remaining.substring(ftype + 1);
			}

			AlFiles parentFile = ActiveFile;
			ArrayList<AlFileList> fList = new ArrayList<AlFileList>();

			// The tests run in order and each one assigns ftype, so the ftype == 11 test sees the
			// value from the PDB test. A continue checks getError on the new layer before the next
			// unpacking step.
			ftype = FZip.isZIPFile(currName, parentFile, fList, prevExt);

			// ZIP codes 4 (DOCX), 5 (ODT), 6 (EPUB) and 17 (FB3) open the document and stop. Code 3,
			// gzip and tar keep unpacking into the next link. A PDB or TCR file opens and stops.
			if (ftype == 5)
				ActiveFile = new FODT("/content.xml", new FZip("/content.xml", parentFile, fList), fList);
			else if (ftype == 6)
				ActiveFile = new FEPUB("/META-INF/container.xml", new FZip("/META-INF/container.xml", parentFile, fList), fList);
			else if (ftype == 17)
				ActiveFile = new FFB3("/fb3/body.xml", new FZip("/fb3/body.xml", parentFile, fList), fList, false);
			else if (ftype == 4)
				ActiveFile = new FZip(currName, parentFile, fList);
			else if (ftype == 3) {
				ActiveFile = new FZip(currName, parentFile, fList);
				continue;
			} else if ((ftype = FGZip.isGZIPFile(currName, parentFile, fList, prevExt)) == 2) {
				ActiveFile = new FGZip(currName, parentFile, fList);
				continue;
			} else if ((ftype = FTar.isTARFile(currName, parentFile, fList, prevExt)) == 7) {
				ActiveFile = new FTar(currName, parentFile, fList);
				continue;
			} else if ((ftype = FPDB.isPDBFile(currName, parentFile, fList, prevExt)) == 10)
				ActiveFile = new FMOBI(currName, parentFile, fList);
			else if (ftype == 11)
				ActiveFile = new FPDBUnk(currName, parentFile, fList);
			else if (FTCR.isTCRFile(currName, parentFile, fList, prevExt) == 8)
				ActiveFile = new FTCR(currName, parentFile, fList);

			// stop unpacking and open the current file
			break;
		}

			// On error no reader is made and the state stays PROCESS, so getActiveFormat keeps
			// returning null.
			if (ActiveFile.getError()) {
				ActiveFile.closeFile();
				ActiveFile = null;
			} else {

				// A container picks its reader. Otherwise detection order is FB2, HTML, RTF, and plain
				// text when nothing else matches.
				if (ActiveFile instanceof FEPUB)
					ActiveFormat = new UEPUB(ActiveFile);
				else if (ActiveFile instanceof FFB3)
					ActiveFormat = new UFB3(ActiveFile);
				else if (ActiveFile instanceof FODT)
					ActiveFormat = new UODT(ActiveFile);
				else if (ActiveFile instanceof FTCR)
					ActiveFormat = new UTCR(ActiveFile);
				else if (ActiveFile instanceof FMOBI && UHTML.isHTML(ActiveFile))
					ActiveFormat = new UMOBI(ActiveFile);
				else if (UFB2.isFB2(ActiveFile))
					ActiveFormat = new UFB2(ActiveFile);
				else if (UHTML.isHTML(ActiveFile))
					ActiveFormat = new UHTML(ActiveFile);
				else if (URTF.isRTF(ActiveFile))
					ActiveFormat = new URTF(ActiveFile);
				else
					ActiveFormat = new UTxt(ActiveFile);
				// A PalmDOC book is plain text, read by the text reader under its database name.
				if (ActiveFile instanceof FMOBI && ActiveFormat instanceof UTxt)
					ActiveFormat.book_title = ((FMOBI) ActiveFile).getTitle();

				book_position = 0;
				int need_cp = -1;
				int need_tune = 0;
				DBBookInfo bi = null;

				// Stored settings are looked up by the innermost layer's full name. If there is no
				// record, a new one is saved under the public name, passing need_cp while it is
				// still -1.
				book_idbase0 = AlApp.main_DB.getIDByName(ActiveFile.getFullName());
				book_public = ActiveFormat.getPublicFileName();

				if (book_idbase0 != -1)
					bi =  AlApp.main_DB.getBookInfo1(book_idbase0);

				if (bi != null) {
					book_position = bi.position;
					need_cp = bi.code_page;
					need_tune = bi.tm;
				} else
					AlApp.main_DB.saveFileInfoNoLock(-1, book_public, 0, 0, need_cp, 0);

				// Any codePage above -2 replaces the stored one: -2 keeps the stored value, while
				// -1 forces -1 even when another value was stored.
				if (codePage > -2) need_cp = codePage;
				// A tune of 0 keeps the stored one; the tune dialog always sets bit 16.
				if (tune != 0) need_tune = tune;
				ActiveFormat.setTune(need_tune);

				ActiveFormat.openFormat(need_cp, 0);

				book_size = ActiveFormat.getSize();

				// A size below 1 counts as a failed open. Both the reader and the top layer are
				// closed and dropped, and the state stays PROCESS.
				if (ActiveFormat.getSize() < 1) {
					ActiveFormat.closeFile();
					ActiveFile.closeFile();
					ActiveFile = null;
					ActiveFormat = null;
				} else {

					// A stored position past the end restarts at 0; for example, 5000 in a book of
					// size 4000.
					if (book_position >= book_size)
						book_position = 0;

					ActiveFile.setLoadTime(false);

					ActiveFormat.prepareAll();
					
					// Device type 1: if the system knows the book's content id, the selector
					// records the reading time and selects the book.
					switch (AlApp.isDevice0()) {
					case 1: // Sony
						try {
							SonyBookSelector selector = new SonyBookSelector(AlApp.main_activity);
							long  bookId = selector.getContentId(ActiveFile.getRealFilePath());
							if (bookId != 0) {
					            selector.setReadingTime(bookId);
					        	selector.requestBookSelection(bookId);
							}
						}catch (Exception e){
					        e.printStackTrace();
					    }
						break;
					case 2: // Nook
						try {
							 boolean res;
							 // Device type 2: the cover folder is made and emptied. The cover is
							 // written under a fixed name with no extension, then renamed with the
							 // extension of its decoded type.
							 new File("/media/screensavers/").mkdir();
							 File coverDir = new File("/media/screensavers/currentbook/");
							 coverDir.mkdir();
							 File coverDirs[] = coverDir.listFiles();
							 for (File currentFile : coverDirs) {
								 currentFile.delete();
							 }

							 String doutput = NOOK_COVER_NAME;
							 
							 res = AlApp.main_calc.saveImage2File0(ActiveFormat, "*", doutput, null);
							 // If saveImage2File0 returns false, a 300 by 400 white image is drawn
							 // instead and saved as JPEG at quality 75. It has the app icon at
							 // (20, 20) and header text at (5, 250), at 11 dp scaled by density.
							 if (!res) {
								 try {
										Bitmap btm = Bitmap.createBitmap(300, 400, Bitmap.Config.RGB_565);
										Canvas btc = new Canvas(btm); 
										
										btc.drawColor(0xffffffff);
										
										Paint p = new Paint();
										
										p.setTextSize(11 * AlApp.main_metrics.density);
										p.setAntiAlias(true);
										p.setColor(0xff000000);
										
										Bitmap txt1 = BitmapFactory.decodeResource(AlApp.main_resource, R.drawable.icon);
										btc.drawBitmap(txt1, 20, 20, p);

										String s1 = ActiveFormat.getHeaderText(0, 1024, 5);
										btc.drawText(s1, 5, 250, p);
										FileOutputStream out = new FileOutputStream(doutput);
											
										btm.compress(Bitmap.CompressFormat.JPEG, 75, out);
										out.close();
										btm.recycle();
								 }catch (Exception e){
									 e.printStackTrace();
								 }

								 System.gc();
							 }
							 
							 String jpegTitle = doutput; 
							 BitmapFactory.Options option = new BitmapFactory.Options(); 
							 // inJustDecodeBounds reads only the image header, so outMimeType is
							 // set without loading pixels. An unknown type or an unreadable file
							 // keeps the name without an extension.
							 option.inJustDecodeBounds = true; 
							 BitmapFactory.decodeFile(doutput, option);
							 if(option.outMimeType != null) { 
								 if(option.outMimeType.equalsIgnoreCase("image/jpeg")) { 
								   jpegTitle += ".jpg"; 
								 } else if(option.outMimeType.equalsIgnoreCase("image/bmp")) { 
								   jpegTitle += ".bmp"; 
								 } else if(option.outMimeType.equalsIgnoreCase("image/gif")) { 
								   jpegTitle += ".gif"; 
								 } else if(option.outMimeType.equalsIgnoreCase("image/png")) { 
								   jpegTitle += ".png"; 
								 } 

								 if (!jpegTitle.equalsIgnoreCase(doutput)) {
									File currentCover = new File(doutput); 
									File newCover = new File(jpegTitle); 
									currentCover.renameTo(newCover);
				 
								 }
							 }						 
							 
						}catch (Exception e){
							Log.e("not save image", "nook");
							e.printStackTrace();
						}
					
						System.gc();
						break;
					}

					AlStack.clearStack();

					// Bit 24 of the image option sets the name. When it is clear, the name is
					// followed by a dot, then file size and format size in hex with no separator:
					// "book", 4096 and 10000 give "book.10002710". When it is set, the result is
					// "book.s".
					if ((PrefManager.getInt(R.string.keyoptuser_image) & (1 << 24)) == 0)
						book_files0 = ActiveFile.getLastName01(false) + '.' + Integer.toHexString(ActiveFile.getSize()) + Integer.toHexString(ActiveFormat.getSize());
					else 
						book_files0 = ActiveFile.getLastName01(false) + ".s";

					// OPEN is set only here, after every step has passed.
					setBookOpened(BOOK_STATE_OPEN);
				}
			}

		// Returns false on every path; success shows only as BOOK_STATE_OPEN.
		return false;
	}

	/**
	 * Lists the entries of a zip file into AlApp.zipList, as FZip.isZIPFile reads them. Returns
	 * the zip code of isZIPFile, 0 when the file is no zip or cannot be read.
	 */
	public int scanZIP(String fileName) {
		int result = 0;
		AlFiles zipFile = new FBypass(fileName, null);

		if (!zipFile.getError())
			result = FZip.isZIPFile(null, zipFile, AlApp.zipList, ".zip");

		// The file is closed whether or not it could be read.
		zipFile.closeFile();

		return result;
	}

	/**
	 * The sync name as it goes into the query of the sync server: trimmed and URL-encoded. An
	 * empty setting gives "".
	 */
	public static String getValidNetNameUser(String name) {
		if (name == null)
			return "";

		try {
			// The name is trimmed and then encoded, so " my name " becomes "my+name".
			return URLEncoder.encode(name.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * As getValidNetNameUser, but null when no sync name is set, so nothing is sent.
	 */
	public static String getValidNetNameSync(String name) {
		String result = getValidNetNameUser(name);

		return result.length() > 0 ? result : null;
	}

	/**
	 * Reading progress for the system library of one e-ink device family. An ordinary device has
	 * no such library, so there is nothing to update.
	 */
	public void saveLastPageTexet148(Context context, String fullPath, int currPage, int totalPage) {
	}

	/**
	 * History entry for the system library of the same device family; nothing on an ordinary
	 * device.
	 */
	public void setHistoryTexet148(Context context, String fullPath) {
	}

	/**
	 * Page stamp file of the same device family; nothing on an ordinary device.
	 */
	public void ShtampTexetFile(String author, String title, String fileName, String totalPages, String pageNumber, String cover) {
	}
}
