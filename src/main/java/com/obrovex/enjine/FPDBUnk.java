/*
 * Serves a fixed ASCII message as the whole content of a virtual file, so a book format it stands
 * in for opens as readable text; size is the message length and getBuffer copies it out.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FPDBUnk extends AlFiles {

	public FPDBUnk(String fname, AlFiles parent, ArrayList<AlFileList> FList) {
		this.parent = parent;
		this.ident = 11;
		this.FList = FList;
		
		this.fileName = getPreviousFileName();
		
		// The message length is the file size, so readers stop after it.
		this.size = STR_DATA.length();
	}
	
	@Override
	public String externalFileExists(String name) {
		return null;	
	}

	@Override
	int getBuffer(int start, byte[] buf) {
		for (int i = 0; i < size; i++) buf[i] = (byte) STR_DATA.charAt(i);
		
		return size;
	}

	private final static String STR_DATA = "Unsupported book format! Most likely it is Mobipocket Encryption file.\r\n";
}
