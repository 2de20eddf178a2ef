/*
 * Holds in-memory bytes as one AlFiles slot listed under a single ":tmp" entry; the external file
 * lookup and buffer reads always return null or 0.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class TempFiles extends AlFiles {
	public void setText(byte[] data) {
		// data must fit in slot[0]; size and the slot bounds are set only after the copy.
		System.arraycopy(data, 0, slot[0], 0, data.length);
		
		size = data.length;
		slot_start[0] = 0;
		slot_end[0] = size;
	}
	
	public TempFiles() {
		super();
		ident = 128;
		FList = new ArrayList<AlFileList>(1);
		FList.add(AlFileList.addListRec(":tmp", size, size, 0, 0, 0L, 0));
	}

	@Override
	public String externalFileExists(String arg) {
		return null;
	}

	@Override
	int getBuffer(int chompPos0, byte[] buff) {
		return 0;
	}
}
