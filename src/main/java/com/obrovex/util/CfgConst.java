/*
 * Shared size limits and bit masks for buffers and text lengths; values only, no behaviour.
 */
package com.obrovex.util;

public final class CfgConst {
	public static final int CHUNK_SIZE = 16384;

	/**
	 * The two masks are complements: 0x5123 splits into block base 0x4000 and in-block part
	 * 0x1123, so each block holds 16384 units, the same as CHUNK_SIZE.
	 */
	public static final int BOOK_BUF_MASK = 0xFFFFC000;
	public static final int BOOK_BUF_MASK_DATA = 0x00003FFF;
	public static final int BOOK_BUF_SIZE = (BOOK_BUF_MASK_DATA + 1);

	public static final int MAX_PARAGRAPH_LEN = BOOK_BUF_MASK_DATA;

	/**
	 * The same split with 65536-unit blocks.
	 */
	public static final int FILE_BUF_MASK = 0xFFFF0000;
	public static final int FILE_BUF_MASK_DATA = 0x0000FFFF;
	public static final int FILE_BUF_SIZE = (FILE_BUF_MASK_DATA + 1);

	/**
	 * FIND_LEN is 32, and the mask wraps an index into that range.
	 */
	public static final int FIND_MASK = 0x0000001F;
	public static final int FIND_LEN = (FIND_MASK + 1);

	public static final int HTML_TAG_LEN = 128;
	public static final int HTML_VALUE_LEN = 512;

	public static final int XML_TAG_LEN = 128;
	public static final int XML_VALUE_LEN = 512;

	public static final int WORD_LEN = 384;
	public static final int BOOKMARK_LENGTH = 128;
}
