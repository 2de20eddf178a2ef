/*
 * Checks that the reader's format parsers turn small books built in memory into the expected title
 * and text. Each test writes bytes under the app's files dir, opens them through
 * AlApp.ourInstance.openBook01 and takes the active format from AlApp.main_book. The tests
 * therefore share that global reader state, and each open replaces the last book. The text helper
 * reads the format's buffer in 0x4000-char slots and flattens it into one string that assertText
 * searches. FB2, HTML, RTF, plain text, zip containers, TCR, MOBI and PalmDOC inputs are covered,
 * some with links, images or compressed text.
 */
package com.obrovex.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.ReaderRun;

/**
 * Robolectric supplies the application whose files dir holds the written books.
 */
@RunWith(RobolectricTestRunner.class)
public class BookFormatsTest {

	/**
	 * Base64 PNG data, embedded as the FB2 binary and later compared byte for byte with what the
	 * format decodes.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

	private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");

	/** Opens the book as Task does and returns its format. */
	private AlFormats open(String name, byte[] data) throws Exception {
		File f = ReaderRun.write(dir, name, data);
		// Every file the tests open must make openBook01 return 2; any other result fails the test
		// at once.
		assertEquals(2, AlApp.ourInstance.openBook01(f.getAbsolutePath(), -1, 0));
		return AlApp.main_book.getActiveFormat();
	}

	/** The text from pos on, as the reader's page cache holds it: the visible chars of every slot, up to the size. */
	private static String text(AlFormats f, int from) {
		StringBuilder s = new StringBuilder();
		// Each call loads the slot that holds pos, and n is the count of chars it returned; the
		// pos + i bound stops the last slot at getSize.
		for (int pos = 0; pos < f.getSize(); pos += 0x4000) {
			int n = f.getTextBuffer_Text(pos);
			char[] t = f.getTextArray(0);
			for (int i = 0; i < n && pos + i < f.getSize(); i++)
				s.append(t[i] >= 0x20 ? (t[i] == 0xA0 ? ' ' : t[i]) : ' ');
		}
		// from is applied before runs of spaces collapse, so it still counts the appended chars
		// one for one; "a\tb  c" then reads "a b c".
		return s.substring(from).replaceAll(" +", " ");
	}

	/** A zip of name/text pairs; the first entry is stored, as an EPUB's mimetype must be. */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		// Entries come as name/text pairs; an odd count throws on entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = entries[i + 1].getBytes("UTF-8");
			ZipEntry e = new ZipEntry(entries[i]);
			if (i == 0) {
				CRC32 crc = new CRC32();
				crc.update(data);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws; later entries keep the default deflate.
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
			}
			z.putNextEntry(e);
			z.write(data);
			z.closeEntry();
		}
		z.close();
		return bytes.toByteArray();
	}

	private static void assertText(AlFormats f, String... parts) {
		// The text is built once, and each failure message shows all of it.
		String t = text(f, 0);
		for (String p : parts)
			assertTrue("'" + p + "' in: " + t, t.contains(p));
	}

	@Test
	public void fb2WithNoteAndImage() throws Exception {
		// The book has a note link to n1, a surrogate-pair emoji, an image reference to pic.png, a
		// second body for notes and the image as a base64 binary.
		String fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
				+ "<description><title-info><author><first-name>Anna</first-name><last-name>Writer</last-name></author>"
				+ "<book-title>Книга сказок</book-title></title-info></description>"
				+ "<body><section><title><p>Глава</p></title><p>Жили-были <emphasis>дед</emphasis> и баба<a l:href=\"#n1\" type=\"note\">1</a>.</p>"
				+ "<p>Улыбка \uD83D\uDE00</p><image l:href=\"#pic.png\"/><p>Конец.</p></section></body>"
				+ "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>Сноска о бабе.</p></section></body>"
				+ "<binary id=\"pic.png\" content-type=\"image/png\">" + PNG + "</binary></FictionBook>";
		AlFormats f = open("tale.fb2", fb2.getBytes("UTF-8"));
		assertEquals("Книга сказок", f.getTitleOrFileName());
		assertText(f, "Жили-были дед и баба", "Улыбка \uFFFD", "Конец.", "Сноска о бабе."); // an emoji reads as one char

		AlLink note = f.getLinkByName0("n1", true);
		assertNotNull(note);
		// positionS is the note target's start in the format's text, so the text from there should
		// begin with the note section.
		String at = text(f, note.positionS);
		// Only the first 20 chars are searched, which leaves room for the section title "1" and a
		// space before the 15 chars of the note text.
		assertTrue(note + " " + at, at.substring(0, Math.min(20, at.length())).contains("Сноска о бабе."));

		AlImage img = f.getImageByName("pic.png");
		assertNotNull(img);
		// Only the high byte of iType is compared.
		assertEquals(0x100, img.iType & 0xff00);
		// MIMEInputStream reads the binary's stored range and must give back the exact bytes that
		// Base64 decodes from PNG.
		InputStream is = new MIMEInputStream(f, img.positionS, img.positionE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = is.read()) != -1;)
			out.write(c);
		assertArrayEquals(Base64.getDecoder().decode(PNG), out.toByteArray());
	}

	@Test
	public void plainFiles() throws Exception {
		// The title comes from the head's title element, and the b tags must leave no gap in
		// "Hello bold world.".
		AlFormats f = open("page.html", ("<html><head><title>Web Page Title</title></head><body><h1>Heading</h1>"
				+ "<p>Hello <b>bold</b> world.</p><p>Second paragraph.</p></body></html>").getBytes("UTF-8"));
		assertEquals("Web Page Title", f.getTitleOrFileName());
		assertText(f, "Heading", "Hello bold world.", "Second paragraph.");

		// The hex escapes are bytes in the ansicpg1251 code page and must come out as "Привет
		// мир!"; the title comes from the info group.
		f = open("letter.rtf", ("{\\rtf1\\ansi\\ansicpg1251\\deff0{\\fonttbl{\\f0 Times;}}{\\info{\\title RTF Title}}"
				+ "\\pard Plain \\b bold\\b0  text.\\par \\'cf\\'f0\\'e8\\'e2\\'e5\\'f2 \\'ec\\'e8\\'f0!\\par }").getBytes("US-ASCII"));
		assertEquals("RTF Title", f.getTitleOrFileName());
		assertText(f, "Plain bold text.", "Привет мир!");

		String story = "Жили-были дед да баба. Была у них курочка Ряба. Снесла курочка яичко, не простое, золотое.\n"
				+ "Дед бил, бил, не разбил. Баба била, била, не разбила.\n";
		// The two lines are 91 and 54 chars, so 30 copies are 4350 bytes in windows-1251, just
		// over 4096.
		story = story.repeat(30); // the code page is detected from 4 KB on
		f = open("ryaba.txt", story.getBytes("windows-1251"));
		// A plain text file has no title of its own, so the file name without its extension is
		// used.
		assertEquals("ryaba", f.getTitleOrFileName());
		assertText(f, "Жили-были дед да баба.", "Баба била, била, не разбила.");

		// The same story in UTF-8 takes two bytes per Cyrillic char, so the same text must come
		// out from a different encoding.
		f = open("ryaba8.txt", story.getBytes("UTF-8"));
		assertEquals("ryaba8", f.getTitleOrFileName());
		assertText(f, "Снесла курочка яичко, не простое, золотое.");
	}

	@Test
	public void zipContainers() throws Exception {
		String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two Chapters</dc:title><dc:creator>Ann</dc:creator></metadata>"
				+ "<manifest><item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
		// The container points to the OPF, whose spine lists c1 before c2; the mimetype entry
		// comes first and stored.
		AlFormats f = open("two.epub", zip("mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"OEBPS/content.opf", opf,
				"OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title></head><body><h1>Chapter One</h1><p>The first chapter text.</p></body></html>",
				"OEBPS/ch2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c2</title></head><body><h1>Chapter Two</h1><p>The second chapter text.</p></body></html>"));
		assertEquals("Two Chapters", f.getTitleOrFileName());
		assertText(f, "The first chapter text.", "The second chapter text.");
		// Chapter order in the text must follow the spine order.
		assertTrue(text(f, 0).indexOf("first chapter") < text(f, 0).indexOf("second chapter"));

		// a zip of two books: the zip alone opens the first, "zip:/entry" (as the open-file screen names it) the one chosen
		String fb2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<description><title-info><book-title>%s</book-title></title-info></description>"
				+ "<body><section><p>Text of %s from inside the zip.</p></section></body></FictionBook>";
		byte[] twoBooks = zip("first.fb2", String.format(fb2, "Zipped One", "one"), "second.fb2", String.format(fb2, "Zipped Two", "two"));
		f = open("tales.zip", twoBooks);
		assertEquals("Zipped One", f.getTitleOrFileName());
		assertText(f, "Text of one from inside the zip.");
		// The list is cleared before the scan so the index checked below refers only to this zip.
		AlApp.zipList.clear();
		// For this two-entry zip scanZIP returns 3 and lists the second book at index 1, its name
		// with a leading slash.
		assertEquals(3, AlApp.main_book.scanZIP(new File(dir, "tales.zip").getAbsolutePath()));
		assertEquals("/second.fb2", AlApp.zipList.get(1).fName);
		// The zip path followed by ":" and the entry name opens that entry instead of the first
		// book.
		assertEquals(2, AlApp.ourInstance.openBook01(new File(dir, "tales.zip").getAbsolutePath() + ":/second.fb2", -1, 0));
		f = AlApp.main_book.getActiveFormat();
		assertEquals("Zipped Two", f.getTitleOrFileName());
		assertText(f, "Text of two from inside the zip.");

		// The FB3 book is reached through a chain of relationships: _rels/.rels points to
		// fb3/description.xml, and that file's rels point to body.xml.
		f = open("new.fb3", zip("mimetype", "application/fb3",
				"[Content_Types].xml", "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
				"_rels/.rels", "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
						+ "<Relationship Id=\"rId0\" Type=\"http://www.fictionbook.org/FictionBook3/relationships/Book\" Target=\"fb3/description.xml\"/></Relationships>",
				"fb3/_rels/description.xml.rels", "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
						+ "<Relationship Id=\"rId0\" Type=\"http://www.fictionbook.org/FictionBook3/relationships/body\" Target=\"body.xml\"/></Relationships>",
				"fb3/_rels/body.xml.rels", "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"/>",
				"fb3/description.xml", "<?xml version=\"1.0\"?><fb3-description xmlns=\"http://www.fictionbook.org/FictionBook3/description\">"
						+ "<title><main>Third Format</main></title></fb3-description>",
				"fb3/meta/core.xml", "<?xml version=\"1.0\"?><cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\"/>",
				"fb3/body.xml", "<?xml version=\"1.0\"?><fb3-body xmlns=\"http://www.fictionbook.org/FictionBook3/body\">"
						+ "<section><title><p>Part</p></title><p>Body of the third format.</p></section></fb3-body>"));
		// The title comes from the description's title/main element.
		assertEquals("Third Format", f.getTitleOrFileName());
		assertText(f, "Body of the third format.");

		f = open("report.odt", zip("mimetype", "application/vnd.oasis.opendocument.text",
				"styles.xml", "<?xml version=\"1.0\"?><office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"/>",
				"content.xml", "<?xml version=\"1.0\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
						+ "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text>"
						+ "<text:h text:outline-level=\"1\">Report Head</text:h><text:p>Office paragraph text.</text:p></office:text></office:body></office:document-content>"));
		// The ODT has no title metadata, so the file name is used and not the heading.
		assertEquals("report", f.getTitleOrFileName());
		assertText(f, "Report Head", "Office paragraph text.");
	}

	@Test
	public void tcrAndMobiBooks() throws Exception {
		// TCR: "!!8-Bit!!", 256 dictionary strings (a length byte and the chars), then one byte per string
		ByteArrayOutputStream tcr = new ByteArrayOutputStream();
		tcr.write("!!8-Bit!!".getBytes("US-ASCII"));
		for (int i = 0; i < 256; i++) {
			// Only byte 0x80 expands, to "chapter "; every other byte stands for itself, so the
			// rest of the text reads unchanged.
			byte[] d = i == 0x80 ? "chapter ".getBytes("US-ASCII") : new byte[] { (byte) i };
			tcr.write(d.length);
			tcr.write(d);
		}
		tcr.write("The ship left.\nCompressed Title\n\tThe first \u0080of the tcr book.\n".getBytes("ISO-8859-1"));
		AlFormats f = open("packed.tcr", tcr.toByteArray());
		assertEquals("Compressed Title", f.getTitleOrFileName().trim()); // the line feed's space stays, as callers trim
		assertTrue(text(f, 0), text(f, 0).startsWith("The ship left."));
		assertText(f, "The first chapter of the tcr book.");

		// MOBI: a PDB of two records; record 0 holds the PalmDOC and MOBI headers and the full name,
		// record 1 the PalmDOC-compressed text ("ha" and a copy of 4 bytes from 2 back: "hahaha")
		byte[] text = "<html><head></head><body><p>Palm book text: ha\u0080\u0011!</p></body></html>".getBytes("ISO-8859-1");
		byte[] name = "Mobi Title".getBytes("UTF-8");
		byte[] rec0 = new byte[0x84 + name.length];
		put(rec0, 0, 2, 2); // PalmDOC compression
		// The two code bytes expand to four chars, so the uncompressed length is 2 more than the
		// stored bytes.
		put(rec0, 4, 4, text.length + 2); // text length, uncompressed
		put(rec0, 8, 2, 1); // text records
		put(rec0, 10, 2, 4096);
		put(rec0, 16, 4, 0x4D4F4249); // MOBI
		put(rec0, 20, 4, 0x74); // header length
		put(rec0, 24, 4, 2);
		// 65001 is the UTF-8 code page number.
		put(rec0, 28, 4, 65001);
		put(rec0, 36, 4, 6);
		// These fields give the offset and length of the full name, which is copied to 0x84 below.
		put(rec0, 0x54, 4, 0x84);
		put(rec0, 0x58, 4, name.length);
		put(rec0, 0x6C, 4, -1);
		System.arraycopy(name, 0, rec0, 0x84, name.length);
		// A 78-byte PDB header, two 8-byte record entries and a 2-byte gap put the first record at
		// 96.
		byte[] pdb = new byte[78 + 2 * 8 + 2 + rec0.length + text.length];
		System.arraycopy("mobi_book".getBytes("US-ASCII"), 0, pdb, 0, 9);
		System.arraycopy("BOOKMOBI".getBytes("US-ASCII"), 0, pdb, 60, 8);
		// The record count is at 76, and each record entry begins with its 4-byte offset, at 78
		// and 86.
		put(pdb, 76, 2, 2);
		put(pdb, 78, 4, 96);
		put(pdb, 86, 4, 96 + rec0.length);
		System.arraycopy(rec0, 0, pdb, 96, rec0.length);
		System.arraycopy(text, 0, pdb, 96 + rec0.length, text.length);
		File mobi = new File(dir, "palm.mobi");
		f = open(mobi.getName(), pdb);
		assertEquals("Mobi Title", f.getTitleOrFileName());
		// The open file name is the plain path of the file that was written.
		assertEquals(mobi.getAbsolutePath(), AlApp.ourInstance.getOpenFileName());
		// "ha" plus four chars copied from two back gives "hahaha".
		assertText(f, "Palm book text: hahaha!");

		// PalmDOC: type TEXt, creator REAd, uncompressed plain text; the database name is the title
		text = "First line of the doc.\nSecond line.".getBytes("US-ASCII");
		// rec0 is reused: compression 1 stores the text as is, and clearing offset 16 removes the
		// MOBI mark, so the file reads as plain PalmDOC.
		put(rec0, 0, 2, 1);
		put(rec0, 4, 4, text.length);
		put(rec0, 16, 4, 0);
		pdb = new byte[78 + 2 * 8 + 2 + rec0.length + text.length];
		System.arraycopy("Palm_Doc".getBytes("US-ASCII"), 0, pdb, 0, 8);
		System.arraycopy("TEXtREAd".getBytes("US-ASCII"), 0, pdb, 60, 8);
		put(pdb, 76, 2, 2);
		put(pdb, 78, 4, 96);
		put(pdb, 86, 4, 96 + rec0.length);
		System.arraycopy(rec0, 0, pdb, 96, rec0.length);
		System.arraycopy(text, 0, pdb, 96 + rec0.length, text.length);
		f = open("memo.pdb", pdb);
		// The database name "Palm_Doc" becomes the title, with its underscore shown as a space.
		assertEquals("Palm Doc", f.getTitleOrFileName());
		assertText(f, "First line of the doc.", "Second line.");
	}

	/**
	 * Writes v big-endian into len bytes, low byte last: put(b, 76, 2, 2) sets b[76] = 0 and b[77]
	 * = 2, and -1 fills every byte with 0xFF.
	 */
	private static void put(byte[] b, int at, int len, int v) {
		for (int i = len - 1; i >= 0; i--, v >>= 8)
			b[at + i] = (byte) v;
	}
}
