/*
 * Drives the reader activity under Robolectric through numbered custom commands and checks what
 * each one visibly changes: speech on the shadow TextToSpeech engine, a word sent to a dictionary
 * receiver, and the window's brightness, orientation, full-screen flag and auto-scroll. Each test
 * opens a generated plain text book through ReaderRun and reads the reader's shared static state
 * (AlApp.main_calc, AlApp.SCREEN_MODE, TTSData) instead of its views. The test plays the speech
 * engine's part by hand, reporting init and the end of each utterance, so the reader's loop can
 * only advance when the test drives it.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.GridView;

import com.obrovex.alreader.R;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;

/** Jobs 9, 10 and 13: read aloud, dictionary, and brightness, rotation, full screen, auto-scroll. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceJobsTest {

	/**
	 * The number of numbered sentences in the book, and the upper bound on how many the read-aloud
	 * test may find spoken.
	 */
	private static final int SENTENCES = 60;

	/** A plain text book: "Lexicon opens the book." then numbered sentences, several pages long. */
	private static ActivityController<AlReader3Activity> openBook() throws Exception {
		// The opening sentence is both the first thing spoken and the source of the first word
		// that the dictionary test selects.
		StringBuilder s = new StringBuilder("Lexicon opens the book.\n");
		// Every third sentence ends a line and the others are joined by a space, so sentences 1 to
		// 3 share a line, then 4 to 6, and so on.
		for (int i = 1; i <= SENTENCES; i++)
			s.append("Sentence number ").append(i).append(" is spoken here.").append(i % 3 == 0 ? "\n" : " ");
		// The book is written as UTF-8 into the app's files directory, under the subfolder "b".
		File book = ReaderRun.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "b"), "device.txt",
				s.toString().getBytes("UTF-8"));
		return ReaderRun.start(book);
	}

	@Test
	public void readAloudSpeaksSentencesInOrderAndTurnsPage() throws Exception {
		AlReader3Activity act = openBook().get();
		// Recorded before speech starts so the loop below can tell when the page has turned.
		int start = AlApp.main_calc.getStartPoint();

		act.onCustomCommand(91, 0);
		TextToSpeech tts = TTSData.mTts;
		assertNotNull(tts);
		ShadowTextToSpeech engine = shadowOf(tts);
		// The test reports a successful engine start itself; the reader's speech setup waits on
		// this callback.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the engine ends the opening silence; each spoken sentence then ends on its own, one task each
		engine.getUtteranceProgressListener().onDone("END MESSAGE");
		// Runs main-looper tasks one at a time until the start point moves; the cap of 1000 makes
		// a stalled reader fail the assert below instead of hanging.
		for (int n = 0; AlApp.main_calc.getStartPoint() == start && n < 1000; n++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue("page turned while reading", AlApp.main_calc.getStartPoint() > start);

		// stop on the read-aloud panel; the engine then ends the utterance it was speaking
		int said = engine.getSpokenTextList().size();
		((GridView) TTSData.visTTS.findViewById(R.id.gridview)).performItemClick(null, 3, 3);
		// This onDone stands for the utterance that was playing at stop; the reader must not
		// answer it by queuing the next sentence.
		engine.getUtteranceProgressListener().onDone("END MESSAGE");
		ReaderRun.settle();
		// A null engine shows the reader released it on stop.
		assertNull(TTSData.mTts);
		List<String> spoken = engine.getSpokenTextList();
		assertEquals("nothing spoken after stop", said, spoken.size());
		// More than 2 means the opening sentence and at least two numbered ones were spoken before
		// the stop.
		assertTrue(said + " spoken", said > 2 && said <= SENTENCES);
		// trim drops the space or line break that follows each sentence in the book.
		assertEquals("Lexicon opens the book.", spoken.get(0).trim());
		// Index i holds sentence number i because index 0 is the opening sentence; for example
		// spoken.get(3) must be "Sentence number 3 is spoken here.".
		for (int i = 1; i < said; i++)
			assertEquals("Sentence number " + i + " is spoken here.", spoken.get(i).trim());
	}

	@Test
	public void selectedWordGoesToDictionaryOrNotFound() throws Exception {
		ActivityController<AlReader3Activity> c = openBook();
		AlReader3Activity act = c.get();
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<AlReader3Options> oc = ReaderRun.settings(c);
		// Sets the dictionary preference to the entry "10" in the options screen before leaving
		// it, so command 45 below goes to a dictionary lookup.
		ReaderRun.choose(oc.get(), R.string.keymain_dict, "10");
		ReaderRun.leave(c, oc);

		// no dictionary app installed
		AlApp.main_calc.selectFirstWord();
		act.onCustomCommand(45, 0);
		ReaderRun.settle();
		// With no receiver for the translate action, the reader reports it with the
		// message_no_dictionary toast.
		assertEquals(app.getString(R.string.message_no_dictionary), ShadowToast.getTextOfLatestToast());

		// a dictionary app is installed: it receives the word and answers with the article
		ComponentName dict = new ComponentName("org.example.dict", "org.example.dict.Translate");
		// Registering the component and its intent filter with the shadow package manager makes a
		// query for translate receivers find one; the broadcast itself is delivered to the
		// receiver registered below.
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(dict);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(dict, new IntentFilter(OpenDictionaryAPI.ACTION_TRANSLATE));
		final List<String> words = new ArrayList<String>();
		// Records each word and answers as an ordered-broadcast receiver: the result code and
		// result data are what the reader gets back as the article.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				words.add(i.getStringExtra(OpenDictionaryAPI.EXTRA_WORD));
				setResultCode(android.app.Activity.RESULT_OK);
				setResultData("lexicon: a vocabulary");
			}
		}, new IntentFilter(OpenDictionaryAPI.ACTION_TRANSLATE), Context.RECEIVER_EXPORTED);

		AlApp.main_calc.selectFirstWord();
		act.onCustomCommand(45, 0);
		ReaderRun.settle();
		// Exactly one broadcast, so the lookup is sent once per command.
		assertEquals(1, words.size());
		assertEquals("Lexicon", words.get(0).trim());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);
		// The returned result data becomes the message of the reader's alert dialog.
		assertEquals("lexicon: a vocabulary", shadowOf(shown).getMessage().toString());
	}

	@Test
	public void brightnessRotationFullScreenAutoScroll() throws Exception {
		AlReader3Activity act = openBook().get();

		// brightness: manual backlight on, then a step up and a step down
		act.onCustomCommand(38, 0);
		// Read after the manual-backlight command, so a positive value shows an explicit
		// brightness was set.
		float b0 = act.getWindow().getAttributes().screenBrightness;
		assertTrue(b0 > 0);
		act.onCustomCommand(20, 0);
		float b1 = act.getWindow().getAttributes().screenBrightness;
		assertTrue(b1 > b0);
		act.onCustomCommand(21, 0);
		// One step up then one step down must come back to the first level; the float tolerance
		// absorbs rounding.
		assertEquals(b0, act.getWindow().getAttributes().screenBrightness, 0.001f);

		// rotation
		act.onCustomCommand(80, 0);
		// Commands 80 and 79 each set a fixed orientation, checked through the requested
		// orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		act.onCustomCommand(79, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());

		// full screen on and off
		boolean full = (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		// Compared against the starting flag so the check holds whichever state the window started
		// in; two toggles must restore it.
		act.onCustomCommand(7, 0);
		assertEquals(!full, (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		act.onCustomCommand(7, 0);
		assertEquals(full, (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// the reader lays out and draws its page at the new size, as a device does before the next tap
		ReaderRun.settle();
		// createBitmap rejects a width or height of 0, so each side is at least 1 pixel even if
		// the view has no size yet.
		Bitmap screen = Bitmap.createBitmap(Math.max(1, act.vis_text.getWidth()), Math.max(1, act.vis_text.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		act.vis_text.draw(canvas);

		// auto-scroll: one second a page; the screen draws frames while it runs
		PrefManager.setInt(R.string.keymain_as, 1000);
		act.onCustomCommand(54, 0);
		// SCREEN_MODE is 3 while auto-scroll runs and 0 after the second command 54 stops it.
		assertEquals(3, AlApp.SCREEN_MODE);
		int start = AlApp.main_calc.getStartPoint();
		// 2.6 seconds at one second a page leaves time for more than one step.
		long end = System.currentTimeMillis() + 2600;
		while (System.currentTimeMillis() < end) {
			act.vis_text.draw(canvas);
			// With a condition that is never true, waitFor runs to its 20 ms limit, pacing the
			// frames.
			ReaderRun.waitFor(() -> false, 20);
		}
		int moved = AlApp.main_calc.getStartPoint();
		assertTrue("scrolled on", moved > start);
		act.onCustomCommand(54, 0);
		assertEquals(0, AlApp.SCREEN_MODE);
		int stopped = AlApp.main_calc.getStartPoint();
		end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			act.vis_text.draw(canvas);
			ReaderRun.waitFor(() -> false, 20);
		}
		// After the stop, 1.5 seconds of further frames must leave the start point where it was.
		assertEquals(stopped, AlApp.main_calc.getStartPoint());
	}
}
