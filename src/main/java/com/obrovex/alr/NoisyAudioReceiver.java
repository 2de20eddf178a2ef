package com.obrovex.alr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses reading aloud when the audio output becomes noisy, for example when headphones are
 * unplugged. TTSData registers it only while reading aloud.
 */
public class NoisyAudioReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			// Acts only on the reading-aloud screen and only while not already paused, so repeated
			// broadcasts pause once.
			if (AlApp.SCREEN_MODE == AlApp.SCREEN_MODE_TTS && !TTSData.isPaused())
				TTSData.pauseTTS();
		}
	}
}
