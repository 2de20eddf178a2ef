package com.obrovex.enjine;

import com.obrovex.alr.AlReader3GridOpenFile;

import java.util.ArrayList;

public class FTar extends AlFiles {

	int mainPosition = 0;
	
	// A null extension skips the filter; any other extension outside this list is rejected.
	public static int isTARFile(String fname, AlFiles parent, ArrayList<AlFileList> FList, String ext) {
		if (ext != null && !ext.equalsIgnoreCase(".tar") && !ext.equalsIgnoreCase(".tgz"))
			return 0;

		TAR_HDR hdr = new TAR_HDR();
		int size = parent.getSize();
		int pos = 0;
		int nFiles = 0;

		// a bad checksum (the zero blocks at the end among them) ends the list
		while (pos + 512 <= size) {
			parent.read_pos = pos;
			TAR_HDR.ReadHDR(hdr, parent);
			if (!hdr.sumOk || pos + 512 + hdr.size > size)
				break;

			// regular files only
			if ((hdr.type == '0' || hdr.type == 0) && hdr.name.length() > 0) {
				String lastName = (hdr.name.charAt(0) == '/') ? hdr.name : "/" + hdr.name;
				FList.add(AlFileList.addListRec(lastName, (int) hdr.size, (int) hdr.size, pos + 512, 0, hdr.tm * 1000L, 0));
				nFiles++;
			}
			pos += 512 + (int) ((hdr.size + 511) / 512) * 512;
		}

		if (nFiles > 0)
			return 7;
		return 0;		
	}

	public FTar(String fname, AlFiles parent, ArrayList<AlFileList> FList) {
	
		this.fileName = fname;
		this.parent = parent;
		this.ident = 7;
		this.FList = FList;

		// with no name, the first member the reader can open, else the first one
		int num = -1;
		for (int i = 0; i < FList.size() && num == -1; i++)
			if ((fname == null || fname.isEmpty()) ? AlReader3GridOpenFile.isValidFileExt(FList.get(i).fName.toLowerCase())
					: FList.get(i).fName.equalsIgnoreCase(fname))
				num = i;
		if (num == -1 && (fname == null || fname.isEmpty()) && FList.size() > 0)
			num = 0;
		if (num == -1) {
			setError("error open file " + fname);
			return;
		}
		this.fileName = FList.get(num).fName;
		mainPosition = FList.get(num).fPosition;
		size = FList.get(num).fUSize;
	}
	
	@Override
	public String externalFileExists(String name) {
		return null;	
	}

	@Override
	int getBuffer(int start, byte[] buf) {
		return parent.getByteBuffer(mainPosition + start, buf, Math.min(buf.length, size - start));
	}

}
