/*
 * Screen for editing a quoted passage before it is filed. The text arrives in the "text" extra,
 * and the user may edit it, choose the root "/" or a subfolder of catalog +
 * "AlReader/sync/cites/", and tick a mark box. Saving from the menu, or from the image button
 * shown below API 11, returns a result whose "text" extra is folder + ":" + text, with "mark" set
 * to true when the box is ticked.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.io.File;
import java.io.FilenameFilter;

public class AlReader3Cite extends Activity {
	
	private EditText 	txt;
	private CheckBox 	cbox;
	private Button 		btn;
	private ImageButton btnsave;
	
    /**
     * Key used both for the incoming text and for the result string.
     */
    static public final String sendTextExtra = "text";
    static public final String sendMarkExtra = "mark";

	private static final int IDD_PART = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.cite, true);

		txt = (EditText)findViewById(R.id.editText1);
		cbox = (CheckBox)findViewById(R.id.checkBox1);
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				showDialog(IDD_PART);
			}			
		});
		
		btnsave = (ImageButton) findViewById(R.id.buttonsave);
		btnsave.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				actionSave();
			}
		});
		if (AlApp.IS_API < 11) {
			btnsave.setVisibility(View.VISIBLE); 
			APIWrap.setFilterMenuButton(btnsave);
		}

		// A nonzero stored size is an offset from 15 dip with a floor of 5: stored 3 gives 18, and
		// stored -12 gives 3, which becomes 5. Zero keeps the layout's own size.
		int z = PrefManager.getInt(R.string.keyoptuser_dialog_size1);
		if (z != 0) {
			z+=15; if (z<5) z=5;
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, z);
		}
		// Keeps the soft keyboard hidden when the screen opens, even though the text field is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		AlertDialog.Builder builder = APIWrap.getAlertBuilder(this);
		
			if (AlApp.IS_API < 14 && (PrefManager.isNeedWhiteTheme() || PrefManager.isThemeInverse(false)))
				builder.setInverseBackgroundForced(true);
			
		switch (id) {
		// The folder list is read only when this dialog is first built; showDialog reuses the
		// dialog afterwards.
		case IDD_PART:
			builder.setCancelable(true);
			builder.setTitle(R.string.addcite_chapter);

				    File[] files = null;
				    File dir = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/sync/cites/");
			   		if (dir.isDirectory() && dir.exists()) 
						{
						    files = dir.listFiles(new FilenameFilter() {
						    	public boolean accept(File dir, String name) {
						    		// Names starting with a dot are skipped, and only directories
						    		// are offered.
						    		if (name.startsWith(".")) return false;
						    		return (new File(dir.getAbsolutePath() + "/" + name)).isDirectory();
						    	}
						    });
						}

				    // the root entry "/" is always offered, followed by the subfolders
				    final String[] choices = new String[(files != null && files.length > 0)?(1+files.length):1]; 
			    	choices[0] = "/";

				    if (files != null && files.length > 0) {
				    	for (int i = 0; i < files.length; i++) {
				    		choices[i + 1] = files[i].getName(); 
				    	}
				    } 
				    
					builder.setItems(choices, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int item) {
				        	   // The chosen folder is stored as the button's label, which
				        	   // actionSave later reads as the target folder.
				        	   btn.setText(choices[item]);	
				        	   dialog.cancel();
				           }
				    });
						
			builder.setNegativeButton(AlApp.main_resource.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
			
			return builder.create();
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}
	
	private void readIntent(Intent intnt) {
		try {
			if (intnt != null) {
				Bundle extras = intnt.getExtras();
				if (extras != null){
					String tmp = extras.getString(sendTextExtra);
					if (tmp != null) {
						txt.setText(tmp);
						// A fresh text resets the folder choice to the root.
						btn.setText("/");
					}
				}
				// The text is taken once; a later start of the same intent keeps the user's edits.
				intnt.removeExtra(sendTextExtra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The intent is reread on every start, but readIntent removes the text it took, so only
		// text not yet shown replaces what is in the editor.
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reads the new intent before calling super. getIntent is not changed here, so onStart
		// keeps reading the earlier intent.
		readIntent(intent);
		super.onNewIntent(intent);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cite, menu);

		APIWrap.setMenuColor(this, menu, false);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.editmenu_save:
    		actionSave();
        	break;
        default: return false;
        }
        
        return true;
	}
	
	/**
	 * Only a nonempty text sets RESULT_OK; otherwise the activity finishes without setting a
	 * result. For example, folder poems and text abc give poems:abc.
	 */
	private void actionSave() {
		String tmp = txt.getText().toString();
		String dir = btn.getText().toString();
		Intent data = new Intent();

		if (tmp != null && tmp.length() > 0) {
			data.putExtra(sendTextExtra, dir + ":" + tmp);
			if (cbox.isChecked())
				data.putExtra(sendMarkExtra, true);
			
			setResult(RESULT_OK, data);
		}
		finish();
		
	}

}
