package com.obrovex.enjine;

import android.util.Log;

import com.obrovex.alr.AlLinkPressed;
import com.obrovex.alr.PrefManager;
import com.obrovex.alreader.R;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One readable byte stream: a plain file, an archive member or a decoded container. Reads go
 * through a two-slot cache that getBuffer fills; read_pos is the cursor of the sequential readers.
 */
public abstract class AlFiles {

	/**
	 * Slots start at multiples of this size whenever the reader returns enough bytes.
	 */
	private static final int SLOT_SIZE = 65536;

	public String fileName = null;
	public AlFiles parent = null;
	public int ident = 0;
	public ArrayList<AlFileList> FList = null;
	public int size = 0;
	public int read_pos = 0;
	public long last_modifed = 0;

	protected int slot_active = 0;
	protected final int[] slot_start = {0, 0};
	protected final int[] slot_end = {0, 0};
	protected final byte[][] slot = {new byte[SLOT_SIZE], new byte[SLOT_SIZE]};

	protected final ArrayList<OneContent> contentFile = new ArrayList<>();

	private boolean error = false;
	private String errorText = null;
	private long load_time = 0;

	/**
	 * One part of a composed document: an archive member (fileNum, size) framed by the bytes of
	 * insert_tag1 before it and insert_tag2 after it.
	 */
	public static class OneContent {
		public String fileNameFull = null;
		public String fileNameShort = null;
		public String rID = null;
		public int realType = 0;
		public int fileNum = -1;
		public int size = 0;
		public byte[] insert_tag1 = null;
		public byte[] insert_tag2 = null;
		public int insert_len1 = 0;
		public int insert_len2 = 0;
	}

	/** Fills buf with the bytes from pos on and returns how many it wrote. */
	abstract int getBuffer(int pos, byte[] buf);

	/**
	 * Empties both slots so bytes of a previous file are never served for the new one.
	 */
	public void resetNewFile(String fn, AlFiles p, ArrayList<AlFileList> list) {
		fileName = fn;
		parent = p;
		FList = list;
		slot_active = 0;
		slot_start[0] = slot_start[1] = 0;
		slot_end[0] = slot_end[1] = 0;
		read_pos = 0;
	}

	public void closeFile() {
		slot_start[0] = slot_start[1] = 0;
		slot_end[0] = slot_end[1] = 0;
	}

	public String externalFileExists(String fn) {
		return null;
	}

	public boolean getExternalImage(AlImage image) {
		return false;
	}

	public boolean fillExtermalFile(int fileNum, byte[] buffer) {
		return false;
	}

	public int getAddonFileNum(String name) {
		if (FList != null && name != null)
			for (int i = 0; i < FList.size(); i++)
				if (FList.get(i).fName.equalsIgnoreCase(name))
					return i;
		return -1;
	}

	public int getAddonFileSize(int num) {
		if (FList != null && num >= 0 && num < FList.size())
			return FList.get(num).fUSize;
		return -1;
	}

	public void resetArchiveName() {
	}

	/**
	 * The last part of the name: that of the file this one carries the name of, else the
	 * bytes as they are.
	 */
	public String getLastName02(boolean isEncode) {
		String s = getFullName();
		if (s == null)
			return null;
		// A layer whose full name repeats that of a layer it is read from answers as that layer,
		// which may defer further out.
		for (AlFiles p = parent; p != null; p = p.parent)
			if (s.equals(p.getFullName()))
				return p.getLastName02(isEncode);
		// Without a '/', the whole name is returned.
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public final String getLastName01(boolean isEncode) {
		return getLastName02(isEncode);
	}

	public boolean isArchive() {
		return false;
	}

	/** The full name as shown to the user: an archive member's name in its code page. */
	public String getPublicFullName() {
		String s = getFullName();
		for (AlFiles p = parent; p != null; p = p.parent)
			if (s != null && s.equals(p.getFullName()))
				return p.getPublicFullName();
		return s;
	}

	/**
	 * The name that opens this book again: archive members (gzip 2, zip 3, tar 7) add
	 * ":member" to the archive's name; the other layers carry their container's name.
	 */
	public String getFullName() {
		// For example, parent "/b/x.zip" and member "a.fb2" give "/b/x.zip:a.fb2".
		switch (ident) {
		case 2:
		case 3:
		case 7:
			if (parent != null)
				return parent.getFullName() + ":" + fileName;
			break;
		}
		// A layer without its own name takes the name of the file its parent is read from.
		if (fileName == null && parent != null)
			return parent.getPreviousFileName();
		return fileName;
	}

	/** The full name of the file this one is read from. */
	public String getPreviousFileName() {
		return parent != null ? parent.getFullName() : fileName;
	}

	/** The path on disk of the outermost file. */
	public String getRealFilePath() {
		AlFiles f = this;
		while (f.parent != null)
			f = f.parent;
		return f.fileName;
	}

	public long getLastModifed() {
		return parent != null ? parent.getLastModifed() : last_modifed;
	}

	public AlFiles getParent() {
		return parent;
	}

	/**
	 * Resolves rel against the folder of base: "/x/a.html" and "b/c.png" give "/x/b/c.png",
	 * "." and ".." parts are folded, and a rel starting with '/' stands alone.
	 */
	public String getRealExternalFileName(String base, String rel) {
		if (rel == null || rel.length() == 0)
			return null;

		String s;
		if (rel.charAt(0) == '/' || base == null)
			s = rel;
		else
			s = base.substring(0, base.lastIndexOf('/') + 1) + rel;

		// The -1 limit keeps empty parts, so a leading '/' and a trailing '/' survive the split.
		String[] parts = s.split("/", -1);
		ArrayList<String> res = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (p.equals(".")) {
				// A '.' as the last part keeps a trailing '/'.
				if (i == parts.length - 1) res.add("");
			} else if (p.equals("..")) {
				// '..' never removes the leading empty part of an absolute path, so "/a/../../b"
				// gives "/b". In a relative path with nothing to remove, it is dropped.
				if (!res.isEmpty() && res.get(res.size() - 1).length() > 0) res.remove(res.size() - 1);
				if (i == parts.length - 1) res.add("");
			} else if (p.length() > 0 || i == 0 || i == parts.length - 1) {
				res.add(p);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < res.size(); i++) {
			if (i > 0) sb.append('/');
			sb.append(res.get(i));
		}
		return sb.toString();
	}

	public OneContent addContent() {
		return new OneContent();
	}

	public OneContent getEPUBContent(int num) {
		if (num >= 0 && num < contentFile.size())
			return contentFile.get(num);
		// An index out of range gives a fresh empty part, never null.
		return new OneContent();
	}

	/**
	 * Finds the member of oc.fileNameFull and frames it in an extfile tag whose numfiles is num
	 * and realfile the member's name: a note file (realType 2) gets a note mark, an image in the
	 * spine (realType 1) an img tag in place of its bytes.
	 */
	protected void scanExtXML(OneContent oc, int num, int type) {
		oc.fileNum = getAddonFileNum(oc.fileNameFull);
		// A missing member (fileNum -1) or one of unknown size gets size 0.
		oc.size = oc.fileNum == -1 ? 0 : Math.max(getAddonFileSize(oc.fileNum), 0);

		// & is escaped first so that the &quot; added next is not escaped again.
		String name = oc.fileNameFull == null ? "" : oc.fileNameFull.replace("&", "&amp;").replace("\"", "&quot;");

		StringBuilder sb = new StringBuilder();
		sb.append("<extfile numfiles=\"").append(num).append("\" realfile=\"").append(name).append('"');
		if (oc.realType == 2)
			sb.append(" note=\"1\"");
		sb.append('>');
		if (oc.realType == 1)
			sb.append("<img src=\"").append(name.substring(name.lastIndexOf('/') + 1)).append("\"/>");

		oc.insert_tag1 = string2utf8(sb.toString());
		oc.insert_len1 = oc.insert_tag1.length;
		oc.insert_tag2 = string2utf8("</extfile>\r\n");
		oc.insert_len2 = oc.insert_tag2.length;
	}

	private static byte[] string2utf8(String s) {
		char[] c = s.toCharArray();
		byte[] b = new byte[AlCodeConvert.char2utf8_test(c, c.length)];
		AlCodeConvert.char2utf8(c, c.length, b);
		return b;
	}

	// reading ---------------------------------------------------------------------------------

	/** Makes a slot hold pos and returns it, or -1 when pos is outside the file. */
	private int loadSlot(int pos) {
		// The active slot is checked first, then the other one, which becomes active.
		if (pos >= slot_start[slot_active] && pos < slot_end[slot_active])
			return slot_active;
		if (pos >= slot_start[1 - slot_active] && pos < slot_end[1 - slot_active])
			return slot_active = 1 - slot_active;
		// Only positions outside both slots are checked against size.
		if (pos < 0 || pos >= size)
			return -1;

		// The slot not used last is refilled, so the two most recent windows stay cached.
		slot_active = 1 - slot_active;
		// For example, pos 70000 gives start 65536.
		int start = pos - (pos % SLOT_SIZE);
		for (int i = 0; i < 2; i++) {
			int n = getBuffer(start, slot[slot_active]);
			slot_start[slot_active] = start;
			// a reader may give bytes past the end (a stored zip member those of the next one)
			slot_end[slot_active] = start + Math.max(Math.min(n, size - start), 0);
			if (pos < slot_end[slot_active])
				return slot_active;
			// When the aligned read stops short of pos, a second read starts at pos itself.
			start = pos;
		}
		// On failure the slot is left empty so that no stale bytes are served.
		slot_end[slot_active] = slot_start[slot_active];
		return -1;
	}

	public int getSize() {
		return size;
	}

	public byte getByte(int pos) {
		int s = loadSlot(pos);
		// A position outside the file reads as 0, which cannot be told apart from a real zero
		// byte.
		return s == -1 ? 0 : slot[s][pos - slot_start[s]];
	}

	public int getUByte(int pos) {
		return getByte(pos) & 0xff;
	}

	public int getUByte() {
		return getByte(read_pos++) & 0xff;
	}

	/** Little-endian 16 bits at read_pos. */
	public char getWord() {
		// The low byte comes first, and read_pos moves on by 2.
		int lo = getUByte();
		return (char) (lo | (getUByte() << 8));
	}

	/** Little-endian unsigned 32 bits at read_pos. */
	public long getDWord() {
		// Bytes 01 02 03 04 give 0x04030201.
		long lo = getWord();
		return lo | ((long) getWord() << 16);
	}

	/** Copies up to len bytes from pos into buf; returns how many there were. */
	public int getByteBuffer(int pos, byte[] buf, int len) {
		int cnt = 0;
		len = Math.min(len, buf.length);
		while (cnt < len) {
			int s = loadSlot(pos);
			if (s == -1)
				break;
			// Copies at most to the end of the slot; the next pass loads the following one.
			int n = Math.min(len - cnt, slot_end[s] - pos);
			System.arraycopy(slot[s], pos - slot_start[s], buf, cnt, n);
			cnt += n;
			pos += n;
		}
		return cnt;
	}

	// state -----------------------------------------------------------------------------------

	/** true starts the load clock of the outermost file, false stops it. */
	public void setLoadTime(boolean start) {
		// Only the outermost file keeps the clock. After a stop, load_time holds the elapsed
		// milliseconds.
		if (parent != null) {
			parent.setLoadTime(start);
			return;
		}
		if (start)
			load_time = System.currentTimeMillis();
		else
			load_time = System.currentTimeMillis() - load_time;
	}

	public boolean getError() {
		return error;
	}

	public void setError(String text) {
		error = true;
		errorText = text;
		Log.e("AlFiles", text);
	}

	/**
	 * Writes this file to fileOutName. With absLink, the source bytes word_start1..word_end1
	 * are replaced by absLink.textEdit in code page cp.
	 */
	public void save2Edit_real(String fileOutName, AlLinkPressed absLink, int cp, int usedPosition) throws IOException {
		int from = size;
		int to = size;
		byte[] edit = null;
		// word_end1 is inclusive: start 10 and end 14 replace bytes 10..14, and copying resumes at
		// 15. Without a valid edit, from and to both equal size, so the file is copied whole.
		if (absLink != null && absLink.textEdit != null && absLink.word_start1 >= 0 && absLink.word_end1 >= absLink.word_start1) {
			from = Math.min(absLink.word_start1, size);
			to = Math.min(absLink.word_end1 + 1, size);
			edit = AlCodeConvert.wide2CP(absLink.textEdit, cp);
		}

		FileOutputStream fo = new FileOutputStream(fileOutName);
		try {
			byte[] buf = new byte[SLOT_SIZE];
			copyTo(fo, buf, 0, from);
			if (edit != null)
				fo.write(edit);
			copyTo(fo, buf, to, size);
		} finally {
			fo.close();
		}
	}

	private void copyTo(FileOutputStream fo, byte[] buf, int pos, int end) throws IOException {
		while (pos < end) {
			int n = getByteBuffer(pos, buf, Math.min(buf.length, end - pos));
			// A read that returns nothing ends the copy instead of looping.
			if (n <= 0)
				break;
			fo.write(buf, 0, n);
			pos += n;
		}
	}

	/** Writes the bytes this file serves next to the debug file, as f.src. */
	public void createDebugFile() {
		try {
			save2Edit_real(PrefManager.getString(R.string.keymain_catalog) + "AlReader/f.src", null, -1, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("file: ").append(ident).append(' ').append(fileName).append(" size: ").append(size);
		if (error)
			sb.append(" error: ").append(errorText);
		// Lines run from this file out to the outermost one, which alone shows the load time.
		if (parent == null)
			sb.append(" load time: ").append(load_time);
		sb.append("\r\n");
		if (parent != null)
			sb.append(parent.toString());
		return sb.toString();
	}
}
