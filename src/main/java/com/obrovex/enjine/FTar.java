package com.obrovex.enjine;

import java.util.ArrayList;

public class FTar extends AlFiles {
	
	// TAR archives are never recognized
	public static int isTARFile(String fname, AlFiles parent, ArrayList<AlFileList> FList, String ext) {
		// Every branch returns 0, so no extension makes this reader get picked.
		if (ext == null) return 0;
		if (ext.equalsIgnoreCase(".tar") || ext.equalsIgnoreCase(".tgz")) {
			return 0;
		}
		return 0;		
	}

	public FTar(String fname, AlFiles parent, ArrayList<AlFileList> FList) {
	
		this.fileName = fname;
		this.parent = parent;
		this.ident = 7;
		this.FList = FList;
	}
	
	@Override
	public String externalFileExists(String name) {
		return null;	
	}

	@Override
	int getBuffer(int start, byte[] buf) {
		
		// Always reports no data, whatever start is.
		return 0;
	}

}
