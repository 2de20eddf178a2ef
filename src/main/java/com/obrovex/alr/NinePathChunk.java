package com.obrovex.alr;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the padding of a nine-patch chunk as Bitmap.getNinePatchChunk returns it: a flag byte,
 * the counts of x divs, y divs and colours, two skipped words, then left, right, top and bottom
 * padding, in native byte order.
 */
public class NinePathChunk {
	public final Rect mPaddings = new Rect();

	/**
	 * Returns null when the data is not a serialized chunk or is too short.
	 */
	public static NinePathChunk deserialize(byte[] data) {
		if (data == null || data.length < 32)
			return null;

		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// A zero first byte marks data that was never serialized as a chunk.
		if (byteBuffer.get() == 0)
			return null;

		int xDivs = byteBuffer.get() & 0xff;
		int yDivs = byteBuffer.get() & 0xff;
		int colors = byteBuffer.get() & 0xff;
		// Divs come in pairs; the chunk is broken otherwise.
		if (xDivs == 0 || (xDivs & 1) != 0 || yDivs == 0 || (yDivs & 1) != 0)
			return null;
		// Each div and colour is a 4-byte int after the 32-byte header. For example, 4 x divs, 2 y
		// divs and 9 colours need 32 + 60 = 92 bytes.
		if (data.length < 32 + 4 * (xDivs + yDivs + colors))
			return null;

		NinePathChunk chunk = new NinePathChunk();
		// The two words between the counts and the padding are not used here.
		byteBuffer.getInt();
		byteBuffer.getInt();
		chunk.mPaddings.left = byteBuffer.getInt();
		chunk.mPaddings.right = byteBuffer.getInt();
		chunk.mPaddings.top = byteBuffer.getInt();
		chunk.mPaddings.bottom = byteBuffer.getInt();
		return chunk;
	}
}
