/*
 * Reads a ZIP container held in a parent AlFiles. isZIPFile scans the central directory into a
 * list of AlFileList entries and returns a format code. An FZip instance then serves one chosen
 * entry as its own byte stream: resetNewFile picks that main entry and caches its method, data
 * offset and size, and getBuffer streams it in blocks, inflating forward with a shared Inflater
 * that restarts on a backward seek. Other entries, such as images, are found by name through
 * getAddonFileNum or getExternalImage and read with getPointBuffer or fillExtermalFile, each with
 * its own Inflater, and one large deflated entry is cached whole. Entry names are kept as raw
 * bytes and are converted with a code page only for display or matching.
 */
package com.obrovex.enjine;

import android.net.Uri;
import android.text.format.Time;

import com.obrovex.alr.AlReader3GridOpenFile;
import com.obrovex.alr.PrefManager;
import com.obrovex.alreader.R;
import com.obrovex.formats.AlCodeConvert;
import com.obrovex.formats.AlImage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FZip extends AlFiles {

	/**
	 * Index in FList of the entry served by getBuffer; it stays -1 until setRealFileName finds a
	 * match.
	 */
	int mainIndexFile = -1;
	/**
	 * Compression method of that entry: 8 is inflated, 0 is copied as stored, and any other value
	 * reads as zeros.
	 */
	int mainComressMode = 0;
	/**
	 * Absolute offset in the parent of the entry's first data byte, past its local header.
	 */
	int mainPosition = 0;

	/**
	 * Uncompressed offset in the main entry of out_buff[0]; together with out_buff_size it marks
	 * the decoded window that getBuffer can copy from.
	 */
	int total_out = 0;
	int in_buff_size = 0;
	int out_buff_size = 0;

	final byte[] in_buff = new byte[16384];
	final byte[] out_buff = new byte[16384];

	/**
	 * Index of the entry whose full inflated data sits in cashfile_data; the array may be longer
	 * than that entry because it is reused.
	 */
	private int	cashfile_num = -1;
	private byte[] cashfile_data = null;

	/**
	 * Code page for entry names, 0 until first needed; resetArchiveName clears it together with
	 * encodeLastName.
	 */
	private int cpForFile = 0;
	private String encodeLastName = null;

	/**
	 * Raw deflate decoder (no zlib header, as ZIP stores data) for the main entry; getBuffer
	 * creates it lazily, and reset or close ends it to free its native memory.
	 */
	Inflater inflater;

	/**
	 * Returns 0 when the file is not a usable ZIP, otherwise a format code: 3 by default, or 5, 4,
	 * 6 or 17 when the marker entry of that format is seen, with the last match winning. Each
	 * listable entry is appended to FList with its data offset, sizes, method, date and flags. A
	 * null extension allows every format check.
	 */
	public static int isZIPFile(String fileName, AlFiles tmpc, ArrayList<AlFileList> FList, String e) {
		Time tmpTime = new Time(Time.getCurrentTimezone());

		// A non-null extension outside this set rejects the file before any bytes are read.
		if (e != null && !e.equalsIgnoreCase(".zip") && !e.equalsIgnoreCase(".epub") &&
			!e.equalsIgnoreCase(".docx") && !e.equalsIgnoreCase(".doc") &&
			!e.equalsIgnoreCase(".sxw")	&& !e.equalsIgnoreCase(".odt") &&
			!e.equalsIgnoreCase(".fb2") && !e.equalsIgnoreCase(".fb3") &&
			!e.equalsIgnoreCase(".fbz") && !e.equalsIgnoreCase(".maff"))
			return 0;

		final int iSize = tmpc.getSize();

		boolean find = false;
		// The 'PK' signature must start within the first 16 bytes, so reads reach index 16.
		for (int i = 0; i < 16; i++)
			if (tmpc.getByte(i) == 'P' && tmpc.getByte(i + 1) == 'K') {//P K
				find = true;
				break;
			}

		if (!find)
			return 0;

		ZIP_LCD lcd = new ZIP_LCD();
		ZIP_LZH lzh = new ZIP_LZH();

		if (iSize < 16)
			return 0;


        // The backward search covers at most the last 65551 bytes, or the whole file when it is
        // shorter; for example, size 100000 gives a border of 34449.
        final int iBoarder = iSize - ((iSize < 65551) ? iSize : 65551);
		int ecdhpos = iSize - 16;
		int vcd = -1;

        // search the end of central directory record from the end of the file
        while (ecdhpos > iBoarder) {
            if (tmpc.getByte(ecdhpos) == 'P' && tmpc.getByte(ecdhpos + 1) == 'K' && tmpc.getByte(ecdhpos + 2) == 5 && tmpc.getByte(ecdhpos + 3) == 6) {
                // PK followed by bytes 5 and 6 marks the end of central directory record, and its
                // bytes 16 to 19 hold the little-endian offset of the central directory.
                vcd = tmpc.getUByte(ecdhpos + 16) |
                        tmpc.getUByte(ecdhpos + 17) << 8 |
                        tmpc.getUByte(ecdhpos + 18) << 16 |
                        tmpc.getUByte(ecdhpos + 19) << 24;
                break;
            }

            ecdhpos--;
        }

		if (vcd == -1)
			return 0;

		tmpc.read_pos = vcd;
		int res = 3;
		int nFiles = 0;

		while (tmpc.read_pos < ecdhpos) {
			ZIP_LCD.ReadLCD(lcd, tmpc);

			// A bad signature or an empty name ends the scan at once with the current code,
			// without the nFiles check, so the result can be 3 with no entries listed.
			if (lcd.sig != 0x2014b50 || lcd.namelength == 0) // header PK
				return res;

			// Only stored (0) and deflated (8) entries with nonzero sizes are listed; other
			// entries are passed over by consuming their name, extra and comment bytes to reach
			// the next header.
			if ((lcd.compressed != 0 && lcd.compressed != 8) ||
				lcd.csize == 0 || lcd.usize == 0) {
				for (int i = 0; i<lcd.namelength + lcd.extralength + lcd.commlength; i++)
					tmpc.getUByte();
				continue;
			}

			ZIP_LCD.ReadBuffer(lcd, tmpc, lcd.namelength);

			// Names get forward slashes, lose trailing NUL chars and gain a leading '/', so every
			// FList name begins with '/'.
			for (int i = 0; i < lcd.namelength; i++)
				if (lcd.tmp[i] == '\\')
					lcd.tmp[i] = '/';

			while (lcd.namelength > 1 && lcd.tmp[lcd.namelength - 1] == 0)
				lcd.namelength--;

			if (lcd.tmp[0] == '/')
				lcd.fName = String.copyValueOf(lcd.tmp, 0, lcd.namelength);
			else
				lcd.fName = "/" + String.copyValueOf(lcd.tmp, 0, lcd.namelength);


			// Each check can overwrite res, so both the order of these checks and the order of
			// entries decide the final code.
			if ((e == null || e.equalsIgnoreCase(".odt") || e.equalsIgnoreCase(".sxw")) && lcd.fName.equalsIgnoreCase("/content.xml"))
				res = 5;

			if ((e == null || e.equalsIgnoreCase(".docx")) && lcd.fName.equalsIgnoreCase("/word/document.xml"))
				res = 4;

			if ((e == null || e.equalsIgnoreCase(".epub")) && lcd.fName.equalsIgnoreCase("/META-INF/container.xml"))
				res = 6;

			if (!(e == null || e.equalsIgnoreCase(".fb3") || e.equalsIgnoreCase(".zip"))) {
			} else {
				if (lcd.fName.equalsIgnoreCase("/fb3/body.xml"))
					res = 17;
			}

			// sizes stored in the extra field
			if ((lcd.csize == -1 && lcd.usize == -1) && lcd.extralength >= 20) {
				ZIP_LCD.ReadBuffer(lcd, tmpc, lcd.extralength);
				// The extra field has been consumed at this point, so zeroing its length keeps the
				// skip below from passing over it a second time.
				lcd.extralength = 0;
				if (lcd.cs > 0 && lcd.us > 0 && lcd.cs <= lcd.us) {
					lcd.csize = lcd.cs;
					lcd.usize = lcd.us;
				}
			}


			// Entries with impossible sizes or an offset outside the file are dropped; the name is
			// already read, so only the extra and comment bytes remain to skip.
			if (lcd.csize < 0 || lcd.usize < 0 || lcd.usize > Integer.MAX_VALUE ||
				lcd.csize > iSize || lcd.offset < 0 || lcd.offset >= iSize) {
				for (int i = 0; i<lcd.extralength + lcd.commlength; i++) // skip to next
					tmpc.getUByte();
				continue;
			}

			char flag = lcd.flag;

			nFiles++;

			// The directory offset points at the local header, whose name and extra lengths can
			// differ from the directory's, so that header is read to find where the data really
			// starts, and then reading returns to the directory.
			int dirPos = tmpc.read_pos;
			tmpc.read_pos = (int)lcd.offset;

			ZIP_LZH.ReadLZH(lzh, tmpc);

			tmpc.read_pos += lzh.extralength + lzh.namelength;
			lcd.offset = tmpc.read_pos;
			tmpc.read_pos = dirPos;

			// DOS date: day in bits 0-4, month 1-12 in bits 5-8 made zero-based, and year since
			// 1980 in bits 9-15; the time of day stays at zero.
			tmpTime.set(lcd.T2 & 0x1f, ((lcd.T2 & 0x1E0) >> 5) - 1, 1980 + ((lcd.T2 & 0xFE00) >> 9));

			tmpTime.toMillis(true);
			java.sql.Time.UTC(2011,11,11,0,0,0);

			AlFileList tmp_al2 = AlFileList.addListRec(lcd.fName, (int) lcd.usize, (int) lcd.csize, (int) lcd.offset, lcd.compressed, tmpTime.toMillis(false), flag);
			FList.add(tmp_al2);
			
			for (int i = 0; i<lcd.extralength + lcd.commlength; i++) // skip to next
				tmpc.getUByte();
		}

		// The code is returned only when at least one entry was listed.
		if (nFiles > 0)
			return res;

		return 0;
	}

	public FZip(String fileName, AlFiles tmpc, ArrayList<AlFileList> FList) {
		resetNewFile(fileName, tmpc, FList);
	}

	/**
	 * With no name given, selects the first entry that isValidFileExt accepts, else the first
	 * entry, else null. It then copies the matching entry's index, method, data offset and
	 * uncompressed size into the main fields; with no match those fields keep their previous
	 * values.
	 */
	public void setRealFileName(String fileName) {
		if ((fileName == null) || (fileName.isEmpty())) {
			boolean find = false;

			for (int i = 0; i < FList.size(); i++) {
				find = false;
				if (AlReader3GridOpenFile.isValidFileExt(FList.get(i).fName.toLowerCase())) {
					this.fileName = FList.get(i).fName;
					find = true;
				}

				if (find)
					break;
			}

			if (!find) {
				this.fileName = FList.size() > 0 ? FList.get(0).fName : null;
			}
		} else {
			this.fileName = fileName;
		}
		if (this.fileName != null) {
			for (int i = 0; i < FList.size(); i++) {
				if (FList.get(i).fName.equalsIgnoreCase(this.fileName)) {
					mainIndexFile = i;
					mainComressMode = FList.get(i).fCompress;
					mainPosition = FList.get(i).fPosition;
					size = FList.get(i).fUSize;
					break;
				}
			}
		}
	}

	/**
	 * size is cleared before setRealFileName so that only a matched entry sets it, and ending the
	 * old Inflater makes getBuffer start a fresh stream for the new entry.
	 */
	@Override
	public void resetNewFile(String fileName, AlFiles tmpc, ArrayList<AlFileList> FList) {
		this.parent = tmpc;

		ident = 3;
		this.FList = FList;
		size = 0;
		total_out = 0;
		out_buff_size = 0;

		setRealFileName(fileName);

		
		if (inflater !=null) {
			inflater.end();
			inflater = null;
		}		
	}

    @Override
    public void closeFile() {
        super.closeFile();
        if (inflater !=null) {
            inflater.end();
            inflater = null;
        }
    }

	/**
	 * Fills buf with up to 65536 bytes of the main entry from uncompressed offset pos_req and
	 * returns the count; buf must hold 65536 bytes.
	 */
	@Override
	int getBuffer(final int pos_req, final byte[] buf)
	{
		int len = parent.size;
		int pos = pos_req;

		int buf_loc = 0;



		switch (mainComressMode) {
		case 8:
			// Inflate only moves forward, so a request before the current window restarts decoding
			// from the start of the entry.
			if (pos < total_out) {
				if (inflater != null)
					inflater.reset();
				total_out = 0;
				out_buff_size = 0;
			}

			if (inflater == null) {
				inflater = new Inflater(true);
				inflater.reset();
			}

			while (buf_loc < 65536 && pos < size) {
				// For example, with the window at 16384 holding 16384 bytes and pos 20000, the
				// copy starts at out_buff[3616] and takes min(12768, 65536) bytes.
				if (pos >= total_out && pos < total_out + out_buff_size) {
					final int tmpLen = Math.min(total_out + out_buff_size - pos, 65536 - buf_loc);
					System.arraycopy(out_buff, pos - total_out, buf, buf_loc, tmpLen);
					buf_loc += tmpLen;
					pos += tmpLen;
				} else {
					// When the window is used up, its start moves past the bytes just consumed and
					// the next block is inflated.
					total_out += out_buff_size;
					if (inflater.needsInput()) {					
						in_buff_size = inflater.getRemaining();
						if (in_buff_size != 0) {
							// getTotalIn counts the compressed bytes consumed, so adding
							// mainPosition gives the parent offset to read from next.
							for (int i = inflater.getTotalIn() + mainPosition; i < len; i++) {
								if (in_buff_size < in_buff.length) {
									in_buff[in_buff_size] = parent.getByte(i);
									in_buff_size++;
								} else {
									break;
								}
							}
						} else {
							in_buff_size = parent.getByteBuffer(inflater.getTotalIn() + mainPosition, in_buff, in_buff.length);
						}
						inflater.setInput(in_buff, 0, in_buff_size);
						try {
							out_buff_size = inflater.inflate(out_buff, 0, out_buff.length);
							// When the stream is finished or corrupt, a full block of zeros stands
							// in, so the loop still moves toward size instead of spinning, and
							// reads past the real data return zeros.
							if (out_buff_size == 0 && inflater.finished()) {
								out_buff_size = out_buff.length;
								for (int i = 0; i < out_buff_size; i++)
									out_buff[i] = 0;
							}
						} catch (DataFormatException e) {
							out_buff_size = out_buff.length;
							for (int i = 0; i < out_buff_size; i++)
								out_buff[i] = 0;
							e.printStackTrace();
						}
					} else {					
						try {
							out_buff_size = inflater.inflate(out_buff, 0, out_buff.length);
							if (out_buff_size == 0 && inflater.finished()) {
								out_buff_size = out_buff.length;
								for (int i = 0; i < out_buff_size; i++)
									out_buff[i] = 0;
							}
						} catch (DataFormatException e) {
							out_buff_size = out_buff.length;
							for (int i = 0; i < out_buff_size; i++)
								out_buff[i] = 0;
							e.printStackTrace();
						}

					}
				}
            }
			return buf_loc;
		case 0:
			// Stored data is read straight from the parent, bounded by the end of the parent
			// rather than by the entry's size.
			final int tmpLen1 = Math.min(65536, len - mainPosition - pos);
			return parent.getByteBuffer(mainPosition + pos, buf, tmpLen1);
		default:
			// Any other method yields zeros up to the end of the parent.
			pos = mainPosition + pos;
			while (buf_loc < 65536 && pos < len) {
				buf[buf_loc++] = 0;
				pos++;
			}
			return buf_loc;
		}
	}

	/**
	 * Finds the entry named by image.name relative to the main file; on a hit it sets iType to
	 * 767, positionS to the entry index and positionE to its uncompressed size.
	 */
	@Override
	public boolean getExternalImage(AlImage image) {
		final String nameP = getRealExternalFileName(fileName, image.name);

		boolean find = false;
		for (int i = 0; i < FList.size(); i++)
			if (FList.get(i).fName.equalsIgnoreCase(nameP)) {
				find = true;
				image.iType = 767;
				image.positionS = i;
				image.positionE = FList.get(i).fUSize;
				break;
			}

		if (!find) {
            // In this second pass, the percent-decoded name is compared with each stored name
            // converted from raw bytes through the archive code page.
            final String nameN = Uri.decode(nameP);

            if (nameN != null) {
                String pack;
                StringBuilder wp = new StringBuilder();

                for (int i = 0; i < FList.size(); i++) {
                    pack = FList.get(i).fName;
                    if (cpForFile <= 0)
                        cpForFile = autoDetectCP();
                    wp.setLength(0);
                    AlCodeConvert.string2Wide(pack, wp, cpForFile);
                    pack = wp.toString();
                    if (pack.equalsIgnoreCase(nameN)) {
                        image.iType = 767;
                        image.positionS = i;
                        image.positionE = FList.get(i).fUSize;
                        find = true;
                        break;
                    }
                }
            }
		}

		return find;
	}

	@Override
	public int getAddonFileNum(String fileName) {
		for (int i = 0; i < FList.size(); i++) {
			if (FList.get(i).fName.equalsIgnoreCase(fileName))
				return i;
        }

		// A first call with null output only measures the UTF-8 length.
		int tlen = AlCodeConvert.wide2utf8(fileName.toCharArray(), fileName.length(), null);

		if (tlen > 0) {
			final byte[] arr = new byte[tlen];
			final StringBuffer fileN = new StringBuffer();

			AlCodeConvert.wide2utf8(fileName.toCharArray(), fileName.length(), arr);
			
			fileN.setLength(0);
			for (int i = 0; i < tlen; i++)	
				fileN.append((char)((int)arr[i] & 0xFF));

			for (int i = 0; i < FList.size(); i++) {
				if (FList.get(i).fName.equalsIgnoreCase(fileN.toString()))
					return i;
          	}

		}

		String tmpName = null;

		try{
			// A decoding failure is ignored and leaves tmpName null, which skips the decoded
			// tries.
			tmpName = URLDecoder.decode(fileName);
		} catch (Exception e) {
		}

		if (tmpName != null) {
			for (int i = 0; i < FList.size(); i++) {
				if (FList.get(i).fName.equalsIgnoreCase(tmpName))
					return i;
			}

			tlen = AlCodeConvert.wide2utf8(tmpName.toCharArray(), tmpName.length(), null);

			if (tlen > 0) {
				final byte[] arr = new byte[tlen];
				final StringBuffer fileN = new StringBuffer();

				AlCodeConvert.wide2utf8(tmpName.toCharArray(), tmpName.length(), arr);
				
				fileN.setLength(0);
				for (int i = 0; i < tlen; i++)
					fileN.append((char)((int)arr[i] & 0xFF));

				for (int i = 0; i < FList.size(); i++) {
					if (FList.get(i).fName.equalsIgnoreCase(fileN.toString()))
						return i;
            	}				
			}
			
		}

		return -1;
	}

	@Override
	public int getAddonFileSize(int file_num) {
		if ((file_num >= 0) && (file_num < FList.size()))
			return FList.get(file_num).fUSize;

		return -1;
	}

	/**
	 * Copies buf_size bytes of entry file_num from uncompressed offset pos_req into buf at
	 * buf_off; it always returns buf_size and leaves buf untouched for an unknown index.
	 */
	protected int getPointBuffer(final int file_num, final int pos_req, final byte[] buf, int buf_off, final int buf_size)
	{
		if ((file_num < 0) || (file_num >= FList.size()))
			return buf_size;

		final AlFileList tmp = FList.get(file_num);

		switch (tmp.fCompress) {
		// Any method other than 8 is copied raw from the parent.
		default:
			for (int i = 0; i < buf_size; i++)
				buf[buf_off + i] = parent.getByte(tmp.fPosition + pos_req + i);
			break;
		
		case 8:

			// Entries over 32768 bytes are inflated whole once and cached, so later in-range reads
			// of the same entry cost one copy.
			if (tmp.fUSize > 32768 && pos_req >= 0 && buf_size >= 0 && buf_size <= tmp.fUSize - pos_req) {
				if (cashfile_num == file_num && cashfile_data != null) {
					System.arraycopy(cashfile_data, pos_req, buf, buf_off, buf_size);
					return buf_size;
				}

				// The cache array is reused only when it is strictly longer than the entry; a
				// failed allocation leaves it null, and the read falls through to streaming.
				if (cashfile_data == null || cashfile_data.length <= tmp.fUSize) {
					cashfile_data = null;
					try {
						cashfile_data = new byte[tmp.fUSize];
					} catch (OutOfMemoryError e) {
						cashfile_data = null;
					}
				}
				cashfile_num = file_num;

				if (cashfile_data != null && fillExtermalFile(file_num, cashfile_data)) {
					System.arraycopy(cashfile_data, pos_req, buf, buf_off, buf_size);
					return buf_size;
				}		
			}
			
			// On the streaming path, a fresh decoder inflates from the start of the entry; inpLen
			// is the uncompressed offset of outbuf[0] and inpPos the current offset, which moves
			// together with outLen.
			final Inflater dec = new Inflater(true);
			final byte[] inpbuf = new byte[16384];
			final byte[] outbuf = new byte[16384];

			dec.reset();
				
			int len = tmp.fUSize;
			int outLen = 0;
			int outLen1 = 0;
			int inpPos = 0;
			
			int inpLen = 0;
			
			int i = -1;

			while (outLen < len) {
				if (!(inpPos >= inpLen && inpPos < inpLen + outLen1)) {
					// the current block is used up, inflate the next one
					inpLen += outLen1;

					if (dec.needsInput()) {
						i = dec.getRemaining();

						if (i != 0) {
							for (int j = dec.getTotalIn() + tmp.fPosition, maxI = tmp.fPosition + tmp.fCSize; j < maxI; j++) {
								if (i < inpbuf.length) {
									inpbuf[i] = parent.getByte(j);
									i++;
								}
								else break;
							}
						} else {
							i = parent.getByteBuffer(dec.getTotalIn() + tmp.fPosition, inpbuf, inpbuf.length);
						}

						dec.setInput(inpbuf, 0, i);

						try {
							outLen1 = dec.inflate(outbuf, 0, outbuf.length);
							// Zero output from a finished stream, or from an empty read, becomes a
							// zero block, so the loop still ends on truncated data.
							if (outLen1 == 0 && (dec.finished() || i == 0)) {
								outLen1 = outbuf.length;
								for (int j = 0; j < outLen1; j++)
									outbuf[j] = 0;
							}
						} catch (DataFormatException e) {
							outLen1 = outbuf.length;
							for (int j = 0; j < outLen1; j++)
								outbuf[j] = 0;
							e.printStackTrace();
						}

					} else {
						try {
							outLen1 = dec.inflate(outbuf, 0, outbuf.length);
							if (outLen1 == 0 && dec.finished()) {
								outLen1 = outbuf.length;
								for (int j = 0; j < outLen1; j++)
									outbuf[j] = 0;
							}
						} catch (DataFormatException e) {
							outLen1 = outbuf.length;
							for (int j = 0; j < outLen1; j++)
								outbuf[j] = 0;
							e.printStackTrace();
						}
					}

					continue;
				}


				// Until pos_req is reached, whole runs of the window are skipped, then bytes are
				// copied one at a time up to pos_req + buf_size. For example, pos_req 40000 with
				// 16384-byte blocks skips 16384, 16384 and then 7232, so copying starts at
				// outbuf[7232].
				if (outLen >= pos_req) {
					if (outLen < pos_req + buf_size) {
						i = buf_off + outLen - pos_req;
						if (i < 0 || i > 65535){
							outLen--;
							outLen++;
						}
						buf[i] = outbuf[inpPos - inpLen];
						outLen++;
						inpPos++;
					}
					else break;
				} else {
					// skip data before the requested position
					i = Math.min(inpLen + outLen1 - inpPos, pos_req - outLen);
					outLen += i;
					inpPos += i;
				}
			}

			dec.end();
			break;
		}

		return buf_size;
	}
	

	/**
	 * Fills buf from the start of entry file_num, up to the smaller of its size and buf.length; it
	 * returns false only for an unknown index and true even when corrupt data were replaced by
	 * zeros.
	 */
	@Override
	public boolean fillExtermalFile(final int file_num, final byte[] buf) {
				
		if ((file_num < 0) || (file_num >= FList.size()))
			return false;

		final AlFileList tmp = FList.get(file_num);
		boolean res = true;

		
		switch (tmp.fCompress) {
		default:
			// Entries that are not deflated copy their compressed size raw, capped by buf.length.
			for (int j = tmp.fPosition, maxI = tmp.fPosition + Math.min(tmp.fCSize, buf.length), i = 0; j < maxI;) {
				buf[i++] = parent.getByte(j++);
			}

			break;
		
		case 8:
			Inflater dec = new Inflater(true);
			final byte[] inpbuf = new byte[16384];
			final byte[] outbuf = new byte[16384];

			dec.reset();
				
			int len = Math.min(tmp.fUSize, buf.length);
			int outLen = 0;
			int outLen1 = 0;
			int inpPos = 0;
			
			int inpLen = 0;
			
			int i = -1;

			while (outLen < len) {
				// Uses the same block scheme as getPointBuffer without the skipping: bytes of the
				// current inflated block are copied until the block is used up.
				if (inpPos >= inpLen && inpPos < inpLen + outLen1) {
					buf[outLen] = outbuf[inpPos - inpLen];
					outLen++;
					inpPos++;
					continue;
				}

				// the current block is used up, inflate the next one
				inpLen += outLen1;

				if (dec.needsInput()) {
					i = dec.getRemaining();
					if (i != 0) {
						for (int j = dec.getTotalIn() + tmp.fPosition, maxI = tmp.fPosition + tmp.fCSize; j < maxI; j++) {
							if (i < inpbuf.length) {
								inpbuf[i] = parent.getByte(j);
								i++;
							}
							else
								break;
						}
					}
					else{
						i = parent.getByteBuffer(dec.getTotalIn() + tmp.fPosition, inpbuf, inpbuf.length);
					}

					dec.setInput(inpbuf, 0, i);

					try {
						outLen1 = dec.inflate(outbuf, 0, outbuf.length);
						if (outLen1 == 0 && (dec.finished() || i == 0)) {
							outLen1 = outbuf.length;
							for (int j = 0; j < outLen1; j++)
								outbuf[j] = 0;
						}
					} catch (DataFormatException e) {
						outLen1 = outbuf.length;
						for (int j = 0; j < outLen1; j++)
							outbuf[j] = 0;
						e.printStackTrace();
					}

				} else {
					try {
						outLen1 = dec.inflate(outbuf, 0, outbuf.length);
						if (outLen1 == 0 && dec.finished()) {
							outLen1 = outbuf.length;
							for (int j = 0; j < outLen1; j++)
								outbuf[j] = 0;
						}
					} catch (DataFormatException e) {
						outLen1 = outbuf.length;
						for (int j = 0; j < outLen1; j++)
							outbuf[j] = 0;
						e.printStackTrace();
					}
				}
			}
			
			
			dec.end();
			break;
		}

		return res;
	}

	/**
	 * Returns the code page set in user preferences for ZIP names, or 866 when it is unset or not
	 * positive; no archive content is inspected.
	 */
	public static int autoDetectCP() {
		int tmpCP = PrefManager.getInt(R.string.keyoptuser_cpzip);

		if (tmpCP <= 0)
			tmpCP = 866; // CP866

		return tmpCP;

	}
	
	/**
	 * Clears the cached encoded name and code page, so the next getLastName02 or getExternalImage
	 * call picks them again.
	 */
	@Override
	public void resetArchiveName() {
		encodeLastName = null;
		cpForFile = 0;
	}
	
	/**
	 * Returns the part of the main name after its last '/', either raw or, when isEncode is set,
	 * converted through the code page and cached until resetArchiveName.
	 */
	@Override
	public String getLastName02(boolean isEncode) {
		if (fileName == null)
			return null;

		int indexFile = -1;
		boolean isUtf8 = false;
		for (int i = 0; i < FList.size(); i++) {
			if (FList.get(i).fName.equalsIgnoreCase(fileName)) {
				indexFile = i;
				// general purpose flag bit 11: name is UTF-8
				if ((FList.get(indexFile).fFlag1 & (1 << 11)) != 0)
					isUtf8 = true;
				break;
			}
		}

		int idx = fileName.lastIndexOf('/');

		if (idx == -1)
			idx = 0;

		if (!isEncode)
			return fileName.substring(idx + 1, fileName.length());
		
			
		if (encodeLastName == null) {
			
			if (cpForFile <= 0)
				cpForFile = autoDetectCP();
			// The UTF-8 choice is stored in cpForFile, so later matching in getExternalImage also
			// uses it.
			if (isUtf8)
				cpForFile = 65001;

			final String tmpf = fileName.substring(idx + 1, fileName.length());
			StringBuilder w = new StringBuilder();
			AlCodeConvert.string2Wide(tmpf, w, cpForFile);
			encodeLastName = w.toString();
		}		

		return encodeLastName;
	}

	@Override
	public boolean isArchive() {
		return true;
	}

	/**
	 * Builds the parent's full name, ':' and the entry name converted with the preferred code
	 * page, or with 65001 when the entry's UTF-8 flag is set. The ':' part is dropped when the
	 * conversion is empty, and with no parent the raw name is returned. cpForFile is left
	 * unchanged.
	 */
	@Override
	public String getPublicFullName() {

		final String tmpDop = fileName;

		boolean isUtf8 = false;
		for (int i = 0; i < FList.size(); i++)
			if (FList.get(i).fName.equalsIgnoreCase(fileName)) {
			 	if ((FList.get(i).fFlag1 & (1 << 11)) != 0)
			 		isUtf8 = true;
				break;
			}

		int cp = PrefManager.getInt(R.string.keyoptuser_cpzip);

		if (cp <= 0)
			cp = autoDetectCP();
		if (isUtf8)
			cp = 65001;

		StringBuilder w = new StringBuilder();
		AlCodeConvert.string2Wide(tmpDop, w, cp);

		return (parent != null) ? parent.getFullName() + (w.length() > 0 ? ":" + w.toString() : "") : tmpDop;

	}

	/**
	 * Returns the parent's full name, ':' and the resolved name when getAddonFileNum finds that
	 * entry under any of its name forms, otherwise null.
	 */
	@Override
	public String externalFileExists(String fName) {
		final String nameP = getRealExternalFileName(fileName, fName);
		if (nameP == null)
			return null;
		return (getAddonFileNum(nameP) != -1 && parent != null) ? parent.getFullName() + ":" + nameP : null;

	}
}
