/*
 * Holds the outcome of syncing a reading position. scanNet parses a text answer and scanFile a
 * byte buffer, both laid out as a leading field, an id field and a position field. When the id
 * equals the stored keymain_id, only res is set. Otherwise a parsed position sets res, and it
 * becomes new_pos if it differs from AlApp.main_calc's start point; is_need is managed apart from
 * reset.
 */
package com.obrovex.alr;

import android.util.Log;

import com.obrovex.alreader.R;

public class syncPosStruct {
	private boolean res;
	private boolean is_need;
	String error;
	
	private int new_pos;
	
	public int getNewPos() {
		return this.new_pos;
	}
	
	public String getError() {
		return error;
	}
	
	public void setErrorNoConnect() {
		this.error = "not connected!";
	}
	
	public boolean getRes() {
		return this.res;
	}
	
	public boolean isNeed() {
		return is_need;
	}
	
	public syncPosStruct() {
		is_need = false;
		error = null;
		new_pos = -1;
		res = false;
	}
	
	/**
	 * Leaves is_need untouched; scanNet replaces this error text, while scanFile leaves it as is.
	 */
	public void reset() {
		Log.e("sync", "reset");
		error = "unknown error";
		res = false;
		new_pos = -1;
	}
	
	public void setNeedTrue() {
		Log.e("sync", "true");
		is_need = true;
	}
	
	public void setNeed(boolean t) {
		Log.e("sync", t?"true":"false");
		// The AND means this can only clear the flag; only setNeedTrue sets it.
		is_need &= t;
	}
	
	// answer starts with '1', then fields separated by '!': id, then position
	public void scanNet(String str) {
		error = str;
		
		if (error != null && error.length() >= 1 && error.charAt(0) == '1') {
			char[] buf = str.toCharArray();
			int st_buf_len = str.length();
			// Example: "1!12345678!4096" (15 chars) with a stored id other than 12345678 parses
			// 4096, sets res, and sets new_pos to 4096 unless the start point is already 4096. If
			// no second '!' exists, everything after the first is parsed as the position.
			if (st_buf_len >= 15 && st_buf_len < 32) {
				StringBuilder tmp = new StringBuilder();
				tmp.setLength(0);

				int j = 0;
				for (j = 0; j < st_buf_len; j++) {
					if (buf[j] == '!') {
						j++;
						break;
					}
				}
				
				for (; j < st_buf_len; j++) {
					if (buf[j] == '!') {
						String b_id = Long.toString(PrefManager.getLong(R.string.keymain_id));
						if (b_id.equalsIgnoreCase(tmp.toString())) {
							res = true;
							return;
						} else {
							tmp.setLength(0);
						}
						j++;
						break;
					} else {
						tmp.append(buf[j]);
					}
				}
				
				for (; j < st_buf_len; j++) {
					tmp.append(buf[j]);
				}
				
				if (tmp.length() > 0) {
					int i = -1;
					try {
						// A non-numeric position leaves i at -1, so res stays false and new_pos
						// stays -1.
						i = Integer.parseInt(tmp.toString());
						
						res = true;
					} catch (Exception e) {
					}
					
					if (i >= 0) {
						if (i != AlApp.main_calc.getStartPoint()) {
							new_pos = i;
							return;
						}
						
					}
				}
			}
		} else if (error != null && error.contains("value not found")) {
			// This answer is treated as no error.
			error = null;
		}
	}
	
	// file data: fields separated by '#': id, then position
	public void scanFile(byte[] buf, int st_buf_len) {
		if (st_buf_len >= 15 && st_buf_len < 64) {
			StringBuilder tmp = new StringBuilder();
			tmp.setLength(0);

			int j = 0;
			for (j = 0; j < st_buf_len; j++) {
				if (buf[j] == '#') {
					j++;
					break;
				}
			}
			
			for (; j < st_buf_len; j++) {
				if (buf[j] == '#') {
					String b_id = Long.toString(PrefManager.getLong(R.string.keymain_id));
					if (b_id.equalsIgnoreCase(tmp.toString())) {
						res = true;
						return;
					} else {
						tmp.setLength(0);
					}
					j++;
					break;
				} else {
					// Each byte becomes one char; st_buf_len, not buf.length, bounds the scan, so
					// it must not exceed the array length.
					tmp.append((char)buf[j]);
				}
			}
			
			for (; j < st_buf_len; j++) {
				tmp.append((char)buf[j]);
			}
			
			if (tmp.length() > 0) {
				int i = -1;
				try {
					i = Integer.parseInt(tmp.toString());
					res = true;
				} catch (Exception e) {
					}
				
				if (i >= 0) {
					if (i != AlApp.main_calc.getStartPoint()) {
						new_pos = i;
						return;
					}
					
				}
			}
		}	
	}
}
