/*
 * Dialog anchored at the bottom centre that shows six text-to-speech controls in a three-column
 * grid and drives the static TTSData state. A tap's item id equals its cell position, and
 * myListItemClick uses it to pick the action. Pause refreshes the adapter so the first cell
 * redraws as pause or play. Stop closes the dialog only when TTSData.stopTTS0 reports success, and
 * the back key takes the same stop path. The constructor casts its context to AlReader3Activity,
 * so the dialog must be built from that activity.
 */
package com.obrovex.alr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

public class ALTTSDialog extends Dialog {
	/**
	 * Each value is both a grid position and an item id; with three columns the first row is
	 * pause, speed up, volume up and the second is stop, speed down, volume down.
	 */
	private static final int TTS_IMG_PAUSE = 0;
	private static final int TTS_IMG_SPEEDP = 1;
	private static final int TTS_IMG_VOLP = 2;
	private static final int TTS_IMG_STOP = 3;
	private static final int TTS_IMG_SPEEDM = 4;
	private static final int TTS_IMG_VOLM = 5;
	
	private GridView			mGrid = null;
	private TTSAdapter			ttsAdapter = null;
	
	private BrightLayout 		menuLayout = null;
	
	private AlReader3Activity 	act;
	
	static class TTSHolder {
        public ImageView image;
    }		
	
	public ALTTSDialog( Context context) {
        // Dark themes get the dialog_menu style and the white theme gets the inverse alert style;
        // setMenuColor makes the same choice.
        super( context, !PrefManager.isNeedWhiteTheme() ? R.style.dialog_menu : R.style.dialog_alert_inverse);
    	act = (AlReader3Activity) context;
    	
    	// The title feature must be requested before setContentView, because Android rejects
    	// window feature requests once content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.tts_grid);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();       

        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Width is 90% of the shorter screen side, so it stays the same in either orientation; on
        // a 1080×1920 screen that is 972 px.
        lp.width = (int) (0.9f*Math.min(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels));
        lp.verticalMargin = 0.1f;
        
		getWindow().setAttributes(lp);
		
        menuLayout = (BrightLayout) findViewById(R.id.dialog_quicktune);

        mGrid = (GridView)findViewById(R.id.gridview);
        mGrid.setFastScrollEnabled(false);

	    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				myListItemClick(parent, view, position, id);
			}
	    });

	    mGrid.setNumColumns(3);
	    setMenuColor();
	    // Outside taps leave the dialog open; the back key is handled by onKeyDown instead.
	    setCanceledOnTouchOutside(false);
	    
	    ttsAdapter = new TTSAdapter(AlApp.main_context);
	    mGrid.setAdapter(ttsAdapter);
	    ttsAdapter.notifyDataSetChanged();
	}
	public AlReader3Activity getAct() {
		return act;
	}
	private void setMenuColor() {
		// Keeps the RGB of the menu colour and forces the alpha to 0xa0 for dark themes or 0xff
		// for white; for example, 0x12345678 becomes 0xa0345678 or 0xff345678.
		int c = (0x00ffffff & PrefManager.getMenuBackColor()) | (!PrefManager.isNeedWhiteTheme() ? 0xa0000000 : 0xff000000); 
		menuLayout.setBackgroundColor(c);
		if (PrefManager.isNeedWhiteTheme())
			getWindow().setBackgroundDrawable(new ColorDrawable(c));
	}
	
	
	public void clickPause() {	
		TTSData.pauseTTS();
		// Rebinds the cells so the first one swaps between the pause and play icons according to
		// TTSData.isPaused.
		ttsAdapter.notifyDataSetChanged();
	}
	
	public void clickIncSpeed() {	
		TTSData.incSpeed();
		act.vis_text.setPaintTuneValue(10);
	}
	public void clickDecSpeed() {	
		TTSData.decSpeed();
		act.vis_text.setPaintTuneValue(10);
	}

	public void myListItemClick(AdapterView parent, View view, int position, long id) {

	    // The id equals the cell position; any id outside 0..5 falls through and does nothing.
	    switch ((int)id) {
	    case TTS_IMG_PAUSE:
	    	clickPause();
	    	break;
	    case TTS_IMG_SPEEDP:
	    	clickIncSpeed();
	    	break;
	    case TTS_IMG_VOLP:
	    	TTSData.incVolume(act);	  
	    	break;
	    case TTS_IMG_STOP:
	    	stopTTS();
	    	break;
	    case TTS_IMG_SPEEDM:
	    	clickDecSpeed();
	    	break;
	    case TTS_IMG_VOLM:
	    	TTSData.decVolume(act);
	    	break;	    	
	    }	   
	}
	
	
	public void stopTTS() {

		// If stopTTS0 returns false, the dialog stays open and the marks and layout are left
		// untouched.
		if (TTSData.stopTTS0(act)) {
			this.dismiss();
			// Both fMark0 positions are set to -1 before the text view is recalculated from the
			// calculator's start point.
			AlApp.fMark0.startPos = -1;
			AlApp.fMark0.stopPos = -1;
			act.vis_text.setRecalc(1, AlApp.main_calc.getStartPoint(), 0);
		}
	}
	
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes the key, so the dialog's default back handling does not also
		// run.
		case KeyEvent.KEYCODE_BACK:
			stopTTS();
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}

	
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Six fixed cells with no backing items; each view is built from its position alone.
	 */
	public class TTSAdapter extends BaseAdapter {

	    private LayoutInflater mInflater;

	    public TTSAdapter(Context context) {
	        mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    }

	    public int getCount() {
	        return 6;
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        TTSHolder holder;

	        // View-holder pattern: a newly inflated view caches its ImageView in its tag, and a
	        // recycled view reuses that holder.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.tts_item, null, true );

	            holder = new TTSHolder();
	            holder.image = (ImageView) convertView.findViewById(R.id.image_t1);

	            convertView.setTag(holder);
	        } else {
	            holder = (TTSHolder) convertView.getTag();
	        }
	        
	        switch (position) {
	        case TTS_IMG_PAUSE:
				// While speech is playing the cell offers pause, and while paused it offers play;
				// the content description changes with it for accessibility.
				if (!TTSData.isPaused()) {
					holder.image.setImageResource(R.drawable.ab001);
					holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_pause));
				} else {
					holder.image.setImageResource(R.drawable.ab002);
					holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_play));
				}
				break;
			case TTS_IMG_SPEEDM:
				holder.image.setImageResource(R.drawable.il020);
				holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_speed_minus));
				break;
				
			case TTS_IMG_SPEEDP:
				holder.image.setImageResource(R.drawable.il019);
				holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_speed_plus));
				break;
				
			case TTS_IMG_VOLP:
				holder.image.setImageResource(R.drawable.ab004);
				holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_volume_plus));
				break;
				
				
			case TTS_IMG_VOLM:
				holder.image.setImageResource(R.drawable.ab003);
				holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_volume_minus));
				break;			
				
			case TTS_IMG_STOP:
				holder.image.setImageResource(R.drawable.im009);
				holder.image.setContentDescription(AlApp.main_resource.getString(R.string.action_tts_stop));
				break;

			}
			
			// Every cell's image goes through APIWrap.setFilterImageView after its resource is
			// chosen.
			APIWrap.setFilterImageView(holder.image);

	        return convertView;
	    }
	}
	
}
