/*
 * Decodes a TCR book, where each body byte stands for one of 256 dictionary strings. The
 * constructor reads the dictionary after the signature, then splits the body into 64 KB chunks.
 * For each chunk it records the source offset, decoded offset and decoded length. getBuffer uses
 * that table to find the chunk holding a decoded offset and expands from there.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FTCR extends AlFiles {

	public static int isTCRFile(String fname, AlFiles parent, ArrayList<AlFileList> FList, String ext) {
		if (ext != null && !ext.equalsIgnoreCase(".tcr")) return 0;
		// Files under 256 bytes are rejected before the signature is read.
		if (parent.getSize() < 256) return 0;
		
		parent.read_pos = 0;
		
		// header signature "!!8-Bit!!"
		if (parent.getDWord() != 0x2D382121) return 0;
		if (parent.getDWord() != 0x21746942) return 0;
		if (parent.getUByte() != 33) return 0;
		
		return 8;
	}

	public FTCR(String fname, AlFiles parent, ArrayList<AlFileList> FList) {
		this.parent = parent;
		this.ident = 8;
		this.FList = FList;

		int val;
		
		int msize = parent.getSize();
	
		StringBuilder sb = new StringBuilder();
		// The dictionary starts after the 9-byte signature; each entry is a length byte and that
		// many characters.
		int ps = 9;		
		for (int i = 0; i <= 0xff; i++) {
			if (ps >= msize) break;
			
			
			TCRDictLen[i] = (char) parent.getUByte(ps); ps++;
			
			sb.setLength(0);
			for (int j = 0; j < TCRDictLen[i]; j++) {
				val = (char) parent.getUByte(ps); ps++; sb.append((char) val);
			}
			TCRDictStr[i] = sb.toString();
		}
		
		TCRRec.clear();
		size = 0;
		int alen;
		int bpos = ps;
		while (true) {
			alen = parent.getByteBuffer(bpos, parser_inBuff, parser_inBuff.length);
			if (alen == 0) break;
			
			val = 0;
			for (int i = 0; i < alen; i++) {
				// The decoded length is the sum of entry lengths: two bytes mapping to lengths 3
				// and 2 give 5.
				val = val + TCRDictLen[((int) parser_inBuff[i]) & 0xff];
			}
			
			TCRRec.add(addRec(bpos, size, val));
			
			bpos = bpos + alen;
			size = size + val;
		}

		this.fileName = getPreviousFileName();
		
	}
	
	private OneRec addRec(int bpos, int apos, int len) {
		OneRec one = new OneRec();
		
		one.start = bpos;
		one.pos = apos;
		one.len = len;
		
		return one;
	}
	
	@Override
	public String externalFileExists(String name) {
		return null;	
	}

	@Override
	int getBuffer(int start, byte[] buf) {
		
		int maxbuf = buf.length;
		int idx = TCRRec.size();
		for (int i = 0; i < TCRRec.size(); i++) {
			OneRec one = TCRRec.get(i);
			
			// Picks the chunk with pos <= start < pos + len; if none matches, idx stays past the
			// end and nothing is copied.
			if (one.pos <= start && (one.pos + one.len) > start) {
				idx = i;
				break;
			}
		}
		
		int count = 0;
		for (int i = idx; i < TCRRec.size(); i++) {
			OneRec one = TCRRec.get(i);
			
			int alen = parent.getByteBuffer(one.start, parser_inBuff, parser_inBuff.length);
			
			int cuoff = one.pos;
			
			for (int j = 0; j < alen; j++) {	
				int vall = TCRDictLen[((int) parser_inBuff[j]) & 0xff];
				
				for (int k = 0; k < vall; k++) {
					// Skips decoded bytes before start, which only occur inside the first chunk
					// used.
					if (cuoff + k >= start) {
						// Each dictionary character is narrowed to one byte.
						buf[count++] = (byte) TCRDictStr[((int) parser_inBuff[j]) & 0xff].charAt(k);
						if (count >= maxbuf) return count;
					}
				}
				
				cuoff = cuoff + vall;
			}
		}

		return count;
	}

	private final class OneRec {
		int start;
		int pos;
		int len;
		
	 } 
	 private final ArrayList<OneRec> TCRRec = new ArrayList<>();
	 
	 int[] TCRDictLen = new int[256];
	 String[] TCRDictStr = new String[256];
	 
	 private final byte[] parser_inBuff = new byte[64 * 1024];
}
