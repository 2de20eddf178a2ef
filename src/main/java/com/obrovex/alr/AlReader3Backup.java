/*
 * Screen for saving, loading and resetting reader settings at three levels: everything, a profile,
 * and a style. The style row is shown only when PrefManager.isSimple() returns 2. Each button
 * opens a numbered dialog built in onCreateDialog. Confirming a dialog hands mAsyncTaskManager a
 * Task of the matching type, plus a name or null, and onTaskComplete later shows a success or
 * error toast from the task's Boolean result. Load dialogs list files that fillListValue finds in
 * the backup folder; it leaves the entries in listValue and the nothing-found flag in not_list for
 * the item listeners to read.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FilenameFilter;

public class AlReader3Backup extends Activity implements OnTaskCompleteListener {
	
    /**
     * Fixed first entry of the style load list. It is added whether or not style files exist, and
     * it is passed to the load task as a name just like the file entries.
     */
    static public final String STYLE_SIMPLE = "#Simple Text";
    
	private Button btnAllSave;
	private Button btnAllLoad;
	private Button btnAllDefault;

	private Button btnProfileSave;
	private Button btnProfileLoad;
	private Button btnProfileDefault;

	private Button btnStyleSave;
	private Button btnStyleLoad;
	private Button btnStyleDefault;
	private TextView txtStyle;
	
	/**
	 * Entries of the most recent load list, as file names with the extension cut off. Every
	 * fillListValue call rebuilds it, and the item listeners read it at click time, so the
	 * dialog's index maps straight into it.
	 */
	private String[] listValue = null;
	
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog: 0 to 2 act on all
	 * settings, 3 to 5 on a profile, 6 to 8 on a style.
	 */
	static final int IDD_SAVE_ALL = 0;
	static final int IDD_LOAD_ALL = 1;
	static final int IDD_DEFAULT_ALL = 2;

	static final int IDD_SAVE_PROFILE = 3;
	static final int IDD_LOAD_PROFILE = 4;
	static final int IDD_DEFAULT_PROFILE = 5;

	static final int IDD_SAVE_STYLE = 6;
	static final int IDD_LOAD_STYLE = 7;
	static final int IDD_DEFAULT_STYLE = 8;
	/**
	 * True when the last fillListValue call found nothing to offer; the load listeners then ignore
	 * a tap on the placeholder entry instead of starting a task.
	 */
	private boolean not_list = true;
	
	/**
	 * Created in onCreate before any button is wired, so every dialog's OK handler can use it.
	 */
	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * Reads the task's Boolean result: true shows the success toast and false the error toast. A
	 * null task, or an exception while reading the result, shows nothing.
	 */
	@Override
	public void onTaskComplete(Task task) {
		if (task != null) {
			try {
				if (task.get().booleanValue()) {
					Toast.makeText(AlReader3Backup.this, getString(R.string.message_ok), Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(AlReader3Backup.this, getString(R.string.message_error), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.backup, true);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Hands the manager whatever a previous instance of this activity retained across a
		// configuration change, or null when there is none.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		btnAllSave = (Button)findViewById(R.id.button1);
		btnAllSave.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 showDialog(IDD_SAVE_ALL);
			 }
		});

		btnAllLoad = (Button)findViewById(R.id.button2);
		btnAllLoad.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// removeDialog drops the cached dialog, so showDialog runs onCreateDialog again
				// and the list is rebuilt from the files present now. Save and reset dialogs are
				// not removed and are reused after their first creation.
				removeDialog(IDD_LOAD_ALL);
				showDialog(IDD_LOAD_ALL);
			}			
		});
		

		btnAllDefault = (Button)findViewById(R.id.button3);
		btnAllDefault.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 showDialog(IDD_DEFAULT_ALL);
			 }
		});
		
		btnProfileSave = (Button)findViewById(R.id.button4);
		btnProfileSave.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 showDialog(IDD_SAVE_PROFILE);
			 }
		});
		
		btnProfileLoad = (Button)findViewById(R.id.button5);
		btnProfileLoad.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				removeDialog(IDD_LOAD_PROFILE);
				showDialog(IDD_LOAD_PROFILE);
			}			
		});
		
		btnProfileDefault = (Button)findViewById(R.id.button6);
		btnProfileDefault.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 showDialog(IDD_DEFAULT_PROFILE);
			 }
		});

		btnStyleSave = (Button)findViewById(R.id.button7);
		btnStyleLoad = (Button)findViewById(R.id.button8);
		btnStyleDefault = (Button)findViewById(R.id.button9);
		txtStyle = (TextView)findViewById(R.id.txtstyle);
		
		// The style row is wired only when isSimple() returns 2. For any other value its label and
		// three buttons are hidden, so the style dialogs cannot be opened.
		if (PrefManager.isSimple() == 2) {
			btnStyleSave.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 showDialog(IDD_SAVE_STYLE);
				 }
			});

			btnStyleLoad.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(IDD_LOAD_STYLE);
					showDialog(IDD_LOAD_STYLE);
				}			
			});
			
			btnStyleDefault.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 showDialog(IDD_DEFAULT_STYLE);
				 }
			});
		} else {
			txtStyle.setVisibility(View.GONE);
			btnStyleSave.setVisibility(View.GONE);
			btnStyleLoad.setVisibility(View.GONE);
			btnStyleDefault.setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * Builds listValue for mode 0 (.alrbackup), 1 (.alrprofile) or 2 (.alrstyle) from catalog +
	 * "AlReader/backup/"; the extension match ignores case.
	 */
	private void fillListValue(final int mode) {
		if (listValue != null) listValue = null;

		String catalog = PrefManager.getString(R.string.keymain_catalog);

		File dir = new File(catalog + "AlReader/backup/");
   		if (dir.isDirectory() && dir.exists()) 
			{
			    File[] files = new File(catalog + "AlReader/backup/").listFiles(new FilenameFilter() {
			    	public boolean accept(File dir, String name) {
			    		switch (mode) {
			    		case 0:
			    			return name.toLowerCase().endsWith(".alrbackup");
			    		case 1:
			    			return name.toLowerCase().endsWith(".alrprofile");
			    		case 2:
			    			return name.toLowerCase().endsWith(".alrstyle");
			    		default:
			    			return false;
			    		}
			    	}
			    });
			    
			    // Reset before the files are examined, so a false left by an earlier call cannot
			    // carry over into this list.
			    not_list = true;

			    if (files != null && files.length > 0) {
			    	// Style lists reserve index 0 for STYLE_SIMPLE, so each file lands one slot
			    	// later.
			    	if (mode == 2) {
			    	 listValue = new String[files.length + 1];
			    	 listValue[0] = STYLE_SIMPLE;
			    	} else
			    		listValue = new String[files.length];

			    	for (int i = 0; i < files.length; i++) {
			    		// Everything from the last dot is cut. For example, in mode 2 the files
			    		// a.alrstyle and b.alrstyle give the list [#Simple Text, a, b].
			    		int ind = files[i].getName().lastIndexOf('.');
			    		listValue[i + ((mode == 2)?1:0)] = files[i].getName().substring(0, ind); 
			    		not_list = false;
			    	}
			    } else {
			    	// With no matching files only the style list still has a real entry,
			    	// STYLE_SIMPLE, so it is not treated as empty.
			    	if (mode == 2) {
			    	 listValue = new String[1];
			    	 listValue[0] = STYLE_SIMPLE;
			    	 not_list = false;
			    	}
			    }
			    // For backups and profiles with no files a single placeholder line is shown;
			    // not_list stays true, so tapping it starts nothing.
			    if (not_list) {
			    	listValue = new String[1];
			    	listValue[0] = "not saved files!" ; 
			    }

			}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		switch (id) {
		case IDD_DEFAULT_ALL:
			builder.setMessage(AlApp.main_resource.getString(R.string.backup_default_all_message));
			builder.setCancelable(true);
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // A reset needs no name, so null is passed as the task argument.
					   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_DEFAULT_ALL), null);
					   dialog.cancel();
			       }
			});
			return builder.create();
		case IDD_SAVE_ALL:
			builder.setTitle(R.string.backup_save_all_message);

			LayoutInflater inflater = getLayoutInflater();
			// Inflates the shared save layout; all three save dialogs read their name from its
			// edittext1.
			View layout = inflater.inflate(R.layout.saveoptions,
			                               (ViewGroup) findViewById(R.id.dialog_saveoptions));
			final EditText editT1 = (EditText) layout.findViewById(R.id.edittext1);			
			builder.setView(layout);
			builder.setCancelable(true);
			
            InputFilter filter1 = new InputFilter.LengthFilter(15);
            editT1.setFilters(new InputFilter[] { 
                    new InputFilter() { 
                        @Override 
                        public CharSequence filter(CharSequence source, int start,  
                                int end, Spanned dest, int dstart, int dend) { 
                            for(int i = start; i < end; i++) { 
                                if (!AlSymbols.isLetterOrDigit(source.charAt(i))) { 
                                    return ""; 
                                } 
                            } 
                            return null; 
                        } 
                    },
                    filter1
            });
            // Default name. Because this dialog is cached after its first creation, later openings
            // show whatever the field last held.
            editT1.setText("pref");

			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // The name is read when OK is pressed; an empty field is passed as an empty
					   // string.
					   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_SAVE_ALL), editT1.getText().toString());
					   dialog.cancel();
			       }
			});
			return builder.create();
		case IDD_LOAD_ALL:
			builder.setCancelable(true);
			// Fills listValue and not_list just before setItems, which takes the array as it
			// stands at this point.
			fillListValue(0);			
		    builder.setItems(listValue, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Reads not_list when the item is tapped. When it is true the only entry is
		        	   // the placeholder, so the tap just closes the dialog.
		        	   if (! not_list) {
		        		   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_LOAD_ALL), listValue[id]);
		        	   }
		        	   dialog.cancel();
		           }
		    });
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			return builder.create();
		case IDD_DEFAULT_PROFILE:
			builder.setMessage(AlApp.main_resource.getString(R.string.backup_default_profile_message));
			builder.setCancelable(true);
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_DEFAULT_PROFILE), null);
					   dialog.cancel();
			       }
			});
			return builder.create();
		case IDD_SAVE_PROFILE:
			builder.setTitle(R.string.backup_save_all_message);

			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.saveoptions,
			                               (ViewGroup) findViewById(R.id.dialog_saveoptions));
			final EditText editT2 = (EditText) layout.findViewById(R.id.edittext1);			
			builder.setView(layout);
			builder.setCancelable(true);
			
            InputFilter filter2 = new InputFilter.LengthFilter(15);
            editT2.setFilters(new InputFilter[] { 
                    new InputFilter() { 
                        @Override 
                        public CharSequence filter(CharSequence source, int start,  
                                int end, Spanned dest, int dstart, int dend) { 
                            for(int i = start; i < end; i++) { 
                                if (!AlSymbols.isLetterOrDigit(source.charAt(i))) { 
                                    return ""; 
                                } 
                            } 
                            return null; 
                        } 
                    },
                    filter2
            });
            // Suggests the stored profile number plus one, so a stored 2 shows 3. The value is
            // computed only when this dialog is first created.
            editT2.setText(Integer.toString(PrefManager.getInt(R.string.keyprofile_number)+1));

			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_SAVE_PROFILE), editT2.getText().toString());
					   dialog.cancel();
			       }
			});
			return builder.create();
		case IDD_LOAD_PROFILE:
			builder.setCancelable(true);
			fillListValue(1);			
		    builder.setItems(listValue, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (! not_list) {
		        		   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_LOAD_PROFILE), listValue[id]);
		        	   }
		        	   dialog.cancel();
		           }
		    });
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			return builder.create();
		case IDD_DEFAULT_STYLE:
			builder.setMessage(AlApp.main_resource.getString(R.string.backup_default_style_message));
			builder.setCancelable(true);
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_DEFAULT_STYLE), null);
					   dialog.cancel();
			       }
			});
			return builder.create();
		case IDD_SAVE_STYLE:
			builder.setTitle(R.string.backup_save_all_message);

			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.saveoptions,
			                               (ViewGroup) findViewById(R.id.dialog_saveoptions));
			final EditText editT3 = (EditText) layout.findViewById(R.id.edittext1);			
			builder.setView(layout);
			builder.setCancelable(true);
			
            InputFilter filter3 = new InputFilter.LengthFilter(15);
            editT3.setFilters(new InputFilter[] { 
                    new InputFilter() { 
                        @Override 
                        public CharSequence filter(CharSequence source, int start,  
                                int end, Spanned dest, int dstart, int dend) { 
                            for(int i = start; i < end; i++) { 
                                if (!AlSymbols.isLetterOrDigit(source.charAt(i))) { 
                                    return ""; 
                                } 
                            } 
                            return null; 
                        } 
                    },
                    filter3
            });
            editT3.setText("style");

			
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_SAVE_STYLE), editT3.getText().toString());
					   dialog.cancel();
			       }
			});
			return builder.create();
		case IDD_LOAD_STYLE:
			builder.setCancelable(true);
			fillListValue(2);			
		    builder.setItems(listValue, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (! not_list) {
		        		   // In the style list, index 0 passes STYLE_SIMPLE as the name and every
		        		   // other index passes a file name without its extension.
		        		   mAsyncTaskManager.setupTask(new Task(Task.TASK_BACKUP_LOAD_STYLE), listValue[id]);
		        	   }
		        	   dialog.cancel();
		           }
		    });
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			return builder.create();
		default:
			return null;
		}
	}
	
}
