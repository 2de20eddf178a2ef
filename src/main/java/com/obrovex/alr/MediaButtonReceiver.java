package com.obrovex.alr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (a headset button, play or pause) toggle the pause of reading aloud. It is
 * declared in the manifest and registered with the AudioManager while reading aloud.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;

		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the key press counts, so one press toggles once and the release does not toggle
		// back. Keys do nothing unless reading aloud.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || AlApp.SCREEN_MODE != AlApp.SCREEN_MODE_TTS)
			return;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			TTSData.pauseTTS();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			// Play and pause act only in the direction they name, so pressing play twice does not
			// pause.
			if (TTSData.isPaused())
				TTSData.pauseTTS();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (!TTSData.isPaused())
				TTSData.pauseTTS();
			break;
		default:
			// Unhandled keys return before the abort, so other receivers still get them.
			return;
		}

		// A handled key stops the ordered broadcast, so no other receiver acts on it too.
		if (isOrderedBroadcast())
			abortBroadcast();
	}
}
