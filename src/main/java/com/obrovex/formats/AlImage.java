package com.obrovex.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One image of a book. Bits 8-15 of iType name the stream that reads it from positionS to
 * positionE: 0x100 base64 text (MIMEInputStream), 0x200 a file of the container (MEMOInputStream),
 * 0x400 hex text (HEXInputStream), 0x800 a resource, 0x1000 raw bytes (BINInputStream); 0xff00
 * marks an image not found. The low byte is the format once the image is scanned: 1 JPEG, 2 BMP,
 * 3 PNG, 4 GIF. image_data holds the decoded bytes once fillStream has read them.
 */
public class AlImage {
	public String name = null;
	public int iType = 0;
	public int positionS = 0;
	public int positionE = 0;

	public byte[] image_data = null;

	public int width = -1;
	public int height = -1;
	public boolean needScan = true;

	public static AlImage addImage(String name, int posS, int posE, int iType) {
		AlImage ret = new AlImage();

		ret.name = name;
		ret.positionS = posS;
		ret.positionE = posE;
		ret.iType = iType;
		return ret;
	}

	/**
	 * The file extension for the scanned format, or for the name when the format is not known
	 * yet; ".jpg" when neither tells.
	 */
	public static String getExtension(AlImage img) {
		// Once the image is scanned, its format takes precedence over the extension of its name.
		switch (img.iType & 0xff) {
		case 1: return ".jpg";
		case 2: return ".bmp";
		case 3: return ".png";
		case 4: return ".gif";
		}

		if (img.name != null) {
			String n = img.name.toLowerCase();
			if (n.endsWith(".png")) return ".png";
			if (n.endsWith(".gif")) return ".gif";
			if (n.endsWith(".bmp")) return ".bmp";
		}

		return ".jpg";
	}

	/**
	 * A cover is always read into memory. Other images only when their stream decodes text
	 * (base64 or hex), which would otherwise be decoded again at each draw.
	 */
	public boolean isAcceptedStream(boolean isCover) {
		// An image already in memory is never read again.
		if (image_data != null)
			return false;
		if (isCover)
			return true;

		int t = iType & 0xff00;
		// Containers (0x200), resources (0x800) and raw bytes (0x1000) are left to be read from
		// the source at each use.
		return t == 0x100 || t == 0x400;
	}

	/**
	 * Reads the whole stream into image_data. Returns false, leaving image_data null, for a null
	 * or empty stream or a read error.
	 */
	public boolean fillStream(InputStream is) {
		if (is == null)
			return false;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;

			// Reads to end of stream; the stream is not closed here, so the caller still owns it.
			while ((len = is.read(buffer)) != -1)
				out.write(buffer, 0, len);

			// An empty read leaves image_data null, so isReadyStream stays false.
			if (out.size() > 0) {
				image_data = out.toByteArray();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean isReadyStream() {
		return image_data != null;
	}

	@Override
	public String toString() {
		return name + "/" + positionS + "/" + positionE + "/" + Integer.toHexString(iType);
	}
}
