/*
 * Builds zip, gzip, tar, epub and PalmDOC/MOBI files byte by byte in the app's files directory and
 * reads them back through the file layer. Each test opens the raw file with FBypass, lets a
 * format's detector fill an AlFileList with member names, then builds that format's AlFiles over
 * the raw one and reads members with getSize, getByte and getByteBuffer. Layers nest: a gzip
 * reader serves as the raw file for the tar detector, and a full name joins the levels. The last
 * test decodes single- and double-byte code pages byte by byte.
 */
package com.obrovex.enjine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obrovex.alr.AlApp;
import com.obrovex.alr.ReaderRun;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlFormats;

@RunWith(RobolectricTestRunner.class)
public class FileLayerTest {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static File dir() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "fl");
	}

	/** Lines with their numbers: longer than one 64 KB read slot, and no two alike. */
	private static String longText(int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++)
			sb.append("Line ").append(i).append(" of the long text, ").append(i * 7919 % 1000).append(".\n");
		return sb.toString();
	}

	private static String readAll(AlFiles f) {
		// Asks for the whole member in one call; a short count fails before the bytes are decoded.
		byte[] b = new byte[f.getSize()];
		assertEquals(b.length, f.getByteBuffer(0, b, b.length));
		return new String(b, UTF8);
	}

	private static byte[] gzip(String name, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fixed 10-byte header, then the name the member gets, ended by a zero byte.
		out.write(new byte[] {0x1f, (byte) 0x8b, 8, 8, 0, 0, 0, 0, 0, 3}, 0, 10);
		out.write(name.getBytes(UTF8), 0, name.length());
		out.write(0);
		// nowrap true gives raw deflate data with no zlib header, which is what gzip carries.
		Deflater d = new Deflater(9, true);
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[8192];
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		CRC32 crc = new CRC32();
		crc.update(data);
		// CRC-32, then the plain length, each as 4 bytes low byte first; write keeps only the low
		// 8 bits of each shifted value.
		for (long v : new long[] {crc.getValue(), data.length})
			for (int i = 0; i < 4; i++)
				out.write((int) (v >> (8 * i)));
		return out.toByteArray();
	}

	private static void tarEntry(ByteArrayOutputStream out, String name, char type, byte[] data) {
		byte[] h = new byte[512];
		put(h, 0, name);
		put(h, 100, "0000644");
		put(h, 108, "0001750");
		put(h, 116, "0001750");
		// Octal size, e.g. 13 bytes gives 00000000015.
		put(h, 124, String.format("%011o", data.length));
		put(h, 136, String.format("%011o", 1700000000L));
		// The checksum is summed with its own field set to spaces, then written as six octal
		// digits over it.
		put(h, 148, "        ");
		h[156] = (byte) type;
		put(h, 257, "ustar");
		put(h, 263, "00");
		int sum = 0;
		for (byte b : h)
			sum += b & 0xff;
		put(h, 148, String.format("%06o", sum));
		out.write(h, 0, 512);
		out.write(data, 0, data.length);
		// Pads to the next 512 boundary: 13 bytes get 499 zeros, 0 or 512 bytes get none.
		out.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
	}

	private static void put(byte[] b, int pos, String s) {
		byte[] v = s.getBytes(UTF8);
		System.arraycopy(v, 0, b, pos, v.length);
	}

	private static byte[] tar(String[] names, String[] texts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A directory header comes first; the detector's list is checked to leave it out.
		tarEntry(out, "docs/", '5', new byte[0]);
		for (int i = 0; i < names.length; i++)
			tarEntry(out, names[i], '0', texts[i].getBytes(UTF8));
		// Two zero blocks end the archive.
		out.write(new byte[1024], 0, 1024);
		return out.toByteArray();
	}

	private static byte[] zip(String[] names, String[] texts, boolean[] stored) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream zo = new ZipOutputStream(bo);
		for (int i = 0; i < names.length; i++) {
			byte[] data = texts[i].getBytes(UTF8);
			ZipEntry e = new ZipEntry(names[i]);
			// STORED entries need size and CRC before putNextEntry, or ZipOutputStream refuses
			// them; deflated ones get both computed.
			if (stored[i]) {
				CRC32 crc = new CRC32();
				crc.update(data);
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				e.setCrc(crc.getValue());
			}
			zo.putNextEntry(e);
			zo.write(data);
			zo.closeEntry();
		}
		zo.close();
		return bo.toByteArray();
	}

	@Test
	public void zipStoredAndDeflatedMembers() throws Exception {
		// 6000 lines put the deflated member far past one 64 KB slot.
		String big = longText(6000);
		File f = ReaderRun.write(dir(), "two.zip", zip(new String[] {"a.txt", "sub/b.txt", "c.txt"},
				new String[] {"Stored member text.", big, "Last one."}, new boolean[] {true, false, true}));

		ArrayList<AlFileList> list = new ArrayList<>();
		AlFiles raw = new FBypass(f.getAbsolutePath(), null);
		assertEquals(3, FZip.isZIPFile("", raw, list, ".zip"));
		assertEquals(3, list.size());
		// Names get a leading slash and keep their folder.
		assertEquals("/sub/b.txt", list.get(1).fName);

		FZip stored = new FZip("/a.txt", raw, list);
		assertEquals("Stored member text.", readAll(stored));
		// a read past the end gives the member's bytes only, not the next member's
		assertEquals(19, stored.getByteBuffer(0, new byte[4096], 4096));
		assertEquals(0, stored.getByte(19));
		FZip deflated = new FZip("/sub/b.txt", raw, list);
		assertEquals(big, readAll(deflated));
		// back to the start after the end: the inflater starts again
		assertEquals('L', deflated.getByte(0));
		// Byte 0 after the end forces the restart; byte 70000 lies past the first 64 KB.
		assertEquals(big.charAt(70000), (char) deflated.getByte(70000));
		assertEquals("Last one.", readAll(new FZip("/c.txt", raw, list)));
	}

	@Test
	public void gzipMemberAndItsName() throws Exception {
		String big = longText(4000);
		File f = ReaderRun.write(dir(), "book.txt.gz", gzip("book.txt", big.getBytes(UTF8)));

		ArrayList<AlFileList> list = new ArrayList<>();
		AlFiles raw = new FBypass(f.getAbsolutePath(), null);
		// The detector goes by the extension it is given: .zip yields 0 for this file.
		assertEquals(0, FGZip.isGZIPFile("", raw, list, ".zip"));
		assertEquals(2, FGZip.isGZIPFile("", raw, list, ".gz"));
		// The name comes from the gzip header, not from the file name.
		assertEquals("/book.txt", list.get(0).fName);

		FGZip gz = new FGZip("", raw, list);
		assertEquals(big.length(), gz.getSize());
		assertEquals(big.charAt(big.length() - 2), (char) gz.getByte(big.length() - 2));
		assertEquals(big, readAll(gz));
		// The full name joins the archive path and the member name with a colon.
		assertEquals(f.getAbsolutePath() + ":/book.txt", gz.getFullName());
	}

	@Test
	public void tarMembersPlainAndInsideGzip() throws Exception {
		String big = longText(2000);
		byte[] tar = tar(new String[] {"docs/cover.jpg", "docs/story.txt", "notes.txt"},
				new String[] {"not a picture", big, "Short notes."});
		File f = ReaderRun.write(dir(), "books.tar", tar);

		ArrayList<AlFileList> list = new ArrayList<>();
		AlFiles raw = new FBypass(f.getAbsolutePath(), null);
		assertEquals(7, FTar.isTARFile("/notes.txt", raw, list, ".tar"));
		// Four headers, three entries: the directory is not listed.
		assertEquals(3, list.size());
		assertEquals("/docs/story.txt", list.get(1).fName);

		FTar notes = new FTar("/notes.txt", raw, list);
		assertEquals("Short notes.", readAll(notes));
		assertEquals(f.getAbsolutePath() + ":/notes.txt", notes.getFullName());
		// with no name, the first member the reader opens (not the picture)
		FTar first = new FTar("", raw, list);
		assertEquals("/docs/story.txt", first.fileName);
		assertEquals(big, readAll(first));
		assertTrue(new FTar("/missing.txt", raw, list).getError());

		// a .tgz: the gzip layer has no extension left, the tar is known by its header checksum
		File tgz = ReaderRun.write(dir(), "books.tgz", gzip("books.tar", tar));
		ArrayList<AlFileList> gl = new ArrayList<>();
		AlFiles rawTgz = new FBypass(tgz.getAbsolutePath(), null);
		// The gzip reader becomes the raw file for the tar detector, which gets null for the
		// extension.
		assertEquals(2, FGZip.isGZIPFile("", rawTgz, gl, ".tgz"));
		AlFiles gz = new FGZip("", rawTgz, gl);
		ArrayList<AlFileList> tl = new ArrayList<>();
		assertEquals(7, FTar.isTARFile("", gz, tl, null));
		assertEquals("Short notes.", readAll(new FTar("/notes.txt", gz, tl)));

		// plain text is no tar
		File txt = ReaderRun.write(dir(), "plain", big.getBytes(UTF8));
		assertEquals(0, FTar.isTARFile("", new FBypass(txt.getAbsolutePath(), null), new ArrayList<AlFileList>(), null));
	}

	@Test
	public void bookInsideTgzOpensInReader() throws Exception {
		String text = "The quick brown fox reads a book packed in a tar inside a gzip.\n";
		File tgz = ReaderRun.write(dir(), "packed.tgz", gzip("packed.tar",
				tar(new String[] {"inner/story.txt"}, new String[] {text})));

		ReaderRun.start(tgz);

		// Each level adds a colon and the inner name: the .tgz, the tar named in its gzip header,
		// then the member.
		assertEquals(tgz.getAbsolutePath() + ":/packed.tar:/inner/story.txt", AlApp.ourInstance.getOpenFileName());
		AlFormats fmt = AlApp.main_book.getActiveFormat();
		int n = fmt.getTextBuffer_Text(0);
		String shown = new String(fmt.getTextArray(0), 0, Math.min(n, fmt.getTextArray(0).length));
		assertTrue(shown, shown.contains("quick brown fox reads a book"));

		// the full name opens it again, as the last book is opened at the next start
		String name = AlApp.ourInstance.getOpenFileName();
		// Reopening by that full name must keep the name unchanged.
		assertEquals(2, AlApp.ourInstance.openBook01(name, -2, 0));
		assertEquals(name, AlApp.ourInstance.getOpenFileName());
	}

	@Test
	public void epubContainerGivesSpineInOrder() throws Exception {
		String container = "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
		// The manifest lists ch2 before ch1 while the spine has c1 first, so the order checked
		// below can only come from the spine.
		String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Epub Test</dc:title></metadata>"
				+ "<manifest><item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
		String ch1 = "<html><body><p>Chapter one text.</p></body></html>";
		String ch2 = "<html><body><p>Chapter two text.</p></body></html>";
		// mimetype is first and stored, and the last chapter is stored too, so both entry kinds
		// occur.
		File f = ReaderRun.write(dir(), "t.epub", zip(
				new String[] {"mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/text/ch1.xhtml", "OEBPS/text/ch2.xhtml"},
				new String[] {"application/epub+zip", container, opf, ch1, ch2}, new boolean[] {true, false, false, false, true}));

		ArrayList<AlFileList> list = new ArrayList<>();
		AlFiles raw = new FBypass(f.getAbsolutePath(), null);
		assertEquals(6, FZip.isZIPFile("", raw, list, ".epub"));
		// Built over the container.xml member, which names the package file.
		FEPUB ep = new FEPUB("/META-INF/container.xml", new FZip("/META-INF/container.xml", raw, list), list);
		assertFalse(ep.getError());

		String all = readAll(ep);
		int p1 = all.indexOf("realfile=\"/OEBPS/text/ch1.xhtml\"");
		int p2 = all.indexOf("realfile=\"/OEBPS/text/ch2.xhtml\"");
		assertTrue(all, p1 >= 0 && p2 > p1);
		// Each chapter's markup follows its own realfile marker and comes before the next one.
		assertTrue(all, all.indexOf(ch1) > p1 && all.indexOf(ch1) < p2 && all.indexOf(ch2) > p2);
	}

	@Test
	public void mobiPalmDocText() throws Exception {
		// record 1 packs "abcabcabc wow\u00e9" with every PalmDOC code: literals, a copy of
		// 6 bytes from 3 back, a space pair and a run of 2 raw bytes
		byte[] r1 = {'a', 'b', 'c', (byte) 0x80, 0x1B, (byte) 0xF7, 'o', 'w', 2, (byte) 0xC3, (byte) 0xA9};
		byte[] r2 = "<p>end</p>".getBytes(UTF8);
		// Record 0 is 0xF8 plus 16 bytes, room for the MOBI header from offset 16 and the 9-char
		// title written at 0xF8.
		byte[] r0 = new byte[0xF8 + 16];
		be(r0, 0, 2, 2); // PalmDOC compression
		// 25 is the 15 decoded bytes of record 1 (13 ASCII, then é as 2 UTF-8 bytes) plus the 10
		// of record 2; 15 is also the record size.
		be(r0, 4, 4, 25); // text length
		be(r0, 8, 2, 2); // text records
		be(r0, 10, 2, 15); // record size
		put(r0, 16, "MOBI");
		be(r0, 20, 4, 0xE8); // MOBI header length
		be(r0, 24, 4, 2);
		be(r0, 28, 4, 65001);
		be(r0, 0x24, 4, 6);
		be(r0, 0x54, 4, 0xF8);
		be(r0, 0x58, 4, 9);
		put(r0, 0xF8, "Mobi Test");
		be(r0, 0x6C, 4, -1);
		be(r0, 0xF4, 4, -1);

		byte[][] recs = {r0, r1, r2};
		// Name at 0, the BOOKMOBI mark at 60, the record count at 76, then an 8-byte entry per
		// record from 78 and 2 more bytes, so the first record starts at 78 + 3*8 + 2 = 104.
		int off = 78 + recs.length * 8 + 2;
		byte[] pdb = new byte[off + r0.length + r1.length + r2.length];
		put(pdb, 0, "Mobi_Test");
		put(pdb, 60, "BOOKMOBI");
		be(pdb, 76, 2, recs.length);
		for (int i = 0; i < recs.length; i++) {
			// Only each entry's 4-byte offset is filled; the records follow each other from 104.
			be(pdb, 78 + i * 8, 4, off);
			System.arraycopy(recs[i], 0, pdb, off, recs[i].length);
			off += recs[i].length;
		}
		File f = ReaderRun.write(dir(), "t.mobi", pdb);

		AlFiles raw = new FBypass(f.getAbsolutePath(), null);
		assertEquals(10, FPDB.isPDBFile("", raw, new ArrayList<AlFileList>(), ".mobi"));
		FMOBI m = new FMOBI("", raw, new ArrayList<AlFileList>());
		assertEquals("abcabcabc wow\u00e9<p>end</p>", readAll(m));
		// Title and code page are read from record 0's MOBI header.
		assertEquals("Mobi Test", m.getTitle());
		assertEquals(65001, m.getCodePage());
	}

	/**
	 * Big-endian, top byte first: be(b, 0, 2, 0x1234) writes 0x12 then 0x34, and -1 fills every
	 * byte with 0xFF.
	 */
	private static void be(byte[] b, int pos, int len, int v) {
		for (int i = 0; i < len; i++)
			b[pos + i] = (byte) (v >> (8 * (len - 1 - i)));
	}

	@Test
	public void cp1251AndShiftJisTexts() throws Exception {
		String ru = "Привет, мир! Ёлка и щука.";
		AlFiles f = new FBypass(ReaderRun.write(dir(), "ru.txt", ru.getBytes("windows-1251")).getAbsolutePath(), null);
		char[] cp = AlCodeConvert.getCP(1251);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.getSize(); i++) {
			int c = f.getUByte(i);
			// Bytes below 0x80 are ASCII; the rest index the getCP table at c - 0x80, so byte 0xC0
			// reads entry 0x40.
			sb.append(c < 0x80 ? (char) c : cp[c - 0x80]);
		}
		assertEquals(ru, sb.toString());

		String jp = "日本語のテキスト、ABC。";
		f = new FBypass(ReaderRun.write(dir(), "jp.txt", jp.getBytes("Shift_JIS")).getAbsolutePath(), null);
		sb.setLength(0);
		for (int i = 0; i < f.getSize(); i++) {
			int c = f.getUByte(i);
			// Each byte of 0x80 or more is taken with the next as a double-byte pair, ++i skipping
			// the second; every non-ASCII character in this string is double-byte in Shift_JIS.
			sb.append(c < 0x80 ? (char) c : AlCodeConvert.get932Char((char) c, (char) f.getUByte(++i)));
		}
		assertEquals(jp, sb.toString());
	}
}
