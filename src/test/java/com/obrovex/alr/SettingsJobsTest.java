/*
 * Drives the reader under Robolectric through its settings screen, the day/night switch, the font
 * and code page dialogs, settings backup and restore, and help. Each test opens a generated
 * windows-1251 text book with ReaderRun.start, fires the reader's numbered commands through
 * onCustomCommand, and settles the main looper before checking. Effects are read back from the
 * stored settings, the page's end point, or pixels sampled from the screen drawn into a bitmap.
 */
package com.obrovex.alr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlSymbols;

/** Jobs 6-8: settings, backup and restore of the settings, help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {

	/** The settings live in statics that outlast a test: each test starts from the defaults. */
	@Before
	public void defaults() {
		// The day/night test leaves profile 1 selected, so the profile is put back to 0 before the
		// defaults are set.
		PrefManager.setInt(R.string.keyprofile_number, 0);
		PrefManager.setDefaultAll();
	}

	/**
	 * The qualifiers give 360 by 640 dp at xhdpi, 2 pixels per dp, so 720 by 1280; the exact
	 * measure and layout are needed before draw.
	 */
	private static Bitmap draw(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	/**
	 * Samples every second pixel in each direction, 230400 of the 921600 at 720 by 1280, and
	 * counts exact ARGB matches.
	 */
	private static int count(Bitmap b, int color) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	/**
	 * 300 sentences with CRLF after sentences 19, 39 and so on, so 15 paragraphs; the Cyrillic
	 * bytes make a wrong code page show in the decoded text.
	 */
	private static File book(String name) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 300; i++)
			sb.append("Привет мир, это строка номер ").append(i).append(i % 20 == 19 ? " книги.\r\n" : " книги. ");
		return ReaderRun.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "b"), name,
				sb.toString().getBytes("windows-1251"));
	}

	@Test
	public void settingsScreenChangesWhatTheReaderDraws() throws Exception {
		ActivityController<AlReader3Activity> c = ReaderRun.start(book("set.txt"));
		AlReader3Activity a = c.get();
		// Drawn once first so the end point below belongs to a laid-out page.
		draw(a);
		int end0 = AlApp.main_calc.getEndPoint();
		assertTrue(end0 > 0);

		ActivityController<AlReader3Options> oc = ReaderRun.settings(c);
		AlReader3Options o = oc.get();
		// Each choice is a tap on the list item holding that value, so the value must be one of
		// the preference's entries.
		ReaderRun.choose(o, R.string.keyfont_param0_0, "64");
		ReaderRun.choose(o, R.string.keyprofilemarg_left0, "-10");
		AlertDialog d = ReaderRun.open(o, R.string.keycolor_00_0);
		((EditText) d.findViewById(R.id.drawcolor)).setText("ff0000");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After this the resumed reader has read the new size, margin and colour.
		ReaderRun.leave(c, oc);

		Bitmap b = draw(a);
		assertEquals(64, ProfileManager.getFontSize(0));
		assertEquals(-10, ProfileManager.getMarg(0));
		// A 64 font must cut the text on the page below two thirds: an end0 of 900 allows at most
		// 599.
		assertTrue("fewer letters on a page", AlApp.main_calc.getEndPoint() < end0 * 2 / 3);
		assertTrue("text drawn in red", count(b, 0xffff0000) > 50);
	}

	/** The rows that hand back to the reader: 1 the code page dialog, 2 the backup screen, 3 the tune dialog. */
	@Test
	public void settingsRowsAskTheReaderForItsScreens() throws Exception {
		ActivityController<AlReader3Activity> c = ReaderRun.start(book("rows.txt"));
		AlReader3Activity a = c.get();
		String[] rows = {"scr_opt_codepage", "scr_opt_backup", "scr_opt_retune"};
		// A title of 0 marks the backup row, which starts an activity instead of opening a dialog.
		int[] titles = {R.string.title_changecp, 0, R.string.infobtn_retune};
		for (int i = 0; i < 3; i++) {
			a.onCustomCommand(2, 0);
			Intent in = shadowOf(a).getNextStartedActivityForResult().intent;
			AlReader3Options o = Robolectric.buildActivity(AlReader3Options.class, in).setup().get();
			o.findPreference(rows[i]).performClick(o.getPreferenceScreen());
			// The row finishes the settings screen; its result code is passed back as the reader's
			// onActivityResult would receive it.
			assertTrue(o.isFinishing());
			shadowOf(a).receiveResult(in, shadowOf(o).getResultCode(), null);
			ReaderRun.settle();
			if (titles[i] != 0)
				assertEquals(a.getString(titles[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			else
				assertEquals(AlReader3Backup.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * Mean of the green channel over every fourth pixel each way: there are width*height/16
	 * samples, so sum*16/(width*height) is the mean, 0 to 255, over 57600 samples at 720 by 1280.
	 */
	private static int light(Bitmap b) {
		long sum = 0;
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4)
				sum += (b.getPixel(x, y) >> 8) & 0xff;
		return (int) (sum * 16 / (b.getWidth() * b.getHeight()));
	}

	private static String text() {
		int n = AlApp.ourInstance.getBookFormat().getTextBuffer_Text(0);
		return new String(AlApp.ourInstance.getBookFormat().getTextArray(0), 0, Math.min(n, 40));
	}

	@Test
	public void dayNightProfileSwitchChangesTheColours() throws Exception {
		AlReader3Activity a = ReaderRun.start(book("night.txt")).get();
		// Above 180 in the day profile; command 5 must select profile 1 and bring it below 80.
		assertTrue(light(draw(a)) > 180);
		a.onCustomCommand(5, 0);
		ReaderRun.settle();
		assertEquals(1, ProfileManager.getProfileNumber());
		assertTrue(light(draw(a)) < 80);
	}

	@Test
	public void fontDialogSetsTheFontTheReaderUses() throws Exception {
		AlReader3Activity a = ReaderRun.start(book("font.txt")).get();
		draw(a);
		int end0 = AlApp.main_calc.getEndPoint();
		// Command 87 opens the font dialog; the Monospace index comes from AlFont, so the test
		// does not depend on the list's order.
		a.onCustomCommand(87, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((ListView) d.findViewById(R.id.list1)).performItemClick(null, AlFont.getFontNumber("Monospace"), 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderRun.settle();
		draw(a);
		assertEquals("Monospace", ProfileManager.getFontName(0));
		assertEquals("Monospace", PrefManager.getString(R.string.keyfont_name0_0));
		assertNotEquals(end0, AlApp.main_calc.getEndPoint());
	}

	@Test
	public void codePageDialogRereadsTheText() throws Exception {
		AlReader3Activity a = ReaderRun.start(book("cp.txt")).get();
		// 866 first, then 1251: only 1251, the encoding the book was written in, gives back the
		// Cyrillic start.
		for (int cp : new int[] {866, 1251}) {
			a.onCustomCommand(73, 0);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			d.getListView().performItemClick(null, AlSymbols.getActiveByCP(cp), 0);
			// The text is reread off the main thread, so the test polls for the new code page.
			assertTrue(ReaderRun.waitFor(() -> AlApp.ourInstance.getCodePage() == cp, 10000));
			ReaderRun.settle();
			assertEquals(cp == 1251, text().startsWith("Привет мир"));
		}
	}

	@Test
	public void backupThenRestoreBringsTheSettingBack() throws Exception {
		ActivityController<AlReader3Activity> c = ReaderRun.start(book("bak.txt"));
		AlReader3Activity a = c.get();
		int size0 = ProfileManager.getFontSize(0);
		File dir = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/");

		// back up all settings under the name "pref"
		AlReader3Backup bk = backup(c, a);
		// Cleared first so the wait below can match only the toast from this backup.
		ShadowToast.reset();
		bk.findViewById(R.id.button1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String ok = bk.getString(R.string.message_ok);
		assertTrue(ReaderRun.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(String.join(",", dir.list()).contains("pref_"));
		close(c, bk);

		// a bigger font, from the reader's command
		a.onCustomCommand(14, 0);
		ReaderRun.settle();
		assertTrue(ProfileManager.getFontSize(0) > size0);

		// restore the backup: the reader draws with the saved size again
		bk = backup(c, a);
		bk.findViewById(R.id.button2).performClick();
		// Cleared after the list opens, so only the toast from the restore counts.
		ShadowToast.reset();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		// Other backups may be listed; the first entry starting with pref_ is taken.
		while (!list.getAdapter().getItem(i).toString().startsWith("pref_"))
			i++;
		list.performItemClick(null, i, 0);
		assertTrue(ReaderRun.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()), 10000));
		close(c, bk);
		assertEquals(size0, ProfileManager.getFontSize(0));
	}

	private static AlReader3Backup backup(ActivityController<AlReader3Activity> c, AlReader3Activity a) {
		// The reader is paused as when another screen covers it; command 37 starts the backup
		// screen as a plain activity, not for a result.
		c.pause();
		a.onCustomCommand(37, 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(AlReader3Backup.class, in).setup().get();
	}

	private static void close(ActivityController<AlReader3Activity> c, Activity screen) {
		screen.finish();
		c.resume();
		ReaderRun.settle();
	}

	@Test
	public void helpShowsTheHelpAsset() throws Exception {
		AlReader3Activity a = ReaderRun.start(book("help.txt")).get();
		// Command 97 must start the help screen, whose WebView loads the help page from the
		// assets; the page itself must be there.
		a.onCustomCommand(97, 0);
		Intent in = shadowOf(a).getNextStartedActivity();
		AlReader3Help h = Robolectric.buildActivity(AlReader3Help.class, in).setup().get();
		WebView w = (WebView) h.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/AlReaderHelp.html", shadowOf(w).getLastLoadedUrl());
		InputStream page = h.getAssets().open("AlReaderHelp.html");
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h2>Help</h2>"));
	}
}
