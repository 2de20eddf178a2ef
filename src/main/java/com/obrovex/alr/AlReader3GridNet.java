/*
 * Lets the user browse network libraries and download books, keeping the navigation in two static
 * lists so it survives the activity being rebuilt. A fresh start clears those lists, while a
 * restart after a configuration change keeps them, takes over a running task through
 * onRetainNonConfigurationInstance and restores the pending download name and title from the saved
 * bundle. Every feed read and download runs through AsyncTaskManager, and onTaskComplete either
 * redraws the list or finishes with the downloaded file.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Network libraries over OPDS. The first level lists the libraries PrefManager keeps; a chosen
 * library or link is pushed on arrHistory and its feed is read by task 45 into arrLoaded. Next-page
 * links stay on the same logical level, so the feed reader can offer the way back; Back and the
 * previous-page item go one step up the history. A book is downloaded by task 46 (then returned as
 * RESULT_OK with FILE) or task 48 (download only).
 */
public class AlReader3GridNet extends ListActivity implements OnTaskCompleteListener {

	/** The visited feeds; entry 0 is the library, whose proxy and authority serve every request. */
	public static ArrayList<OneHistoryLibrary> arrHistory = new ArrayList<OneHistoryLibrary>();
	/** Entries of the last feed read, filled by the feed reader. */
	public static ArrayList<OneLibraries> arrLoaded = new ArrayList<OneLibraries>();
	/** Covers of the net are cached per screen density and cover size while covers are shown. */
	public static boolean tuneCover = false;

	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * Rows currently shown; showList refills it from the preference or from arrLoaded, and
	 * NetAdapter reads it by position.
	 */
	private final ArrayList<OneLibraries> items = new ArrayList<OneLibraries>();
	/**
	 * Kept in fields and in the saved bundle because they are needed only when the download task
	 * completes, which may happen in a new instance.
	 */
	private String downloadName = null;
	private String downloadTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			downloadName = savedInstanceState.getString("downloadName");
			downloadTitle = savedInstanceState.getString("downloadTitle");
		}
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		// Only a fresh start clears the static lists; otherwise the level last shown is drawn
		// again from them.
		if (savedInstanceState == null) {
			arrHistory.clear();
			arrLoaded.clear();
		}
		showList();
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
		tuneCover = PrefManager.isCoverShow() != 0;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mAsyncTaskManager.retainTask();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("downloadName", downloadName);
		outState.putString("downloadTitle", downloadTitle);
	}

	/**
	 * The libraries at the first level, the last feed's entries below it.
	 */
	private void showList() {
		items.clear();
		// An empty history means the top level, the libraries unpacked from the keynetlib
		// preference; deeper levels take their title from the newest entry's parent and keep the
		// old title when it is null.
		if (arrHistory.size() == 0) {
			OneLibraries.unpackAll(items, PrefManager.getString(R.string.keynetlib));
			setTitle(R.string.dialogopen_odps);
		} else {
			items.addAll(arrLoaded);
			String t = arrHistory.get(arrHistory.size() - 1).parent.title;
			if (t != null) setTitle(t);
		}
		setListAdapter(new NetAdapter(this));
	}

	private void readFeed(OneLibraries lib, int position, int level) {
		// The entry is pushed before the read starts; onTaskComplete pops it again if the read
		// fails, so the history matches the list shown.
		arrHistory.add(OneHistoryLibrary.add(lib, position, level));
		mAsyncTaskManager.setupTask(new Task(Task.TASK_NETLIBREAD), null);
	}

	/**
	 * Pops the newest entry; with none left the library list is shown without a network read,
	 * otherwise the now newest feed is read again, since arrLoaded holds only one feed.
	 */
	private void goBack() {
		arrHistory.remove(arrHistory.size() - 1);
		if (arrHistory.size() == 0) {
			arrLoaded.clear();
			showList();
		} else {
			mAsyncTaskManager.setupTask(new Task(Task.TASK_NETLIBREAD), null);
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks up the history first and leaves the activity only from the library list.
		if (arrHistory.size() > 0) goBack();
		else super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.command_action_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen outright, without walking back through the history.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == Menu.FIRST) {
			askAdd();
			return true;
		}
		return false;
	}

	/** A library named and addressed by the user joins the kept list, which is shown again. */
	private void askAdd() {
		final EditText name = new EditText(this);
		name.setHint(R.string.scr_net_name);
		final EditText address = new EditText(this);
		address.setHint(R.string.scr_net_address);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(name);
		box.addView(address);

		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		builder.setTitle(R.string.command_action_add);
		builder.setView(box);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = address.getText().toString().trim();
				// An empty address adds nothing; the kept list is unpacked, extended, packed back
				// and written, and clearing the history returns to the top level where the new
				// library appears.
				if (url.length() == 0) return;
				ArrayList<OneLibraries> libs = new ArrayList<OneLibraries>();
				OneLibraries.unpackAll(libs, PrefManager.getString(R.string.keynetlib));
				libs.add(OneLibraries.addRoot(name.getText().toString().trim(), url, null, null));
				PrefManager.setString(R.string.keynetlib, OneLibraries.packAll(libs));
				PrefManager.write_all();
				arrHistory.clear();
				arrLoaded.clear();
				showList();
			}
		});
		builder.show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final OneLibraries lib = items.get(position);

		// At the top level every row is a library and opens at logical level 0, whatever its type.
		if (arrHistory.size() == 0) {
			readFeed(lib, position, 0);
			return;
		}

		// A next page stays on the current level, links, bookmarks and searches go one deeper, a
		// previous-page row goes back; books ask to download and other types only show their
		// description.
		final int level = arrHistory.get(arrHistory.size() - 1).logicalLevel;
		switch (lib.type) {
		case OneLibraries.STATUS_PREV:
			goBack();
			break;
		case OneLibraries.STATUS_NEXT:
			readFeed(lib, position, level);
			break;
		case OneLibraries.STATUS_LINK:
		case OneLibraries.STATUS_BOOKMARK:
			readFeed(lib, position, level + 1);
			break;
		case OneLibraries.STATUS_SEARCHSIMPLE:
			askSearch(lib, position, level + 1);
			break;
		case OneLibraries.STATUS_BOOK:
			askDownload(lib);
			break;
		default:
			showInfo(lib);
			break;
		}
	}

	/**
	 * The search link's {searchTerms} is replaced by the text asked for; the text is kept as the
	 * next search's default.
	 */
	private void askSearch(final OneLibraries lib, final int position, final int level) {
		final EditText edit = new EditText(this);
		String last = PrefManager.getString(R.string.keynetlibfind);
		if (last != null) edit.setText(last);

		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		builder.setTitle(R.string.scr_net_search);
		builder.setView(edit);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String text = edit.getText().toString().trim();
				if (text.length() == 0) return;
				PrefManager.setString(R.string.keynetlibfind, text);
				String terms;
				try {
					// UTF-8 form encoding turns "war and peace" into "war+and+peace"; if encoding
					// throws, the raw text is used.
					terms = URLEncoder.encode(text, "UTF-8");
				} catch (Exception e) {
					terms = text;
				}
				OneLibraries search = OneLibraries.addOPDS(lib.title, lib, null, null, null, null);
				search.main_addres = lib.main_addres.replace("{searchTerms}", terms);
				readFeed(search, position, level);
			}
		});
		builder.show();
	}

	private void askDownload(final OneLibraries lib) {
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		builder.setTitle(lib.title);
		builder.setMessage(getDescription(lib));
		// The negative button only downloads; the positive one downloads and then opens the book.
		builder.setNegativeButton(R.string.scr_net_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				download(lib, Task.TASK_NETLIBDOWNLOAD);
			}
		});
		builder.setPositiveButton(R.string.scr_net_downloadread, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				download(lib, Task.TASK_NETLIBDOWNLOADANDREAD);
			}
		});
		builder.show();
	}

	private void download(OneLibraries lib, int state) {
		// The task gets lib.downloadPrior and the file name from getDownloadName, in that order.
		downloadName = OneLibraries.getDownloadName(lib, 0);
		downloadTitle = lib.title;
		mAsyncTaskManager.setupTaskArr(new Task(state), new String[] {lib.downloadPrior, downloadName});
	}

	private void showInfo(OneLibraries lib) {
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		builder.setTitle(lib.title);
		builder.setMessage(getDescription(lib));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	private static String getDescription(OneLibraries lib) {
		StringBuilder sb = new StringBuilder();
		// Author and genres take one line each; the description follows after a blank line,
		// converted from HTML so its markup is not shown raw.
		if (lib.author != null) sb.append(lib.author).append('\n');
		if (lib.ganres != null) sb.append(lib.ganres).append('\n');
		if (lib.description != null) sb.append('\n').append(android.text.Html.fromHtml(lib.description));
		return sb.toString();
	}

	@Override
	public void onTaskComplete(Task task) {
		switch (task.getState()) {
		case Task.TASK_NETLIBREAD:
			// A failed read drops the history entry pushed for it before the list is redrawn from
			// arrLoaded.
			if (!task.getResult()) {
				showError();
				arrHistory.remove(arrHistory.size() - 1);
			}
			showList();
			break;
		case Task.TASK_NETLIBDOWNLOAD:
		case Task.TASK_NETLIBDOWNLOADANDREAD:
			if (!task.getResult()) {
				showError();
				break;
			}
			// A successful download is recorded under its title and file name; read mode then
			// returns the file in FILE, download-only mode shows a toast with the name.
			AlApp.getMainFavor().addDownLoads(downloadTitle, downloadName);
			if (task.getState() == Task.TASK_NETLIBDOWNLOADANDREAD) {
				Intent data = new Intent();
				data.putExtra("FILE", downloadName);
				setResult(RESULT_OK, data);
				finish();
			} else {
				Toast.makeText(this, getString(R.string.scr_net_downloaded, downloadName), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	private void showError() {
		// OPDSUtility1.lastError is shown when set, a generic message otherwise.
		String err = OPDSUtility1.lastError;
		Toast.makeText(this, err != null ? err : getString(R.string.message_error), Toast.LENGTH_LONG).show();
	}

	/**
	 * Two lines a row: the title, and the author (for books) or the description.
	 */
	private class NetAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		NetAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the platform two-line row; recycled views are reused as they are because only
			// the two texts change.
			View v = convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			OneLibraries lib = items.get(position);
			((TextView) v.findViewById(android.R.id.text1)).setText(lib.title != null ? lib.title : lib.main_addres);
			String second = lib.author != null ? lib.author : lib.description;
			// At the top level the second line shows the library address instead of author or
			// description.
			if (arrHistory.size() == 0) second = lib.main_addres;
			((TextView) v.findViewById(android.R.id.text2)).setText(second != null ? android.text.Html.fromHtml(second) : null);
			return v;
		}
	}
}
