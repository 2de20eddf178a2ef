/*
 * Writes a minimal FictionBook 2 file, hands it to the reader as an ACTION_VIEW intent, and checks
 * the file name, title and position the reader then reports.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

	@Test
	public void opensFb2GivenByActionView() throws Exception {
		// One section with a title and one paragraph; its book-title is what getTitleBook must
		// return.
		String fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<description><title-info><author><first-name>Anna</first-name><last-name>Writer</last-name></author>"
				+ "<book-title>Test Story</book-title></title-info></description>"
				+ "<body><section><title><p>One</p></title><p>First paragraph of the story.</p></section></body></FictionBook>";
		File book = ReaderRun.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "b"), "story.fb2", fb2.getBytes("UTF-8"));
		ReaderRun.start(book);
		// start has already polled for up to 20 s until this name appeared.
		assertEquals(book.getAbsolutePath(), AlApp.ourInstance.getOpenFileName());
		assertEquals("Test Story", AlApp.ourInstance.getTitleBook());
		assertTrue(AlApp.ourInstance.getBookPosition() >= 0);
	}
}
