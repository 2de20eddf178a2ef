/*
 * Exercises the reader's information and sharing features under Robolectric on a generated FB2
 * book: book info, file properties, page source, top lists, the table screen and its link, editing
 * the book, sharing text, a launcher shortcut and web and mail links. Robolectric records started
 * activities without launching them, so each test reads the reader's next started Intent, builds
 * that screen from it with screen(), acts on the screen and hands its result back to the reader
 * through ReaderRun.answer. The helpers collect text and find buttons in view trees, pick items of
 * the reader's file-action dialog, confirm the latest dialog, and tap links located by scanning
 * the page with main_calc.getIsLink. Most tests read the reader's position and state through the
 * shared static AlApp objects.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovex.alreader.R;

/** Jobs 11 (book info, properties, table, top lists, source view, edit) and 12 (share, shortcut, link, mail). */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	/** An FB2 with a web link, a mail link, a table whose cell links to chapter 2, and a long chapter 1. */
	static File book() throws Exception {
		// The links and the table come before the filler, so tapLink can find them on the first
		// page.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
				+ "<description><title-info><author><first-name>Anna</first-name><last-name>Writer</last-name></author>"
				+ "<book-title>Info Book</book-title></title-info></description><body>"
				+ "<section><title><p>Chapter 1</p></title>"
				+ "<p>Visit <a l:href=\"http://example.com/page\">the site</a> now.</p>"
				+ "<p>Write to <a l:href=\"mailto:author@example.com\">the author</a> today.</p>"
				+ "<p>The Quick fox runs.</p>"
				+ "<table><tr><th>Place</th><th>Where</th></tr><tr><td>Harbour</td><td><a l:href=\"#far\">far away</a></td></tr></table>");
		// 80 filler paragraphs push chapter 2 well past the first page, so a jump to it moves the
		// position measurably.
		for (int p = 0; p < 80; p++)
			sb.append("<p>Paragraph ").append(p).append(" of the story goes on with plain words to fill the page and more.</p>");
		// The id "far" is the target of the table cell's "#far" link.
		sb.append("</section><section id=\"far\"><title><p>Chapter 2</p></title><p>The far harbour at last.</p></section>"
				+ "</body></FictionBook>");
		// The book is written under the "books" subfolder of the app's files directory.
		return ReaderRun.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "books"), "info.fb2",
				sb.toString().getBytes("UTF-8"));
	}

	/**
	 * Advances the main looper's clock by 400 ms so delayed posts run, then lets the reader
	 * settle.
	 */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ReaderRun.settle();
	}

	/** Starts the screen the reader started last, as Android does, with the reader's Intent. */
	static <T extends Activity> T screen(Activity reader, Class<T> cls) {
		// peek leaves the Intent on the shadow's list, so a later peekNextStartedActivityForResult
		// or getNextStartedActivity still sees it.
		Intent started = shadowOf(reader).peekNextStartedActivity();
		assertNotNull(started);
		// Fails at once if the reader started a different screen than the test expects.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// Builds the screen from the reader's own Intent, so its extras reach it; setup takes it
		// through create, start and resume.
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/**
	 * Joins the text of every TextView (buttons included) depth-first, each followed by a line
	 * feed; a view that is neither a TextView nor a group adds nothing.
	 */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * Returns the first Button met depth-first, or null when the tree has none.
	 */
	static View button(View v) {
		if (v instanceof android.widget.Button)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View b = button(((ViewGroup) v).getChildAt(i));
				if (b != null)
					return b;
			}
		return null;
	}

	static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** Picks item i of the reader's list dialog (the book-file actions, dialog 16). */
	static void fileAction(AlReader3Activity reader, int i) {
		// Command 72 opens the file-action list; clickOnItem takes a zero-based index, and the
		// tests use 1 for properties, 2 for source, 3 for edit and 5 for a shortcut.
		reader.onCustomCommand(72, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		ReaderRun.settle();
	}

	/** Taps the reader's page where a link of the given kind is drawn, as a finger does. */
	static void tapLink(AlReader3Activity reader, int kind) {
		// Scans the page in 3 pixel steps and taps the first point that is a link of the requested
		// kind, with DOWN then UP 50 ms later at the same point.
		View v = reader.vis_text;
		AlLinkPressed lp = new AlLinkPressed();
		for (int y = 0; y < v.getHeight(); y += 3)
			for (int x = 0; x < v.getWidth(); x += 3)
				if (AlApp.main_calc.getIsLink(lp, x, y, 0) && lp.res == kind) {
					long t = SystemClock.uptimeMillis();
					v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
					ReaderRun.settle();
					return;
				}
		// Reached only when no scanned point holds such a link, for example when it lies off the
		// current page.
		throw new AssertionError("no link of kind " + kind + " on the page");
	}

	/**
	 * Presses the positive button of the latest dialog, such as the one the reader shows before
	 * following a link.
	 */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReaderRun.settle();
	}

	@Test
	public void infoPropertiesSourceAndTopLists() throws Exception {
		File book = book();
		AlReader3Activity reader = ReaderRun.start(book).get();

		// book info (request 4); its reopen button asks the reader for the code-page dialog
		reader.onCustomCommand(8, 0);
		// peekNextStartedActivityForResult shows the info screen was started for a result, with
		// request code 4.
		assertEquals(4, shadowOf(reader).peekNextStartedActivityForResult().requestCode);
		AlReader3FileInfo info = screen(reader, AlReader3FileInfo.class);
		assertTrue(text(info), text(info).contains("Info Book"));
		// The first button found on the info screen is its reopen button; pressing it must finish
		// the screen.
		button(info.getWindow().getDecorView()).performClick();
		assertTrue(info.isFinishing());
		// Hands the info screen's result to the reader, which answers with the code-page dialog
		// checked next.
		ReaderRun.answer(reader, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals(reader.getString(R.string.title_changecp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Dismissed so the dialog does not stay over the reader for the later steps.
		ShadowDialog.getLatestDialog().dismiss();

		// properties of the open book's file
		fileAction(reader, 1);
		AlReader3Properties props = screen(reader, AlReader3Properties.class);
		// The properties screen gets the open book's absolute path in the "LAST" extra.
		assertEquals(book.getAbsolutePath(), props.getIntent().getStringExtra("LAST"));
		assertTrue(text(props), text(props).contains("Writer") && text(props).contains("Info Book"));

		// source view of the page: the book's own markup
		fileAction(reader, 2);
		AlSrcView src = screen(reader, AlSrcView.class);
		// The source screen must show the book's markup unchanged, tags included.
		assertTrue(text(src), text(src).contains("<p>The Quick fox runs.</p>"));

		// top lists: the book by how far it is read, the author by books read
		reader.onCustomCommand(103, 0);
		AlReader3Top top = screen(reader, AlReader3Top.class);
		ListView list = top.getListView();
		// Either the file name or the book title is accepted as the first entry.
		assertTrue(String.valueOf(list.getItemAtPosition(0)), String.valueOf(list.getItemAtPosition(0)).contains("info.fb2")
				|| String.valueOf(list.getItemAtPosition(0)).contains("Info Book"));
		// Command 96 opens the same top-list screen for authors; the first entry must name the
		// book's author.
		reader.onCustomCommand(96, 0);
		AlReader3Top authors = screen(reader, AlReader3Top.class);
		assertTrue(String.valueOf(authors.getListView().getItemAtPosition(0)), String.valueOf(authors.getListView().getItemAtPosition(0)).contains("Writer"));
	}

	@Test
	public void tableShowsAndItsLinkMovesReader() throws Exception {
		AlReader3Activity reader = ReaderRun.start(book()).get();
		// Position before the jump; chapter 2 must lie after it.
		int start = AlApp.ourInstance.getBookPosition();

		tapLink(reader, AlLinkPressed.LINK_TABLE);
		// The table screen is started for a result with request code 15, and gets the table's
		// markup in the "TABLE_BODY" extra.
		assertEquals(15, shadowOf(reader).peekNextStartedActivityForResult().requestCode);
		AlReader3Table table = screen(reader, AlReader3Table.class);
		String body = table.getIntent().getStringExtra("TABLE_BODY");
		assertTrue(body, body.contains("<td>Harbour</td>"));

		WebView web = (WebView) table.findViewById(R.id.webView1);
		// Takes the href of the first anchor in the HTML the table screen loaded into its WebView.
		Matcher link = Pattern.compile("<a\\shref=\"([^\"]*)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find()); // the link as the WebView follows it
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank" + link.group(1));
		// Following the link finishes the table screen, whose result carries the jump target.
		assertTrue(table.isFinishing());
		ReaderRun.answer(reader, shadowOf(table).getResultCode(), shadowOf(table).getResultIntent());
		// Gives the reader time to act on the jump before the position is read.
		later();
		// RETGOTO is the target position from the table's result; it must lie past the start
		// because chapter 2 follows the filler.
		int target = shadowOf(table).getResultIntent().getIntExtra("RETGOTO", -1);
		assertTrue(target > start);
		// A tolerance of 200 lets the reader's position be near the target rather than equal to
		// it.
		assertTrue("at chapter 2: " + AlApp.ourInstance.getBookPosition() + " vs " + target,
				Math.abs(AlApp.ourInstance.getBookPosition() - target) < 200);
	}

	@Test
	public void editSavesTextToFile() throws Exception {
		File book = book();
		AlReader3Activity reader = ReaderRun.start(book).get();

		fileAction(reader, 3);
		// The edit screen is started for a result with request code 6.
		assertEquals(6, shadowOf(reader).peekNextStartedActivityForResult().requestCode);
		AlReader3Edit edit = screen(reader, AlReader3Edit.class);
		EditText txt = (EditText) edit.findViewById(R.id.editText1);
		// The edit screen must be loaded with the book's text, including the third paragraph.
		assertTrue(txt.getText().toString(), txt.getText().toString().contains("The Quick fox runs."));
		txt.setText(txt.getText().toString().replace("Quick", "Slow"));
		edit.findViewById(R.id.buttonsave).performClick();
		ReaderRun.answer(reader, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		// Polls the file for up to 10 seconds; a read that fails while the file is being written
		// counts as not yet saved.
		assertTrue(ReaderRun.waitFor(() -> {
			try {
				return new String(Files.readAllBytes(book.toPath()), "UTF-8").contains("<p>The Slow fox runs.</p>");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		String saved = new String(Files.readAllBytes(book.toPath()), "UTF-8");
		// The whole file must be rewritten: it still starts with the XML declaration, ends with
		// the closing root tag, and holds no "Quick" anywhere.
		assertTrue(saved.startsWith("<?xml") && saved.endsWith("</FictionBook>") && !saved.contains("Quick"));
		// Waits until the reader reports state 2 from isBookOpened after the save.
		assertTrue(ReaderRun.waitFor(() -> AlApp.ourInstance.isBookOpened() == 2, 10000));
	}

	@Test
	public void shareShortcutLinkAndMailFireIntents() throws Exception {
		File book = book();
		AlReader3Activity reader = ReaderRun.start(book).get();

		// share: "send to" of the text actions (dialog 14, shown over a selection; with none, the
		// page's text) fires a chooser over ACTION_SEND
		reader.showDialog(14);
		// Item 4 of dialog 14 is the "send to" action.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		ReaderRun.settle();
		// getNextStartedActivity removes the Intent from the list, so each later call sees the
		// next one started.
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND Intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("The Quick fox runs."));

		// shortcut to the open book on the launcher
		fileAction(reader, 5);
		// Exactly one shortcut is pinned; its label is the book title and its VIEW data ends with
		// the book's path.
		List<ShortcutInfo> pinned = reader.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("Info Book", pinned.get(0).getShortLabel().toString());
		assertEquals(Intent.ACTION_VIEW, pinned.get(0).getIntent().getAction());
		assertTrue(pinned.get(0).getIntent().getDataString().endsWith(book.getAbsolutePath()));

		// a web link opens in the browser after the reader asks (dialog 1)
		tapLink(reader, AlLinkPressed.LINK_HTTP);
		ok();
		Intent browse = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The browser Intent carries the link's address exactly as written in the book.
		assertEquals("http://example.com/page", browse.getDataString());

		// a mail link: a chooser over ACTION_SEND to that address (dialog 17)
		tapLink(reader, AlLinkPressed.LINK_MAIL);
		ok();
		Intent mail = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent mailSend = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mailSend.getAction());
		// The mail link's address is the first recipient of the ACTION_SEND Intent.
		assertEquals("author@example.com", mailSend.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
