// Stand-in for the dictionary app API (com.paragon.open.dictionary.api.Dictionary): one installed
// dictionary app. A word goes to it in an ordered broadcast (OpenDictionaryAPI.ACTION_TRANSLATE,
// the app's package, the word in EXTRA_WORD); the app answers in the result: RESULT_OK with the
// translation as result data, RESULT_OK without data when the word is not found, any other code
// for an error.
package com.paragon.open.dictionary.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class Dictionary {

	public interface TranslateAsTextListener {
		void onComplete(String s, TranslateMode mode);
		void onError(Error error);
		void onWordNotFound(ArrayList<String> list);
		void onIPCError(String s);
	}

	private final Context context;
	private final String packageName;

	Dictionary(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName;
	}

	public void getTranslationAsText(String word, final TranslateMode mode, TranslateFormat format, final TranslateAsTextListener listener) {
		Intent intent = new Intent(OpenDictionaryAPI.ACTION_TRANSLATE);
		intent.setPackage(packageName);
		intent.putExtra(OpenDictionaryAPI.EXTRA_WORD, word);
		intent.putExtra(OpenDictionaryAPI.EXTRA_MODE, mode.name());
		intent.putExtra(OpenDictionaryAPI.EXTRA_FORMAT, format.name());
		try {
			context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					if (getResultCode() != Activity.RESULT_OK)
						listener.onError(new Error("result " + getResultCode()));
					else if (getResultData() == null)
						listener.onWordNotFound(new ArrayList<String>());
					else
						listener.onComplete(getResultData(), mode);
				}
			}, null, Activity.RESULT_CANCELED, null, null);
		} catch (RuntimeException e) {
			listener.onIPCError(e.toString());
		}
	}
}
