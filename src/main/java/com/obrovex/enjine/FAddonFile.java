package com.obrovex.enjine;

/**
 * One member of a zip archive read as a file of its own, e.g. the table of contents of an EPUB.
 */
public class FAddonFile extends AlFiles {

	private final int fileNum;

	public FAddonFile(FZip zip, int fileNum) {
		this.parent = zip;
		this.fileNum = fileNum;
		this.ident = 3;
		this.FList = zip.FList;
		this.fileName = FList.get(fileNum).fName;
		// An unknown (negative) member size becomes 0.
		this.size = Math.max(zip.getAddonFileSize(fileNum), 0);
	}

	@Override
	int getBuffer(int pos, byte[] buf) {
		// Requests never reach past the member's end.
		int len = Math.min(buf.length, size - pos);
		if (len <= 0)
			return 0;
		return ((FZip) parent).getPointBuffer(fileNum, pos, buf, 0, len);
	}

	@Override
	public String externalFileExists(String name) {
		return null;
	}
}
