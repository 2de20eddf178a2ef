/*
 * Browses the book library in AlApp.main_library as a state machine of list levels. State 0 is the
 * root, with author, series, title, filter and scan rows. Letter, name and book levels follow: 1
 * to 4 for authors, 17 to 19 for series, 33 and 34 for titles; 255 means there is no library.
 * init_list shifts the state by a step and loads a cursor for it, either through AsyncTaskManager
 * or directly. onTaskComplete then sets the title, installs a FileAdapter that reads rows from
 * that cursor, and marks the row the user came back from. Clicks, the context menu and dialogs set
 * library fields such as flet_first, name_one, name_two and filters before calling init_list
 * again. Choosing a book returns RESULT_OK with FILE; the open-file menu item returns 1, and
 * confirming a scan returns 2.
 */
package com.obrovex.alr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlGenre;
import com.obrovex.formats.AlScan;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements OnTaskCompleteListener so that queries started through mAsyncTaskManager report to
 * onTaskComplete. init_list also calls that method directly when the library is not async, so both
 * paths finish the same way.
 */
public class AlReader3GridCatalog extends ListActivity implements
		OnTaskCompleteListener {
	private FileAdapter fileAdapter = null;

	/**
	 * Request code for AlReader3Properties; onActivityResult loads the FILE extra that screen
	 * returns with RESULT_OK.
	 */
	public static final int REQUEST_FILEPROPERTY = 1;
	/**
	 * Context menu item ids: onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them.
	 */
	private static final int CM_READ_ID = 1;
	private static final int CM_GOTO_ID = 2;
	private static final int CM_PROPERTY_ID = 3;
	private static final int CM_DELETE_ID = 4;

	/**
	 * Minimum row heights: the cover heights from the app plus a 6 dp margin, computed in
	 * onCreate. getView picks one according to useCover.
	 */
	private int normalLayerHeight = 0;
	private int fullLayerHeight = 0;

	/**
	 * Minimum image widths for rows without and with covers, taken from the app's cover sizes.
	 */
	private int normalImageWidth = 0;
	private int fullImageWidth = 0;

	/**
	 * List position saved when Delete is chosen. The confirm dialog's click handler reads it,
	 * because showDialog takes only a dialog id.
	 */
	private int deletedId = 0;
	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * Dialog ids for showDialog and onCreateDialog. Callers call removeDialog first, so the
	 * managed dialog is rebuilt each time from current data such as listGoto or the language list.
	 */
	static final int IDD_GOTOLIST = 0x01;
	static final int IDD_FILTERLANG = 0x02;
	static final int IDD_FILTERGANRE = 0x03;
	static final int IDD_FILTERTEXT = 0x04;
	static final int IDD_FILTERYEAR = 0x05;
	static final int IDD_FILTERDATE = 0x06;
	static final int IDD_FILTERALL = 0x07;
	static final int IDD_SCANTOOLS = 0x08;
	static final int IDD_DELETEDFILE = 0x09;

	@Override
	protected void onStart() {
		// The intent is checked each time the screen becomes visible. readIntent removes the LAST
		// extra afterwards, so the full reload happens only once per intent.
		super.onStart();
		readIntent(getIntent());
	}

	@Override
	public void onPause() {
		// Saves the browsing state when the screen leaves the foreground; init_list restores it
		// with readState on a full init.
		if (AlApp.main_library != null)
			AlApp.main_library.writeState();
		super.onPause();
		System.gc();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readIntent(intent);
	}

	/**
	 * Only a true LAST extra triggers a full reload of the library; a missing extra reads as
	 * false. Any exception is printed and ignored, so a bad intent leaves the current list as it
	 * is.
	 */
	private void readIntent(Intent intent) {
		if (intent != null)
			try {
				Bundle b = intent.getExtras();
				if (b != null) {
					Boolean r = b.getBoolean("LAST");
					if (r != null)
						if (r) {
							init_list(true, 0);
						}
				}
				// Removing the extra from the activity's intent keeps later onStart calls from
				// rebuilding the library again.
				intent.removeExtra("LAST");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(),
				R.layout.openfile, true);

		// The manager gets whatever getLastNonConfigurationInstance returns, so a task kept by a
		// previous instance of this activity can report here.
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		// Registering the list for a context menu makes a long press call onCreateContextMenu for
		// the pressed row.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(getListView());

		// 6 dp is converted to pixels with rounding: at density 2.0, 6 × 2 + 0.5 = 12.5 truncates
		// to 12 px added to the cover height.
		normalLayerHeight = AlApp.ourInstance.getCoverHeightNormal()
				+ (int) (6 * AlApp.main_metrics.density + 0.5f);
		fullLayerHeight = AlApp.ourInstance.getCoverHeightFull()
				+ (int) (6 * AlApp.main_metrics.density + 0.5f);

		normalImageWidth = AlApp.ourInstance.getCoverWidthNormal();
		fullImageWidth = AlApp.ourInstance.getCoverWidthFull();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu info is null when the menu is opened without a pressed row, as through
		// openContextMenu from the key and click handlers. Each branch then falls back to the
		// selected list position.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		if (item.getItemId() == CM_PROPERTY_ID) {
			OneFileItem of = (OneFileItem) getListAdapter().getItem(
					acmi != null ? acmi.position : getListView()
							.getSelectedItemPosition());
			startActivityForResult(new Intent(this,
					AlReader3Properties.class).putExtra("LAST", of.fname),
					REQUEST_FILEPROPERTY);
		} else if (item.getItemId() == CM_READ_ID) {
			OneFileItem of = (OneFileItem) getListAdapter().getItem(
					acmi != null ? acmi.position : getListView()
							.getSelectedItemPosition());
			loadFile(of.fname);
		} else if (item.getItemId() == CM_GOTO_ID) {
			OneFileItem of = (OneFileItem) getListAdapter().getItem(
					acmi != null ? acmi.position : getListView()
							.getSelectedItemPosition());
			// For book rows rst holds cursor column 5. It is passed with the row's name as the
			// lookup key for related authors and series.
			analizeGoto(of.rst, of.name);
		} else if (item.getItemId() == CM_DELETE_ID) {
			deletedId = (acmi != null ? acmi.position : getListView()
					.getSelectedItemPosition());

			// removeDialog before showDialog makes onCreateDialog build a fresh confirmation for
			// the row just chosen.
			removeDialog(IDD_DELETEDFILE);
			showDialog(IDD_DELETEDFILE);

		}
		// super is called for every item, handled or not.
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The white theme forces the inverse background so the dialog matches it.
		if (PrefManager.isNeedWhiteTheme())
			builder.setInverseBackgroundForced(true);
		builder.setIcon(R.drawable.icon);

		switch (id) {
		case IDD_DELETEDFILE:
			builder.setCancelable(true);
			builder.setTitle(R.string.massage_access);
			builder.setMessage(R.string.query_deletefile);
			builder.setPositiveButton(
					AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							OneFileItem of = null;
							boolean res1 = false;
							boolean res2 = false;

							try {
								of = (OneFileItem) getListAdapter().getItem(
										deletedId);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (of != null) {
								// Only the part of fname before the first ':' is treated as the
								// path on disk; for example "/x/y:z" gives "/x/y".
								String rfile = (of.fname.indexOf(':') != -1) ? of.fname
										.substring(0, of.fname.indexOf(':'))
										: of.fname;

								File f = new File(rfile);
								String s = AlApp.ourInstance.getOpenFileName();
								// The file is removed from disk only if it is a writable regular
								// file and the open book's name does not start with this path. A
								// path that is not an existing file counts as removed. The library
								// record is deleted in any case, and a toast reports a failure of
								// either step.
								if (f.isFile() && f.exists()) {
									if (f.canWrite()
											&& (s == null || !s
													.startsWith(rfile)))
										res1 = f.delete();
								} else
									res1 = true;
								res2 = AlApp.main_library.deleteFile(of.rst);
							}

							if (!(res1 && res2))
								Toast.makeText(
										AlApp.main_context,
										AlApp.main_resource
												.getString(R.string.error_deletefile),
										Toast.LENGTH_SHORT).show();

							// Reloads the current level and steps back up if the deletion left it
							// empty.
							verifyLevel();
							dialog.cancel();
						}
					});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;

		case IDD_GOTOLIST:
			builder.setCancelable(true);
			builder.setTitle(R.string.propertylibrary_goto);

			// Below API 14 the goto list is plain strings, with series names wrapped in
			// guillemets. From API 14 on, GotoAdapter draws icons and labels instead.
			if (AlApp.IS_API < 14) {
				final String[] act = new String[listGoto.size()];
				for (int i = 0; i < listGoto.size(); i++)
					if (listGoto.get(i).rst == 2)
						act[i] = "«" + listGoto.get(i).name + "»";
					else
						act[i] = listGoto.get(i).name;

				builder.setItems(act, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OneFileItem of = listGoto.get(id);
						if (of.rst == 1) {
							AlApp.main_library.state = 3;
							// The low 16 bits of the found id become flet_first; for example id
							// 0x12041A gives 0x041A. A non-zero value keeps init_list from forcing
							// the root. State 3 is an author's list and 19 a series' books. Only
							// this pre-14 handler also calls getPresentAuthor or getPresentSeries
							// before reloading.
							AlApp.main_library.flet_first = of.id & 0x00FFFF;
							AlApp.main_library.name_one = of.name;
							AlApp.main_library.getPresentAuthor();
							init_list(false, 0);
						} else if (of.rst == 2) {
							AlApp.main_library.state = 19;
							AlApp.main_library.flet_first = of.id & 0x00FFFF;
							AlApp.main_library.name_one = of.name;
							AlApp.main_library.getPresentSeries();
							init_list(false, 0);
						}

						dialog.cancel();
					}
				});
			} else {
				final GotoAdapter gl = new GotoAdapter(getApplicationContext());
				builder.setAdapter(gl, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OneFileItem of = listGoto.get(id);
						if (of.rst == 1) {
							AlApp.main_library.state = 3;
							AlApp.main_library.flet_first = of.id & 0x00FFFF;
							AlApp.main_library.name_one = of.name;
							init_list(false, 0);
						} else if (of.rst == 2) {
							AlApp.main_library.state = 19;
							AlApp.main_library.flet_first = of.id & 0x00FFFF;
							AlApp.main_library.name_one = of.name;
							init_list(false, 0);
						}
						dialog.cancel();
					}
				});
			}
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;

		case IDD_FILTERGANRE:
			builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterganre);

			// Genre choices: the first item clears the filter and every other item maps to one
			// bit, so the order of this array fixes which bit each genre means.
			final String[] act2 = new String[] {
					AlApp.main_resource.getString(R.string.filterlibrary_nolang),

					AlApp.main_resource.getString(R.string.filterlibrary_sf),
					AlApp.main_resource
							.getString(R.string.filterlibrary_detective),
					AlApp.main_resource.getString(R.string.filterlibrary_prose),
					AlApp.main_resource.getString(R.string.filterlibrary_love),
					AlApp.main_resource
							.getString(R.string.filterlibrary_adventure),
					AlApp.main_resource
							.getString(R.string.filterlibrary_children),
					AlApp.main_resource.getString(R.string.filterlibrary_poetry),
					AlApp.main_resource
							.getString(R.string.filterlibrary_antique),
					AlApp.main_resource
							.getString(R.string.filterlibrary_science),
					AlApp.main_resource
							.getString(R.string.filterlibrary_computers),
					AlApp.main_resource
							.getString(R.string.filterlibrary_reference),
					AlApp.main_resource
							.getString(R.string.filterlibrary_nonfiction),
					AlApp.main_resource
							.getString(R.string.filterlibrary_religion),
					AlApp.main_resource.getString(R.string.filterlibrary_humor),
					AlApp.main_resource.getString(R.string.filterlibrary_home),
					AlApp.main_resource
							.getString(R.string.filterlibrary_mistic),
					AlApp.main_resource
							.getString(R.string.filterlibrary_history),
					AlApp.main_resource.getString(R.string.filterlibrary_other) };
			builder.setItems(act2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case 0:
						AlApp.main_library.filterGanre = 0;
						break;

					default:
						// Item n sets bit n; for example item 3 gives filterGanre 8.
						AlApp.main_library.filterGanre = 1 << id;
						break;
					}
					init_list(false, 0);
					dialog.cancel();
				}
			});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;

		case IDD_FILTERLANG:
			builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterlang);

			String[] act1;
			// Slot 0 is the no-filter entry and the remaining slots come from column 0 of the
			// language cursor, so the array is the row count plus one. A null or empty cursor
			// leaves only slot 0.
			Cursor cr = AlApp.main_library.getLangList();
			if (cr != null && cr.getCount() > 0) {
				act1 = new String[cr.getCount() + 1];
				cr.moveToFirst();
			} else
				act1 = new String[1];
			act1[0] = AlApp.main_resource.getString(R.string.filterlibrary_nolang);

			// The loop stops when moveToNext fails. The length check keeps an empty cursor from
			// being read.
			for (int i = 1; cr != null && act1.length > 1; i++) {
				act1[i] = cr.getString(0);
				if (!cr.moveToNext())
					break;
			}

			final String[] langs = act1;
			builder.setItems(langs, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case 0:
						// A null filterLang means no language filter.
						AlApp.main_library.filterLang = null;
						break;

					default:
						AlApp.main_library.filterLang = langs[id];
						break;
					}
					init_list(false, 0);
					dialog.cancel();
				}
			});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;

		case IDD_FILTERYEAR:
			builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilteryear);

			// Same layout as the language list, but with years from column 0. The first item
			// reuses the no-filter string.
			cr = AlApp.main_library.getYearList();
			if (cr != null && cr.getCount() > 0) {
				act1 = new String[cr.getCount() + 1];
				cr.moveToFirst();
			} else
				act1 = new String[1];
			act1[0] = AlApp.main_resource.getString(R.string.filterlibrary_nolang);

			for (int i = 1; cr != null && act1.length > 1; i++) {
				act1[i] = cr.getString(0);
				if (!cr.moveToNext())
					break;
			}

			final String[] years = act1;
			builder.setItems(years, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case 0:
						// -1 means no year filter; any other item is parsed back from the year
						// string shown.
						AlApp.main_library.filterYear = -1;
						break;

					default:
						AlApp.main_library.filterYear = Integer
								.parseInt(years[id]);
						break;
					}
					init_list(false, 0);
					dialog.cancel();
				}
			});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;

		case IDD_FILTERTEXT:
			builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfiltertext);

			LayoutInflater infl = getLayoutInflater();
			View lay = infl.inflate(R.layout.find,
					(ViewGroup) findViewById(R.id.dialog_find));
			final EditText editT1 = (EditText) lay
					.findViewById(R.id.edittext1);
			final CheckBox checkRegister = (CheckBox) lay
					.findViewById(R.id.checkBox1);
			checkRegister.setVisibility(View.GONE);

			builder.setView(lay);
			builder.setCancelable(true);

			// The search text is limited to 31 characters.
			InputFilter lengthFilter1 = new InputFilter.LengthFilter(31);

			editT1.setFilters(new InputFilter[] { lengthFilter1 });
			editT1.setText(AlApp.main_library.filterText);

			builder.setPositiveButton(
					AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String s = editT1.getText().toString();
							// Non-empty text is first tested with makeFilterTextReal(s, false). A
							// rejected pattern only shows a toast and sets no filter. Empty or
							// accepted text is applied with true, and the list reloads.
							if (s != null
									&& s.length() != 0
									&& !AlApp.main_library.makeFilterTextReal(
											s, false)) {
								Toast.makeText(
										getApplicationContext(),
										R.string.message_findstringincorrect,
										Toast.LENGTH_SHORT).show();
							} else {
								AlApp.main_library
										.makeFilterTextReal(s, true);
								init_list(false, 0);
								dialog.cancel();
							}
						}
					});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();

			break;

		case IDD_FILTERALL:
			builder.setCancelable(true);
			builder.setTitle(R.string.library_scanfilterall);

			// The order of these items is the order the switch below maps to dialogs: 0 language,
			// 1 genre, 2 text, 3 year.
			String[] act = new String[] {
					AlApp.main_resource
							.getString(R.string.library_scanfilterlang),
					AlApp.main_resource
							.getString(R.string.library_scanfilterganre),
					AlApp.main_resource
							.getString(R.string.library_scanfiltertext),
					AlApp.main_resource
							.getString(R.string.library_scanfilteryear) };
			builder.setItems(act, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case 0:
						removeDialog(IDD_FILTERLANG);
						showDialog(IDD_FILTERLANG);
						break;

					case 2:
						removeDialog(IDD_FILTERTEXT);
						showDialog(IDD_FILTERTEXT);
						break;

					case 1:
						removeDialog(IDD_FILTERGANRE);
						showDialog(IDD_FILTERGANRE);
						break;

					case 3:
						removeDialog(IDD_FILTERYEAR);
						showDialog(IDD_FILTERYEAR);
						break;
					}
					dialog.cancel();
				}
			});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;

		case IDD_SCANTOOLS:
			builder.setCancelable(true);
			builder.setTitle(R.string.library_scan);
			builder.setMessage(R.string.library_scanquestion);
			builder.setPositiveButton(
					AlApp.main_resource.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The adapter is detached before main_library is nulled, because
							// FileAdapter reads that field on every call. Result 2 then asks the
							// caller for a scan.
							setListAdapter(null);
							AlApp.main_library = null;
							setResult(2, null);
							finish();
							dialog.cancel();
						}
					});
			builder.setNegativeButton(
					AlApp.main_resource.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();

			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Builds listGoto from author matches first and then series matches for the given id and name.
	 * Each row takes column 0 as id and column 1 as name, with rst 1 for an author and 2 for a
	 * series. With no match at all, a long toast is shown instead of the dialog.
	 */
	private void analizeGoto(int id, String n) {
		listGoto = new ArrayList<OneFileItem>();
		listGoto.clear();

		Cursor cr = AlApp.main_library.getAnalizeAuthor(id, n);
		if (cr != null && cr.getCount() > 0) {
			cr.moveToFirst();
			do {
				listGoto.add(new OneFileItem(cr.getInt(0), cr.getString(1), "1",
						null, 0, 0, null, 0,
						1, 0, 0, null));
			} while (cr.moveToNext());
		}
		cr = AlApp.main_library.getAnalizeSeries(id, n);
		if (cr != null && cr.getCount() > 0) {
			cr.moveToFirst();
			do {
				listGoto.add(new OneFileItem(cr.getInt(0), cr.getString(1), "2",
						null, 0, 0, null, 0,
						2, 0, 0, null));
			} while (cr.moveToNext());
		}

		if (listGoto.size() < 1) {
			Toast.makeText(this, R.string.propertylibrary_gotonotfound,
					Toast.LENGTH_LONG).show();
		} else {
			removeDialog(IDD_GOTOLIST);
			showDialog(IDD_GOTOLIST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the properties screen with a FILE extra leads to loading; any other
		// result leaves the catalog open.
		if (requestCode == REQUEST_FILEPROPERTY && resultCode == RESULT_OK) {
			String fname = null;
			if (data != null)
				fname = data.getExtras().getString("FILE");
			if (fname != null)
				loadFile(fname);
		}
	}

	/**
	 * Returns the chosen file to the caller and closes the catalog.
	 */
	private void loadFile(String fname) {
		Intent data = new Intent();
		data.putExtra("FILE", fname);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The menu is kept so that onResume can update item visibility after settings change.
	 */
	Menu mMenu = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.librarymenu, menu);
		mMenu = menu;

		setCustomVisibleMenu();

		APIWrap.setMenuColor(this, menu, false);

		return true;
	}

	/**
	 * Bit 0x800 of custom2 chooses which of the first two menu items is shown, so exactly one is
	 * visible. The same bit makes Back step up a level in the key handlers.
	 */
	private void setCustomVisibleMenu() {
		if (mMenu != null)
			if ((PrefManager
					.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
				mMenu.getItem(0).setVisible(true);
				mMenu.getItem(1).setVisible(false);
			} else {
				mMenu.getItem(1).setVisible(true);
				mMenu.getItem(0).setVisible(false);
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
		case R.id.openmenu_closedialog:
			finish();
			break;

		case R.id.mainmenu_open_file:
			// Result 1 is returned to the caller, and the catalog closes.
			setResult(1);
			finish();
			break;

		case R.id.openmenu_supdir:
			// Going up is ignored at the root (0) and when there is no library (0xFF, i.e. 255);
			// anywhere else it moves one level up.
			switch (AlApp.main_library.state) {
			case 0x00:
			case 0xFF:
				break;
			default:
				init_list(false, -1);
				break;
			}
			break;
		default:
			retval = false;
		}

		return retval;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int num_str;
		// A context menu appears only on name levels 3 and 18 and book levels 4, 19 and 34. Row 0
		// is the ".." entry and -1 means no selection, so neither gets a menu.
		switch (AlApp.main_library.state) {
		case 3:
		case 4:
		case 18:
		case 19:
		case 34:
			if (menuInfo != null) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				num_str = info.position;
			} else
				num_str = getListView().getSelectedItemPosition();

			if (num_str == -1 || num_str == 0)
				break;
			menu.setHeaderTitle(R.string.contextmenu_title);
			// Name levels offer only goto; book levels offer read, properties, delete and goto.
			switch (AlApp.main_library.state) {
			case 3:
			case 18:
				menu.add(Menu.NONE, CM_GOTO_ID, 0, AlApp.main_resource
						.getString(R.string.propertylibrary_goto));
				break;

			case 4:
			case 19:
			case 34:
				menu.add(Menu.NONE, CM_READ_ID, 0, AlApp.main_resource
						.getString(R.string.propertymenu_read));
				menu.add(Menu.NONE, CM_PROPERTY_ID, 0, AlApp.main_resource
						.getString(R.string.openfilemenu_propertyfile));
				menu.add(Menu.NONE, CM_DELETE_ID, 0, AlApp.main_resource
						.getString(R.string.openfilemenu_deletefile));
				menu.add(Menu.NONE, CM_GOTO_ID, 0, AlApp.main_resource
						.getString(R.string.propertylibrary_goto));
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Filled by analizeGoto and read by the goto dialog and GotoAdapter; each showing of the
	 * dialog follows a fresh fill.
	 */
	public ArrayList<OneFileItem> listGoto = null;

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		switch (AlApp.main_library.state) {
		// Without a library, any click falls through to case 0 with position 4, which is
		// ITEM0_SCAN.
		case 255:
			// no library yet: only the scan item is offered
			position = ITEM0_FILTERALL + 1;
		case 0:
			switch (position) {
			// Each root row first checks that the library has entries of that kind. The step of 1,
			// 17 or 33 then moves from state 0 to the matching letter level.
			case ITEM0_AUTHOR:
				if (AlApp.main_library.getPresentAuthor())
					init_list(false, 1);
				break;

			case ITEM0_FILTERALL:
				// The filter dialog opens only when getPresentFilter reports a positive value.
				if (AlApp.main_library.getPresentFilter() > 0) {
					removeDialog(IDD_FILTERALL);
					showDialog(IDD_FILTERALL);
				}
				break;

			case ITEM0_SCAN:
				removeDialog(IDD_SCANTOOLS);
				showDialog(IDD_SCANTOOLS);
				break;

			case ITEM0_SERIES:
				if (AlApp.main_library.getPresentSeries())
					init_list(false, 17);
				break;

			case ITEM0_TITLES:
				if (AlApp.main_library.getPresentTitles())
					init_list(false, 33);
				break;

			default:
				break;
			}
			break;

		// On letter levels row 0 goes up. Any other row stores its character code (the item id) in
		// flet_first and steps down to 2, 18 or 34.
		case 1:
		case 17:
		case 33:
			if (position == 0) {
				init_list(false, -1);
				break;
			} else {
				OneFileItem of = (OneFileItem) getListAdapter().getItem(
						position);
				AlApp.main_library.flet_first = of.id;
				init_list(false, 1);
			}
			break;

		// On name levels the chosen name becomes name_one, and the step down leads to 3 for
		// authors or 19 for series.
		case 2:
		case 18:
			if (position == 0) {
				init_list(false, -1);
			} else {
				OneFileItem of = (OneFileItem) getListAdapter().getItem(
						position);
				AlApp.main_library.name_one = of.name;
				init_list(false, 1);
			}
			break;

		// State 3 stores the second name and steps down to the book list, state 4.
		case 3:
			if (position == 0) {
				init_list(false, -1);
			} else {
				OneFileItem of = (OneFileItem) getListAdapter().getItem(
						position);
				AlApp.main_library.name_two = of.name;
				init_list(false, 1);
			}
			break;

		case 4:
		case 19:
		case 34:
			if (position == 0) {
				init_list(false, -1);
			} else {
				// On touch devices a book row opens its properties screen; otherwise the row's
				// context menu opens.
				if (AlApp.is_touch) {
					OneFileItem of = (OneFileItem) getListAdapter().getItem(
							position);
					startActivityForResult(new Intent(this,
							AlReader3Properties.class).putExtra("LAST",
							of.fname), REQUEST_FILEPROPERTY);
				} else
					openContextMenu(getListView());
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onTaskComplete(Task task) {
		// A missing or empty cursor, or an ident error, resets the library and switches to state
		// 255, where only the scan row is shown.
		if (AlApp.main_library.cursor == null
				|| AlApp.main_library.cursor.getCount() < 1
				|| AlApp.main_library.isErrorIdent) {
			AlApp.main_library.init2NULL();
			AlApp.main_library.state = 255;
		} else
			AlApp.main_library.cursor.moveToFirst();

		// A new adapter is made for each load, so row counts follow the cursor just loaded.
		FileAdapter adapter = new FileAdapter(AlApp.main_context);
		switch (AlApp.main_library.state) {
		case 255:
		case 0:
			setTitle(R.string.dialogopen_library);
			break;

		case 1:
			setTitle(R.string.library_author);
			break;

		case 2:
			// Unless noFlet is set, the chosen letter from flet_first is added to the title, e.g.
			// "Author • B".
			if (AlApp.main_library.noFlet)
				setTitle(R.string.library_author);
			else
				setTitle(AlApp.main_resource.getString(R.string.library_author)
						+ " • " + (char) AlApp.main_library.flet_first);
			break;

		case 3:
			setTitle(AlApp.main_library.name_one);
			break;

		case 4:
			// When the second name is NOT_VALUE, only the first name is used as the title.
			if (AlApp.main_library.name_two
					.contentEquals(AlScan.NOT_VALUE))
				setTitle(AlApp.main_library.name_one);
			else
				setTitle(AlApp.main_library.name_one + " • "
						+ AlApp.main_library.name_two);
			break;

		case 17:
			setTitle(R.string.library_series);
			break;

		case 18:
			if (AlApp.main_library.noFlet)
				setTitle(R.string.library_series);
			else
				setTitle(AlApp.main_resource.getString(R.string.library_series)
						+ " • " + (char) AlApp.main_library.flet_first);
			break;

		case 19:
			setTitle(AlApp.main_library.name_one);
			break;

		case 33:
			setTitle(R.string.library_title);
			break;

		case 34:
			if (AlApp.main_library.noFlet)
				setTitle(R.string.library_title);
			else
				setTitle(AlApp.main_resource.getString(R.string.library_title)
						+ " • " + (char) AlApp.main_library.flet_first);
			break;

		default:
			break;
		}

		if (adapter != null) {
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		// Coming back up (movedown false) searches the new cursor for the row the user left and
		// highlights it. num starts at 1 because row 0 is "..". For example, returning from letter
		// 'B' where 'B' is the third cursor row gives select_position 3. Going down leaves no
		// highlight.
		if (!AlApp.main_library.movedown) {
			select_position = 0;

			AlApp.main_library.cursor.moveToFirst();
			int num = 1;
			switch (AlApp.main_library.state) {
			case 1:
			case 17:
			case 33:
				do {
					// Letter levels compare column 0 as a character code with flet_first.
					if ((char) AlApp.main_library.cursor.getInt(0) == AlApp.main_library.flet_first) {
						select_position = num;
						break;
					}
					num++;
				} while (AlApp.main_library.cursor.moveToNext());
				break;

			case 2:
			case 18:
				do {
					// Name levels compare column 0 with the remembered name: name_one on levels 2
					// and 18, name_two on level 3.
					if (AlApp.main_library.name_one
							.contentEquals(AlApp.main_library.cursor
									.getString(0))) {
						select_position = num;
						break;
					}
					num++;
				} while (AlApp.main_library.cursor.moveToNext());
				break;

			case 3:
				do {
					if (AlApp.main_library.name_two
							.contentEquals(AlApp.main_library.cursor
									.getString(0))) {
						select_position = num;
						break;
					}
					num++;
				} while (AlApp.main_library.cursor.moveToNext());
				break;
			default:
				break;
			}
			// The selection is applied only when the found row exists in the adapter.
			if (select_position > 0 && select_position < adapter.getCount())
				getListView().setSelection(select_position);
		} else
			select_position = 0;
	}

	/**
	 * After a deletion this reloads the current level; while the result is empty or in error, it
	 * steps the state down by one and tries again. Reaching a low nibble of 0 means the root. For
	 * example, an empty 34 goes to 33, and if that is empty too, 32 becomes 0.
	 */
	private void verifyLevel() {
		AlApp.main_library.movedown = false;
		do {
			switch (AlApp.main_library.state) {
			case 0:
				AlApp.main_library.getCursor00();
				break;

			case 1:
				AlApp.main_library.getCursor01();
				break;

			case 2:
				AlApp.main_library.getCursor02();
				break;

			case 3:
				AlApp.main_library.getCursor03();
				break;

			case 4:
				AlApp.main_library.getCursor04();
				break;

			case 17:
				AlApp.main_library.getCursor11();
				break;

			case 18:
				AlApp.main_library.getCursor12();
				break;

			case 19:
				AlApp.main_library.getCursor13();
				break;

			case 33:
				AlApp.main_library.getCursor21();
				break;

			case 34:
				AlApp.main_library.getCursor22();
				break;

			default:
				break;
			}

			// step back one level until a non-empty list is found
			if (AlApp.main_library.cursor == null
					|| AlApp.main_library.cursor.getCount() <= 0
					|| AlApp.main_library.isErrorIdent) {
				// Stepping down by one moves from a book level to its name or letter level within
				// the same family.
				AlApp.main_library.state--;
				if ((AlApp.main_library.state & 0x0F) == 0) {
					AlApp.main_library.state = 0;
					break;
				}
			} else
				break;
		} while (true);
		// Reloading with step 0 keeps the state that was found and rebuilds the adapter through
		// the normal path.
		init_list(false, 0);
	}

	/**
	 * The row to highlight in getView; 0 means none, since row 0 is always ".." or a root entry.
	 */
	private int select_position = 0;

	/**
	 * Shifts the state by plus, reloads the cursor for the new state, and rebuilds the list.
	 * fullinit first replaces the whole library object. plus is -1 to go up, 0 to reload, and 1,
	 * 17 or 33 to go down.
	 */
	private void init_list(boolean fullinit, int plus) {
		// The adapter is detached first, so no row is drawn from a cursor that is about to change.
		setListAdapter(null);

		if (fullinit) {
			// A full init closes any old library, creates a new CatalogDB (with argument 4 on API
			// 14 and up), and restores the saved state.
			if (AlApp.main_library != null)
				AlApp.main_library.close();
			if (AlApp.IS_API >= 14)
				AlApp.main_library = new CatalogDB(4);
			else
				AlApp.main_library = new CatalogDB();

			AlApp.main_library.readState();

			// Bit 0x80 of custom2 makes every full init start at the root, unless there is no
			// library.
			if (AlApp.main_library.state != 255)
				if ((PrefManager
						.getInt(R.string.keyoptuser_custom2) & 0x80) != 0)
					AlApp.main_library.state = 0;

			// Restoring a deeper state re-runs the presence check for its family, as a normal walk
			// down from the root would.
			switch (AlApp.main_library.state) {
			case 0:
				break;

			case 1:
			case 2:
			case 3:
			case 4:
				AlApp.main_library.getPresentAuthor();
				break;

			case 17:
			case 18:
			case 19:
				AlApp.main_library.getPresentSeries();
				break;

			case 33:
			case 34:
				AlApp.main_library.getPresentTitles();
				break;
			}
		}
		// Any step of 0 or more counts as going down, so only a step up searches for the row to
		// highlight.
		AlApp.main_library.movedown = plus >= 0;
		AlApp.main_library.state += plus;

		// A low nibble of 0 always means the root: going up from 1 gives 0 and from 17 gives 16,
		// and both become 0.
		if ((AlApp.main_library.state & 0x0F) == 0) {
			AlApp.main_library.state = 0;
		}

		switch (AlApp.main_library.state) {
		case 0:
		case 1:
		case 17:
		case 33:
			break;

		default:
			// Levels below a letter need a chosen letter unless noFlet is set; without one they
			// fall back to the root.
			if (!AlApp.main_library.noFlet
					&& AlApp.main_library.flet_first == 0)
				AlApp.main_library.state = 0;
			break;
		}

		// An async library loads in the background and reports to onTaskComplete. Otherwise the
		// cursor is queried here and onTaskComplete is called at once.
		if (AlApp.main_library.async) {
			switch (AlApp.main_library.state) {
			case 0:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB00), null);
				break;

			case 1:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB01), null);
				break;

			case 2:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB02), null);
				break;

			case 3:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB03), null);
				break;

			case 4:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB04), null);
				break;

			case 17:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB11), null);
				break;

			case 18:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB12), null);
				break;

			case 19:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB13), null);
				break;

			case 33:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB21), null);
				break;

			case 34:
				mAsyncTaskManager.setupTask(new Task(Task.TASK_LIB22), null);
				break;

			default:
				break;
			}
		} else {
			switch (AlApp.main_library.state) {
			case 0:
				AlApp.main_library.getCursor00();
				break;
			case 1:
				AlApp.main_library.getCursor01();
				break;
			case 2:
				AlApp.main_library.getCursor02();
				break;
			case 3:
				AlApp.main_library.getCursor03();
				break;
			case 4:
				AlApp.main_library.getCursor04();
				break;
			case 17:
				AlApp.main_library.getCursor11();
				break;
			case 18:
				AlApp.main_library.getCursor12();
				break;
			case 19:
				AlApp.main_library.getCursor13();
				break;
			case 33:
				AlApp.main_library.getCursor21();
				break;
			case 34:
				AlApp.main_library.getCursor22();
				break;
			}

			onTaskComplete(null);
		}
	}

	/**
	 * Row indices of the root level, in display order; ITEM0_MAX is the root row count that
	 * FileAdapter reports.
	 */
	private static final int ITEM0_AUTHOR = 0;
	private static final int ITEM0_SERIES = 1;
	private static final int ITEM0_TITLES = 2;
	private static final int ITEM0_FILTERALL = 3;
	private static final int ITEM0_SCAN = 4;
	private static final int ITEM0_MAX = 5;

	/**
	 * Set in onResume from the cover setting; it decides row heights, image width and whether book
	 * rows try to load covers.
	 */
	private boolean useCover = false;

	@Override
	public void onResume() {
		super.onResume();

		APIWrap.setOnResume(this, true);

		// Setting 0 turns covers off with a fixed placeholder. Settings 1 to 3 turn them on, each
		// with its own placeholder chosen by isDevice0.
		switch (PrefManager.isCoverShow()) {
		case 0:
			useCover = false;
			CoverManager.INSTANCE.setPlaceholder(R.drawable.il003, false);
			break;
		case 1:
			useCover = true;
			CoverManager.INSTANCE.setPlaceholder(
					(AlApp.isDevice0() == 0) ? R.drawable.bc1: R.drawable.bc2, true);
			break;
		case 2:
			useCover = true;
			CoverManager.INSTANCE.setPlaceholder(
					(AlApp.isDevice0() != 0) ? R.drawable.bc3 : R.drawable.bc2 , true);
			break;
		case 3:
			useCover = true;
			CoverManager.INSTANCE.setPlaceholder(
					(AlApp.isDevice0() != 0) ? R.drawable.bc4 : R.drawable.bc3, true);
			break;
		}

		// Menu visibility is refreshed here too, since the 0x800 setting may have changed while
		// the screen was away.
		setCustomVisibleMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without touch, left and right are swallowed on key down; onKeyUp opens the context menu
		// for them.
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return true;
			}
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// At the root or without a library, Back keeps its default behaviour.
			if (AlApp.main_library.state == 255
					|| AlApp.main_library.state == 0)
				break;
			// With bit 0x800, Back is swallowed on key down so that key up alone moves one level
			// up.
			if ((PrefManager
					.getInt(R.string.keyoptuser_custom2) & 0x800) != 0)
				return true;
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!AlApp.is_touch) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				openContextMenu(getListView());
				return true;
			}
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (AlApp.main_library.state == 255
					|| AlApp.main_library.state == 0)
				break;
			if ((PrefManager
					.getInt(R.string.keyoptuser_custom2) & 0x800) != 0) {
				// Back steps one level up instead of closing the screen.
				init_list(false, -1);
				return true;
			}
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * One list row. Its fields change meaning by level: on book levels id is cursor column 4,
	 * shown with a k or M suffix; pos is column 3, where 2 gives an EPUB label; fname is column 2;
	 * rst is column 5; ganre, lang and year are columns 6, 7 and 8. On letter levels id is the
	 * letter's character code.
	 */
	public class OneFileItem {
		public String name = null;
		public String fname = null;
		public int id = 0;
		public int size = 0;
		public int pos = 0;
		public String info0 = null;
		public String info1 = null;
		public int img = 0;
		public int rst = 0;
		public int ganre = 0;
		public int year = 0;
		public String lang = null;
		private Time myTime = new Time(Time
				.getCurrentTimezone());

		public OneFileItem(int Id, String Name, String info0, String info1,
				int Pos, int Size, String FName, int Image, int rst,
				int ganre, int year, String lang) {
			this.id = Id;
			this.name = Name;
			this.pos = Pos;
			this.size = Size;
			this.fname = FName;
			this.info0 = info0;
			this.info1 = info1;
			this.img = Image;
			this.rst = rst;
			this.ganre = ganre;
			this.year = year;
			// Only a language code of one to three characters that is not NOT_VALUE is kept: "en"
			// and "rus" stay, while "", "engl" and NOT_VALUE become null.
			this.lang = (lang == null || lang
					.contentEquals(AlScan.NOT_VALUE) || lang.length() <= 0 || lang
					.length() >= 4) ? null : lang;
		}

	}

	/**
	 * Keeps no data of its own: each call reads the library's current state and cursor, so the
	 * cursor must stay unchanged while this adapter is installed.
	 */
	public class FileAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public FileAdapter(Context c) {
			mContext = c;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The root has ITEM0_MAX rows and the no-library state one scan row. Every other level
			// has one ".." row plus one row per cursor row.
			int r;
			switch (AlApp.main_library.state) {
			case 0:
				r = ITEM0_MAX;
				break;

			case 255:
				r = 1;
				break;

			default:
				r = 1 + AlApp.main_library.cursor.getCount();
				break;
			}

			return r;
		}

		@Override
		public Object getItem(int position) {
			// Each call builds a new item from cursor row position - 1, because row 0 is the
			// synthetic ".." entry.
			Object o = null;
			Cursor cr;

			switch (AlApp.main_library.state) {
			case 255:
				o = new OneFileItem(0, AlApp.main_resource
						.getString(R.string.library_scan),
						AlApp.main_resource
								.getString(R.string.library_scanhint), null, 0, 0,
						null, R.drawable.il016, 0, 0, 0, null);
				break;

			case 0:
				// The root reads counts from the first cursor row: column 0 for authors, column 1
				// minus countEmptySeries for series, and column 2 for titles.
				AlApp.main_library.cursor.moveToPosition(0);
				switch (position) {
				case ITEM0_AUTHOR:
					o = new OneFileItem(0, AlApp.main_resource
							.getString(R.string.library_author),
							Integer.toString(AlApp.main_library.cursor
									.getInt(0)), null, 0, 0, null,
							R.drawable.il017, 0, 0, 0, null);
					break;

				case ITEM0_SERIES:
					o = new OneFileItem(0, AlApp.main_resource
							.getString(R.string.library_series),
							Integer.toString(AlApp.main_library.cursor
									.getInt(1)
									- AlApp.main_library.countEmptySeries),
							null, 0, 0, null, R.drawable.il015, 0, 0, 0, null);
					break;

				case ITEM0_TITLES:
					o = new OneFileItem(0, AlApp.main_resource
							.getString(R.string.library_title),
							Integer.toString(AlApp.main_library.cursor
									.getInt(2)), null, 0, 0, null,
							R.drawable.il014, 0, 0, 0, null);
					break;

				case ITEM0_SCAN:
					o = new OneFileItem(0, AlApp.main_resource
							.getString(R.string.library_scan),
							AlApp.main_resource
									.getString(R.string.library_scanhint), null, 0, 0,
							null, R.drawable.il016, 0, 0, 0, null);
					break;

				case ITEM0_FILTERALL:
					String s = AlApp.main_library.getCurrentFiler();
					o = new OneFileItem(0, AlApp.main_resource
							.getString(R.string.library_scanfilterall), s != null ? s
							: AlApp.main_resource
									.getString(R.string.library_scanfilterallhint), null, 0, 0, null,
							R.drawable.il018, 0, 0, 0, null);
					break;

				default:
					break;
				}
				break;

			case 2:
				if (position == 0) {
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					o = new OneFileItem(0,
							AlApp.main_library.cursor.getString(0),
							Integer.toString(AlApp.main_library.cursor
									.getInt(1)), null, 0, 0, null,
							R.drawable.il013, 0, 0, 0, null);
				}
				break;

			case 1:
				if (position == 0) {
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					// Letter rows use column 0 as a character code, both as the id that a click
					// stores in flet_first and as the one-letter name; column 1 is the count.
					o = new OneFileItem((char) AlApp.main_library.cursor
							.getInt(0), Character
							.toString((char) AlApp.main_library.cursor
									.getInt(0)), Integer
							.toString(AlApp.main_library.cursor.getInt(1)),
							null, 0, 0, null, R.drawable.il017, 0, 0, 0, null);
				}
				break;

			case 18:
				if (position == 0) {
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					o = new OneFileItem(0,
							AlApp.main_library.cursor.getString(0),
							Integer.toString(AlApp.main_library.cursor
									.getInt(1)), null, 0, 0, null,
							R.drawable.il015, 0, 0, 0, null);
				}
				break;

			case 17:
				if (position == 0) {
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					o = new OneFileItem((char) AlApp.main_library.cursor
							.getInt(0), Character
							.toString((char) AlApp.main_library.cursor
									.getInt(0)), Integer
							.toString(AlApp.main_library.cursor.getInt(1)),
							null, 0, 0, null, R.drawable.il015, 0, 0, 0, null);
				}
				break;

			case 3:
				if (position == 0) {
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					o = new OneFileItem(0,
							AlApp.main_library.cursor.getString(0),
							Integer.toString(AlApp.main_library.cursor
									.getInt(1)), null, 0, 0, null,
							R.drawable.il015, 0, 0, 0, null);
				}
				break;

			case 33:
				if (position == 0) {
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 0, 0, 0, null);
				} else {
					AlApp.main_library.cursor.moveToPosition(position - 1);
					o = new OneFileItem((char) AlApp.main_library.cursor
							.getInt(0), Character
							.toString((char) AlApp.main_library.cursor
									.getInt(0)), Integer
							.toString(AlApp.main_library.cursor.getInt(1)),
							null, 0, 0, null, R.drawable.il014, 0, 0, 0, null);
				}
				break;

			case 4:
			case 19:
			case 34:
				if (position == 0) {
					// The ".." row of book levels is given rst 5, which is not negative.
					o = new OneFileItem(0, "..", null, null, 0, 0, null,
							R.drawable.il005, 5,
							0, 0, null);
				} else {
					cr = AlApp.main_library.cursor;
					cr.moveToPosition(position - 1);
					// A size of 999999999 in column 1 is stored as 0, and getView then leaves out
					// the info0 prefix.
					o = new OneFileItem(cr.getInt(4), cr.getString(0),
							Integer.toString(cr.getInt(1)), null, cr.getInt(3),
							cr.getInt(1) == 999999999 ? 0 : cr
									.getInt(1), cr.getString(2),
							R.drawable.il003, cr.getInt(5), cr.getInt(6), cr
									.getInt(8), cr.getString(7));
				}
				break;
			}

			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the ViewHolder type from AlReader3OpenFile and keeps it in the view's tag, so
			// recycled rows skip the findViewById lookups.
			AlReader3OpenFile.ViewHolder holder;
			View lay = convertView;
			if (lay == null) {
				lay = mInflater.inflate(R.layout.openfile_item, null, true);

				holder = new AlReader3OpenFile.ViewHolder();
				holder.textView0 = (TextView) lay
						.findViewById(R.id.textFileList0);
				holder.textView1 = (TextView) lay
						.findViewById(R.id.textFileList1);
				holder.textView2 = (TextView) lay
						.findViewById(R.id.textFileList2);
				holder.textView3 = (TextView) lay
						.findViewById(R.id.textFileList3);
				holder.linearLayout = (LinearLayout) lay
						.findViewById(R.id.linearLayout3);
				holder.imageView = (ImageView) lay
						.findViewById(R.id.imageFileList);

				lay.setTag(holder);
			} else
				holder = (AlReader3OpenFile.ViewHolder) lay.getTag();

			APIWrap.setFilterImageView(holder.imageView);

			// Book rows other than ".." get the taller cover height when covers are on, plus the
			// third text line. Row 0 falls through to the default compact layout.
			switch (AlApp.main_library.state) {
			case 4:
			case 19:
			case 34:
				if (position != 0) {
					if (useCover)
						holder.linearLayout
								.setMinimumHeight(fullLayerHeight);
					else
						holder.linearLayout
								.setMinimumHeight(normalLayerHeight);
					holder.textView3.setVisibility(View.VISIBLE);
					break;
				}

			default:
				holder.linearLayout.setMinimumHeight(normalLayerHeight);
				holder.textView3.setVisibility(View.GONE);
				break;
			}
			// The image width follows the cover setting on every level.
			holder.imageView
					.setMinimumWidth(useCover ? fullImageWidth
							: normalImageWidth);

			OneFileItem of = (OneFileItem) getItem(position);

			switch (AlApp.main_library.state) {
			case 1:
				if (position == 0) {
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2.setText(of.info0);
				} else {
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2
							.setText(AlApp.main_resource
									.getString(R.string.library_countauthors)
									+ ' '
									+ of.info0);
				}
				break;

			case 2:
			case 3:
			case 18:
			case 33:
				if (position == 0) {
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2.setText(of.info0);
				} else {
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2
							.setText(AlApp.main_resource
									.getString(R.string.library_countbooks)
									+ ' '
									+ of.info0);
				}
				break;

			case 17:
				if (position == 0) {
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2.setText(of.info0);
				} else {
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2
							.setText(AlApp.main_resource
									.getString(R.string.library_countseries)
									+ ' '
									+ of.info0);
				}
				break;

			case 4:
			case 19:
			case 34:
				if (position != 0) {
					// The file is checked on disk: a missing file later gets a separate
					// placeholder, and its length and modification time go to the cover loader.
					String rfile = (of.fname.indexOf(':') != -1) ? of.fname
							.substring(0, of.fname.indexOf(':')) : of.fname;
					File f = new File(rfile);
					boolean fex = f.exists();
					int sz = (int) f.length();
					long dt = (int) f.lastModified();
					holder.textView1
							.setText(AlApp.main_DB.getLastTimeFile(of.fname));

					// The format label is EPUB when pos is 2 and FB2 otherwise.
					String sinfo0 = String
							.format("%s", (of.pos == 2) ? "EPUB"
									: "FB2");
					// info0 is put in front only when the stored size is non-zero.
					if (of.size != 0)
						sinfo0 = of.info0 + ", " + sinfo0;
					// The id is shown with a unit suffix: 3,500,000 is at least 0x200000
					// (2,097,152) and shows as "3M"; 10,000 is at least 0x800 and shows as "9k";
					// 500 shows as is.
					if (of.id >= 0x200000)
						sinfo0 = sinfo0 + " "
								+ Integer.toString(of.id >> 20) + 'M';
					else if (of.id >= 0x800)
						sinfo0 = sinfo0 + " "
								+ Integer.toString(of.id >> 10) + 'k';
					else
						sinfo0 = sinfo0 + " " + Integer.toString(of.id);

					holder.textView2.setText(sinfo0);

					holder.textView3
							.setText(String
									.format("%s%s%s",
											(of.lang != null ? of.lang + ", "
													: ""),
											(of.year != 0 ? Integer
													.toString(of.year) + ", "
													: ""),
											AlGenre.getAllGanre(of.ganre)));
					// A placeholder is shown unless covers are on, the file exists and rst is
					// negative. A missing file gets il006. The tag is cleared there, so a recycled
					// view keeps no old file name.
					if ((!fex || of.rst >= 0)
							|| (useCover == false)) {
						holder.imageView.setTag(null);
						if (useCover && fex)
							holder.imageView.clearColorFilter();
						holder.imageView
								.setImageResource(fex ? CoverManager.placeholder
										: R.drawable.il006);
					} else {
						// The view is tagged with the file name before the cover load starts for
						// this row.
						holder.imageView.setTag(of.fname);
						CoverManager.INSTANCE.loadBitmap(of.fname, holder, sz,
								dt, false, true);
					}
				} else {
					holder.imageView.setTag(null);
					holder.imageView.setImageResource(of.img);
					holder.textView1.setText(of.info1);
					holder.textView2.setText(of.info0);
				}
				break;

			default:
				holder.imageView.setTag(null);
				holder.imageView.setImageResource(of.img);
				holder.textView1.setText(of.info1);
				holder.textView2.setText(of.info0);
				break;
			}

			// A NOT_VALUE name is replaced by the right "without author/series/title" text for the
			// level; on other levels it is shown as is.
			if (of.name.contentEquals(AlScan.NOT_VALUE)) {
				switch (AlApp.main_library.state) {
				case 1:
				case 2:
					holder.textView0.setText(R.string.library_woauthor);
					break;

				case 3:
					holder.textView0.setText(R.string.library_woseries);
					break;

				case 4:
				case 33:
				case 34:
					holder.textView0.setText(R.string.library_wotitle);
					break;

				default:
					holder.textView0.setText(of.name);
					break;
				}
			} else
				holder.textView0.setText(of.name);

			int showStyle;
			// The highlighted row gets an underline, plus fake bold outside the white theme. Since
			// views are recycled, these flags are cleared on every other row.
			showStyle = PrefManager.isNeedWhiteTheme() ? Paint.UNDERLINE_TEXT_FLAG : (Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

			int ps = holder.textView0.getPaintFlags()
					& ~ showStyle;
			holder.textView0.setPaintFlags(((select_position == position
					&& select_position > 0 ? showStyle : 0) | ps));

			// A non-zero size setting gives 22 plus the value, floored at 5 dip, for the first
			// line: for example -2 gives 20. The other lines use 15 plus size1 under the same
			// floor.
			int ts1 = PrefManager
					.getInt(R.string.keyoptuser_dialog_size0);
			if (ts1 != 0) {
				ts1 = 16 + 6 + ts1;
				if (ts1 < 5)
					ts1 = 5;
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
			}
			ts1 = PrefManager
					.getInt(R.string.keyoptuser_dialog_size1);
			if (ts1 != 0) {
				ts1 = 15 + ts1;
				if (ts1 < 5)
					ts1 = 5;
				holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
				holder.textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
			}

			// A width of 90 leaves the text scale alone. Any other value is applied as a
			// percentage: 80 gives a scale of 0.8.
			ts1 = PrefManager
					.getInt(R.string.keyoptuser_dialog_width);
			if (ts1 != 90) {
				holder.textView0.setTextScaleX((float) ts1 / 100);
				holder.textView1.setTextScaleX((float) ts1 / 100);
				holder.textView2.setTextScaleX((float) ts1 / 100);
				holder.textView3.setTextScaleX((float) ts1 / 100);
			}

			return lay;
		}
	}

	/**
	 * Holder for goto rows, which have only a name, a label and an icon.
	 */
	static class ViewShortHolder {
		public TextView textView0, textView2;
		public ImageView imageView;
	}

	/**
	 * Lists listGoto for the API 14+ goto dialog. Its row order matches the indexes the dialog's
	 * click handler reads from listGoto.
	 */
	private class GotoAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GotoAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listGoto.size();
		}

		@Override
		public Object getItem(int position) {
			return listGoto.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lay = convertView;
			ViewShortHolder holder;
			if (lay == null) {
				lay = mInflater.inflate(R.layout.libgoto_item, null, true);

				holder = new ViewShortHolder();
				holder.textView0 = (TextView) lay
						.findViewById(R.id.textFileList0);
				holder.textView2 = (TextView) lay
						.findViewById(R.id.textFileList2);
				holder.imageView = (ImageView) lay
						.findViewById(R.id.imageFileList);

				lay.setTag(holder);
			} else
				holder = (ViewShortHolder) lay.getTag();

			OneFileItem of = (OneFileItem) getItem(position);

			holder.textView0.setText(of.name);
			holder.textView2.setText(null);
			// rst 1 rows show the author icon and label; every other row is shown as a series.
			if (of.rst == 1) {
				holder.imageView.setImageResource(R.drawable.il013);
				holder.textView2.setText(R.string.propertylibrary_author);
			} else {
				holder.imageView.setImageResource(R.drawable.il015);
				holder.textView2.setText(R.string.propertylibrary_series);
			}

			APIWrap.setFilterImageView(holder.imageView);

			// Same size and width rules as the main list rows.
			int ts1 = PrefManager
					.getInt(R.string.keyoptuser_dialog_size0);
			if (ts1 != 0) {
				ts1 = 16 + 6 + ts1;
				if (ts1 < 5)
					ts1 = 5;
				holder.textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
			}
			ts1 = PrefManager
					.getInt(R.string.keyoptuser_dialog_size1);
			if (ts1 != 0) {
				ts1 = 15 + ts1;
				if (ts1 < 5)
					ts1 = 5;
				holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts1);
			}

			ts1 = PrefManager
					.getInt(R.string.keyoptuser_dialog_width);
			if (ts1 != 90) {
				holder.textView0.setTextScaleX((float) ts1 / 100);
				holder.textView2.setTextScaleX((float) ts1 / 100);
			}

			return lay;
		}
	}

}
