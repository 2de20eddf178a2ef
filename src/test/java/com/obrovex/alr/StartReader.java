package com.obrovex.alr;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

/**
 * The start: the host's part of running the reader under Robolectric, as Android would (the
 * Application AlApp, then the launcher activity AlReader3Activity). With -Dbook=FILE the book is
 * handed over as a file manager does (ACTION_VIEW); without it the reader starts as on a first run.
 * It writes a picture of the screen (-Dscreen, default target/screen.png) and prints what the
 * reader shows.
 *
 *     mvn -B test -Dtest=StartReader [-Dbook=/path/to/book.fb2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartReader {

	@Test
	public void start() throws Exception {
		String book = System.getProperty("book");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (book != null && book.length() > 0)
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
		AlReader3Activity activity = Robolectric.buildActivity(AlReader3Activity.class, intent).setup().get();

		for (int i = 0; i < 400 && AlApp.ourInstance.getOpenFileName() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File screen = new File(System.getProperty("screen", "target/screen.png"));
		FileOutputStream out = new FileOutputStream(screen);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("book:     " + AlApp.ourInstance.getOpenFileName());
		System.out.println("title:    " + AlApp.ourInstance.getTitleBook());
		System.out.println("page:     " + AlApp.ourInstance.getCurrentPage());
		System.out.println("position: " + AlApp.ourInstance.getBookPosition());
		System.out.println("screen:   " + screen.getAbsolutePath());
	}
}
