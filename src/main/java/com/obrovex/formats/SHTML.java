/*
 * Scans an HTML byte stream in 64 KB chunks, decodes each character for the code page in use_cp,
 * and drives a character-level state machine held in state_parser. That machine sends body text to
 * doTextChar0, resolves character entities, and skips comments and malformed tags. Tag and
 * attribute names are never kept as strings: each is folded into an int as h * 31 + lower-cased
 * char starting from 0, which for ordinary names equals String.hashCode of the lower-cased name,
 * so tests compare against int constants. resetTAGCRC clears the per-tag state at each '<',
 * doAddAtributeValue stores the values of attributes that isNeedAttribute accepts, and prepareTAG
 * runs when a tag's '>' arrives. A meta tag seen while use_cp is -1 makes read_real_codepage pick
 * the code page from those stored values, and decoding switches from the next character on.
 */
package com.obrovex.formats;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * externPrepareTAG, isNeedAttribute and read_real_codepage are protected and overridable, which
 * lets a subclass act on more tags or keep more attributes without changing the state machine in
 * Parser.
 */
public class SHTML extends AlScan {

    /**
     * Main parser states. All stay below 256, so they never collide with the attribute-value
     * states or with the entity offsets added on top of those.
     */
    private static final int STATE_HTML_TEXT = 0;
    private static final int STATE_HTML_STAG = 1;
    private static final int STATE_HTML_TAG = 2;
    private static final int STATE_HTML_TAG_ERROR = 3;
    private static final int STATE_HTML_ETAG = 4;
    private static final int STATE_HTML_ETAG2 = 5;
    private static final int STATE_HTML_TEST = 6;
    private static final int STATE_HTML_TEST_COMMENT = 7;
    private static final int STATE_HTML_COMMENT = 8;
    private static final int STATE_HTML_ECOMMENT1 = 9;
    private static final int STATE_HTML_ECOMMENT2 = 10;

    /**
     * States for reading an attribute name and for the gap between the name and its value.
     */
    private static final int STATE_HTML_ATTRIBUTE_NAME = 15;
    private static final int STATE_HTML_ATTRIBUTE_ENAME = 16;

    /**
     * Attribute-value states are multiples of 256: single-quoted, double-quoted and unquoted. An
     * entity sub-state is added to them, so the low bits still say which value the entity belongs
     * to, and subtracting the offset returns to it.
     */
    private static final int STATE_HTML_ATTRIBUTE_VALUE1 = 256;
    private static final int STATE_HTML_ATTRIBUTE_VALUE2 = 512;
    private static final int STATE_HTML_ATTRIBUTE_VALUE3 = 768;

    /**
     * Entity sub-states are multiples of 4096 and are reached by adding offsets, not by
     * assignment. From ADDSTART (4096), '#' adds ADDDEF (8192) to give ADDNUM0 (12288), and a
     * letter adds ADDSTART to give ADDDEF. From ADDNUM0, 'x' adds ADDDEF to give ADDNUMHEX
     * (20480), and a digit adds ADDSTART to give ADDNUM1 (16384). Inside a double-quoted value the
     * same steps run from 512, e.g. 512 + 4096 = 4608.
     */
    private static final int STATE_HTML_ENTITY_ADDSTART = 4096;
    private static final int STATE_HTML_ENTITY_ADDDEF = 8192;
    private static final int STATE_HTML_ENTITY_ADDNUM0 = 12288;
    private static final int STATE_HTML_ENTITY_ADDNUM1 = 16384;
    private static final int STATE_HTML_ENTITY_ADDNUMHEX = 20480;

    /**
     * No transition in Parser leads to these two states. When state_parser holds one, SKIP jumps
     * over raw bytes to the next '<' and ENDSCAN ends the scan at once.
     */
    protected static final int STATE_HTML_SKIP = 17;
    protected static final int STATE_HTML_ENDSCAN = 18;

    /**
     * One stored attribute of the current tag: its name hash and its value text.
     * doAddAtributeValue reuses these objects across tags, so aValue is cleared and refilled
     * rather than replaced.
     */
    public class UHTMLTag {
        public int aName = 0;
        public StringBuilder aValue = new StringBuilder(512);
    }

    /**
     * Running hash of the current tag name; 0 after resetTAGCRC. Example: "meta" gives ((109 * 31
     * + 101) * 31 + 116) * 31 + 97 = 3347973, the value prepareTAG tests.
     */
    private int html_tag = 0;
    /**
     * Running hash of the attribute name being read, computed like html_tag; doAddAtributeValue
     * files the value under it.
     */
    private int html_atrname = 0;
    /**
     * Text of the attribute value being read. The value states stop appending plain characters
     * once it holds 512.
     */
    private StringBuilder html_atrval = new StringBuilder(512);

    /**
     * Set when '/' follows '<' directly, marking a closing tag such as </p>; a second '/' before
     * the name sends the parser to the error state.
     */
    protected boolean html_tag_closed = false;
    /**
     * Set by a '/' after the name or the attributes, as in <br/>; a tag already marked closed that
     * ends this way goes to the error state.
     */
    protected boolean html_tag_ended = false;
    /**
     * Number of entries at the front of arrAtr that belong to the current tag. Entries past it are
     * left over from earlier tags and must not be read.
     */
    protected int html_atrcount0 = 0;

    /**
     * Created on the first attribute value that completes. getATTRValue and read_real_codepage
     * read it only while html_atrcount0 > 0, and the count rises only after the list exists.
     */
    protected ArrayList<UHTMLTag> arrAtr;

    public SHTML() {
        ident = 0;
    }

    /**
     * Reads the stream from byte 0 to aFiles.getSize(), decoding one character at a time. Each
     * character then goes through the state switch, more than once when a state hands it on with
     * continue. All parser state lives in fields, so a tag, comment or entity split across two
     * chunks carries on in the next one.
     */
    @Override
    protected void Parser() {
        // Byte offset in the file where the current chunk starts; it advances by the number of
        // bytes actually consumed.
        int parser_cur = 0;
        int size = aFiles.getSize();
        int canbe = 0;
        int fill;

        while (parser_cur < size) {
            // A full chunk asks for 0x10002 bytes but counts 2 fewer than it gets, so a multi-byte
            // character starting near the end can read its trail bytes from the spare ones. The
            // last chunk asks for the remaining fill bytes plus 2 and clamps canbe to fill, so no
            // character starts past the end of the file. Example: size 70000 gives a first chunk
            // of 65536 bytes, then fill = 4464.
            if (parser_cur + 0x10000 > size) {
                fill = size - parser_cur;
                canbe = aFiles.getByteBuffer(parser_cur, parser_inBuff, fill + 2);
                if (canbe > fill)
                    canbe = fill;
            } else
                canbe = aFiles.getByteBuffer(parser_cur, parser_inBuff, 0x10002) - 2;

            // Offset inside parser_inBuff. Decoding advances it by 1 to 3 bytes per character, so
            // it can end past canbe when the last character's trail bytes lie in the spare bytes.
            int i = 0;
            scan:
            while (i < canbe) {
                // Byte offset of the first byte of the character about to be decoded; resetTAGCRC
                // and the TEXT state copy it as the start of a tag or of text.
                start_position = parser_cur + i;
                int channel = parser_inBuff[i++] & 0xff;
                int ch = 0;

                // use_cp holds Windows code page numbers: 65001 is UTF-8, 1200 UTF-16
                // little-endian and 1201 UTF-16 big-endian, while the double-byte pages go through
                // AlCodeConvert. Invalid double-byte sequences decode to 0, which the TEXT state
                // drops as a control character.
                switch (use_cp) {
                    case 65001:
                        ch = channel;

                        // Any byte with bit 7 set is taken as a lead byte, and bit 5 picks three
                        // bytes over two. Example, € = E2 82 AC: (0xE2 & 31) << 6 = 128, + 0x02 =
                        // 130, << 6 = 8320, + 0x2C = 8364 = 0x20AC.
                        if ((ch & 128) != 0) {
                            if ((ch & 32) != 0) {
                                ch = (ch & 31) << 6;
                                ch += parser_inBuff[i++] & 0x3f;
                                ch <<= 6;
                                ch = (char) (ch + (parser_inBuff[i++] & 0x3f));
                            } else {
                                // Two-byte form, e.g. é = C3 A9: (0xC3 & 31) << 6 = 192, + 0x29 =
                                // 233 = 0xE9.
                                ch = (ch & 31) << 6;
                                ch += parser_inBuff[i++] & 0x3f;
                            }
                        }
                        break;
                    // Low byte comes first; masking with 0xffff removes the sign extension of a
                    // byte above 0x7F. Example: 3C 00 gives '<'.
                    case 1200:
                        ch = (channel) | ((parser_inBuff[i++] << 8) & 0xffff);
                        break;
                    // High byte comes first, so 00 3C gives '<'; the second byte is masked to stay
                    // unsigned.
                    case 1201:
                        ch = (channel << 8) | (parser_inBuff[i++] & 0xff);
                        break;
                    // Bytes below 128 are ASCII, 0x80 is the euro sign and 0xFF yields 0. Any
                    // other byte is a lead byte whose trail, valid from 0x40 to 0xFE, is looked
                    // up.
                    case 936:
                        if (channel < 128)
                            ch = channel;
                        else if (channel == 128)
                            ch = 0x20ac;
                        else if (channel == 255)
                            ch = 0;
                        else {
                            // The trail byte is consumed even when out of range, so a bad pair
                            // yields one 0 character rather than re-reading the trail as a new
                            // character.
                            int trail = parser_inBuff[i++] & 0xff;
                            if (trail >= 0x40 && trail <= 0xfe) {
                                ch = AlCodeConvert.get936Char((char) channel, (char) trail);
                            } else {
                                ch = 0;
                            }
                        }
                        break;
                    // Single bytes 0xA1 to 0xDF map to U+FF61 to U+FF9F by adding 0xFEC0 (0xA1 +
                    // 0xFEC0 = 0xFF61). Bytes 253 to 255 yield 0, and other high bytes lead a pair
                    // with a trail from 0x40 to 0xFC.
                    case 932:
                        if (channel <= 128)
                            ch = channel;
                        else if (channel == 0x80)
                            ch = 0;
                        else if (channel == 253 || channel == 254 || channel == 255)
                            ch = 0;
                        else if (channel >= 0xa1 && channel <= 0xdf)
                            ch = channel + 0xfec0;
                        else {
                            int trail = parser_inBuff[i++] & 0xff;
                            if (trail >= 0x40 && trail <= 0xfc) {
                                ch = AlCodeConvert.get932Char((char) channel, (char) trail);
                            } else {
                                ch = 0;
                            }
                        }
                        break;
                    // Same scheme as 936 without the euro case: 0x80 and 0xFF yield 0, and the
                    // trail range is 0x41 to 0xFE.
                    case 949:
                        if (channel < 0x80)
                            ch = channel;
                        else if (channel == 0x80)
                            ch = 0;
                        else if (channel == 0xff)
                            ch = 0;
                        else {
                            int trail = parser_inBuff[i++] & 0xff;
                            if (trail >= 0x41 && trail <= 0xfe) {
                                ch = AlCodeConvert.get949Char((char) channel, (char) trail);
                            } else {
                                ch = 0;
                            }
                        }
                        break;
                    // Same scheme again, with trail bytes from 0x40 to 0xFE.
                    case 950:
                        if (channel < 0x80)
                            ch = channel;
                        else if (channel == 0x80)
                            ch = 0;
                        else if (channel == 0xff)
                            ch = 0;
                        else {
                            int trail = parser_inBuff[i++] & 0xff;
                            if (trail >= 0x40 && trail <= 0xfe) {
                                ch = AlCodeConvert.get950Char((char) channel, (char) trail);
                            } else {
                                ch = 0;
                            }
                        }
                        break;
                    // Single-byte pages: bytes 0x80 to 0xFF index code_page_data from 0, so byte
                    // 0x80 reads entry 0.
                    default:
                        ch = channel;

                        if (ch >= 0x80) ch = code_page_data[ch - 0x80];

                        break;
                }

                // "continue" feeds the same char to the new state, "break" moves to the next char
                while (true) {
                    // Entity states are sums (see the constants), so a label such as
                    // STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE1 names one combined
                    // value.
                    switch (state_parser) {
                        // Body text. Characters reach doTextChar0 one by one; only '<' and '&'
                        // change state.
                        case STATE_HTML_TEXT: {
                            // Set for every character handled in TEXT, including the '<' that ends
                            // the text, so afterwards it holds that '<''s offset.
                            start_position_par = start_position;

                            if (ch > '<') {
                                // characters in U+E400..U+E7FF are dropped
                                if ((ch & 0xfc00) == 0xe400)
                                    break;

                                doTextChar0((char)ch);
                            } else if (ch == '<') {
                                state_parser = STATE_HTML_STAG;

                                resetTAGCRC();
                            } else if (ch == '&') {
                                // TEXT is 0, so this lands on STATE_HTML_ENTITY_ADDSTART.
                                // str_entity collects the raw entity text, starting with '&',
                                // either for lookup or for output if it turns out not to be an
                                // entity.
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else if (ch < 0x20) {
                                if (ch == 0x0a || ch == 0x09 || ch >= 0x20) {
                                    doTextChar0((char)ch);
                                }
                            } else {
                                doTextChar0((char)ch);
                            }
                        }
                        break;

                        // Just after '<'. Whitespace is skipped and '?' is ignored, so in <?xml
                        // version="1.0"?> the name xml is hashed as an ordinary tag, ETAG lets the
                        // trailing '?' pass, and prepareTAG sees tag xml.
                        case STATE_HTML_STAG: {
                            if (AlSymbols.isLetter((char)ch)) {
                                state_parser = STATE_HTML_TAG;
                                // Starts the name hash. html_tag is 0 here, so <p gives 'p' = 112.
                                html_tag = html_tag * 31 + (char)Character.toLowerCase(ch);
                            } else if (ch == '/') {
                                if (html_tag_closed)
                                    state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_closed = true;
                                html_atrcount0 = 0;
                            } else if (ch == '>') {
                                // An empty <> returns to text without calling prepareTAG.
                                state_parser = STATE_HTML_TEXT;
                            } else if (ch == '?') {
                                // processing instruction, e.g. <?xml ... ?>
                            } else if (ch == '!') {
                                // After '<!', the next character tells a comment apart from a
                                // declaration such as DOCTYPE.
                                state_parser = STATE_HTML_TEST;
                            } else if (!AlSymbols.isSpace((char)ch)) {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                        }
                        break;

                        // After "<!". The first character after '!' is hashed without
                        // lower-casing, while TAG lower-cases the rest, so <!DOCTYPE and <!doctype
                        // give different hashes.
                        case STATE_HTML_TEST: {
                            if (ch == '<')
                                state_parser = STATE_HTML_TAG_ERROR;
                            else if (ch == '-')
                                state_parser = STATE_HTML_TEST_COMMENT;
                            else if (ch == ' ' || ch == '\t' || ch == '\n') {
                                // html_tag is still 0, so "<! " hashes to 32, and what follows is
                                // read as attributes.
                                html_tag = html_tag * 31 + ch;
                                state_parser = STATE_HTML_ETAG;
                            } else if (ch > ' ') {
                                state_parser = STATE_HTML_TAG;
                                html_tag = html_tag * 31 + '!';
                                html_tag = html_tag * 31 + ch;
                            }
                        }
                        break;

                        // After "<!-". A second '-' opens a comment; anything else is treated as a
                        // declaration name starting with "!-".
                        case STATE_HTML_TEST_COMMENT: {
                            // '<' here waits in ETAG2 for the next '>', which calls prepareTAG
                            // with html_tag still 0.
                            if (ch == '<')
                                state_parser =STATE_HTML_ETAG2;
                            else if (ch == '-')
                                state_parser = STATE_HTML_COMMENT;
                            else if (AlSymbols.isSpace((char)ch)) {
                                html_tag = html_tag * 31 + '!';
                                state_parser = STATE_HTML_ETAG;
                            } else if (ch > ' ') {
                                state_parser = STATE_HTML_TAG;
                                html_tag = html_tag * 31 + '!';
                                html_tag = html_tag * 31 + '-';
                                html_tag = html_tag * 31 + ch;
                            }
                        }
                        break;

                        // Inside the tag name. '>' completes the tag, whitespace moves to the
                        // attribute area, and '?' or '/' wait in ETAG2 for '>'.
                        case STATE_HTML_TAG: {
                            if (ch == '>') {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (AlSymbols.isSpace((char)ch)) {
                                state_parser = STATE_HTML_ETAG;
                            } else if (ch == '<' || ch == '&') {
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if (ch == '?') {
                                state_parser = STATE_HTML_ETAG2;
                            } else if (ch == '/') {
                                // Self-closing end such as <br/>. A tag that began with "</" may
                                // not also end this way and goes to the error state instead.
                                state_parser = STATE_HTML_ETAG2;
                                if (html_tag_closed)
                                    state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_ended = true;
                            } else if (ch == ':') {
                                // Namespace prefix. If getConvertChar, called with parser_position
                                // just past ':', returns a letter, the hash restarts at 0, so
                                // x:svg hashes the same as svg.
                                parser_position = parser_cur + i;
                                if (AlSymbols.isLetter(getConvertChar())) {
                                    html_tag = 0;
                                } else
                                    state_parser = STATE_HTML_TAG_ERROR;
                            } else if (AlSymbols.isLetterOrDigit((char)ch) || ch == '-' || ch == '_' ) {
                                html_tag = html_tag * 31 + (char)Character.toLowerCase(ch);
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                        }
                        break;

                        // Malformed tag: everything up to the next '>' is dropped, and prepareTAG
                        // is not called for it.
                        case STATE_HTML_TAG_ERROR: {
                            if (ch == '>')
                                state_parser = STATE_HTML_TEXT;
                        }
                        break;

                        // Comment body. It looks for "-->" through ECOMMENT1 and ECOMMENT2;
                        // comments never reach prepareTAG.
                        case STATE_HTML_COMMENT: {
                            if (ch == '-')
                                state_parser = STATE_HTML_ECOMMENT1;
                        }
                        break;

                        case STATE_HTML_ECOMMENT1: {
                            if (ch == '-')
                                state_parser = STATE_HTML_ECOMMENT2;
                            else
                                state_parser = STATE_HTML_COMMENT;
                        }
                        break;

                        // After "--", extra '-' characters keep this state, so "--->" also closes
                        // the comment.
                        case STATE_HTML_ECOMMENT2: {
                            if (ch == '>')
                                state_parser = STATE_HTML_TEXT;
                            else if (ch != '-')
                                state_parser = STATE_HTML_COMMENT;
                        }
                        break;

                        // Between attributes. Whitespace and '?' are skipped, and a letter starts
                        // a new attribute name.
                        case STATE_HTML_ETAG: {
                            if (ch == '>') {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (ch == '/') {
                                state_parser = STATE_HTML_ETAG2;
                                if (html_tag_closed)
                                    state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_ended = true;
                            } else if (AlSymbols.isLetter((char)ch)) {
                                // Attribute names must begin with a letter; the hash restarts from
                                // this first character.
                                html_atrname = 0;
                                html_atrname = html_atrname * 31 + (char)Character.toLowerCase(ch);
                                state_parser = STATE_HTML_ATTRIBUTE_NAME;
                            } else if (!AlSymbols.isSpace((char)ch) && ch != '?') {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                        }
                        break;

                        // Waits for '>' after '/' or '?', ignoring anything in between, then
                        // completes the tag.
                        case STATE_HTML_ETAG2: {
                            if (ch == '>') {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            }
                        }
                        break;

                        // Reading an attribute name. '=' or whitespace ends it, and ':' restarts
                        // the hash as it does for a tag namespace.
                        case STATE_HTML_ATTRIBUTE_NAME: {
                            if (ch == '=' || (AlSymbols.isSpace((char)ch))) {
                                state_parser = STATE_HTML_ATTRIBUTE_ENAME;
                            } else if (ch == '>') {
                                // An attribute with no value, as in <td nowrap>, is not stored;
                                // only the tag completes.
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (ch == '<' || ch == '&' || ch == '/') {
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if (ch == ':') {
                                parser_position = parser_cur + i;
                                if (AlSymbols.isLetter(getConvertChar())) {
                                    html_atrname = 0;
                                } else
                                    state_parser = STATE_HTML_TAG_ERROR;
                            } else if (AlSymbols.isLetterOrDigit((char)ch) || ch == '-' || ch == '_' ) {
                                html_atrname = html_atrname * 31 + (char)Character.toLowerCase(ch);
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                        }
                        break;

                        // Between an attribute name and its value. A quote picks a quoted-value
                        // state, and the value buffer is cleared at each start.
                        case STATE_HTML_ATTRIBUTE_ENAME: {
                            if (ch == '\'') {
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE1;
                                html_atrval.setLength(0);
                            } else if (ch == '"') {
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE2;
                                html_atrval.setLength(0);
                            } else if (ch == '=' || AlSymbols.isSpace((char)ch)) {
                                // still waiting for the value
                            } else if (AlSymbols.isLetterOrDigit((char)ch) || AlSymbols.isPunctuation((char)ch)) {
                                // Unquoted value, ended later by whitespace, ';' or '>'.
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE3;
                                html_atrval.setLength(0);
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }

                        }
                        break;

                        // Quoted value. The state number tells which quote closes it, so the other
                        // kind of quote is kept as text.
                        case STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ATTRIBUTE_VALUE2: {
                            // A '>' inside a quoted value ends the tag at once; the value is not
                            // stored and prepareTAG is not called.
                            if (ch == '>') {
                                state_parser = STATE_HTML_TEXT;
                            } else if (ch == '\'' && state_parser == STATE_HTML_ATTRIBUTE_VALUE1) {
                                // Closing quote: the value is filed under html_atrname if
                                // isNeedAttribute accepts it.
                                doAddAtributeValue();

                                state_parser = STATE_HTML_ETAG;
                            } else if (ch == '"' && state_parser == STATE_HTML_ATTRIBUTE_VALUE2) {
                                doAddAtributeValue();

                                state_parser = STATE_HTML_ETAG;
                            } else if (ch == '&') {
                                // Adding the offset keeps the value state in the low bits, e.g.
                                // 512 + 4096 = 4608 inside "..."; the entity states subtract it
                                // again when they finish.
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else if (AlSymbols.isSpace((char)ch)) {
                                // Each whitespace character becomes one space, and runs are not
                                // collapsed. Plain characters stop being added once the buffer
                                // holds 512.
                                if (html_atrval.length() < 512)
                                    html_atrval.append(' ');
                            } else if (ch >= 0x20) {
                                if (html_atrval.length() < 512)
                                    html_atrval.append((char)ch);
                            }
                        }
                        break;

                        // Unquoted value. '>' both stores the value and completes the tag;
                        // whitespace or ';' stores it and returns to the attribute area.
                        case STATE_HTML_ATTRIBUTE_VALUE3: {
                            if (ch == '>') {
                                doAddAtributeValue();

                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (ch == ';' || (AlSymbols.isSpace((char)ch))) {
                                doAddAtributeValue();

                                state_parser = STATE_HTML_ETAG;
                            } else if (ch == '&') {
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else if (ch >= 0x20) {
                                if (html_atrval.length() < 512)
                                    html_atrval.append((char)ch);
                            }
                        }
                        break;

                        // Just after '&' in text. '#' begins a numeric entity, and an ASCII letter
                        // begins a named one.
                        case STATE_HTML_ENTITY_ADDSTART: {
                            if (ch == '#') {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isLetter((char)ch) && ch > 0x20 && ch < 128) {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                // Not an entity: the '&' goes out as text, and the current
                                // character is handled again in TEXT.
                                state_parser = STATE_HTML_TEXT;
                                doTextChar0('&');

                                continue;
                            }
                        }
                        break;

                        // Same steps inside an attribute value. On failure the '&' is appended to
                        // the value, and subtracting the offset restores the value state.
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE3: {
                            if (ch == '#') {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isLetter((char)ch) && ch > 0x20 && ch < 128) {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDSTART;
                                html_atrval.append('&');
                                continue;
                            }
                        }
                        break;

                        case STATE_HTML_ENTITY_ADDDEF: {
                            // A named entity ends at the first character that is not an ASCII
                            // letter; "&amp;" is looked up as "amp". A ';' terminator is swallowed
                            // when the name is known. Any other terminator, and every unknown
                            // name, which goes out raw via addTextFromTag, is processed again as
                            // text.
                            if (AlSymbols.isLetter((char)ch) && ch > 0x20 && ch < 128) {
                                str_entity.append((char)ch);
                            } else {
                                state_parser = STATE_HTML_TEXT;

                                Character chx = AlSymbols.entityMap.get(str_entity.substring(1));
                                if (chx != null) {
                                    doTextChar0(chx);
                                    if (ch == ';')
                                        break;
                                    continue;
                                }
                                addTextFromTag(str_entity.toString());
                                continue;
                            }
                        }
                        break;

                        // Named entity in a value. Unlike in text, the name is replaced only when
                        // ';' ends it and the map knows it, e.g. "&amp;" appends '&' and drops the
                        // ';'.
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE3: {
                            if (AlSymbols.isLetter((char)ch) && ch > 0x20 && ch < 128)
                                str_entity.append((char)ch);
                            else {
                                state_parser -= STATE_HTML_ENTITY_ADDDEF;

                                // Without ';', as in "&amp ", or for an unknown name, the raw text
                                // is appended and the terminator is handled again in the value
                                // state.
                                if (ch == ';') {
                                    Character chx = AlSymbols.entityMap.get(str_entity.substring(1));
                                    if (chx != null) {
                                        html_atrval.append(chx);
                                        break;
                                    }
                                }

                                html_atrval.append(str_entity.toString());
                                continue;
                            }
                        }
                        break;

                        // After "&#": only a lower-case 'x' selects hex, and a digit selects
                        // decimal.
                        case STATE_HTML_ENTITY_ADDNUM0: {
                            if (ch == 'x') {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isDecDigit((char)ch)) {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                // No digits: the raw "&#" goes out as text, and this character is
                                // handled again.
                                state_parser = STATE_HTML_TEXT;

                                addTextFromTag(str_entity.toString());
                                continue;
                            }
                        }
                        break;

                        // Same steps inside a value; on failure "&#" is appended raw.
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE3: {
                            if (ch == 'x') {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isDecDigit((char)ch)) {
                                str_entity.append((char)ch);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                state_parser -= STATE_HTML_ENTITY_ADDNUM0;
                                html_atrval.append(str_entity.toString());
                                continue;
                            }
                        }
                        break;

                        // Decimal entity: digits accumulate until any other character ends it.
                        case STATE_HTML_ENTITY_ADDNUM1: {
                            if (AlSymbols.isDecDigit((char)ch))
                                str_entity.append((char)ch);
                            else {
                                state_parser = STATE_HTML_TEXT;
                                // The (char) cast keeps only the low 16 bits, so "&#128512;"
                                // (0x1F600) becomes 0xF600. A digit string too long for an int
                                // throws and is emitted raw.
                                try {
                                    // str_entity holds "&#" plus digits, hence substring(2):
                                    // "&#65;" gives 65, which is 'A'.
                                    doTextChar0((char)Integer.parseInt(str_entity.substring(2), 10));
                                } catch (NumberFormatException e) {
                                    addTextFromTag(str_entity.toString());
                                }
                                // The ';' terminator is consumed whether or not parsing worked;
                                // any other terminator is handled again in TEXT.
                                if (ch == ';')
                                    break;

                                continue;
                            }
                        }
                        break;

                        // Decimal entity inside a value, decoded as in the text case and appended
                        // to html_atrval.
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE3: {
                            if (AlSymbols.isDecDigit((char)ch))
                                str_entity.append((char)ch);
                            else {
                                state_parser -= STATE_HTML_ENTITY_ADDNUM1;

                                try {
                                    char chx = (char)Integer.parseInt(str_entity.substring(2), 10);
                                    html_atrval.append(chx);
                                } catch (NumberFormatException e) {
                                    html_atrval.append(str_entity.toString());
                                }
                                if (ch == ';')
                                    break;

                                continue;
                            }
                        }
                        break;

                        // Hex digits accumulate after "&#x" until a non-hex character ends the
                        // entity.
                        case STATE_HTML_ENTITY_ADDNUMHEX: {
                            if (AlSymbols.isHEXDigit((char)ch))
                                str_entity.append((char)ch);
                            else {
                                state_parser = STATE_HTML_TEXT;
                                try {
                                    // substring(3) skips "&#x": "&#x41;" gives 0x41. With no
                                    // digits, as in "&#x;", parseInt throws and the raw "&#x" is
                                    // emitted, while the ';' is still swallowed.
                                    doTextChar0((char)Integer.parseInt(str_entity.substring(3), 16));
                                } catch (NumberFormatException e) {
                                    addTextFromTag(str_entity.toString());
                                }
                                if (ch == ';')
                                    break;
                                continue;
                            }
                        }
                        break;

                        // Hex entity inside a value; with no digits the raw "&#x" is appended
                        // instead.
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE3: {
                            if (AlSymbols.isHEXDigit((char)ch))
                                str_entity.append((char)ch);
                            else {
                                state_parser -= STATE_HTML_ENTITY_ADDNUMHEX;
                                try {
                                    char chx = (char)Integer.parseInt(str_entity.substring(3), 16);
                                    html_atrval.append(chx);
                                } catch (NumberFormatException e) {
                                    html_atrval.append(str_entity.toString());
                                }
                                if (ch == ';')
                                    break;
                                continue;
                            }
                        }
                        break;

                        // Tag parsing resumes at '<'; until then the bytes are skipped without
                        // decoding.
                        case STATE_HTML_SKIP:
                            if (ch == '<') {
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                                break;
                            }

                            // jump over raw bytes up to the next '<'
                            switch (use_cp) {
                                // UTF-16LE: i points at the low byte of the next character, so
                                // only every second byte is compared with '<'.
                                case 1200:
                                    while (i < canbe && (char) parser_inBuff[i] != '<')
                                        i += 2;
                                    continue scan;

                                // UTF-16BE: the low byte sits at i + 1.
                                case 1201:
                                    while (i < canbe && (char) parser_inBuff[i + 1] != '<')
                                        i += 2;
                                    continue scan;

                                // Byte-wise search; continue scan then decodes the '<' at i
                                // normally, and this state turns it into STAG. If the chunk holds
                                // no '<', i reaches canbe and skipping goes on in the next chunk,
                                // since state_parser is unchanged.
                                default:
                                    while (i < canbe && (char) parser_inBuff[i] != '<')
                                        i++;
                                    continue scan;

                            }

                        // Stops Parser outright: parser_cur is not advanced, and the rest of the
                        // file is not read.
                        case STATE_HTML_ENDSCAN:
                            Log.e("end html scan",Integer.toString(start_position));
                            return;

                        default:
                            continue;
                    }
                    break;
                }
            }

            // i can exceed canbe by the trail bytes of the last character, so the next chunk
            // starts right after that character.
            parser_cur += i;
        }
    }

    /**
     * Hook run first for each completed tag, with its name hash; returning true skips the meta
     * code-page check in prepareTAG. This version handles nothing.
     */
    protected boolean externPrepareTAG(int tag) {
        return false;
    }

    /**
     * Called at each '<' that starts a tag. Zeroing html_atrcount0 discards the previous tag's
     * attributes while keeping the UHTMLTag objects for reuse.
     */
    protected void resetTAGCRC() {
        html_tag = 0;
        html_tag_closed = false;
        html_tag_ended = false;
        html_atrcount0 = 0;

        // Remembers where the tag's '<' starts, in bytes from the start of the file.
        this.start_position_tag = start_position;
    }

    /**
     * Only attributes whose hash is listed here are stored. A case is String.hashCode of a
     * lower-cased name, e.g. "id" = 105 * 31 + 100 = 3355, and adding a case is enough to keep
     * another attribute.
     */
    protected boolean isNeedAttribute(int name) {
        // hashes of the lower-cased attribute names
        switch (name) {
            case -1882631503:
            case -859615206:
            case -855048669:
            case 3355:       // id
            case 114148:     // src
            case 3211051:    // href
            case 3373707:    // name
            case 3387378:    // note
            case 3506294:    // role
            case 3575610:    // type
            case 96891546:
            case 739074380:  // charset
            case 951530617:  // content
                return true;

        }
        return false;
    }

    /**
     * Returns the first non-empty stored value of the current tag with this name hash, or null.
     * Results are valid only until the next '<' resets the count.
     */
    protected String getATTRValue(int ent) {
        for (int i = 0; i < html_atrcount0; i++) {
            String s = arrAtr.get(i).aValue.toString();
            if (arrAtr.get(i).aName == ent && s.length() > 0)
                return s;
        }
        return null;
    }

    /**
     * Runs when a tag's '>' is reached, while html_tag and that tag's stored attributes are still
     * in place.
     */
    private void prepareTAG() {
        if (externPrepareTAG(html_tag))
            return;

        // "meta"
        if (html_tag == 3347973 && use_cp == -1) {
            // Runs only while the code page is unknown (-1). If the result is -1 and use_cp stays
            // -1, a later meta tag tries again. Decoding reads use_cp for each character, so the
            // new page applies from the character after this '>'.
            use_cp = read_real_codepage();
            setCodePage(use_cp);
        }
    }

    /**
     * Looks through the current tag's stored attributes in order and returns the code page number
     * for the first usable one, or -1.
     */
    protected int read_real_codepage() {
        for (int i = 0; i < html_atrcount0; i++) {
            // "charset"
            if (arrAtr.get(i).aValue != null && arrAtr.get(i).aName == 739074380) {
                // charset attribute: its lower-cased value is looked up directly. An unknown name
                // returns -1 at once, even if a content attribute follows.
                Integer a = AlSymbols.encodingXMLMap.get(arrAtr.get(i).aValue.toString().toLowerCase());
                if (a == null) {
                    return -1;
                }
                return  a.intValue();
            }
            // "content"
            if (arrAtr.get(i).aValue != null && arrAtr.get(i).aName == 951530617) {
                // content attribute: returns the value of the first map key, in the map's
                // iteration order, whose first occurrence lies after "charset=". In "text/html;
                // charset=utf-8", "charset=" is at 11 and "utf-8" at 19. With no match the loop
                // goes on to the next attribute.
                String a = arrAtr.get(i).aValue.toString().trim().toLowerCase();
                int pos = a.indexOf("charset=");
                if (pos > -1)
                    for (Map.Entry<String, Integer> entry: AlSymbols.encodingXMLMap.entrySet())
                        if (a.indexOf(entry.getKey()) > pos)
                            return entry.getValue();
            }
        }
        return -1;
    }

    /**
     * Files the finished value in html_atrval under html_atrname for the current tag. The list is
     * created before the filter, and names that isNeedAttribute rejects are dropped.
     */
    private void doAddAtributeValue() {
        if (arrAtr == null)
            arrAtr = new ArrayList<UHTMLTag>();

        if (!isNeedAttribute(html_atrname)) return;

        // An entry left over from an earlier tag is overwritten instead of allocating a new one,
        // so the list only grows, to the largest number of stored attributes any tag has had.
        if (arrAtr.size() > html_atrcount0) {
            UHTMLTag tmp2 = arrAtr.get(html_atrcount0);
            tmp2.aName = html_atrname;
            tmp2.aValue.setLength(0);
            tmp2.aValue.append(html_atrval);
        } else {
            UHTMLTag tmp = new UHTMLTag();
            tmp.aName = html_atrname;
            tmp.aValue.setLength(0);
            tmp.aValue.append(html_atrval);
            arrAtr.add(tmp);
        }

        // A repeated attribute name is stored again; getATTRValue returns the first non-empty
        // value.
        html_atrcount0++;
    }

    /**
     * Empty override: nothing is prepared, and the fast flag is ignored.
     */
    @Override
    public void openFormat(boolean fast) {

    }
}
