/*
 * Scans a byte file as XML without building a tree. Parser reads the file in 64 KB windows and
 * decodes each byte sequence to a char according to use_cp. It then feeds each char through a
 * state machine whose state lives in state_parser, so the state carries across windows. Text chars
 * and decoded entities go to doTextChar0 or addTextFromTag, while comments and CDATA content are
 * passed over. Tag and attribute names are never kept as strings but folded into 31-based hashes,
 * and only attributes accepted by isNeedAttribute are stored for the current tag. When a tag ends,
 * prepareTAG lets externPrepareTAG handle it first; otherwise it may take the xml declaration's
 * encoding as the code page, which changes how later bytes decode.
 */
package com.obrovex.formats;

import android.util.Log;

import java.util.ArrayList;

public class SXML extends AlScan {
	/**
	 * Base states of the machine held in state_parser; the states below 256 apply outside quoted
	 * attribute values.
	 */
	private final static int STATE_XML_TEXT = 0;

	private final static int STATE_XML_STAG = 1;
	private final static int STATE_XML_TAG = 2;
	private final static int STATE_XML_TAG_ERROR = 3;
	private final static int STATE_XML_ETAG = 4;
	private final static int STATE_XML_ETAG2 = 5;

	private final static int STATE_XML_TEST = 6;

	private final static int STATE_XML_TEST_COMMENT = 7;
	private final static int STATE_XML_COMMENT = 8;
	private final static int STATE_XML_ECOMMENT1 = 9;
	private final static int STATE_XML_ECOMMENT2 = 10;

	private final static int STATE_XML_TEST_CDATA = 11;
	private final static int STATE_XML_CDATA = 12;
	private final static int STATE_XML_ECDATA1 = 13;
	private final static int STATE_XML_ECDATA2 = 14;

	private final static int STATE_XML_ATTRIBUTE_NAME = 15;
	private final static int STATE_XML_ATTRIBUTE_ENAME = 16;
	/**
	 * The two quoted-value states sit at 256 and 512 so that an entity state can be added on top
	 * of them and later subtracted to return to the same quote kind.
	 */
	private final static int STATE_XML_ATTRIBUTE_VALUE1 = 256;
	private final static int STATE_XML_ATTRIBUTE_VALUE2 = 256*2;

	protected final static int STATE_XML_SKIP = 17;
	protected final static int STATE_XML_ENDSCAN = 18;

	/**
	 * Entity states are multiples of 4096 added to the state where '&' was seen (0 for text, 256
	 * or 512 for a value). They chain by addition: ADDSTART 4096 plus ADDDEF on '#' gives 12288,
	 * ADDNUM0; a letter adds ADDSTART to give 8192, ADDDEF; from ADDNUM0, 'x' gives 20480,
	 * ADDNUMHEX, and a digit gives 16384, ADDNUM1.
	 */
	private final static int STATE_XML_ENTITY_ADDSTART = 256*16;
	private final static int STATE_XML_ENTITY_ADDDEF = 256*32;
	private final static int STATE_XML_ENTITY_ADDNUM0 = 256*48;
	private final static int STATE_XML_ENTITY_ADDNUM1 = 256*64;
	private final static int STATE_XML_ENTITY_ADDNUMHEX = 256*80;

	/**
	 * Running hash of the current tag name, built as ch + 31 * hash per char, so an ASCII name
	 * gives the same value as String.hashCode; for example "xml" gives 118807.
	 */
	private int xml_tag = 0;
	/**
	 * Running hash of the attribute name being read, built the same way as xml_tag.
	 */
	private int xml_atrname = 0;
	/**
	 * Text of the attribute value being read; plain chars and spaces stop being added once it
	 * holds 512 chars.
	 */
	private final StringBuilder xml_atrval = new StringBuilder(512);
	/**
	 * Set when '/' directly follows '<', marking a closing tag.
	 */
	protected boolean xml_tag_closed = false;
	/**
	 * Set when '/' comes after the name or attributes, marking an empty-element tag.
	 */
	protected boolean xml_tag_ended = false;

	/**
	 * Number of entries in arrAtr that belong to the current tag; entries past it are left over
	 * from earlier tags and get reused.
	 */
	protected int xml_atrcount = 0;
	protected ArrayList<UXMLTag> arrAtr;

	public SXML() {
		super();

		ident = 0;
	}

	@Override
	public void openFormat(boolean fromInit) {

	}

	/**
	 * Hook called first for every finished tag; returning true makes prepareTAG skip its own
	 * handling. The base version returns false.
	 */
	public boolean externPrepareTAG(int xml_tag) {
	   return false;
	}

	/**
	 * Filter used by doAddAtributeValue: only attributes whose name hash passes are stored. The
	 * base version keeps just the encoding attribute.
	 */
	public boolean isNeedAttribute(int xml_atrname) {
		return xml_atrname == 1711222099; // hash of "encoding"
	}

	/**
	 * Looks through the attributes stored for the current tag for the encoding one, lowercases its
	 * value and maps it through AlSymbols.encodingXMLMap. Returns -1 when the attribute is absent
	 * or its value is not in the map.
	 */
	protected int read_real_codepage (){
		Integer codePage;
		for (int i = 0; i < xml_atrcount; i++)
			if (arrAtr.get(i).aValue != null)
				if (arrAtr.get(i).aName == 1711222099) { // hash of "encoding"
					codePage = AlSymbols.encodingXMLMap.get(arrAtr.get(i).aValue.toString().toLowerCase());
                    if (codePage == null) return -1;
					else
						return codePage;
				}
		return -1;
	}

	/**
	 * Called when '>' ends a tag in the name, attribute or after-slash states. The declaration's
	 * encoding is applied only while use_cp is still -1, so a code page already set is kept.
	 */
	private void prepareTAG (){
		if (externPrepareTAG(xml_tag)) return;

		if (xml_tag == 118807) { // hash of "xml"
			if (use_cp == -1) {
				use_cp = read_real_codepage();
				setCodePage(use_cp);
			}
		}
	}

	/**
	 * Stores the finished attribute value for the current tag. Slots in arrAtr are reused by
	 * index, so a tag with two kept attributes after one with three overwrites slots 0 and 1 and
	 * leaves slot 2 beyond xml_atrcount.
	 */
	private void doAddAtributeValue() {

		// The list is created on the first value seen, even when that attribute is then rejected
		// by the filter.
		if (arrAtr == null) arrAtr = new ArrayList<UXMLTag>();

		if (!isNeedAttribute(xml_atrname)) return;

		if (arrAtr.size() <= xml_atrcount) {
			final UXMLTag t = new UXMLTag();

			t.aName = xml_atrname;
			t.aValue.setLength(0);
			t.aValue.append(xml_atrval);
			arrAtr.add(t);
		} else {
			final UXMLTag t = arrAtr.get(xml_atrcount);

			t.aName = xml_atrname;
			t.aValue.setLength(0);
			t.aValue.append(xml_atrval);
		}

		xml_atrcount++;
	}

	/**
	 * Called when a '<' is seen; start_position still holds the position of that '<', which
	 * becomes start_position_tag.
	 */
	protected void resetTAGCRC () {
		xml_tag = 0;
		xml_tag_closed = false;
		xml_tag_ended = false;

		xml_atrcount = 0;

		start_position_tag = start_position;
	}

	@Override
	protected void Parser() {
		// DWC is the file size in bytes; DWCbegin is where the current window starts.
		int DWC = aFiles.getSize();
		int DWCbegin, DWCend;

		DWCbegin = 0;
		while (DWCbegin < DWC) {
			final int DWCreaded;

			// reads take 2 extra bytes because a wide char may end one position past the file size
			if (DWCbegin + 256 * 256 > DWC) {
				// Last window, with fewer than 65536 bytes left. The count is clipped to the bytes
				// remaining, so the two extra bytes are only used by a multibyte char that starts
				// inside the file.
				final int t = aFiles.getByteBuffer(DWCbegin, parser_inBuff, DWC - DWCbegin + 2);
				DWCreaded = (t <= DWC - DWCbegin) ? t : DWC - DWCbegin;
			} else {
				// Full window: 65536 bytes are scanned, and the extra two serve a char starting
				// near the end. For example, a three-byte UTF-8 char at offset 65535 leaves k at
				// 65538, and the next window starts there.
				DWCreaded = aFiles.getByteBuffer(DWCbegin, parser_inBuff, 65536 + 2) - 2;
			}

			int k = 0;
			while (k < DWCreaded) {
				// Position of the char's first byte, later copied into start_position_par and
				// start_position_tag.
				start_position = DWCbegin + k;

				// Masking gives the unsigned byte value 0..255.
				int ch = (char) ((char) parser_inBuff[k++] & 0xff);
				if (use_cp == 65001) {
					if ((ch & 0x80) != 0) {
						// A lead byte with bit 0x20 set is taken as a three-byte UTF-8 sequence;
						// otherwise it is a two-byte sequence. A four-byte sequence is consumed
						// whole and read as the replacement character U+FFFD.
						if ((ch & 0xf8) == 0xf0) {
							k += 3;
							ch = 0xfffd;
						} else if ((ch & 0x20) != 0) {
							// Example E2 82 AC: (0x02 << 6) + 0x02 = 0x82, then (0x82 << 6) + 0x2C
							// = 0x20AC. The char cast keeps only the low 16 bits.
							ch = (char) (((char) (((char) (((char) ((ch & 0x1f) << 6)) + (char) (parser_inBuff[k++] & 0x3f))) << 6) + (char) ((char) parser_inBuff[k++] & 0x3f)));
						} else {
							// Example C3 A9: (0x03 << 6) + 0x29 = 0xE9.
							ch = (char) (((char) ((ch & 0x1f) << 6)) + (char) ((char) parser_inBuff[k++] & 0x3f));
						}
					}
				} else if ((use_cp == 950)) {
					// Double-byte scheme: a lead of 0x81..0xFE takes one trail byte. A trail
					// outside 0x40..0xFE, or a lead of 0x80 or 0xFF, yields 0, which the text
					// state drops as a control char.
					if (ch >= 0x80) {
						if (!(ch == 0x80 || ch == 0xff)) {
							final char ch2 = (char) (0xff & parser_inBuff[k++]);
							if ((ch2 >= 0x40) && (ch2 <= 0xfe)) {
								ch = AlCodeConvert.get950Char((char) ch, ch2);
							} else {
								ch = 0;
							}
						} else {
							ch = 0;
						}
					}
				} else if (use_cp == 936) {
					// Same scheme as 950 with the 936 table, except that a lone 0x80 maps to
					// U+20AC.
					if (ch >= 0x80) {
						if (ch == 0x80) {
							ch = 0x20ac;
						} else if (!(ch == 0xff)) {
							final char ch2 = (char) (0xff & parser_inBuff[k++]);
							if ((ch2 >= 0x40) && (ch2 <= 0xfe)) {
								ch = AlCodeConvert.get936Char((char) ch, ch2);
							} else {
								ch = 0;
							}
						} else {
							ch = 0;
						}
					}
				} else if (use_cp == 949) {
					// Same scheme with the 949 table; here 0x80 gives 0 and the valid trail range
					// starts at 0x41.
					if (ch >= 0x80) {
						if (ch == 0x80) {
							ch = 0;
						} else if (!(ch == 0xff)) {
							final char ch2 = (char) (0xff & parser_inBuff[k++]);
							if ((ch2 >= 0x41) && (ch2 <= 0xfe)) {
								ch = AlCodeConvert.get949Char((char) ch, ch2);
							} else {
								ch = 0;
							}
						} else {
							ch = 0;
						}
					}
				} else if (use_cp == 932) {
					// Bytes 0xA1..0xDF are single-byte half-width katakana: adding 0xFEC0 maps
					// 0xA1 to U+FF61 and 0xDF to U+FF9F. Other leads above 0x80, except
					// 0xFD..0xFF, take a trail in 0x40..0xFC, and a byte of exactly 0x80 passes
					// through unchanged.
					if (ch > 0x80) {
						if (!(ch == 0x80 ||
								ch == 0xFD || ch == 0xFE || ch == 0xff)) {
							if (!(ch >= 0xa1 && ch <= 0xdf)) {
								final char ch2 = (char) (0xff & parser_inBuff[k++]);
								if ((ch2 >= 0x40) && (ch2 <= 0xfc)) {
									ch = AlCodeConvert.get932Char((char) ch, ch2);
								} else {
									ch = 0;
								}
							} else {
								ch = 0xfec0 + ch;
							}
						} else {
							ch = 0;
						}
					}
				} else if (use_cp == 1200) {
					// UTF-16 little endian: the second byte is the high half.
					ch = (char) (((char) parser_inBuff[k++] << 8) | (char) ch);
				} else if (use_cp == 1201) {
					// UTF-16 big endian: the first byte is the high half.
					final int ch2 = (char) (0xff & parser_inBuff[k++]);
					ch = (char) (((char) (ch << 8)) | ch2);
				} else {
					if (ch >= 0x80) {
						// Single-byte code page: code_page_data is indexed by the byte minus 0x80.
						ch = code_page_data[ch - 0x80];
					}
				}
				// 'continue' processes the current char again in the new state
				while (true) {

					switch (state_parser) {
						case STATE_XML_TEXT:
							// Updated on every char seen in text state.
							start_position_par = start_position;

							// Fast path for chars above '<'; chars in U+E400..U+E7FF are dropped.
							if (ch > 0x3c) {
								if ((ch & 0xfc00) != 0xe400) {
									doTextChar0((char) ch);
								}
								break;
							}

							if (ch == 0x3c) {
								state_parser = STATE_XML_STAG;
								resetTAGCRC();
								break;
							}
							if (ch == '&') {
								// Adding keeps base state 0 inside the entity state, so the entity
								// cases can tell text from an attribute value.
								state_parser += STATE_XML_ENTITY_ADDSTART;
								str_entity.setLength(0);
								str_entity.append('&');
								break;
							}

							// Control chars other than newline and tab are dropped, so a CR from a
							// CRLF pair is removed.
							if (ch < 0x20) {
								if ((ch == 0x0a) || (ch == 0x09)) doTextChar0((char) ch);
								break;
							}

							doTextChar0((char) ch);
							break;

						case STATE_XML_STAG:
							if (AlSymbols.isLetter((char) ch)) {
								state_parser = STATE_XML_TAG;
								xml_tag = ch + 31 * xml_tag;
								break;
							}

							// A '/' right after '<' marks a closing tag; a second one turns the
							// tag into an error.
							if (ch == '/') {
								if (xml_tag_closed) {
									state_parser = STATE_XML_TAG_ERROR;
								}
								xml_tag_closed = true;
								xml_atrcount = 0;
								break;
							}

							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;
								break;
							}

							// '?' is skipped, so <?xml hashes as plain xml and reaches prepareTAG
							// with 118807.
							if (ch == '?') {
								break;
							}

							if (ch == '!') {
								state_parser = STATE_XML_TEST;
								break;
							}

							if (AlSymbols.isSpace((char) ch)) {
								break;
							}

							state_parser = STATE_XML_TAG_ERROR;

							break;
						case STATE_XML_TAG:
							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;

								prepareTAG();
								break;
							}

							// Whitespace after the name leads into the attribute list.
							if (AlSymbols.isSpace((char) ch)) {
								state_parser = STATE_XML_ETAG;
								break;
							}

							if ((ch == 0x3c) || (ch == '&')) {
								state_parser = STATE_XML_TAG_ERROR;
								break;
							}

							// Both '?' and '/' wait in ETAG2 for the closing '>'. A '/' also marks
							// an empty element, unless the tag is already a closing one.
							if (ch == '?') {
								state_parser = STATE_XML_ETAG2;
								break;
							}

							if (ch == '/') {
								state_parser = STATE_XML_ETAG2;

								if (xml_tag_closed) {
									state_parser = STATE_XML_TAG_ERROR;
								}
								xml_tag_ended = true;
								break;
							}
							if (ch == ':') {
								// A namespace prefix is discarded: parser_position is set to the
								// byte after the colon, and if getConvertChar gives a letter
								// there, the hash restarts, so a:b ends with the hash of b.
								parser_position = DWCbegin + k;
								if (AlSymbols.isLetter(getConvertChar())) {
									xml_tag = 0;
								} else {
									state_parser = STATE_XML_TAG_ERROR;
								}
								break;
							}

							// Names may hold letters, digits, '-' and '_'; anything else makes the
							// tag an error.
							if (!AlSymbols.isLetterOrDigit((char) ch) && ch != '-' && ch != '_') {
								state_parser = STATE_XML_TAG_ERROR;
								break;
							}
							xml_tag = ch + 31 * xml_tag;

							break;

						// Everything up to the next '>' is ignored, and prepareTAG is not called
						// for the bad tag.
						case STATE_XML_TAG_ERROR:

							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;
							}
							break;

						// Between attributes: a letter starts a new name hash, while spaces and
						// '?' are skipped and '/' waits for '>'.
						case STATE_XML_ETAG:
							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;

								prepareTAG();
								break;
							}
							if (ch == '/') {
								state_parser = STATE_XML_ETAG2;
								if (xml_tag_closed) {
									state_parser = STATE_XML_TAG_ERROR;
								}
								xml_tag_ended = true;
								break;
							}

							if (AlSymbols.isLetter((char) ch)) {
								xml_atrname = 0;
								xml_atrname = ch + 31 * xml_atrname;
								state_parser = STATE_XML_ATTRIBUTE_NAME;
								break;
							}

							if (AlSymbols.isSpace((char) ch)) {
								break;
							}

							if (ch == '?') {
								break;
							}

							state_parser = STATE_XML_TAG_ERROR;
							break;

						case STATE_XML_ETAG2:
							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;

								prepareTAG();
								break;
							}
							break;

						// After <!, a '-' may open a comment and a '[' may open CDATA. Any other
						// visible char adds '!' and itself to the hash, so <!DOCTYPE hashes as
						// !DOCTYPE.
						case STATE_XML_TEST:
							if (ch == 0x3c) {
								state_parser = STATE_XML_TAG_ERROR;
								break;
							}

							if (ch == 0x2d) {
								state_parser = STATE_XML_TEST_COMMENT;
								break;
							}

							if (ch == 0x5b) {
								state_parser = STATE_XML_TEST_CDATA;
								break;
							}
							if ((ch == 10) || (ch == 9) || (ch == 32)) {
								xml_tag = ch + 31 * xml_tag;
								state_parser = STATE_XML_ETAG;
								break;
							}

							if (ch <= 32) break;

							xml_tag = '!' + 31 * xml_tag;
							xml_tag = ch + 31 * xml_tag;
							state_parser = STATE_XML_TAG;
							break;

						// After <![ only the 'C' is checked; the CDATA state passes over the rest
						// of the marker as content.
						case STATE_XML_TEST_CDATA:// [
							if (ch == 0x3c) {
								state_parser = STATE_XML_ETAG2;
								break;
							}

							if (ch == 'C') {
								state_parser = STATE_XML_CDATA;
								break;
							}

							if (AlSymbols.isSpace((char) ch)) {
								xml_tag = 0x21 + 31 * xml_tag; // '!'
								state_parser = STATE_XML_ETAG;
								break;
							}

							if (ch <= 32) break;

							xml_tag = '!' + 31 * xml_tag;
							xml_tag = '-' + 31 * xml_tag;
							xml_tag = ch + 31 * xml_tag;
							state_parser = STATE_XML_TAG;
							break;

						// CDATA content is not sent to the text output; only ']' is watched.
						case STATE_XML_CDATA: //]
							if (ch == 0x5d) {
								state_parser = STATE_XML_ECDATA1;
							}

							break;
						// After one ']': a second one moves on, whitespace goes back to CDATA, and
						// other chars keep this state.
						case STATE_XML_ECDATA1:// ]
							if (ch == 0x5d) {
								state_parser = STATE_XML_ECDATA2;
								break;
							}

							if (AlSymbols.isSpace((char) ch)) {
								state_parser = STATE_XML_CDATA;
							}
							break;
						// After ']]': '>' ends the section, while extra ']' chars keep waiting, so
						// ]]]> also ends it.
						case STATE_XML_ECDATA2://  >
							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;
								break;
							}

							if (ch == 0x5d) {
								break; //still state
							}

							if (AlSymbols.isSpace((char) ch)) {
								state_parser = STATE_XML_CDATA;
							}
							break;

						// After <!-, a second '-' opens a comment. A visible char instead folds
						// '!', '-' and itself into the tag hash and goes on reading a name.
						case STATE_XML_TEST_COMMENT: //-
							if (ch == 0x3c) {
								state_parser = STATE_XML_ETAG2;
								break;
							}

							if (ch == 0x2d) {
								state_parser = STATE_XML_COMMENT;
								break;
							}

							if (AlSymbols.isSpace((char) ch)) {
								xml_tag = 0x21 + 31 * xml_tag; // '!'
								state_parser = STATE_XML_ETAG;
								break;
							}

							if (ch > 32) {
								xml_tag = ch + 31 * (0x2d + 31 * (0x21 + 31 * xml_tag));
								state_parser = STATE_XML_TAG;
							}
							break;
						// Comment text is discarded up to the '-->' sequence; ECOMMENT2 stays put
						// on more dashes, so '--->' also closes it.
						case STATE_XML_COMMENT: //-
							if (ch == 0x2d) {
								state_parser = STATE_XML_ECOMMENT1;
							}
							break;

						case STATE_XML_ECOMMENT1: //-
							if (ch == 0x2d) {
								state_parser = STATE_XML_ECOMMENT2;
								break;
							}
							state_parser = STATE_XML_COMMENT;
							break;

						case STATE_XML_ECOMMENT2: //>
							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;
								break;
							}

							if (ch == 0x2d) break;

							state_parser = STATE_XML_COMMENT;
							break;

						// Same name rules as tags, including prefix removal on ':'; '=' or
						// whitespace ends the name.
						case STATE_XML_ATTRIBUTE_NAME:
							if (ch == '=' || AlSymbols.isSpace((char) ch)) {
								state_parser = STATE_XML_ATTRIBUTE_ENAME;
								break;
							}

							if (ch == 0x3c || ch == 0x3e || ch == 0x26 || ch == 0x2f) {
								state_parser = STATE_XML_TAG_ERROR;
								break;
							}

							if (ch == ':') {
								parser_position = DWCbegin + k;
								if (AlSymbols.isLetter(getConvertChar())) {
									xml_atrname = 0;
								} else {
									state_parser = STATE_XML_TAG_ERROR;
								}
								break;
							}

							if (!AlSymbols.isLetterOrDigit((char) ch) && ch != '-' && ch != '_') {
								state_parser = STATE_XML_TAG_ERROR;
								break;
							}

							xml_atrname = ch + 31 * xml_atrname;
							break;

						// Skips '=' and whitespace until a quote opens the value; any other char
						// makes the tag an error.
						case STATE_XML_ATTRIBUTE_ENAME:
							if (ch == 0x27) {
								state_parser = STATE_XML_ATTRIBUTE_VALUE1;
								xml_atrval.setLength(0);
								break;
							}

							if (ch == 0x22) {
								state_parser = STATE_XML_ATTRIBUTE_VALUE2;
								xml_atrval.setLength(0);
								break;
							}

							if (ch == '=' || AlSymbols.isSpace((char) ch)) {
								break; //still
							}

							state_parser = STATE_XML_TAG_ERROR;
							break;

						case STATE_XML_ATTRIBUTE_VALUE1:
						case STATE_XML_ATTRIBUTE_VALUE2:
							// A '>' inside the value ends the tag at once: the value is dropped
							// and prepareTAG is not called.
							if (ch == 0x3e) {
								state_parser = STATE_XML_TEXT;
								break;
							}

							// Only the quote that opened the value closes it, so the other kind
							// may appear inside.
							if ((ch == 0x27) && (state_parser == STATE_XML_ATTRIBUTE_VALUE1)) {
								doAddAtributeValue();

								state_parser = STATE_XML_ETAG;

								break;
							}
							if ((ch == 0x22) && (state_parser == STATE_XML_ATTRIBUTE_VALUE2)) {
								doAddAtributeValue();

								state_parser = STATE_XML_ETAG;

								break;
							}

							// The entity state is added to 256 or 512, keeping the quote kind for
							// the return.
							if (ch == 0x26) {
								state_parser += STATE_XML_ENTITY_ADDSTART;
								str_entity.setLength(0);
								str_entity.append('&');
								break;
							}

							// Each whitespace char is stored as one space. The 512 limit applies
							// to plain chars and spaces, but entity text is appended without it.
							if (AlSymbols.isSpace((char) ch)) {
								if (xml_atrval.length() < 512) {
									xml_atrval.append(' ');
								}
								break;
							}

							if (ch < 0x20) {
								break;
							}

							if (xml_atrval.length() < 512) xml_atrval.append((char) ch);
							break;

						// Entity start in text: a letter moves to the named state. Any other char
						// emits a literal '&' and is processed again as text.
						case STATE_XML_ENTITY_ADDSTART:
							if (ch == '#') {
								str_entity.append((char) ch);
								state_parser += STATE_XML_ENTITY_ADDDEF;
								break;
							}
							if (AlSymbols.isLetter((char) ch) && ch > 32 && ch < 128) {
								str_entity.append((char) ch);
								state_parser += STATE_XML_ENTITY_ADDSTART;
								break;
							}

							state_parser = STATE_XML_TEXT;
							doTextChar0('&');
							continue;
						// Same inside a value; on failure, the state drops back to the
						// quoted-value state and '&' goes into the value.
						case STATE_XML_ENTITY_ADDSTART + 0x100:
						case STATE_XML_ENTITY_ADDSTART + 0x200:
							if (ch == '#') {
								str_entity.append((char) ch);
								state_parser += STATE_XML_ENTITY_ADDDEF;
								break;
							}
							if (AlSymbols.isLetter((char) ch) && ch > 32 && ch < 128) {
								str_entity.append((char) ch);
								state_parser += STATE_XML_ENTITY_ADDSTART;
								break;
							}

							state_parser -= STATE_XML_ENTITY_ADDSTART;
							xml_atrval.append('&');
							continue;
						// Named entity in text: "&amp" is looked up without its '&' in
						// AlSymbols.entityMap. A hit emits its char and a miss hands the raw text
						// to addTextFromTag. Unless a hit ended on ';', the ending char is
						// processed again as text.
						case STATE_XML_ENTITY_ADDDEF:
							if (AlSymbols.isLetter((char) ch) && ch > 32 && ch < 128) {
								str_entity.append((char) ch);
								break;
							}

							state_parser = STATE_XML_TEXT;

							Character t;

							t = AlSymbols.entityMap.get(str_entity.substring(1));
							if (t != null) {
								doTextChar0(t.charValue());
								if (ch == ';') break;
							} else {
								addTextFromTag(str_entity.toString());
							}
							continue;
						// In a value, the lookup happens only when ';' ends the name. Otherwise,
						// or on a miss, the raw entity text goes into the value and the ending
						// char is processed again.
						case STATE_XML_ENTITY_ADDDEF + 0x100:
						case STATE_XML_ENTITY_ADDDEF + 0x200:
							if (AlSymbols.isLetter((char) ch) && ch > 32 && ch < 128) {
								str_entity.append((char) ch);
								break;
							}

							state_parser -= STATE_XML_ENTITY_ADDDEF;

							if (ch == ';') {
								t = AlSymbols.entityMap.get(str_entity.substring(1));
								if (t != null) {
									xml_atrval.append(t.charValue());
									break;
								}
							}
							xml_atrval.append(str_entity.toString());
							continue;
						// After &#, 'x' leads to the hex state and a digit to the decimal state.
						// Anything else emits "&#" as text and processes the char again.
						case STATE_XML_ENTITY_ADDNUM0:
							if (ch == 'x') {
								state_parser += STATE_XML_ENTITY_ADDDEF;
								str_entity.append((char) ch);
								break;
							}
							if (AlSymbols.isDecDigit((char) ch)) {
								str_entity.append((char) ch);
								state_parser += STATE_XML_ENTITY_ADDSTART;
								break;
							}

							state_parser = STATE_XML_TEXT;
							addTextFromTag(str_entity.toString());
							continue;
						case STATE_XML_ENTITY_ADDNUM0 + 0x100:
						case STATE_XML_ENTITY_ADDNUM0 + 0x200:
							if (ch == 'x') {
								state_parser += STATE_XML_ENTITY_ADDDEF;
								str_entity.append((char) ch);
								break;
							}
							if (AlSymbols.isDecDigit((char) ch)) {
								str_entity.append((char) ch);
								state_parser += STATE_XML_ENTITY_ADDSTART;
								break;
							}

							// Subtracting ADDNUM0 returns to 256 or 512.
							state_parser -= STATE_XML_ENTITY_ADDNUM0;

							xml_atrval.append(str_entity.toString());
							continue;
						// Decimal: substring(2) skips "&#", so &#65; parses 65 and emits 'A'. A
						// number too long for an int throws, and the raw text is kept instead. A
						// ';' ending is swallowed; any other ending char is processed again.
						case STATE_XML_ENTITY_ADDNUM1:
							if (AlSymbols.isDecDigit((char) ch)) {
								str_entity.append((char) ch);
								break;
							}

							state_parser = STATE_XML_TEXT;
							try {
								doTextChar0((char) Integer.parseInt(str_entity.substring(2), 10));
							} catch (NumberFormatException e) {
								addTextFromTag(str_entity.toString());
							}
							if (ch == ';') break;
							continue;

						case STATE_XML_ENTITY_ADDNUM1 + 0x100:
						case STATE_XML_ENTITY_ADDNUM1 + 0x200:
							if (AlSymbols.isDecDigit((char) ch)) {
								str_entity.append((char) ch);
								break;
							}

							state_parser -= STATE_XML_ENTITY_ADDNUM1;
							try {
								xml_atrval.append((char) Integer.parseInt(str_entity.substring(2), 10));
							} catch (NumberFormatException e) {
								xml_atrval.append(str_entity.toString());
							}
							if (ch == ';') break;
							continue;
						// Hex: substring(3) skips "&#x", so &#x41; emits 'A'. For "&#x" with no
						// digits, parseInt fails and the raw text is emitted.
						case STATE_XML_ENTITY_ADDNUMHEX:
							if (AlSymbols.isHEXDigit((char) ch)) {
								str_entity.append((char) ch);
								break;
							}

							state_parser = STATE_XML_TEXT;
							try {
								doTextChar0((char) Integer.parseInt(str_entity.substring(3), 16));
							} catch (NumberFormatException e) {
								addTextFromTag(str_entity.toString());
							}

							if (ch == ';') break;
							continue;
						case STATE_XML_ENTITY_ADDNUMHEX + 0x100:
						case STATE_XML_ENTITY_ADDNUMHEX + 0x200:
							if (AlSymbols.isHEXDigit((char) ch)) {
								str_entity.append((char) ch);
								break;
							}

							state_parser -= STATE_XML_ENTITY_ADDNUMHEX;
							try {
								xml_atrval.append((char) Integer.parseInt(str_entity.substring(3), 16));
							} catch (NumberFormatException e) {
								xml_atrval.append(str_entity.toString());
							}

							if (ch == ';') break;
							continue;

						// Skip state: waits for '<' to start a tag. Any other char triggers a raw
						// byte scan to the next 0x3C byte, so the bytes between are not decoded;
						// for 1200 and 1201 it steps two bytes at a time and tests the low-order
						// byte.
						case STATE_XML_SKIP:
							if (ch == 0x3c) {
								state_parser = STATE_XML_STAG;
								resetTAGCRC();
								break;
							}
							// stop on the '<' so that it is read again
							if (use_cp == 0x4b0) {
								while ((k < DWCreaded) && ((char) parser_inBuff[k] != 0x3c)) {
									k += 2;
								}
							} else if (use_cp == 0x4b1) {
								while ((k < DWCreaded) && ((char) parser_inBuff[k + 1] != 0x3c)) {
									k += 2;
								}
							} else {
								while ((k < DWCreaded) && ((char) parser_inBuff[k] != 0x3c)) {
									k++;
								}
							}
							break;
						// With full_scan off, reaching this state ends Parser at once and later
						// bytes are not read; otherwise scanning goes on in text state.
						case STATE_XML_ENDSCAN:
							if (!full_scan) {
								Log.e("end fb2 scan", Integer.toString(start_position));
								return;
							}
							state_parser = STATE_XML_TEXT;
							break;

						default:
							continue;
					}
					// Normal exit once a case has consumed the char; the next byte is then
					// decoded.
					break;
				}
			}

			// Advances by the bytes actually used, which can exceed DWCreaded when a multibyte
			// char straddles the window end.
			DWCbegin += k;
		}

	}

	/**
	 * One stored attribute: aName is the name hash and aValue a buffer reused across tags.
	 */
	public class UXMLTag {
		public int aName = 0;
		public StringBuilder aValue = new StringBuilder(512);
	}

}
