package com.obrovex.alr;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;

/** Test helper: starts the reader as Android does and waits for its tasks. */
public final class ReaderRun {

	private ReaderRun() {
	}

	/** Runs the main looper until cond holds (the reader's tasks run on background threads). */
	public static boolean waitFor(BooleanSupplier cond, int ms) {
		// The condition is checked at least once even for ms 0; the result is false on timeout or
		// interrupt.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// idle runs what background threads posted; the 20 ms sleep lets them post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Lets queued work and started tasks settle. */
	public static void settle() {
		// The condition never holds, so each of the ten rounds runs its full 30 ms: about 300 ms
		// of looper work.
		for (int i = 0; i < 10; i++)
			waitFor(() -> false, 30);
	}

	/** Starts the reader with the book (ACTION_VIEW) or with none, and waits until a book is open. */
	public static ActivityController<AlReader3Activity> start(File book) {
		// A null book starts with ACTION_MAIN and then waits for any open book.
		Intent intent = book == null ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(book.getAbsoluteFile()));
		ActivityController<AlReader3Activity> c = Robolectric.buildActivity(AlReader3Activity.class, intent).setup();
		// startsWith also accepts an open name that continues past the book's path; a timeout is
		// not reported and start returns anyway.
		waitFor(() -> AlApp.ourInstance.getOpenFileName() != null
				&& (book == null || AlApp.ourInstance.getOpenFileName().startsWith(book.getAbsolutePath())), 20000);
		settle();
		return c;
	}

	/** The Intent the activity started last, answered by resultCode and data in its onActivityResult. */
	public static Intent answer(Activity activity, int resultCode, Intent data) {
		// getNext removes the Intent, so each started screen is answered once.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, resultCode, data);
		settle();
		return started;
	}

	/** The settings screen, opened by the reader's command 2. */
	public static ActivityController<AlReader3Options> settings(ActivityController<AlReader3Activity> c) {
		// Paused first so that resume in leave runs the reader's resume path again.
		c.pause();
		c.get().onCustomCommand(2, 0);
		Intent in = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals(AlReader3Options.class.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(AlReader3Options.class, in).setup();
	}

	/** Leaves the settings screen; the resumed reader reads back what it changed. */
	public static void leave(ActivityController<AlReader3Activity> c, ActivityController<AlReader3Options> oc) {
		// The settings screen is fully destroyed before the reader gets its result.
		oc.pause().stop().destroy();
		answer(c.get(), Activity.RESULT_CANCELED, null);
		c.resume();
		settle();
	}

	/** Opens the preference's dialog as a tap on its row does. */
	public static AlertDialog open(AlReader3Options o, int key) {
		DialogPreference p = (DialogPreference) o.findPreference(o.getString(key));
		p.performClick(o.getPreferenceScreen());
		return (AlertDialog) p.getDialog();
	}

	public static void choose(AlReader3Options o, int key, String value) {
		ListPreference p = (ListPreference) o.findPreference(o.getString(key));
		AlertDialog d = open(o, key);
		// The index comes from the value; a value not in the list gives -1.
		d.getListView().performItemClick(null, p.findIndexOfValue(value), 0);
		settle();
	}

	public static File write(File dir, String name, byte[] data) throws Exception {
		// Creates the folder if needed; an existing file of that name is overwritten.
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}
}
