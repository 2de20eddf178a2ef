/*
 * Robolectric tests that drive the reader through its library screens: recent books, favourites,
 * the local folder catalog and network OPDS libraries. Each test writes small FB2 books into the
 * app's files folder and starts the reader on one. It then sends numbered custom commands, builds
 * the screen the reader started from that screen's Intent, and acts on it. Each screen's result
 * goes back through ReaderRun.answer, and the test polls AlApp until the chosen file is the open
 * one. Helpers read list rows as flattened text, walk the catalog by row name, and run HTTP
 * servers on the loopback address, so the network tests need no outside host.
 */
package com.obrovex.alr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.obrovex.alreader.R;
import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Builds a minimal FB2 with one author, a genre, a title, an optional series numbered 1, an
	 * annotation reading "About <title>." and one section. The values are pasted in as they are,
	 * so they should hold no markup characters.
	 */
	static String fb2(String first, String last, String title, String genre, String series) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<description><title-info><genre>" + genre + "</genre><author><first-name>" + first
				+ "</first-name><last-name>" + last + "</last-name></author><book-title>" + title + "</book-title>"
				+ (series == null ? "" : "<sequence name=\"" + series + "\" number=\"1\"/>")
				+ "<annotation><p>About " + title + ".</p></annotation><lang>en</lang></title-info></description><body><section><title><p>One</p></title><p>Text of "
				+ title + ".</p></section></body></FictionBook>";
	}

	/**
	 * Writes the FB2 as UTF-8 under files/books and returns the file. All books of one test share
	 * that folder, so a catalog scan of it finds every one of them.
	 */
	static File book(String name, String first, String last, String title, String genre, String series) throws Exception {
		return ReaderRun.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "books"), name,
				fb2(first, last, title, genre, series).getBytes("UTF-8"));
	}

	/** The screen the reader started last, created as Android creates it. */
	static <T extends Activity> T screen(Activity reader, Class<T> cls) {
		// Takes the reader's most recent start-for-result without removing it from the queue. The
		// class check fails the test if the reader started some other screen.
		Intent started = shadowOf(reader).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the screen has built its
		// list before the test reads it.
		T screen = Robolectric.buildActivity(cls, started).setup().get();
		ReaderRun.settle();
		return screen;
	}

	/** Feeds the screen's result back to the reader, and waits until the book is open. */
	static void back(Activity reader, Activity screen, File opens) {
		// The screen must already have called finish. After its result is handed over, the reader
		// may still be loading, so the open file name is polled for up to 20 seconds.
		assertTrue(screen.isFinishing());
		ReaderRun.answer(reader, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(ReaderRun.waitFor(() -> opens.getAbsolutePath().equals(AlApp.ourInstance.getOpenFileName()), 20000));
		ReaderRun.settle();
	}

	/** The first row that shows the text. */
	static int row(ListAdapter a, String text) {
		// Renders each row with no recycled view and no parent, and returns the first index whose
		// text contains the given text, or -1. Because the match uses contains, a row that shows a
		// full path ending in "alpha.fb2" also matches.
		for (int i = 0; i < a.getCount(); i++)
			if (text(a.getView(i, null, null)).contains(text))
				return i;
		return -1;
	}

	/** The text a row shows. */
	static String text(View v) {
		// Flattens a view tree depth first. Each TextView, buttons included, adds its text plus a
		// newline, and groups join their children in order. Other views add nothing, so a row with
		// a title view and an author view gives "Gamma Book\nGerda Gamma\n".
		if (v instanceof TextView)
			return ((TextView) v).getText().toString() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void recentBooksListsReadBooksAndOpensOne() throws Exception {
		// Alpha is opened first and beta second, so both are in the recent list, and the list must
		// hold exactly these two rows.
		File a = book("alpha.fb2", "Anna", "Alpha", "Alpha Book", "sf", null);
		File b = book("beta.fb2", "Boris", "Beta", "Beta Book", "sf", null);
		AlReader3Activity reader = ReaderRun.start(a).get();
		reader.onCustomCommand(67, 0); // open file screen; it returns FILE
		ReaderRun.answer(reader, Activity.RESULT_OK, new Intent().putExtra("FILE", b.getAbsolutePath()));
		assertTrue(ReaderRun.waitFor(() -> b.getAbsolutePath().equals(AlApp.ourInstance.getOpenFileName()), 20000));
		ReaderRun.settle();

		// Command 59 starts the recent books screen.
		reader.onCustomCommand(59, 0);
		ListActivity recent = (ListActivity) screen(reader, AlReader3GridRecent.class);
		ListAdapter list = recent.getListAdapter();
		assertEquals(2, list.getCount());
		int pos = row(list, "alpha.fb2");
		assertTrue(pos >= 0 && row(list, "beta.fb2") >= 0);
		// Alpha's row is found by its text, not its index, so the test does not depend on the
		// order the list sorts in.
		shadowOf(recent.getListView()).performItemClick(pos);
		back(reader, recent, a);
		assertEquals("Alpha Book", AlApp.ourInstance.getTitleBook());
	}

	@Test
	public void favouritesAddTheOpenBookListAndOpen() throws Exception {
		File a = book("alpha.fb2", "Anna", "Alpha", "Alpha Book", "sf", null);
		File b = book("beta.fb2", "Boris", "Beta", "Beta Book", "sf", null);
		AlReader3Activity reader = ReaderRun.start(a).get();
		reader.onCustomCommand(74, 0); // add to favourites (Task 30)
		// The favourite count rises after the command returns, so it is polled.
		assertTrue(ReaderRun.waitFor(() -> AlApp.ourInstance.getCountFavor() == 1, 10000));
		// Switching to beta ensures the favourites list below shows the saved entry, not the book
		// that is open.
		reader.onCustomCommand(67, 0);
		ReaderRun.answer(reader, Activity.RESULT_OK, new Intent().putExtra("FILE", b.getAbsolutePath()));
		assertTrue(ReaderRun.waitFor(() -> b.getAbsolutePath().equals(AlApp.ourInstance.getOpenFileName()), 20000));

		// Command 68 starts the favourites screen; only alpha was added, so exactly one row is
		// expected.
		reader.onCustomCommand(68, 0);
		ListActivity favor = (ListActivity) screen(reader, AlReader3GridFavor.class);
		ListAdapter list = favor.getListAdapter();
		assertEquals(1, list.getCount());
		assertTrue(text(list.getView(0, null, null)).contains("Alpha Book"));
		shadowOf(favor.getListView()).performItemClick(0);
		back(reader, favor, a);
	}

	static void click(ListActivity screen, int row) {
		// Settling after the click lets the screen's handlers and posted work run before the next
		// assertion reads the list.
		shadowOf(screen.getListView()).performItemClick(row);
		ReaderRun.settle();
	}

	/** The catalog row whose name is the given text, clicked. */
	static void pick(AlReader3GridCatalog cat, String name) {
		// Compares each OneFileItem name case-insensitively, starting from row 0 so the ".." row
		// can be picked too, and clicks the first match. If nothing matches, the test fails with
		// the names the level does list.
		ListAdapter list = cat.getListAdapter();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equalsIgnoreCase(((AlReader3GridCatalog.OneFileItem) list.getItem(i)).name)) {
				click(cat, i);
				return;
			}
		throw new AssertionError(name + " not in " + names(cat));
	}

	/** Back to the library's first screen through the ".." rows. */
	static void up(AlReader3GridCatalog cat) {
		// A level without a ".." row makes pick throw, so this loop cannot spin forever.
		while (AlApp.main_library.state != 0)
			pick(cat, "..");
	}

	static List<String> names(AlReader3GridCatalog cat) {
		List<String> r = new ArrayList<>();
		ListAdapter list = cat.getListAdapter();
		// Skips row 0 and upper-cases every name, so expected lists are written in upper case. A
		// null adapter gives an empty list.
		for (int i = 1; list != null && i < list.getCount(); i++)
			r.add(((AlReader3GridCatalog.OneFileItem) list.getItem(i)).name.toUpperCase());
		return r;
	}

	@Test
	public void libraryScansAFolderBrowsesByAuthorGenreSeriesAndOpensABook() throws Exception {
		// Alpha has a series and genre sf; beta has genre detective and no series. That difference
		// is what the series and genre-filter checks below rely on.
		File a = book("alpha.fb2", "Anna", "Alpha", "Alpha Book", "sf", "Star Saga");
		File b = book("beta.fb2", "Boris", "Beta", "Beta Book", "detective", null);
		// The library folder is set to the books folder before start, so the scan has a folder to
		// read.
		PrefManager.setString(R.string.keymain_cataloglib, a.getParent());
		AlReader3Activity reader = ReaderRun.start(a).get();

		// Command 69 starts the catalog screen.
		reader.onCustomCommand(69, 0);
		AlReader3GridCatalog cat = screen(reader, AlReader3GridCatalog.class);
		assertEquals(1, cat.getListAdapter().getCount()); // no library yet: the scan row
		// The scan row asks for confirmation. Its positive button makes the catalog finish with
		// result code 2.
		click(cat, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReaderRun.settle();
		assertEquals(2, shadowOf(cat).getResultCode());
		ReaderRun.answer(reader, 2, null); // the reader scans (Task 27) and opens the library again
		// After the scan, the reader starts the catalog again; the test waits for that new start
		// before building the screen.
		assertTrue(ReaderRun.waitFor(() -> shadowOf(reader).peekNextStartedActivityForResult() != null, 20000));
		cat = screen(reader, AlReader3GridCatalog.class);

		click(cat, 0); // authors (few: no first-letter level)
		assertEquals(Arrays.asList("ALPHA ANNA", "BETA BORIS"), names(cat));
		pick(cat, "ALPHA ANNA"); // the author's series
		assertEquals(Arrays.asList("STAR SAGA"), names(cat));
		pick(cat, "STAR SAGA");
		assertEquals(Arrays.asList("ALPHA BOOK"), names(cat));
		up(cat);

		// Row 1 of the first level lists series. Only alpha has one, so there is one series
		// holding one book.
		click(cat, 1); // series
		assertEquals(Arrays.asList("STAR SAGA"), names(cat));
		pick(cat, "STAR SAGA");
		assertEquals(Arrays.asList("ALPHA BOOK"), names(cat));
		up(cat);

		click(cat, 3); // filters: genre, detective
		// The first dialog's item 1 leads to the genre choices, and item 2 of the next dialog
		// picks detective. The author list then shows only beta.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		ReaderRun.settle();
		click(cat, 0);
		assertEquals(Arrays.asList("BETA BORIS"), names(cat));
		pick(cat, "BETA BORIS");
		assertEquals(Arrays.asList("BETA BOOK"), names(cat));
		pick(cat, "BETA BOOK"); // the book's properties; read
		// This screen is started by the catalog, not by the reader, so it is looked up on the
		// catalog.
		Activity prop = screen(cat, AlReader3Properties.class);
		// Goes down from the content frame through two first children to the layout whose first
		// child is the Read button and whose last child shows the annotation.
		ViewGroup lay = (ViewGroup) ((ViewGroup) ((ViewGroup) prop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(prop.getString(R.string.propertymenu_read), ((Button) lay.getChildAt(0)).getText().toString());
		assertTrue(((TextView) lay.getChildAt(lay.getChildCount() - 1)).getText().toString().contains("About Beta Book."));
		lay.getChildAt(0).performClick();
		// The properties result goes to the catalog first. The catalog then finishes, and back()
		// hands the catalog's result on to the reader.
		ReaderRun.answer(cat, shadowOf(prop).getResultCode(), shadowOf(prop).getResultIntent());
		back(reader, cat, b);

		// a scan of a missing folder fails and leaves the next scan working
		assertFalse(AlApp.ourInstance.scanDIR(new File(a.getParent(), "none").getPath(), null));
		// A null folder returns true. The catalog then lists both authors again, showing that the
		// failed scan left the library usable.
		assertTrue(AlApp.ourInstance.scanDIR(null, null));
		reader.onCustomCommand(69, 0);
		cat = screen(reader, AlReader3GridCatalog.class);
		click(cat, 0);
		assertEquals(Arrays.asList("ALPHA ANNA", "BETA BORIS"), names(cat));
	}

	static String feed(String title, String entries) {
		// Wraps raw entry XML in an Atom feed with the fixed id "t" and the given title.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><id>t</id><title>"
				+ title + "</title>" + entries + "</feed>";
	}

	/** An HTTP server on 127.0.0.1 that serves the given paths, 404 for others. */
	static HttpServer serve(Map<String, byte[]> site) throws Exception {
		// Port 0 lets the system choose a free port, which callers read back from getAddress(). A
		// backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The "/" context receives every path. The lookup uses the path alone, so query strings
		// are ignored. A length of -1 sends a 404 with no body.
		server.createContext("/", ex -> {
			byte[] body = site.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		// The caller owns the server and must stop it, as the tests do in finally blocks.
		server.start();
		return server;
	}

	/**
	 * Answers each request on the socket with 401 Basic, or with the feed once a login is sent;
	 * the logins sent are kept by path. Plain HTTP, so the header names go out as written.
	 */
	static void askLogin(ServerSocket socket, Map<String, String> sent, String feed) {
		// Serves one connection at a time until accept or any read or write throws, for example
		// when the test closes the socket; the thread then ends.
		new Thread(() -> {
			while (true)
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					// The request line is "METHOD path VERSION", so token 1 is the path.
					String path = in.readLine().split(" ")[1];
					// Reads headers up to the blank line and matches the header name in any case.
					// The 14 characters cut off are the length of "authorization:", and the rest
					// is trimmed.
					for (String line; (line = in.readLine()) != null && line.length() > 0;)
						if (line.toLowerCase().startsWith("authorization:"))
							sent.put(path, line.substring(14).trim());
					// Once a path has sent a login, it gets the feed on every later request, even
					// without a header. Until then it gets an empty 401 with a Basic challenge.
					byte[] body = sent.containsKey(path) ? feed.getBytes("UTF-8") : new byte[0];
					// Connection: close together with Content-Length tells the client where the
					// body ends, and each request arrives on a new connection.
					s.getOutputStream().write(((body.length > 0 ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"t\"\r\n")
							+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
					s.getOutputStream().write(body);
				} catch (Exception e) {
					return;
				}
		}).start();
	}

	/** Adds a library on the screen's menu (name and address); returns its row. */
	static int addLibrary(ListActivity net, String name, String url) {
		// Menu.FIRST opens the add dialog, whose view holds the name field at child 0 and the
		// address field at child 1.
		shadowOf(net).clickMenuItem(Menu.FIRST);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewGroup box = (ViewGroup) shadowOf(d).getView();
		((EditText) box.getChildAt(0)).setText(name);
		((EditText) box.getChildAt(1)).setText(url);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReaderRun.settle();
		// Assumes the new library is appended, so its row is the last one.
		return net.getListAdapter().getCount() - 1;
	}

	@Test
	public void networkLibraryBrowsesAnOpdsFeedAndDownloadsABookThatOpens() throws Exception {
		Map<String, byte[]> site = new HashMap<>();
		// A navigation feed at the root links to /opds/new. That feed holds one FB2 open-access
		// entry, and /get/gamma serves the book itself.
		site.put("/opds/", feed("Test Library", "<entry><title>New books</title><id>n</id><content type=\"text\">Latest</content>"
				+ "<link rel=\"subsection\" type=\"application/atom+xml;profile=opds-catalog\" href=\"/opds/new\"/></entry>").getBytes("UTF-8"));
		site.put("/opds/new", feed("New books", "<entry><title>Gamma Book</title><id>g</id><author><name>Gerda Gamma</name></author>"
				+ "<link rel=\"http://opds-spec.org/acquisition/open-access\" type=\"application/x-fictionbook+xml\" href=\"/get/gamma\"/></entry>").getBytes("UTF-8"));
		site.put("/get/gamma", fb2("Gerda", "Gamma", "Gamma Book", "sf", null).getBytes("UTF-8"));
		HttpServer server = serve(site);
		try {
			File a = book("alpha.fb2", "Anna", "Alpha", "Alpha Book", "sf", null);
			AlReader3Activity reader = ReaderRun.start(a).get();

			reader.onCustomCommand(70, 0);
			ListActivity added = (ListActivity) screen(reader, AlReader3GridNet.class);
			// The address uses the port the server was actually given.
			int row = addLibrary(added, "Test Library", "http://127.0.0.1:" + server.getAddress().getPort() + "/opds/");
			assertEquals("Test Library", ((OneLibraries) added.getListAdapter().getItem(row)).title);
			added.finish();
			// kept: the list as saved is what the next start reads
			String kept = PreferenceManager.getDefaultSharedPreferences(reader).getString(reader.getString(R.string.keynetlib), null);
			assertEquals(PrefManager.getString(R.string.keynetlib), kept);

			// A fresh screen reads the saved list, so the row index from the first screen still
			// applies.
			reader.onCustomCommand(70, 0);
			ListActivity net = (ListActivity) screen(reader, AlReader3GridNet.class);
			click(net, row);
			// arrHistory gains one entry for each feed level opened. Both the history and the row
			// count are polled because the feed loads off the main thread's current step.
			assertTrue(ReaderRun.waitFor(() -> AlReader3GridNet.arrHistory.size() == 1 && net.getListAdapter().getCount() == 1, 10000));
			assertEquals("New books", ((OneLibraries) net.getListAdapter().getItem(0)).title);
			click(net, 0); // the navigation link
			assertTrue(ReaderRun.waitFor(() -> AlReader3GridNet.arrHistory.size() == 2
					&& "Gamma Book".equals(((OneLibraries) net.getListAdapter().getItem(0)).title), 10000));
			assertEquals("Gamma Book\nGerda Gamma\n", text(net.getListAdapter().getView(0, null, net.getListView())));
			// Clicking the book asks for confirmation before the download.
			click(net, 0); // the book: download and read
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(ReaderRun.waitFor(() -> net.isFinishing(), 10000));
			File got = new File(shadowOf(net).getResultIntent().getStringExtra("FILE"));
			// The name begins with the title with its space turned into an underscore, and the
			// size equals the bytes served, so the book arrived unchanged.
			assertTrue(got.getName().startsWith("Gamma_Book") && got.length() == site.get("/get/gamma").length);
			back(reader, net, got);
			assertEquals("Gamma Book", AlApp.ourInstance.getTitleBook());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void networkLibraryReportsAFeedOrBookItCannotGet() throws Exception {
		Map<String, byte[]> site = new HashMap<>();
		// The root feed's only entry is an epub link to /get/lost, a path the server does not
		// serve.
		site.put("/opds/", feed("Test Library", "<entry><title>Lost Book</title><id>l</id>"
				+ "<link rel=\"http://opds-spec.org/acquisition/open-access\" type=\"application/epub+zip\" href=\"/get/lost\"/></entry>").getBytes("UTF-8"));
		HttpServer server = serve(site);
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			AlReader3Activity reader = ReaderRun.start(book("alpha.fb2", "Anna", "Alpha", "Alpha Book", "sf", null)).get();
			reader.onCustomCommand(70, 0);
			ListActivity net = (ListActivity) screen(reader, AlReader3GridNet.class);
			// /none/ is not in the site map, so this library's feed answers 404.
			int missing = addLibrary(net, "Missing", root + "/none/");
			int row = addLibrary(net, "Test Library", root + "/opds/");
			int libs = net.getListAdapter().getCount();

			click(net, missing); // the feed answers 404: the message, and the list of libraries again
			assertTrue(ReaderRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
			assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
			// No feed level was entered and the row count is unchanged, so the screen still shows
			// the list of libraries.
			assertEquals(0, AlReader3GridNet.arrHistory.size());
			assertEquals(libs, net.getListAdapter().getCount());

			click(net, row);
			assertTrue(ReaderRun.waitFor(() -> AlReader3GridNet.arrHistory.size() == 1 && net.getListAdapter().getCount() == 1, 10000));
			// Clearing the last toast makes the next wait see only the download's message.
			ShadowToast.reset();
			click(net, 0); // the book answers 404: the message; the screen stays, nothing is written
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(ReaderRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
			assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
			assertTrue(!net.isFinishing());
			// A failed download must leave no file at the name it would have been saved under.
			assertTrue(!new File(OneLibraries.getDownloadName((OneLibraries) net.getListAdapter().getItem(0), 0)).exists());

			// a library with a login: its host gets it when it asks, a book on another host gets none
			Map<String, String> sent = new java.util.concurrent.ConcurrentHashMap<>();
			// Port 0 on loopback with a backlog of 5. Closing the socket at the end of this block
			// ends the askLogin thread.
			try (ServerSocket locked = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
				// The book is addressed by "localhost" while the library uses 127.0.0.1. The two
				// are different host names for the same socket, so a login kept for the library's
				// host must not go to the book.
				String far = "http://localhost:" + locked.getLocalPort() + "/far";
				askLogin(locked, sent, feed("Locked", "<entry><title>Far Book</title><id>f</id>"
						+ "<link rel=\"http://opds-spec.org/acquisition/open-access\" type=\"application/epub+zip\" href=\"" + far + "\"/></entry>"));
				ArrayList<OneLibraries> kept = new ArrayList<>();
				// Adds the library with a login directly to the saved list through unpackAll and
				// packAll, keeping the libraries already added.
				OneLibraries.unpackAll(kept, PrefManager.getString(R.string.keynetlib));
				kept.add(OneLibraries.addRoot("Locked", "http://127.0.0.1:" + locked.getLocalPort() + "/", "user:secret", null));
				PrefManager.setString(R.string.keynetlib, OneLibraries.packAll(kept));
				// Back returns to the list of libraries, which is read again and now has the new
				// library at index libs, the old count.
				net.onBackPressed();
				click(net, libs);
				assertTrue(ReaderRun.waitFor(() -> AlReader3GridNet.arrHistory.size() == 1 && net.getListAdapter().getCount() == 1, 10000));
				// The expected header is "Basic " followed by the Base64 of the login, sent to
				// "/".
				assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes()), sent.get("/"));
				ShadowToast.reset();
				click(net, 0);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				assertTrue(ReaderRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
				assertEquals(reader.getString(R.string.netlib_error_only_authorized), ShadowToast.getTextOfLatestToast());
				// The book host asked for a login, and none was sent there.
				assertFalse(sent.containsKey("/far"));
			}
		} finally {
			server.stop(0);
		}
	}
}
