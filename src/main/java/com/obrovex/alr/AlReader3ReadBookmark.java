/*
 * Loads the bookmarks of one book from the favourites database into a list and returns the one
 * tapped to the caller. Two names are kept: openBook, fixed from the start extras, and activeBook,
 * which starts equal to it and changes when the all-books screen returns another book. init_list
 * always reads activeBook, and a tap compares the two to choose between returning a position and
 * returning a new file. Deleting all and exporting run through AsyncTaskManager, whose completion
 * rebuilds the list; a single delete from the context menu rebuilds it at once.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;

/**
 * Bookmarks of one book, started with LAST = the book's full name. A bookmark of the open book
 * returns RESULT_OK with its POSITION; a bookmark of another book returns result 1 with NEWFILE =
 * "file://" + that book, which the reader opens. The bookmarks of all books are reached through
 * AlReader3GridBookmark, which returns LAST = the chosen book.
 */
public class AlReader3ReadBookmark extends ListActivity implements OnTaskCompleteListener {
	/**
	 * Request code for AlReader3GridBookmark, matched in onActivityResult.
	 */
	private static final int REQUEST_ALLBOOKS = 1;

	private static final int MENU_ALLBOOKS = 1;
	private static final int MENU_DELETEALL = 2;
	private static final int MENU_EXPORT = 3;
	private static final int CM_DELETE_ID = 4;

	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * The book the reader has open; only bookmarks of this book are answered with a bare position.
	 */
	private String openBook = null;
	private String activeBook = null;
	private final ArrayList<OneBookmark> items = new ArrayList<OneBookmark>();

	/**
	 * One row: the bookmark's id, its text and its position in the book.
	 */
	private static class OneBookmark {
		/**
		 * id keys the row for deletion; size is used only to turn pos into a percentage.
		 */
		long id;
		String name;
		int pos;
		int size;

		@Override
		public String toString() {
			// For example pos 2500 of size 10000 gives "25.00%" under the name; a size of 0 or
			// less shows 0.00% instead of dividing by zero. The default locale may print a comma
			// as the separator.
			return String.format("%s\n%.2f%%", name, size <= 0 ? 0.0f : pos * 100.0f / size);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Picks up a delete-all or export task kept through onRetainNonConfigurationInstance, so a
		// task still running when the screen is recreated, as on rotation, reports to this
		// instance.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		Bundle extra = getIntent().getExtras();
		if (extra != null)
			openBook = extra.getString("LAST");
		activeBook = openBook;

		registerForContextMenu(getListView());
		init_list();
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	/**
	 * Clears and rereads the rows each time, so after a delete, a finished task or a change of
	 * book the list matches the database; with no book the list stays empty.
	 */
	private void init_list() {
		items.clear();
		if (activeBook != null) {
			// Columns read: 0 id, 1 text, 3 position, 4 size; column 2 is not used here.
			Cursor c = AlApp.getMainFavor().getBookmarkCursor(true, activeBook, FavorDB.BMKSORT_POS);
			while (c.moveToNext()) {
				OneBookmark b = new OneBookmark();
				b.id = c.getLong(0);
				b.name = c.getString(1);
				b.pos = c.getInt(3);
				b.size = c.getInt(4);
				items.add(b);
			}
			c.close();
		}
		setTitle(activeBook);
		setListAdapter(new ArrayAdapter<OneBookmark>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		OneBookmark b = items.get(position);
		Intent data = new Intent();
		// activeBook is not null here, since a tap needs a row and rows are only loaded for a
		// non-null book.
		if (activeBook.equals(openBook)) {
			data.putExtra("POSITION", b.pos);
			setResult(RESULT_OK, data);
		} else {
			data.putExtra("NEWFILE", "file://" + activeBook);
			// RESULT_FIRST_USER is 1, the result the reader takes as a request to open NEWFILE.
			setResult(RESULT_FIRST_USER, data);
		}
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CM_DELETE_ID, 0, R.string.scr_bookmark_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CM_DELETE_ID) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Without menu info the selected row is used; that may be -1, which the range check
			// below turns into a no-op.
			int position = acmi != null ? acmi.position : getListView().getSelectedItemPosition();
			if (position >= 0 && position < items.size()) {
				AlApp.getMainFavor().BookmarkdelDeletedNum(items.get(position).id);
				init_list();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ALLBOOKS, 0, R.string.scr_bookmark_allbooks);
		menu.add(0, MENU_DELETEALL, 0, R.string.scr_bookmark_deleteall);
		menu.add(0, MENU_EXPORT, 0, R.string.scr_bookmark_export);
		APIWrap.setMenuColor(this, menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ALLBOOKS:
			startActivityForResult(new Intent(this, AlReader3GridBookmark.class).putExtra("LAST", activeBook), REQUEST_ALLBOOKS);
			return true;
		case MENU_DELETEALL:
			// Both tasks get activeBook, so they act on the book shown, not necessarily the open
			// one.
			mAsyncTaskManager.setupTask(new Task(Task.TASK_BOOKMARK_DELETEALL0), activeBook);
			return true;
		case MENU_EXPORT:
			mAsyncTaskManager.setupTask(new Task(Task.TASK_BOOKMARK_EXPORT), activeBook);
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with a non-null LAST switches the book; a cancel keeps the current
		// list.
		if (requestCode == REQUEST_ALLBOOKS && resultCode == RESULT_OK && data != null) {
			String book = data.getStringExtra("LAST");
			if (book != null) {
				activeBook = book;
				init_list();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the running task to the next instance, which takes it back in onCreate.
		return mAsyncTaskManager.retainTask();
	}

	@Override
	public void onTaskComplete(Task task) {
		init_list();
	}
}
