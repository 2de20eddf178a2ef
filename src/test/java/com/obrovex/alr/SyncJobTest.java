/*
 * Runs reading-position sync end to end: a SyncServer answers the reader's HTTP calls, two reader
 * starts with different device ids share one sync name, and the position the first puts must be
 * offered to and taken by the second. Helpers build the same get request as the reader, switch
 * sync on through the settings screen and spot the offer dialog. With the server stopped, the
 * reader must report the failure and still page on.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.EditTextPreference;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlBook;
import com.obrovex.syncserver.SyncServer;

/** Job 14: reading-position sync through the stand-in server (reader-sync.example is 127.0.0.1 here). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

	static final String USER = "reader one";

	/** What the server holds for the user and book, as the reader asks for it. */
	static String held(String book) throws Exception {
		// Same request as the reader's get: the sync name from user(), p=null, the book name
		// URL-encoded and a=AlReader, sent as POST; the body is returned as UTF-8 text.
		HttpURLConnection c = (HttpURLConnection) new URL("http://reader-sync.example/aldb/index2.php?o=get&u="
				+ user() + "&p=null&n=" + URLEncoder.encode(book, "UTF-8") + "&a=AlReader").openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The sync id as the reader sends it on get and on put: the two must agree. */
	static String user() {
		String get = AlBook.getValidNetNameUser(PrefManager.getString(R.string.keysync_syncnet));
		// Were the get and put forms to differ, A would store under one key and B would ask under
		// another.
		assertEquals(get, AlBook.getValidNetNameSync(PrefManager.getString(R.string.keysync_syncnet)));
		return get;
	}

	static byte[] book() throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
				+ "<book-title>Sync Book</book-title></title-info></description><body><section>");
		for (int p = 0; p < 600; p++)
			sb.append("<p>Paragraph ").append(p).append(" of the story goes on with plain words to fill the page and more.</p>");
		return sb.append("</section></body></FictionBook>").toString().getBytes("UTF-8");
	}

	/** Sync by net switched on by command 75, the sync name typed on the settings screen. */
	static void syncByNet(ActivityController<AlReader3Activity> c) {
		c.get().onCustomCommand(75, 0);
		ActivityController<AlReader3Options> oc = ReaderRun.settings(c);
		AlertDialog d = ReaderRun.open(oc.get(), R.string.keysync_syncnet);
		((EditTextPreference) oc.get().findPreference(oc.get().getString(R.string.keysync_syncnet))).getEditText().setText(USER);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReaderRun.leave(c, oc);
	}

	static boolean dialogShowing(int message) {
		Dialog d = ShadowDialog.getLatestDialog();
		// True only when the newest dialog is a showing AlertDialog whose message is exactly that
		// string resource.
		return d != null && d.isShowing() && d instanceof AlertDialog
				&& RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
	}

	@Test
	public void newerPositionFromAnotherDeviceIsOfferedAndTakenAndServerDownIsReported() throws Exception {
		byte[] fb2 = book();
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// Port 80, the one the sync URL implies by giving none.
		SyncServer server = SyncServer.start(80);
		try {
			// device A: reads to some page; leaving the book puts the position
			ActivityController<AlReader3Activity> a = ReaderRun.start(ReaderRun.write(new File(filesDir, "deviceA"), "sync.fb2", fb2));
			syncByNet(a);
			for (int i = 0; i < 3; i++) {
				// Command 17 moves forward: the position grows with it, as the last check also
				// shows.
				a.get().onCustomCommand(17, 0);
				ReaderRun.settle();
			}
			int readTo = AlApp.ourInstance.getBookPosition();
			assertTrue(readTo > 0);
			// The server keys its record by this name; both copies are sync.fb2 in different
			// folders.
			String bookName = AlApp.main_book.book_files0;
			long idA = PrefManager.getLong(R.string.keymain_id);
			a.pause().stop().destroy();
			// Destroying A puts the position; the answer must become 1!, A's id, ! and the
			// position, e.g. 1!42!5120 for id 42 at 5120. A failed request counts as not yet.
			assertTrue(ReaderRun.waitFor(() -> {
				try {
					return held(bookName).equals("1!" + idA + "!" + readTo);
				} catch (Exception e) {
					return false;
				}
			}, 10000));

			// device B: its own id and its own copy of the book, never read; same sync id
			PrefManager.setLong(R.string.keymain_id, idA + 1);
			// B differs from A only by its id, so the held record is another device's.
			PrefManager.write_all();
			// Reset so dialogShowing cannot match a dialog left from A.
			ShadowDialog.reset();
			AlReader3Activity b = ReaderRun.start(ReaderRun.write(new File(filesDir, "deviceB"), "sync.fb2", fb2)).get();
			assertTrue(ReaderRun.waitFor(() -> dialogShowing(R.string.find_new_pos), 10000));
			// B's fresh copy stays behind A's position until the offer is taken.
			assertTrue(AlApp.ourInstance.getBookPosition() < readTo);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Moves the main looper's clock 400 ms on, so work posted with a delay of up to that
			// also runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			ReaderRun.settle();
			assertEquals(readTo, AlApp.ourInstance.getBookPosition());

			// server down: a sync read says it can't connect, and the reader reads on
			server.stop();
			server = null;
			// Baseline: the wait below needs one toast more than this.
			int toasts = ShadowToast.shownToastCount();
			b.onCustomCommand(104, 0);
			// Command 104 opens a list dialog; its first item starts the sync read.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(ReaderRun.waitFor(() -> ShadowToast.shownToastCount() > toasts, 15000));
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("not connected!"));
			b.onCustomCommand(17, 0);
			ReaderRun.settle();
			// Paging goes on past A's position with no server.
			assertTrue(AlApp.ourInstance.getBookPosition() > readTo);
		} finally {
			if (server != null)
				server.stop();
		}
	}
}
