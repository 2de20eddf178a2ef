/*
 * Robolectric tests of reading: opening from the file screen, paging, a percent jump, table of
 * contents, find, following a note, bookmarks across books, and citations. Each test writes long
 * generated FB2 books so positions can be compared against the book's size. Helpers scan the
 * laid-out page with main_calc's hit tests to find a link or a word, send touch events while
 * advancing main-looper time, and check the request code of every screen the reader starts.
 * Positions come from AlApp.ourInstance and bookmarks from the FavorDB cursor of the open book.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

	/** An FB2 with chapters, many paragraphs, a word found once late in the book and a note link. */
	static String longFb2(String title) {
		// Builds six chapters of 40 paragraphs. Chapter 1 has a note link to #n1, whose target
		// sits in a second "notes" body at the very end, so following it lands past 90% of the
		// book. "Zanzibar" appears once, inside chapter 5, well after chapter 3.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
				+ "<description><title-info><author><first-name>Anna</first-name><last-name>Writer</last-name></author>"
				+ "<book-title>" + title + "</book-title></title-info></description><body>");
		for (int c = 1; c <= 6; c++) {
			sb.append("<section><title><p>Chapter ").append(c).append("</p></title>");
			if (c == 1)
				sb.append("<p>See the note<a l:href=\"#n1\" type=\"note\">[1]</a> here.</p>");
			for (int p = 0; p < 40; p++) {
				sb.append("<p>Paragraph ").append(c).append('.').append(p)
						.append(" of the story goes on with plain words to fill the page and more.</p>");
				if (c == 5 && p == 20)
					sb.append("<p>The ship reached Zanzibar at dawn.</p>");
			}
			sb.append("</section>");
		}
		sb.append("</body><body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>The note text.</p></section></body></FictionBook>");
		return sb.toString();
	}

	static File book(String name, String title) throws Exception {
		return ReaderRun.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "books"), name,
				longFb2(title).getBytes("UTF-8"));
	}

	/** Runs the main looper a little past the reader's delayed jumps. */
	static void later() {
		// Advances the main looper's clock by 400 ms, running every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ReaderRun.settle();
	}

	/** The bookmarks of the open book in the reader's database. */
	static int marks() {
		// Counts bookmarks stored for the open book's full name, then closes the cursor.
		android.database.Cursor c = AlApp.getMainFavor().getBookmarkCursor(true,
				AlApp.main_book.getActiveFormat().getFullName(), FavorDB.BMKSORT_POS);
		int n = c.getCount();
		c.close();
		return n;
	}

	static int pos() {
		return AlApp.ourInstance.getBookPosition();
	}

	/** Starts the screen the reader asked for, as Android does, with the reader's Intent. */
	static <T extends Activity> T screen(Activity reader, Class<? extends T> cls, int request) {
		// Unlike the library tests' helper, this one also checks the request code. Class<? extends
		// T> lets a caller take the result as a base type such as ListActivity.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(reader).peekNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** Hands the screen's result back to the reader's onActivityResult. */
	static void back(Activity reader, Activity screen) {
		assertTrue(screen.isFinishing());
		ReaderRun.answer(reader, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		later();
	}

	static void click(AdapterView<?> list, int i) {
		// With a null view, the listener still gets the row's position and id.
		list.performItemClick(null, i, list.getItemIdAtPosition(i));
	}

	/**
	 * Matches main_calc's hit tests (getIsLink and getIsWord), so find can take either as a method
	 * reference.
	 */
	interface Hit {
		boolean at(AlLinkPressed lp, int x, int y, int delta);
	}

	/** The first point on the page where the reader's hit test answers. */
	static int[] find(Hit hit) {
		AlLinkPressed lp = new AlLinkPressed();
		// Scans the page on a 2-pixel grid, row by row from the top left. It returns the first hit
		// moved one pixel right and down so the tap lands inside it, and throws when the page has
		// none.
		for (int y = 0; y < AlApp.main_calc.getH(); y += 2)
			for (int x = 0; x < AlApp.main_calc.getW(); x += 2)
				if (hit.at(lp, x, y, 0))
					return new int[] { x + 1, y + 1 };
		throw new AssertionError("nothing on the page");
	}

	/** A finger down and up on the reader's page after ms. */
	static void tap(android.view.View v, int x, int y, long ms) {
		long t = android.os.SystemClock.uptimeMillis();
		// Both events share down time t. Advancing the looper between them decides the gesture: 50
		// ms gives a tap and 900 ms gives a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		ReaderRun.settle();
	}

	@Test
	public void opensBookFromOpenFileScreen() throws Exception {
		File first = book("first.fb2", "First Book");
		File second = book("second.fb2", "Second Book");
		AlReader3Activity reader = ReaderRun.start(first).get();

		reader.onCustomCommand(67, 0);
		AlReader3GridOpenFile open = screen(reader, AlReader3GridOpenFile.class, 0);
		AdapterView<?> grid = (AdapterView<?>) open.findViewById(com.obrovex.alreader.R.id.gridview);
		int at = -1;
		for (int i = 0; i < grid.getCount(); i++)
			if ("second.fb2".equals(((AlReader3GridOpenFile.OneFileItem) grid.getItemAtPosition(i)).name))
				at = i;
		assertTrue("the folder of the open book is listed", at >= 0);
		click(grid, at);
		assertEquals(second.getAbsolutePath(), shadowOf(open).getResultIntent().getStringExtra("FILE"));
		back(reader, open);

		assertTrue(ReaderRun.waitFor(() -> second.getAbsolutePath().equals(AlApp.ourInstance.getOpenFileName()), 20000));
		ReaderRun.settle();
		assertEquals("Second Book", AlApp.ourInstance.getTitleBook());
	}

	@Test
	public void readsPagesPercentContentFindBackAndNote() throws Exception {
		AlReader3Activity reader = ReaderRun.start(book("read.fb2", "Read Book")).get();
		// The book size and the first page's position are references for the checks below.
		int size = AlApp.main_book.book_size;
		int start = pos();

		// a tap on the note link follows it; back (AlStack) returns
		int[] at = find(AlApp.main_calc::getIsLink);
		AlLinkPressed probe = new AlLinkPressed();
		// Records where the link leads before tapping, so the landing point can be compared
		// exactly.
		AlApp.main_calc.getIsLink(probe, at[0], at[1], 0);
		tap(reader.vis_text, at[0], at[1], 50);
		later();
		assertEquals(probe.pos, pos());
		// The note body comes last, so its position is beyond nine tenths of the size.
		assertTrue(pos() > size * 9 / 10);
		reader.onCustomCommand(27, 0);
		ReaderRun.settle();
		assertEquals(start, pos());

		// page forward and back
		reader.onCustomCommand(17, 0);
		ReaderRun.settle();
		int page2 = pos();
		assertTrue(page2 > start);
		reader.onCustomCommand(19, 0);
		ReaderRun.settle();
		assertEquals(start, pos());

		// go to 50 percent (dialog 5)
		reader.onCustomCommand(31, 0);
		AlertDialog go = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText percent = (EditText) go.findViewById(com.obrovex.alreader.R.id.edittext1);
		percent.requestFocus();
		percent.setText("50");
		go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReaderRun.settle();
		int half = pos();
		// For a size of 100000 this accepts any position from 40001 to 59999.
		assertTrue("near the middle: " + half + " of " + size, Math.abs(half - size / 2) < size / 10);

		// table of contents (the tree on touch screens, the flat list on others): chapter 2, then 3
		int target = 0;
		for (String chapter : new String[] { "Chapter 2", "Chapter 3" }) {
			reader.onCustomCommand(6, 0);
			// Request code 3; which contents screen opens depends on is_touch.
			android.app.ListActivity toc = screen(reader, AlApp.is_touch ? AlReader3TreeContent.class : AlReader3Content.class, 3);
			int row = -1;
			for (int i = 0; i < toc.getListView().getCount(); i++)
				if (String.valueOf(toc.getListView().getItemAtPosition(i)).trim().endsWith(chapter))
					row = i;
			click(toc.getListView(), row);
			int chapterAt = shadowOf(toc).getResultIntent().getIntExtra("POSITION", -1);
			back(reader, toc);
			// Chapter starts must grow from one pass to the next and lie before the middle, since
			// chapters 2 and 3 of 6 come before it.
			assertTrue(chapterAt > target && chapterAt < half);
			assertTrue("at " + chapter + ": " + pos() + " vs " + chapterAt, Math.abs(pos() - chapterAt) < 200);
			target = chapterAt;
			// The flip makes the second pass use the other contents screen; after two passes
			// is_touch is back to its starting value.
			AlApp.is_touch = !AlApp.is_touch;
		}
		int atChapter3 = pos();

		// find text (dialog 9)
		reader.onCustomCommand(3, 0);
		AlertDialog find = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find.findViewById(com.obrovex.alreader.R.id.edittext1)).setText("Zanzibar");
		find.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// fMark0 holds the found text's start. It is polled until it moves past chapter 3, where
		// the only match lies.
		assertTrue(ReaderRun.waitFor(() -> AlApp.fMark0.startPos > atChapter3, 10000));
		later();
		int found = AlApp.fMark0.startPos;
		// The match lies between the page's start and end point, so it is on the page shown.
		assertTrue(pos() <= found && found < AlApp.main_calc.getEndPoint());
	}

	@Test
	public void addsListsAndGoesToBookmarkAndSavesCitation() throws Exception {
		File book = book("marks.fb2", "Marks Book");
		AlReader3Activity reader = ReaderRun.start(book).get();
		// Paging once keeps the bookmark away from the start of the book.
		reader.onCustomCommand(17, 0);
		ReaderRun.settle();
		int marked = pos();

		// add a bookmark with its text
		reader.onCustomCommand(64, 0);
		AlReader3Bookmark add = screen(reader, AlReader3Bookmark.class, 9);
		EditText text = (EditText) add.findViewById(com.obrovex.alreader.R.id.editText1);
		// The bookmark screen opens with text taken from the page.
		assertTrue(text.getText().toString().contains("Paragraph"));
		text.setText("My mark");
		shadowOf(add).clickMenuItem(com.obrovex.alreader.R.id.editmenu_save);
		back(reader, add);
		assertTrue(ReaderRun.waitFor(() -> marks() == 1, 10000));

		// move on, list the bookmarks and go to it
		reader.onCustomCommand(17, 0);
		reader.onCustomCommand(17, 0);
		ReaderRun.settle();
		// Two page turns must move past the mark before going back to it.
		assertTrue(pos() > marked);
		reader.onCustomCommand(63, 0);
		AlReader3ReadBookmark list = screen(reader, AlReader3ReadBookmark.class, 10);
		assertEquals(1, list.getListView().getCount());
		assertTrue(list.getListView().getItemAtPosition(0).toString().startsWith("My mark"));
		click(list.getListView(), 0);
		back(reader, list);
		// Going to the bookmark returns to exactly the marked position.
		assertEquals(marked, pos());

		// a long press selects a word; the citation saves it
		int[] at = find(AlApp.main_calc::getIsWord);
		tap(reader.vis_text, at[0], at[1], 900);
		// A long press puts the reader in screen mode 2, where the word is selected.
		assertEquals(2, AlApp.SCREEN_MODE);
		reader.onCustomCommand(60, 0);
		AlReader3Cite cite = screen(reader, AlReader3Cite.class, 8);
		EditText edit = (EditText) cite.findViewById(com.obrovex.alreader.R.id.editText1);
		String word = edit.getText().toString();
		// The citation holds the single selected word, with no spaces.
		assertTrue(word.length() > 0 && !word.contains(" "));
		// the user edits it, goes to another app and comes back: the edit stays
		edit.setText(word + " kept");
		// Calling onStart again stands for coming back from another app.
		cite.onStart();
		assertEquals(word + " kept", edit.getText().toString());
		shadowOf(cite).clickMenuItem(com.obrovex.alreader.R.id.editmenu_save);
		back(reader, cite);
		// The citation file is the catalog folder followed by myDIRCite and cite.txt.
		File cites = new File(PrefManager.getString(com.obrovex.alreader.R.string.keymain_catalog) + AlApp.myDIRCite + "cite.txt");
		assertTrue(ReaderRun.waitFor(() -> cites.exists(), 10000));
		ReaderRun.settle();
		String saved = new String(java.nio.file.Files.readAllBytes(cites.toPath()), "UTF-8");
		assertTrue(saved, saved.contains(word) && saved.contains("Marks Book"));
		// and in a file beside the book
		saved = new String(java.nio.file.Files.readAllBytes(new File(book.getParent(), "marks.fb2.cite.txt").toPath()), "UTF-8");
		assertTrue(saved, saved.contains(word));
		// Clears the selection so the reader leaves mode 2.
		reader.vis_text.clearSelect();
	}

	@Test
	public void bookmarkOfAnotherBookOpensThatBook() throws Exception {
		File first = book("one.fb2", "Book One");
		File second = book("two.fb2", "Book Two");
		AlReader3Activity reader = ReaderRun.start(first).get();
		// Adds one bookmark to each book. The second book is opened first through command 67, and
		// marks() counts only the open book's bookmarks, so 1 is expected both times.
		for (File b : new File[] { first, second }) {
			if (b == second) {
				reader.onCustomCommand(67, 0);
				ReaderRun.answer(reader, Activity.RESULT_OK, new Intent().putExtra("FILE", second.getAbsolutePath()));
				assertTrue(ReaderRun.waitFor(() -> second.getAbsolutePath().equals(AlApp.ourInstance.getOpenFileName()), 20000));
				ReaderRun.settle();
			}
			reader.onCustomCommand(64, 0);
			AlReader3Bookmark add = screen(reader, AlReader3Bookmark.class, 9);
			shadowOf(add).clickMenuItem(com.obrovex.alreader.R.id.editmenu_save);
			back(reader, add);
			assertTrue(ReaderRun.waitFor(() -> marks() == 1, 10000));
		}

		// the list of the open book, then all books: the first book's bookmark opens it
		reader.onCustomCommand(63, 0);
		AlReader3ReadBookmark list = screen(reader, AlReader3ReadBookmark.class, 10);
		// Menu item 1 opens the all-books bookmark grid with request code 1.
		shadowOf(list).clickMenuItem(1);
		AlReader3GridBookmark all = screen(list, AlReader3GridBookmark.class, 1);
		AdapterView<?> grid = (AdapterView<?>) all.findViewById(com.obrovex.alreader.R.id.gridview);
		int row = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			AlReader3GridBookmark.OneFileItem item = (AlReader3GridBookmark.OneFileItem) grid.getItemAtPosition(i);
			// Grid items carry the book's full path as their name; null items are skipped.
			if (item != null && first.getAbsolutePath().equals(item.name))
				row = i;
		}
		assertTrue(row >= 0);
		click(grid, row);
		// The grid's choice goes back to the bookmark list, which then shows the first book's
		// single bookmark.
		back(list, all);
		assertEquals(1, list.getListView().getCount());
		click(list.getListView(), 0);
		// A bookmark of a book that is not open finishes the list with RESULT_FIRST_USER, and the
		// reader then opens that book.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(list).getResultCode());
		back(reader, list);
		assertTrue(ReaderRun.waitFor(() -> first.getAbsolutePath().equals(AlApp.ourInstance.getOpenFileName()), 20000));
	}
}
