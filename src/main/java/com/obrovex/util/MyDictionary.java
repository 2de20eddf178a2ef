/*
 * Looks up a selected word in an external dictionary chosen by a preference, and first appends the
 * word to a UTF-8 text log. The word is cleaned in up to two passes: one drops leading non-letters
 * and U+0301 accents, and the optional cut pass turns punctuation into single spaces. It then
 * builds an app-specific Intent, or for one setting queries an in-process dictionary API and shows
 * the result in a dialog. Intents are launched only after PackageManager confirms some activity
 * can handle them; otherwise a toast reports that no dictionary is available.
 */
package com.obrovex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.PrefManager;
import com.obrovex.alreader.R;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import com.paragon.open.dictionary.api.Dictionary;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;
import com.paragon.open.dictionary.api.TranslateFormat;
import com.paragon.open.dictionary.api.TranslateMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stateless helpers. The action and extra strings are the keys each external dictionary app
 * expects in its launch Intent.
 */
public final class MyDictionary {
	private final static String LINGVO_ACTION = "com.abbyy.mobile.lingvo.intent.action.TRANSLATE";
	private final static String LINGVO_WORD = "com.abbyy.mobile.lingvo.intent.extra.TEXT";
	private final static String FREEDICT_ACTION = "org.freedictionary.MainActivity";
	private final static String FREEDICT_WORD = "com.abbyy.mobile.lingvo.intent.extra.TEXT";
	private final static String COLORDICT_SEARCH_ACTION = "colordict.intent.action.SEARCH";
	private final static String COLORDICT_EXTRA_QUERY = "EXTRA_QUERY";
	private final static String COLORDICT_EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
	private final static String COLORDICT_EXTRA_GRAVITY = "EXTRA_GRAVITY";
	private final static String COLORDICT_EXTRA_MARGIN_LEFT = "EXTRA_MARGIN_LEFT";
	private final static String COLORDICT_EXTRA_MARGIN_TOP = "EXTRA_MARGIN_TOP";
	private final static String COLORDICT_EXTRA_MARGIN_BOTTOM = "EXTRA_MARGIN_BOTTOM";
	private final static String FORA_PICK_RESULT_ACTION = "com.ngc.fora.action.LOOKUP";
	private final static String FORA_EXTRA_QUERY = "HEADWORD";
	private final static String DICTAN_CATEGORY = "info.softex.dictan.EXTERNAL_DISPATCHER";
	private final static String DICTAN_ARTICLE_WORD = "article.word";

	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY. Callers use it to pick a
	 * fallback Intent or show a message instead of launching into nothing.
	 */
	public static boolean isIntentAvailable(Context ctx, Intent intent) {
		final PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static void showDict1(String word, final Context appD, final Activity act, boolean optCut) {
		int		i, j;

		// Empty words and words of 255 or more characters are dropped silently, with nothing
		// logged and nothing looked up. This keeps the word plus an optional mark and CR LF inside
		// the 256-char buffer.
		if (word == null || word.length() < 1 || word.length() >= 255)
			return;

		char dst[] = new char[256];
		// 1024 bytes leaves four bytes of encoded output for each of dst's 256 slots.
		byte dst_utf[] = new byte[1024];
		j = 0;

		StringBuilder sb = new StringBuilder();

		// skip leading non-letters and combining accents
		sb.setLength(0);
		for (i = 0; i < word.length(); i++) {
			// Once a letter has been appended, every later character is kept except U+0301, so
			// "«Hello»" becomes "Hello»". If the word has no letters, sb stays empty and the word
			// is left unchanged.
			if (word.charAt(i) != '\u0301' && (AlSymbols.isLetter(word.charAt(i)) || sb.length() > 0)) {
				sb.append(word.charAt(i));
			}
		}
		if (sb.length() > 0) word = sb.toString();

		String name = PrefManager.getString(R.string.keymain_catalog) + "AlReader/editors/dictionary_word.txt";
		File file = new File(name);
		// A U+FEFF mark is written only when the log file is first created, so it appears once at
		// its start.
		if (!file.exists()) {
			dst[j++] = 0xfeff;
		}
		RandomAccessFile pFile = null;
		try {
			// Mode "rw" creates the file if it is missing. If opening fails, pFile stays null:
			// logging is skipped but the lookup still runs.
			pFile = new RandomAccessFile (file, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (pFile != null) {
			char src[] = word.toCharArray();
			System.arraycopy(src, 0, dst, j, word.length());
			j += word.length();
			// Clamping to 253 keeps room for CR LF within 256 slots. A 254-letter word with a
			// leading mark reaches j = 255 and loses its last two characters before the line end.
			if (j > 253) {
				j = 253;
			}
			dst[j++] = 0x0d; dst[j++] = 0x0a;
			int k = AlCodeConvert.wide2utf8(dst, j, dst_utf);
			if (k > 0) {
				try {
					// Seeking to the current length makes each call append one line.
					pFile.seek(pFile.length());
					pFile.write(dst_utf, 0, k);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				pFile.close ();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (optCut) {
			// Letters and hyphen or apostrophe variants are kept, U+0301 is dropped, and each run
			// of other characters becomes one space. For example, "don't," becomes "don't ", and
			// the trailing space remains.
			sb.setLength(0);
			for (i = 0; i < word.length(); i++) {
				if (word.charAt(i) == '\u0301') continue;
				if (AlSymbols.isLetter(word.charAt(i)))
					sb.append(word.charAt(i));
				else
					switch (word.charAt(i)) {
						case '-':
						case '`':
						case '\'':
						case (char) 0x2019:
						case (char) 0x02BC:
						case (char) 0x2010:
						case (char) 0x2011:
						case (char) 0x2012:
							sb.append(word.charAt(i));
							break;
						default:
							if (sb.length() < 1 || sb.charAt(sb.length() - 1) != ' ')
								sb.append(' ');
					}
			}
			if (sb.length() > 0) word = sb.toString();
		}

		Intent intent = null;

		// The preference value selects the target. A value with no case below leaves intent null,
		// which falls through to the no-dictionary toast.
		int dict_ex = PrefManager.getInt(R.string.keymain_dict);
		switch (dict_ex) {
			case 2:
				intent = new Intent(COLORDICT_SEARCH_ACTION);
				intent.putExtra(COLORDICT_EXTRA_QUERY, word);
				// The side margin is a sixth of the shorter screen side, and the bottom margin is
				// half of that: 1080×1920 gives 180 and 90.
				int margin = Math.min(AlApp.main_metrics.heightPixels,
						AlApp.main_metrics.widthPixels) / 6;
				intent.putExtra(COLORDICT_EXTRA_FULLSCREEN, false);
				intent.putExtra(COLORDICT_EXTRA_MARGIN_LEFT,   margin);
				intent.putExtra(COLORDICT_EXTRA_MARGIN_TOP,		  0);
				intent.putExtra(COLORDICT_EXTRA_MARGIN_BOTTOM, margin >> 1);
				break;
			case 3:
				intent = new Intent(FORA_PICK_RESULT_ACTION);
				intent.putExtra(FORA_EXTRA_QUERY, word);
				break;
			case 4:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(DICTAN_CATEGORY);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra(DICTAN_ARTICLE_WORD, word);
				break;
			case 5:
				intent = new Intent(LINGVO_ACTION);
				intent.putExtra(LINGVO_WORD, word);
				if (PrefManager.isNeedWhiteTheme()) {
					intent.putExtra("com.abbyy.mobile.lingvo.intent.extra.LIGHT_THEME", true);
				}
				break;
			case 6:
				intent = new Intent(FREEDICT_ACTION);
				intent.putExtra(FREEDICT_WORD, word);
				break;
			case 7:
				intent = new Intent(Intent.ACTION_SEND);
				intent.setComponent(
						ComponentName.unflattenFromString("lubart.apps.dictionary/.DictionaryActivity"));
				intent.putExtra(Intent.EXTRA_TEXT, word);
				intent.setType("text/plain");
				break;
			case 8:
				intent = new Intent("aard2.lookup");
				intent.putExtra("query", word);
				// If no activity handles the generic lookup action, the code falls back to an
				// explicit component using the search action.
				if (!isIntentAvailable(appD, intent)) {
					intent = new Intent(Intent.ACTION_SEARCH);
					intent.setComponent(new ComponentName("aarddict.android",
							"aarddict.android.Lookup"));
					intent.putExtra("query", word);
				}
				break;
			case 9:
				intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName(
						"com.hughes.android.dictionary",
						"com.hughes.android.dictionary.DictionaryManagerActivity"));
				intent.putExtra("query", word);
				// The fallback is the same explicit component that setting 11 targets directly.
				if (!isIntentAvailable(appD, intent)) {
					intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName(
							"com.onyx.android.dict", "com.onyx.android.dict.ui.DictActivity"));
					intent.putExtra("query", word);
				}
				break;
			case 11:
				intent = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName(
						"com.onyx.android.dict", "com.onyx.android.dict.ui.DictActivity"));
				intent.putExtra("query", word);
				break;
			case 10:
				// This setting uses no Intent. It always ends with return, and any translation
				// arrives later through the listener callbacks.
				AlMarker.clear(AlApp.fMark0);

				final OpenDictionaryAPI api = new OpenDictionaryAPI(act.getApplicationContext());
				if (api.getDictionaries().isEmpty()) {
					Toast.makeText(act, R.string.message_no_dictionary, Toast.LENGTH_SHORT).show();
				}
				else {
					HashSet<Dictionary> dictionaries = api.getDictionaries();
					if (dictionaries.isEmpty()) {
						Toast.makeText(act, R.string.message_no_dictionary, Toast.LENGTH_SHORT).show();
					} else {
						// HashSet iteration order is unspecified, so which dictionary is used when
						// several are installed is not determined here.
						Dictionary dictionary = dictionaries.iterator().next();
						if (dictionary != null) {
							dictionary.getTranslationAsText(word,
									TranslateMode.SHORT,
									TranslateFormat.PLAIN,
									new Dictionary.TranslateAsTextListener() {
										@Override
										public void onComplete(final String s, TranslateMode mode) {
											AlertDialog.Builder builder =
												APIWrap.getAlertBuilder(act);
											builder.setIcon(R.drawable.icon).setTitle("Slovoed");
											builder.setMessage(s);
											builder.setCancelable(true);

											builder.setPositiveButton(AlApp.main_resource.getString(android.R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
														}
											});

											AlertDialog alert = builder.create();
											alert.show();
										}

										@Override
										public void onError(com.paragon.open.dictionary.api.Error error) {
											Toast.makeText(act, R.string.message_not_found,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onWordNotFound(ArrayList<String> list) {
											Toast.makeText(act, R.string.message_not_found,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onIPCError(String s) {
											Toast.makeText(act, R.string.message_not_found,
													Toast.LENGTH_SHORT).show();
										}
									});
						} else {
							Toast.makeText(act, R.string.message_no_dictionary, Toast.LENGTH_SHORT).show();
						}
					}
				}
				return;
		}

		// The availability check runs after any per-setting fallback, so a missing app gives a
		// toast rather than an exception from startActivity.
		if (intent == null || !isIntentAvailable(appD, intent)) {
			Toast.makeText(act, R.string.message_no_dictionary, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			switch (dict_ex) {
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
					// Every setting in this group except 2 gets task flags: CLEAR_TASK from API
					// level 11, NEW_TASK below that. Setting 2 is launched with none.
					if (dict_ex != 2) {
						if (AlApp.IS_API >= 11) {
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						} else {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
					}
					act.startActivity(intent);
					break;
				case 4:
					// This setting is the only one launched for a result, with request code 100.
					act.startActivityForResult(intent, 100);
					break;
				case 9:
				case 11:
					act.startActivity(intent);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(act, R.string.message_error, Toast.LENGTH_SHORT).show();
		}
	}
}
