package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;
import com.obrovex.util.Base32Hex;

import java.util.ArrayList;
import java.util.Map;

public class UHTML_PARS extends AlFormats {

    protected final static int STATE_HTML_TEXT = 0;

    private final static int STATE_HTML_STAG = 1;
    private final static int STATE_HTML_TAG = 2;
    private final static int STATE_HTML_TAG_ERROR = 3;
    private final static int STATE_HTML_ETAG = 4;
    private final static int STATE_HTML_ETAG2 = 5;
    private final static int STATE_HTML_TEST = 6;

    private final static int STATE_HTML_TEST_COMMENT = 7;
    private final static int STATE_HTML_COMMENT = 8;
    private final static int STATE_HTML_ECOMMENT1 = 9;
    private final static int STATE_HTML_ECOMMENT2 = 10;

    private final static int STATE_HTML_ATTRIBUTE_NAME = 15;
    private final static int STATE_HTML_ATTRIBUTE_ENAME = 16;
    private final static int STATE_HTML_ATTRIBUTE_VALUE1 = 256;
    private final static int STATE_HTML_ATTRIBUTE_VALUE2 = 512;
    private final static int STATE_HTML_ATTRIBUTE_VALUE3 = 768;

    private final static int STATE_HTML_ENTITY_ADDSTART = 4096;
    private final static int STATE_HTML_ENTITY_ADDDEF = 8192;
    private final static int STATE_HTML_ENTITY_ADDNUM0 = 12288;
    private final static int STATE_HTML_ENTITY_ADDNUM1 = 16384;
    private final static int STATE_HTML_ENTITY_ADDNUMHEX = 20480;

    protected final static int STATE_HTML_SKIP = 17;


    private int html_tag = 0;

    private int html_atrname = 0;

    private StringBuilder html_atrval = new StringBuilder(512);

    protected boolean html_tag_closed = false;
    protected boolean html_tag_ended = false;

    protected boolean is_author = false;
    protected boolean is_book_title = false;
    protected boolean is_title = false;

    protected int section_count = 0;
    protected int content_start = 0;

    protected int skip_count = 0;

    protected int html_atrcount0 = 0;
    public class UHTMLTag {
        public int aName = 0;
        public StringBuilder aValue = new StringBuilder(512);
        public int aStart = -1;
        public int aEnd = -1;
        public UHTMLTag() {
        };
    }

    protected ArrayList<UHTMLTag> arrAtr;
    protected int html_atrstart = 0;
    protected int html_atrend = 0;

    protected boolean readCPFromTAG = false;

    protected void addBookTitle() {
        if (book_title == null) book_title = state_specialBuff.toString().trim();
    }

    protected void addBookAuthor() {
        if (book_authors == null) book_authors = new ArrayList<>();
        book_authors.add(state_specialBuff.toString().trim());
    }

    protected void addTestContect(String s) {
        if (s == null) return;
        String ss = s.trim();
        if (ss.length() == 0) return;
        addContent(AlContent.addContent(ss, content_start, section_count));
    }

    protected boolean externPrepareTAG(int tag) {
        return false;
    }

    public UHTML_PARS(AlFiles aFile) {
        super(aFile);

        ident = "aHTML";

        canChangeCodePage = true;
        isEditAndView = 1;
    }

    protected boolean addNotes() {
        String ss = getATTRValue(3211051);
        if (ss != null) {
            addTextFromTag('\u0001' + ss + "\u0004", false);
            return true;
        }
        return false;
    }

    protected void setSpecialText(boolean flag) {
        if (flag) {
            state_special_flag = true;
            state_specialBuff.setLength(0);
        }
        else {
            if (is_book_title) {
                addBookTitle();
                is_book_title = false;
            }
            else {
                if (is_title) {
                    addTestContect(state_specialBuff.toString());
                    is_title = false;
                }
                else
                if (is_author) {
                    addBookAuthor();
                    is_author = false;
                }
            }

            state_special_flag = false;
        }

    }

    protected boolean isNeedAttribute(int i) {
        switch (i) {
            case 3355: //id
            case 92903173: //align
            case 111972721: //value
            case 3373707: //name
            case 114148: //src
            case 3211051: //href
            case 3506294: //role
            case 3575610: //type

            case -1882631503:
            case -855048669:
            case -859615206:
            case -854983848:

            case -804894142: // recindex
            case 3387378: // note
            case 951530617: // content
            case 739074380: // charset
                return true;
            default:
                return false;
        }
    }

    protected String getATTRValue(int idx) {
        for (int i = 0; i < html_atrcount0; i++) {
            if (arrAtr.get(i).aValue.toString() != null)
            if (arrAtr.get(i).aName == idx) {
                if (arrAtr.get(i).aValue.length() > 0)
                return arrAtr.get(i).aValue.toString();
            }
        }
        return null;
    }

    protected int getATTRStart(int idx) {
        for (int i = 0; i < html_atrcount0; i++) {
            if (arrAtr.get(i).aValue.toString() != null)
                if (arrAtr.get(i).aName == idx) {
                    if (arrAtr.get(i).aValue.length() > 0)
                        return arrAtr.get(i).aStart;
                }
        }
        return -1;
    }

    protected int getATTREnd(int idx) {
        for (int i = 0; i < html_atrcount0; i++) {
            if (arrAtr.get(i).aValue.toString() != null)
                if (arrAtr.get(i).aName == idx) {
                    if (arrAtr.get(i).aValue.length() > 0)
                        return arrAtr.get(i).aEnd;
                }
        }
        return -1;
    }


    public boolean addImages() {
        String ss = getATTRValue(114148);
        if (ss != null) {
            if (ss.startsWith("data:image") && ss.contains("base64")) {
                int st = getATTRStart(114148);
                int en = getATTREnd(114148);
                int nd = ss.indexOf("base64");

                if (st > 0 && en > 0 && nd > 0) {

                    ss = "EMDIMG##" + Integer.toHexString(st);

                    if (isOpened) addImage(AlImage.addImage(ss, st + nd + 7, en, 256));
                }
            }
            else
                if (ss.startsWith("kindle:embed:")) {
                    String ku = ss.substring(13);
                    int karr = ku.indexOf('?');
                    if (karr > 1) ku = ku.substring(0, karr);
                    try {
                        int dec = (int) Base32Hex.decode2int(ku, false) - 1;
                        ss = dec >= 0 ? Integer.toString(dec): null;
                    }
                    catch (Exception e) {
                        ss = null;
                    }
                }
        }

        if (ss == null) {
            ss = getATTRValue(3211051);
        }

        if (ss == null) {
            ss = getATTRValue(-804894142);
            if (ss != null)
                try {
                    int val = Integer.parseInt(ss) -1;
                    ss = val >= 0 ? Integer.toString(val) : null;
                }
                catch (Exception e) {
                    ss = null;
                }
        }

        if (ss != null) {
            if ((Paragraph & 0x4000000000L) != 0) {
                if (ss.length() > 0 && ss.charAt(0) == '#') ss = ss.substring(1);
                coverName = ss;
            }
            else
                addTextFromTag('\u0002' + ss + "\u0003", false);
        }

        return false;
    }

    protected int read_real_codepage() {
        for (int i = 0; i < html_atrcount0; i++)
        if (arrAtr.get(i).aValue != null && arrAtr.get(i).aName == 739074380) {
            Integer ii = AlSymbols.encodingXMLMap.get(arrAtr.get(i).aValue.toString().toLowerCase());
            if (ii == null) {
                return -1;
            }
            else
                return ii;
        }
        else if (arrAtr.get(i).aValue != null && arrAtr.get(i).aName == 951530617) {
            String ss = arrAtr.get(i).aValue.toString().trim().toLowerCase();
            int idx = ss.indexOf("charset=");
            if (idx > -1) {
                for (Map.Entry<String, Integer> entry : AlSymbols.encodingXMLMap.entrySet()) {
                    if (ss.indexOf(entry.getKey()) > idx) {
                        return entry.getValue();
                    }
                }
            }
        }

        return -1;
    }

    private void prepareTAG() {
        if (externPrepareTAG(html_tag)) {

        }
        else {
            switch (html_tag) {
                case 3347973: //meta
                    if (autoCodePage0) {
                        int cp = read_real_codepage();
                        if (cp != -1) {
                            setCodePage0(cp, false, -1);
                            readCPFromTAG = true;
                        }
                    }
                    break;
            }
        }
    }

    protected void resetTAGCRC() {
        html_tag = 0;

        html_tag_closed = false;
        html_tag_ended = false;

        html_atrcount0 = 0;

        start_position_tag = start_position;
    }

    public char getEntity() {
        char res2 = (char) 65535;
        if (str_entity.length() > 1) {
            if (str_entity.charAt(1) == '#') {
                if (str_entity.length() > 3) {
                    try {
                        if (str_entity.charAt(2) == 'x') {
                            String ss = str_entity.substring(3);
                            res2 = (char) Integer.parseInt(ss, 16);
                        } else {
                            String ss = str_entity.substring(2);
                            res2 = (char) Integer.parseInt(ss);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                String ss = str_entity.substring(1);

                Character ps = AlSymbols.entityMap.get(ss);
                if (ps != null) {
                    res2 = ps.charValue();
                }
            }
        }

        return res2;
    }

    private void doAddAtributeValue () {
        if (arrAtr == null) arrAtr = new ArrayList<>();

        if (!isNeedAttribute(html_atrname)) {
            return;
        }

        html_atrend = start_position;

        if (arrAtr.size() <= html_atrcount0) {
            UHTMLTag t = new UHTMLTag();
            t.aName = html_atrname;
            t.aValue.setLength(0);
            t.aValue.append(html_atrval);
            t.aStart = html_atrstart;
            t.aEnd = html_atrend;

            arrAtr.add(t);
        }
        else {
            UHTMLTag t = arrAtr.get(html_atrcount0);
            t.aName = html_atrname;
            t.aValue.setLength(0);
            t.aValue.append(html_atrval);
            t.aStart = html_atrstart;
            t.aEnd = html_atrend;
        }
        html_atrcount0++;
    }

    private void detect_html_1200_1201_cp() {
        char[] b2 = new char[256];
        setCodePage0(1200, false, -1);
        parser_position = 0;
        for (int i = 0; i < 256; i++) {
            b2[i] = getConvertChar();
        }
        String s = String.copyValueOf(b2,0,256);

        if (s.indexOf("<html ") != -1) {
            parser_position = 0;
            use_cpR = 1200;
            return;
        }

        setCodePage0(1201, false, -1);
        parser_position = 0;
        for (int i = 0; i < 256; i++) {
            b2[i] = getConvertChar();
        }
        s = String.copyValueOf(b2,0,256);

        if (s.indexOf("<html ") != -1) {
            parser_position = 0;
            use_cpR = 1201;
            return;
        }

        parser_position = 0;
        use_cpR = -1;
    }

    @Override
    protected void doTextChar1(char cc, boolean special_flag) {

        if (state_skipped_flag) {
            if (state_special_flag && special_flag) {
                state_specialBuff.append(cc);
            }
        }
        else {
            if (isOpened) {
                if (text_present0) {
                    size++;
                    letter_present0 = letter_present0 || !(cc == (char) 160 || cc == ' ');
                    parPositionE = start_position;

                    if ((size - parStart) > 16383 && !AlSymbols.isLetterOrDigit(cc) && !insertFromTag) {
                        newParagraph();
                    }
                }
                else if (cc != ' ' || (Paragraph & 0x1000000000080L) != 0) {

                    parPositionS = start_position_par;

                    formatAddonInt();

                    parStart = size;
                    text_present0 = true;

                    letter_present0 = letter_present0 || !(cc == (char) 160 || cc == ' ');
                    size++;
                    parPositionE = start_position;
                }

                if (state_special_flag && special_flag) state_specialBuff.append(cc);
            } else { // !isOpened
                if (text_present0) {
                    stored_par.data[stored_par_len++] = cc;
                } else {
                    if (cc != ' ' || (Paragraph & 0x1000000000080L) != 0) {
                        char ccc = cc == ' ' ? (char)160 : cc;
                        stored_par.data[stored_par_len++] = ccc;
                        text_present0 = true;
                    }
                }
            }
        }
    }

    @Override
    public void openFormat(int startPos, int bIsCSS) {
        Log.i("open file " + ident, "start");

        isOpened = true;
        size = 0;

        autoCodePage0 = startPos == -1;

        parser_position = 0;

        if (startPos == -1) {
            use_cpR = getBOMCodePage();
            if (use_cpR == -1) {
                detect_html_1200_1201_cp();
            }
        } else {
            getBOMCodePage();
            use_cpR = startPos;
        }

        setCodePage0(use_cpR, false, 65001);

        state_parser = STATE_HTML_SKIP;
        state_skipped_flag = true;
        Parser(parser_position, real_file_size);

        isOpened = false;


        Log.i("open file " + ident, "stop");
    }


    @Override
    protected void Parser(int startOffset, int endOffset) {

        char cc;

        text_present0 = false;
        byte[] array = parser_inBuff;

        int limit0;
        int offset0 = startOffset;


        while (offset0 < endOffset) {
            if (offset0 + 65536 > endOffset) {
                int lt = aFiles.getByteBuffer(offset0, parser_inBuff, endOffset - offset0 + 2);
                limit0 = Math.min(lt, endOffset - offset0);
            }
            else
                limit0 = aFiles.getByteBuffer(offset0, parser_inBuff, 65536 + 2) - 2;


            int offset = 0;
            while (offset < limit0) {

                start_position = offset0 + offset;
                int ch = (char) array[offset++] & 255;
                // decode the next character in the current code page
                switch (use_cpR) {
                    case 65001: {
                        do {
                            if ((ch & 0x80) == 0) break;
                            if ((ch & 0xf8) == 0xf0) {
                                offset += 3;
                                ch = 0xfffd;
                            } else if ((ch & 0x20) != 0) {
                                ch = (char) ((((ch&0x1f)<<6) + ((char) (array[offset++]) & 0x3f)) << 6);
                                ch = (char) (ch + ((char) (array[offset++]) & 0x3f));
                            } else {
                                ch = ((ch&0x1f)<<6) + ((char) (array[offset++]) & 0x3f);
                            }

                        } while (false);

                        break;
                    }

                    case 949: {
                        if (ch >= 128) {
                            if (ch == 128 || ch == 255) ch = 0; else {
                                char by1 = (char) (((int)array[offset++]) & 255);
                                if (by1 >= 65 && by1 <= 254) ch = AlCodeConvert.get949Char((char) ch, by1);
                                else ch = 0;
                            }
                        }
                        break;
                    }

                    case 950: {
                        if (ch >= 128) {
                            if (ch == 128 || ch == 255) ch = 0; else {
                                char by1 = (char) (((int)array[offset++]) & 255);
                                if (by1 >= 64 && by1 <= 254) ch = AlCodeConvert.get950Char((char) ch, by1);
                                else ch = 0;
                            }
                        }
                        break;
                    }

                    case 936: {
                        if (ch >= 128) {
                            if (ch == 128)
                                ch = 8364;
                            else if (ch == 255) ch = 0; else {
                                    char by1 = (char) (((int)array[offset++]) & 255);
                                    if (by1 >= 64 && by1 <= 254) ch = AlCodeConvert.get936Char((char) ch, by1);
                                    else ch = 0;
                            }
                        }
                        break;
                    }

                    case 932: {
                        if (ch > 128) {
                            if (ch == 128) ch = 0;
                            else {
                                switch (ch) {
                                case 253:
                                case 254:
                                case 255:
                                    ch = 0;
                                    break;

                                default:
                                    if (ch >= 161 && ch <= 223) ch = ch - 0xa1 + 0xff61; else {
                                        char by1 = (char) (((int)array[offset++]) & 255);
                                        if (by1 >= 64 && by1 <= 252) ch = AlCodeConvert.get932Char((char) ch, by1);
                                        else ch = 0;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 1200: {
                        ch = (char) (ch | ((char) array[offset++] << 8));
                        break;
                    }
                    case 1201: {
                        ch = (ch << 8)|(255&(int)array[offset++]);
                        break;
                    }
                    default: {
                        if (ch >= 128)
                            ch = code_page_data[ch - 128];
                    }
                    break;
                }

                while(true) {
                    switch (state_parser) {
                        case STATE_HTML_TEXT:
                            start_position_par = start_position;
                            if (ch > 60) {
                                if ((ch & 0xfc00) != 0xe400) doTextChar1((char) ch, true);
                            } else if (ch == 60) {
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else if (ch == 38) {
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                                str_entity.setLength(0);
                                str_entity.append('&');
                            } else {
                                if (ch < 32) {
                                    if (state_code_flag && ch == 0x0a) {
                                        newParagraph();
                                    } else if (state_code_flag && ch < 32) {
                                        ch = 32;
                                        doTextChar1((char) ch, true);
                                    } else if (ch != 0x0a && ch != 0x09) {
                                        if (ch < 32) break;
                                    } else {
                                        ch = 32;
                                        doTextChar1((char) ch, true);
                                    }
                                } else {
                                    doTextChar1((char) ch, true);
                                }
                            }
                            break;

                        case STATE_HTML_STAG:
                            if (AlSymbols.isLetter((char) ch) && ch < 128) {
                                state_parser = STATE_HTML_TAG;
                                html_tag = html_tag * 31 + (char) Character.toLowerCase(ch);
                            } else if (ch == 47) {
                                if (html_tag_closed) state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_closed = true;
                                html_atrcount0 = 0;
                            } else if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                            } else if (ch == 63) {
                            } else if (ch == 33) {
                                state_parser = STATE_HTML_TEST;
                            } else if (AlSymbols.isSpace((char) ch)) {
                            } else {
                                state_parser = STATE_HTML_TEXT;
                                doTextChar1((char) '<', false);
                                if (html_tag_closed) doTextChar1((char) '/', false);
                                continue;
                            }
                            break;

                        case STATE_HTML_TAG:
                            if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (AlSymbols.isSpace((char) ch)) {
                                state_parser = STATE_HTML_ETAG;
                            } else if (ch == 60 || ch == 38) {
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if (ch == 63) {
                                state_parser = STATE_HTML_ETAG2;
                            } else if (ch == 47) {
                                state_parser = STATE_HTML_ETAG2;
                                if (html_tag_closed) state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_ended = true;
                            } else if (ch == 58) {
                                parser_position = offset0 + offset;

                                if (AlSymbols.isLetter(getConvertChar())) {
                                    html_tag = 0;
                                } else state_parser = STATE_HTML_TAG_ERROR;
                            } else if (AlSymbols.isLetterOrDigit((char) ch) || ch == 45 || ch == 95) {
                                html_tag = html_tag * 31 + (char) Character.toLowerCase(ch);
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                            break;

                        case STATE_HTML_TAG_ERROR:
                            if (ch == 60) {
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                            }
                            break;

                        case STATE_HTML_ETAG:
                            if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (ch == 47) {
                                state_parser = STATE_HTML_ETAG2;
                                if (html_tag_closed) state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_ended = true;
                            } else if (AlSymbols.isLetter((char) ch)) {

                                html_atrname = 0;

                                html_atrname = html_atrname * 31 + (char) Character.toLowerCase(ch);

                                state_parser = STATE_HTML_ATTRIBUTE_NAME;
                            } else if (AlSymbols.isSpace((char) ch) || ch == 63) {
                            } else {
                                state_parser = STATE_HTML_TAG_ERROR;
                            }
                            break;

                        case STATE_HTML_ETAG2:
                            if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            }
                            break;

                        case STATE_HTML_TEST:
                            if (ch == 60) {
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if (ch == 45) {
                                state_parser = STATE_HTML_TEST_COMMENT;
                            } else if (ch == 32 || ch == 9 || ch == 10) {
                                html_tag = html_tag * 31 + ch;
                                state_parser = STATE_HTML_ETAG;
                            } else {
                                if (ch > 32) {
                                    html_tag = html_tag * 31 + 33;
                                    html_tag = html_tag * 31 + ch;
                                    state_parser = STATE_HTML_TAG;
                                }
                            }
                            break;

                        case STATE_HTML_TEST_COMMENT:
                            if (ch == 60) {
                                state_parser = STATE_HTML_ETAG2;
                            } else if (ch == 45) {
                                state_parser = STATE_HTML_COMMENT;
                            } else if (AlSymbols.isSpace((char) ch)) {
                                html_tag = html_tag * 31 + 33;
                                state_parser = STATE_HTML_ETAG;
                            } else {
                                if (ch > 32) {
                                    html_tag = html_tag * 31 + 33;
                                    html_tag = html_tag * 31 + 45;
                                    html_tag = html_tag * 31 + ch;
                                    state_parser = STATE_HTML_TAG;
                                }
                            }
                            break;

                        case STATE_HTML_COMMENT:
                            if (ch == 45)
                                state_parser = STATE_HTML_ECOMMENT1;
                            break;

                        case STATE_HTML_ECOMMENT1:
                            if (ch == 45)
                                state_parser = STATE_HTML_ECOMMENT2;
                            else
                                state_parser = STATE_HTML_COMMENT;
                            break;

                        case STATE_HTML_ECOMMENT2:
                            if (ch == 62)
                                state_parser = STATE_HTML_TEXT;
                            else {
                                if (ch != 45)
                                    state_parser = STATE_HTML_COMMENT;
                            }
                            break;

                        case STATE_HTML_ATTRIBUTE_NAME:
                            if (ch == 61 || AlSymbols.isSpace((char) ch)) {
                                state_parser = STATE_HTML_ATTRIBUTE_ENAME;
                            } else if (ch == 47) {
                                state_parser = STATE_HTML_ETAG;
                                if (html_tag_closed) state_parser = STATE_HTML_TAG_ERROR;
                                html_tag_closed = true;
                            } else if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                                prepareTAG();
                            } else if (ch == 60 || ch == 38) {
                                state_parser = STATE_HTML_TAG_ERROR;
                            } else if (ch == 58) {
                                parser_position = offset0 + offset;

                                if (AlSymbols.isLetter(getConvertChar())) {
                                    html_atrname = 0;
                                } else state_parser = STATE_HTML_TAG_ERROR;
                            } else {
                                if (!AlSymbols.isLetterOrDigit((char) ch) && ch != 45 && ch != 95) {
                                    state_parser = STATE_HTML_TAG_ERROR;
                                } else
                                    html_atrname = html_atrname * 31 + (char) Character.toLowerCase(ch);
                            }
                            break;

                        case STATE_HTML_ATTRIBUTE_ENAME:
                            if (ch == 39) {
                                html_atrstart = start_position;
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE1;
                                html_atrval.setLength(0);
                            } else if (ch == 34) {
                                html_atrstart = start_position;
                                state_parser = STATE_HTML_ATTRIBUTE_VALUE2;
                                html_atrval.setLength(0);
                            } else {
                                if (ch != 61 && !AlSymbols.isSpace((char) ch)) {
                                    if (AlSymbols.isLetterOrDigit((char) ch) || AlSymbols.isPunctuation((char) ch)) {
                                        html_atrstart = start_position;
                                        state_parser = STATE_HTML_ATTRIBUTE_VALUE3;
                                        html_atrval.setLength(0);
                                        html_atrval.append((char) ch);
                                    } else
                                        state_parser = STATE_HTML_TAG_ERROR;
                                }
                            }
                            break;

                        case STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ATTRIBUTE_VALUE2:
                            if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                            } else if (ch == 39 && state_parser == STATE_HTML_ATTRIBUTE_VALUE1) {
                                doAddAtributeValue();
                                state_parser = STATE_HTML_ETAG;
                            } else if (ch == 34 && state_parser == STATE_HTML_ATTRIBUTE_VALUE2) {
                                doAddAtributeValue();
                                state_parser = STATE_HTML_ETAG;
                            } else {
                                if (ch == 38) {
                                    state_parser += STATE_HTML_ENTITY_ADDSTART;
                                    str_entity.setLength(0);
                                    str_entity.append('&');
                                } else if (AlSymbols.isSpace((char) ch)) {
                                        if (html_atrval.length() < 512) {
                                            html_atrval.append(' ');
                                        }
                                } else if (ch >= 32 && html_atrval.length() < 512)
                                    html_atrval.append((char) ch);
                            }
                            break;

                        case STATE_HTML_ATTRIBUTE_VALUE3:
                            if (ch == 62) {
                                state_parser = STATE_HTML_TEXT;
                                doAddAtributeValue();
                                prepareTAG();
                            } else {
                                if (ch == 59 || AlSymbols.isSpace((char) ch)) {
                                    state_parser = STATE_HTML_ETAG;
                                    doAddAtributeValue();
                                } else if (ch == 38) {
                                    state_parser += STATE_HTML_ENTITY_ADDSTART;
                                    str_entity.setLength(0);
                                    str_entity.append('&');
                                } else if (ch >= 32 && html_atrval.length() < 512)
                                    html_atrval.append((char) ch);
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDSTART:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDSTART + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (ch == 35) {
                                str_entity.append((char) ch);
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                            } else if (AlSymbols.isLetter((char) ch) && ch > 32 && ch < 128) {
                                str_entity.append((char) ch);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                if (state_parser == STATE_HTML_ENTITY_ADDSTART) {
                                    state_parser = STATE_HTML_TEXT;
                                    doTextChar1((char) '&', true);
                                } else {
                                    state_parser -= STATE_HTML_ENTITY_ADDSTART;
                                    html_atrval.append('&');
                                }
                                continue;
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDDEF:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDDEF + STATE_HTML_ATTRIBUTE_VALUE3:
                            // named entities inside attribute values take letters only
                            if ((state_parser == STATE_HTML_ENTITY_ADDDEF ? AlSymbols.isLetterOrDigit((char) ch) : AlSymbols.isLetter((char) ch))
                                    && ch > 32 && ch < 128) {
                                str_entity.append((char) ch);
                            } else {
                                if (state_parser == STATE_HTML_ENTITY_ADDDEF) {
                                    state_parser = STATE_HTML_TEXT;
                                    Character ps = AlSymbols.entityMap.get(str_entity.substring(1));
                                    if (ps != null) {
                                        doTextChar1(ps, true);
                                        if (ch != 59)
                                            continue;
                                    } else {
                                        addTextFromTag(str_entity.toString(), true);
                                        continue;
                                    }
                                } else {
                                    state_parser -= STATE_HTML_ENTITY_ADDDEF;
                                    if (ch == 59) {
                                        Character ps = AlSymbols.entityMap.get(str_entity.substring(1));
                                        if (ps != null) {
                                            html_atrval.append(ps);
                                            break;
                                        } else
                                            html_atrval.append(str_entity.toString());
                                    } else {
                                        html_atrval.append(str_entity.toString());
                                    }

                                    continue;
                                }
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDNUM0:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUM0 + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (ch == 120) {
                                state_parser += STATE_HTML_ENTITY_ADDDEF;
                                str_entity.append((char) ch);
                            } else if (AlSymbols.isDecDigit((char) ch)) {
                                str_entity.append((char) ch);
                                state_parser += STATE_HTML_ENTITY_ADDSTART;
                            } else {
                                if (state_parser == STATE_HTML_ENTITY_ADDNUM0) {
                                    state_parser = STATE_HTML_TEXT;
                                    addTextFromTag(str_entity.toString(), true);
                                    continue;
                                } else {
                                    state_parser -= STATE_HTML_ENTITY_ADDNUM0;
                                    html_atrval.append(str_entity.toString());
                                    continue;
                                }
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDNUM1:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUM1 + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (AlSymbols.isDecDigit((char) ch)) {
                                str_entity.append((char) ch);
                            } else {
                                if (state_parser == STATE_HTML_ENTITY_ADDNUM1) {
                                    state_parser = STATE_HTML_TEXT;
                                    try {
                                        cc = (char) Integer.parseInt(str_entity.substring(2), 10);
                                        if (cc < 32) cc = 32;
                                        doTextChar1(cc, true);
                                    } catch (NumberFormatException e) {
                                        addTextFromTag(str_entity.toString(), true);
                                    }
                                    if (ch == 59)
                                        break;
                                    continue;
                                } else {
                                    state_parser -= STATE_HTML_ENTITY_ADDNUM1;
                                    try {
                                        cc = (char) Integer.parseInt(str_entity.substring(2), 10);
                                        html_atrval.append(cc);
                                    } catch (NumberFormatException e) {
                                        html_atrval.append(str_entity.toString());
                                    }
                                    if (ch == 59)
                                        break;
                                    continue;
                                }
                            }
                            break;

                        case STATE_HTML_ENTITY_ADDNUMHEX:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE1:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE2:
                        case STATE_HTML_ENTITY_ADDNUMHEX + STATE_HTML_ATTRIBUTE_VALUE3:
                            if (AlSymbols.isHEXDigit((char) ch)) {
                                str_entity.append((char) ch);
                            } else {
                                if (state_parser == STATE_HTML_ENTITY_ADDNUMHEX) {
                                    state_parser = STATE_HTML_TEXT;
                                    try {
                                        cc = (char) Integer.parseInt(str_entity.substring(3), 16);
                                        if (cc < 32) cc = 32;
                                        doTextChar1(cc, true);
                                    } catch (NumberFormatException e) {
                                        addTextFromTag(str_entity.toString(), true);
                                    }
                                    if (ch == 59)
                                        break;
                                    continue;
                                } else {
                                    state_parser -= STATE_HTML_ENTITY_ADDNUMHEX;
                                    try {
                                        cc = (char) Integer.parseInt(str_entity.substring(3), 16);
                                        html_atrval.append(cc);
                                    } catch (NumberFormatException e) {
                                        html_atrval.append(str_entity.toString());
                                    }
                                    if (ch == 59)
                                        break;
                                    continue;
                                }
                            }
                            break;

                        case STATE_HTML_SKIP: {
                            if (ch == 60) {
                                state_parser = STATE_HTML_STAG;
                                resetTAGCRC();
                            } else {
                                // jump forward to the next '<' without decoding
                                switch (use_cpR) {
                                    case 1200: {

                                        do  {
                                            if (offset >= limit0) break;
                                            cc = (char) array[offset];
                                            if (cc == 60) break;
                                            offset += 2;

                                        } while(true);
                                        break;
                                    }

                                    case 1201: {
                                        do  {
                                            if (offset >= limit0) break;
                                            cc = (char) array[offset+1];
                                            if (cc == 60) break;
                                            offset += 2;

                                        } while(true);
                                        break;
                                    }
                                    default: {
                                        do   {
                                            if (offset >= limit0) break;
                                            cc = (char) array[offset];
                                            if (cc == 60) break;
                                            offset++;

                                        } while(true);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            offset0 += offset;
        }
        if (isOpened) {
            newParagraph();
        }

    }

}
