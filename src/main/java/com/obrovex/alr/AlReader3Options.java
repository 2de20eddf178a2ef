package com.obrovex.alr;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * The settings, over the keys PrefManager keeps. PrefManager's values are written out first so the
 * screen shows them; what the screen changes is read back by PrefManager once needRead is set.
 * Three rows ask the reader for its own dialogs: result 1 the code page, 2 the backup, 3 the
 * format tune (dialog 20).
 */
@SuppressWarnings("deprecation")
public class AlReader3Options extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate, because the window is built with the
		// theme that is current at that point.
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);

		// This must run before addPreferencesFromResource: the preferences take their stored
		// values when the resource is inflated.
		PrefManager.write_all();
		addPreferencesFromResource(R.xml.options);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		int res = 0;
		if ("scr_opt_codepage".equals(key)) res = 1;
		else if ("scr_opt_backup".equals(key)) res = 2;
		else if ("scr_opt_retune".equals(key)) res = 3;

		// Any of the three rows ends the screen. finish() still passes through onPause, so
		// needRead is set on this path too.
		if (res != 0) {
			setResult(res);
			finish();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// PrefManager reads the changed settings back on its next read_all.
		PrefManager.needRead = true;
	}
}
