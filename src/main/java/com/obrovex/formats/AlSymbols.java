/*
 * Classifies single chars, compares char-array slices and holds lookup tables used when decoding
 * text. The classifiers test a char either by its Character.getType category, some of them through
 * a bit mask of categories, or by fixed code ranges and literal sets. Three tables are built once
 * while the class initializes: changeCP, a list of code-page labels whose array index and trailing
 * "(number)" getActiveByCP and getCPByActive convert between; encodingXMLMap, from encoding labels
 * to code-page numbers; and entityMap, from entity names to chars. getTestCodePage turns
 * upper-case charset names into the same code-page numbers. Every field and method is static.
 */
package com.obrovex.formats;

import java.util.HashMap;

@SuppressWarnings({"StringEquality", "ConstantConditions"})
public class AlSymbols {

    // Starts as null and is filled by the second static block near the end of the class; static
    // initializers run in textual order, so the map is in place once class initialization has
    // finished.
    public static HashMap<String, Character> entityMap = null;

    // Index 0 is the only entry without a "(number)" suffix; every other entry ends with its code
    // page in parentheses, and getActiveByCP and getCPByActive rely on that suffix and on the
    // array position, so inserting an entry shifts the index of every later one.
    public static String[] changeCP = new String[] {
            "Auto",
            "UTF-8 (65001)", "Russian OEM (866)", "Russian ANSI (1251)", "Russian KOI8-R (20866)", "Unicode UCS-2 LE (1200)", "Unicode UCS-2 BE (1201)",
            "OEM United States (437)",
            "OEM Multilingual Latin I (850)", "OEM Cyrillic (855)", "OEM Portuguese (860)", "OEM Icelandic (861)", "OEM Canadian French (863)", "OEM Nordic (865)",
            "ANSI/OEM Thai (874)", "ANSI Central Europe (1250)", "ANSI Latin I (1252)", "ANSI Greek (1253)", "ANSI Turkish (1254)",
            "ANSI Hebrew (1255)", "ANSI Arabic (1256)", "ANSI Baltic (1257)", "ANSI/OEM Viet Nam (1258)",
            "Shift JIS (932)", "Simplified Chinese (936)", "EUC-KR (949)", "Big5 (950)",
            "MAC Roman (10000)", "Cyrillic MAC (10007)", "Ukraine MAC (10017)", "MAC Icelandic (10079)",
            "US-ASCII (20127)", "Ukrainian KOI8-U (21866)",
            "ISO 8859-1 Latin I (28591)", "ISO 8859-2 Central Europe (28592)", "Russian ISO 8859-5 (28595)", "ISO 8859-15 Latin 9 (28605)",
    };


    // letter categories: Character.getType 1..5
    public static final boolean isLetter(char chr) {
        // Character.getType returns at most 30, so 1 << type always fits in an int; for 'a' (type
        // 2) the test is 4 & 0x3e = 4, true, and for a space (type 12) it is 0x1000 & 0x3e = 0,
        // false.
        return ((1<< Character.getType(chr)) & 0x3e) != 0;
    }

    // letter categories 1..5 plus decimal digit (9)
    public static final boolean isLetterOrDigit(char chr) {
        // 0x23e is 0x3e plus bit 9 (0x200); '7' has type 9, so 0x200 & 0x23e is non-zero and the
        // result is true.
        return ((1<< Character.getType(chr)) & 0x23e) != 0;
    }

    // Accepts the opening, closing, initial-quote, final-quote and other punctuation categories
    // plus non-spacing marks (type 6); letters, digits and dashes (type 20) are not in the set.
    public static final boolean isCSSFirstLetter(char chr) {
        final int type = Character.getType(chr);
        return type == 29 || type == 21 || type == 30 ||type == 22|| type == 6|| type == 24;
    }

    // Type 9 is DECIMAL_DIGIT_NUMBER, which also covers digits outside ASCII, unlike isDecDigit
    // further down, which checks only '0' to '9'.
    public final static boolean isDigit(char chr) {
        return 9 == Character.getType(chr);
    }

    // Type 3 is TITLECASE_LETTER, so title-case letters count as upper case along with type 1.
    public final static boolean isUpperCase(char chr) {
        final int type = Character.getType(chr);
        return type == 1 || type == 3;
    }

    public final static boolean isDashPunctuation(char chr) {
        return 20 == Character.getType(chr);
    }

    // The accepted set is {20, 21, 22, 24, 25, 26, 29, 30}; besides the punctuation categories it
    // takes math symbols (25) and currency symbols (0x1a = 26), but not connector punctuation
    // (23).
    public final static boolean isPunctuation(char chr) {
        final int type = Character.getType(chr);
        return ((20 == type) || (21 == type) || (25 == type) ||
                (22 == type) || (24 == type) || (30 == type) ||
                (0x1a == type) || (0x1d == type));
    }

    // same categories as isPunctuation, as a bit mask
    public final static boolean isPunctuation2(char chr) {
        // 0x67700000 sets bits 20, 21, 22, 24, 25, 26, 29 and 30, the same set isPunctuation tests
        // one by one; for '-' (type 20), 1 << 20 = 0x100000 falls in the mask and the result is
        // true.
        return ((1 << Character.getType(chr)) & 0x67700000) != 0;
    }

    // Two null arrays are equal, and exactly one null array makes them unequal; otherwise the
    // first llen chars of each are compared, so both arrays must hold at least that many chars or
    // indexing throws ArrayIndexOutOfBoundsException.
    public final static boolean equalsCharBuffer(char[] l, int llen, char[] r, int rlen) {
        if (null == l)
            return null == r;
        else if (null == r && null != l)
            return false;

        int cnt = 0;
        // The length check runs before any indexing, so differing counts return false without
        // reading either array, and two counts of 0 return true because the loop is skipped and
        // cnt == 0.
        if (llen != rlen)
            return false;
        // The loop returns on the first mismatch, so reaching the end means every position matched
        // and cnt equals llen; a negative pair of equal counts skips the loop and fails the final
        // check, because 0 != llen.
        for (int i = 0; i < llen; i++) {
            if (l[i] == r[i]) cnt++;
            else
                return false;
        }

        return cnt == llen;
    }

    // llen and rlen act as exclusive end indexes, not counts: for l = "xabc" with loff 1 and llen
    // 4, and r = "abc" with roff 0 and rlen 3, both spans are 3 long and l[1..3] is compared with
    // r[0..2], giving true.
    public final static boolean equalsCharBufferOffset(char[] l, int loff, int llen, char[] r, int roff, int rlen) {
        if (null == l)
            return null == r;
        else if (null == r && null != l)
            return false;

        int cnt = 0;
        // Span lengths come from end minus offset, so an offset larger than its end yields a
        // negative span; two equal negative spans skip the loop and then fail the final count
        // check.
        if (llen - loff != rlen - roff)
            return false;
        for (int i = 0; i < llen - loff; i++) {
            if (l[loff + i] == r[roff + i]) cnt++;
            else
                return false;
        }

        return cnt == llen - loff;
    }

    // Same null, length and count rules as equalsCharBuffer, but each pair of chars is compared
    // after upper-casing.
    public final static boolean equalsIgnoreCaseCharBuffer(char[] l, int llen, char[] r, int rlen) {
        int cnt = 0;
        if (null == l)
            return null == r;
        else if (null == r && null != l)
            return false;

        if (llen != rlen) return false;
        for (int i = 0; i < llen; i++) {
            // The int overload of toUpperCase maps each char on its own, so 'a' and 'A' both
            // become 65 and match; chars of a surrogate pair are compared one half at a time.
            if (Character.toUpperCase((int) l[i]) == Character.toUpperCase((int) r[i])) cnt++;
            else
                return false;
        }

        return cnt == llen;
    }


    // Keys are looked up with case-sensitive HashMap lookups, so a caller must pass the exact
    // stored spelling: "UTF-8" does not find the "utf-8" entry. The values are code-page numbers
    // of the kind that appear in changeCP's "(number)" suffixes.
    public static HashMap<String, Integer> encodingXMLMap = new HashMap<>();
    static {
        // Each put replaces any earlier value stored under the same key, so when a label appears
        // twice the later line decides its code page.
        encodingXMLMap.put(("cp473"), 437);
        encodingXMLMap.put(("cp850"), 850);
        encodingXMLMap.put(("cp855"), 855);
        encodingXMLMap.put(("cp860"), 860);
        encodingXMLMap.put(("cp861"), 861);
        encodingXMLMap.put(("cp863"), 863);
        encodingXMLMap.put(("cp865"), 865);
        encodingXMLMap.put(("cp866"), 866);
        encodingXMLMap.put(("iso-8859-11"), 866);
        encodingXMLMap.put(("cp874"), 874);
        encodingXMLMap.put(("windows-874"), 874);
        encodingXMLMap.put(("iso-8859-11"), 874);
        encodingXMLMap.put(("windows-874-2000"), 874);

        encodingXMLMap.put(("shift_jis"), 932);
        encodingXMLMap.put(("csshiftjis"), 932);
        encodingXMLMap.put(("cswindows31j"), 932);
        encodingXMLMap.put(("ms_kanji"), 932);
        encodingXMLMap.put(("shift-jis"), 932);
        encodingXMLMap.put(("x-ms-cp932"), 932);
        encodingXMLMap.put(("x-sjis"), 932);
        encodingXMLMap.put(("windows-31j"), 932);
        encodingXMLMap.put(("windows-932-2000"), 932);

        encodingXMLMap.put(("cp936"), 936);
        encodingXMLMap.put(("gb2312"), 936);
        encodingXMLMap.put(("csgb2312"), 936);
        encodingXMLMap.put(("csiso58gb23128"), 936);
        encodingXMLMap.put(("iso-ir-58"), 936);
        encodingXMLMap.put(("gb2312"), 936);
        encodingXMLMap.put(("gbk"), 936);
        encodingXMLMap.put(("gb_2312-80"), 936);
        encodingXMLMap.put(("gb-3212-2000"), 936);
        encodingXMLMap.put(("chinese"), 936);
        encodingXMLMap.put(("cn-gb"), 936);
        encodingXMLMap.put(("cn-gB-isoir165"), 936);
        encodingXMLMap.put(("gb18030"), 936);

        encodingXMLMap.put(("cp949"), 949);
        encodingXMLMap.put(("ks_c_5601-1987"), 949);
        encodingXMLMap.put(("csksc56011987"), 949);
        encodingXMLMap.put(("korean"), 949);
        encodingXMLMap.put(("windows-949"), 949);
        encodingXMLMap.put(("windows-949-2000"), 949);

        encodingXMLMap.put(("cp950"), 950);
        encodingXMLMap.put(("big5"), 950);
        encodingXMLMap.put(("csbig5"), 950);
        encodingXMLMap.put(("cn-big5"), 950);
        encodingXMLMap.put(("windows-950"), 950);
        encodingXMLMap.put(("windows-950-2000"), 950);
        encodingXMLMap.put(("x-x-big5"), 950);

        encodingXMLMap.put(("windows-1250"), 1250);
        encodingXMLMap.put(("x-cp1250"), 1250);

        encodingXMLMap.put(("windows-1251"), 1251);
        encodingXMLMap.put(("cswindows31latin5"), 1251);
        encodingXMLMap.put(("windows-1251-2000"), 1251);
        encodingXMLMap.put(("x-cp1251"), 1251);


        encodingXMLMap.put(("windows-1252"), 1252);

        encodingXMLMap.put(("windows-1253"), 1253);
        encodingXMLMap.put(("windows-1253-2000"), 1253);
        encodingXMLMap.put(("x-cp1253"), 1253);


        encodingXMLMap.put(("windows-1254"), 1254);
        encodingXMLMap.put(("windows-1254-2000"), 1254);
        encodingXMLMap.put(("x-cp1254"), 1254);


        encodingXMLMap.put(("windows-1255"), 1255);
        encodingXMLMap.put(("iso_8859-8:1988"), 1255);
        encodingXMLMap.put(("iso-ir-138"), 1255);
        encodingXMLMap.put(("logical"), 1255);
        encodingXMLMap.put(("windows-1255-2000"), 1255);

        encodingXMLMap.put(("windows-1256"), 1256);
        encodingXMLMap.put(("cp1256"), 1256);
        encodingXMLMap.put(("windows-1256-2000"), 1256);

        encodingXMLMap.put(("windows-1257"), 1257);
        encodingXMLMap.put(("windows-1257-2000"), 1257);

        encodingXMLMap.put(("windows-1258"), 1258);
        encodingXMLMap.put(("windows-1258-2000"), 1258);

        encodingXMLMap.put(("mac-roman-2000"), 10000);
        encodingXMLMap.put(("x-mac-roman"), 10000);

        encodingXMLMap.put(("mac-cyrillic-2000"), 10007);
        encodingXMLMap.put(("x-mac-cyrillic"), 10007);

        encodingXMLMap.put(("us-ascii"), 20127);
        encodingXMLMap.put(("ansi_x3.4-1968"), 20127);
        encodingXMLMap.put(("ansi_x3.4-1986"), 20127);
        encodingXMLMap.put(("cp367"), 20127);
        encodingXMLMap.put(("csascii"), 20127);
        encodingXMLMap.put(("ibm367"), 20127);
        encodingXMLMap.put(("iso-ir-6"), 20127);
        encodingXMLMap.put(("iso646-us"), 20127);
        encodingXMLMap.put(("iso_646.irv:1991"), 20127);
        encodingXMLMap.put(("iso_646.irv:1991"), 20127);
        encodingXMLMap.put(("ascii"), 20127);
        encodingXMLMap.put(("us"), 20127);
        encodingXMLMap.put(("us-ascii-1968"), 20127);
        encodingXMLMap.put(("x-ansi"), 20127);

        encodingXMLMap.put(("koi8-r"), 20866);
        encodingXMLMap.put(("cskoi8r"), 20866);
        encodingXMLMap.put(("koi"), 20866);
        encodingXMLMap.put(("ru-koi8_r-2000"), 20866);
        encodingXMLMap.put(("koi8-u"), 21866);

        encodingXMLMap.put(("iso-8859-1"), 28591);
        encodingXMLMap.put(("cp819"), 28591);
        encodingXMLMap.put(("ibm819"), 28591);
        encodingXMLMap.put(("iso-ir-100"), 28591);
        encodingXMLMap.put(("iso8859-1"), 28591);
        encodingXMLMap.put(("iso_8859-1"), 28591);
        encodingXMLMap.put(("iso_8859-1:1987"), 28591);
        encodingXMLMap.put(("iso-8859_1-1998"), 28591);
        encodingXMLMap.put(("iso-8859-1-windows-3.0-latin-1"), 28591);
        encodingXMLMap.put(("iso-8859-1-windows-3.1-latin-1"), 28591);
        encodingXMLMap.put(("latin1"), 28591);
        encodingXMLMap.put(("l1"), 28591);

        encodingXMLMap.put(("iso-8859-2"), 28592);
        encodingXMLMap.put(("csisolatin2"), 28592);
        encodingXMLMap.put(("iso-ir-101"), 28592);
        encodingXMLMap.put(("iso8859-2"), 28592);
        encodingXMLMap.put(("iso_8859-2"), 28592);
        encodingXMLMap.put(("iso_8859-2:1987"), 28592);
        encodingXMLMap.put(("iso_8859_2-1999"), 28592);
        encodingXMLMap.put(("iso-8859-2-windows-latin-2"), 28592);
        encodingXMLMap.put(("l2"), 28592);
        encodingXMLMap.put(("latin2"), 28592);

        encodingXMLMap.put(("iso-8859-5"), 28595);
        encodingXMLMap.put(("iso-8859-5-windows-latin-5"), 28595);
        encodingXMLMap.put(("csisolatincyrillic"), 28595);
        encodingXMLMap.put(("iso-ir-144"), 28595);
        encodingXMLMap.put(("iso_8859-5"), 28595);
        encodingXMLMap.put(("iso_8859-5:1988"), 28595);
        encodingXMLMap.put(("iso-8859_5-1999"), 28595);
        encodingXMLMap.put(("cyrillic"), 28595);

        encodingXMLMap.put(("iso-8859-15"), 28605);
        encodingXMLMap.put(("iso-8859_15-1999"), 28605);

        // 65000 has no "(65000)" entry in changeCP, so getActiveByCP turns it into index 0
        // ("Auto").
        encodingXMLMap.put(("utf-7"), 65000);
        encodingXMLMap.put(("csunicode11utf7"), 65000);
        encodingXMLMap.put(("unicode-utf_7"), 65000);
        encodingXMLMap.put(("unicode-1-1-utf-7"), 65000);
        encodingXMLMap.put(("unicode-2-0-utf-7"), 65000);
        encodingXMLMap.put(("x-unicode-2-0-utf-7"), 65000);

        encodingXMLMap.put(("utf-8"), 65001);
        encodingXMLMap.put(("unicode-utf_8"), 65001);
        encodingXMLMap.put(("unicode-utf_8-1_1"), 65001);
        encodingXMLMap.put(("unicode-1-1-utf-8"), 65001);
        encodingXMLMap.put(("unicode-2-0-utf-8"), 65001);
        encodingXMLMap.put(("x-unicode-2-0-utf-8"), 65001);

    }



    // Builds the suffix with its parentheses so that a number cannot match the tail of a longer
    // one: 866 gives "(866)", which matches index 2, "Russian OEM (866)", while "(251)" would not
    // match "(1251)".
    public static int getActiveByCP(int cp) {
        String cpStr = "(" + Integer.toString(cp) + ")";
        // Starts at 1 to skip "Auto", which has no suffix; the first matching entry wins.
        for (int i = 1; i < changeCP.length; i++) {
            if (changeCP[i].endsWith(cpStr))
                return i;
        }
        // 0 doubles as "Auto" and as the not-found result, so a caller cannot tell an unknown code
        // page from an explicit Auto choice.
        return 0;
    }

    // active must be a valid index into changeCP, or the array access throws; the result is the
    // code page as a String, not an int.
    public static String getCPByActive(int active) {
        // Index 0 ("Auto") has no '(', so this branch returns "-1"; for index 3 the text between
        // '(' and the last ')' of "Russian ANSI (1251)" is "1251".
        int cp1 = changeCP[active].indexOf('(');
        if (cp1 != -1)
            return changeCP[active].substring(cp1 + 1, changeCP[active].lastIndexOf(')'));
        else
            return "-1";
    }

    // enc is matched with case-sensitive contentEquals against upper-case names, so "utf-8" finds
    // nothing and yields -1; enc must be non-null, and fileName is read only when no earlier name
    // has matched.
    public static int getTestCodePage(String enc, String fileName) {
        int test = -1;

        if(enc.contentEquals("WINDOWS-1251")) {
            return 1251;
        } else if(enc.contentEquals("IBM866")) {
            return 866;
        } else if(enc.contentEquals("KOI8-R")) {
            return 20866;
        } else if(enc.contentEquals("MACCYRILLIC")) {
            return 1251;
        } else if(enc.contentEquals("ISO-8859-5")) {
            return 28595;
        } else if(enc.contentEquals("BIG5")) {
            return 950;
        } else if(enc.contentEquals("GB18030")) {
            return 936;
        } else if(enc.contentEquals("EUC-JP")) {
            return 932;
        } else if(enc.contentEquals("EUC-KR")) {
            return 949;
        } else if(enc.contentEquals("EUC-TW")) {
            return 936;
        } else if(enc.contentEquals("SHIFT_JIS")) {
            return 932;
        } else if(enc.contentEquals("HZ-GB-2312")) {
            return 936;
        } else if(enc.contentEquals("IBM855")) {
            return 855;
        } else if(enc.contentEquals("WINDOWS-1252")) {
            return 1252;
        } else if(enc.contentEquals("WINDOWS-1253")) {
            return 1253;
        } else if(enc.contentEquals("WINDOWS-1255")) {
            return 1255;
        } else if(!(fileName.equalsIgnoreCase("RTF")||fileName.equalsIgnoreCase("TCR"))) {
            if(enc.contentEquals("UTF-16BE")) {
                return 1201;
            } else if(enc.contentEquals("UTF-16LE")) {
                return 1200;
            } else if(enc.contentEquals("UTF-8")) {
                return 65001;
            }
        }

        // -1 means no mapping; it is never changed from its initial value, so every unmatched path
        // ends here.
        return test;
    }

    // 0x2019 is 8217 and 0x2032 is 8242, the values entityMap stores for "rsquo" and "prime".
    public final static boolean isApostrophe(char c) {
        return  (c == '\'' || c == (char)0x2019 || c == (char)0x2032);
    }

    // The early return lets most Latin and other low-range text skip the range tests; above it,
    // three code ranges are accepted, for example 0x627 falls in the first one.
    public final static boolean isArabic(char c) {
        if (c < 0x590) return false;

        // The first range stops before 0x8ff, while the other two include their upper bounds
        // 0xfdff and 0xfeff.
        return  (c >= 0x590 && c < 0x08ff) || (c >= 0xfb1b && c <= 0xfdff) || (c >= 0xfe70 && c <= 0xfeff);
    }

    // Upper bounds are exclusive here: the ranges are 0x3000–0xd7ff, 0xf900–0xfaff, 0xfe30–0xfe4e
    // and 0xff01–0xff1e. Since 0xd800 is excluded, surrogate halves never match, so characters
    // outside the BMP are not recognized.
    public final static boolean isChineze(char c) {
        return  (c >= 0x3000 && c < 0xd800) || (c >= 0xf900 && c < 0xfb00) || (c >= 0xfe30 && c < 0xfe4f) || (c >= 0xff01 && c < 0xff1f);
    }


    public final static boolean isDecDigit(char ch) {
        return (ch >= '0' && ch <= '9');
    }

    // Accepts both letter cases, so 'f' and 'F' pass and 'g' does not.
    public final static boolean isHEXDigit(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
    }

    // 0x2013 is 8211 and 0x2014 is 8212, the values entityMap stores for "ndash" and "mdash".
    public final static boolean isHyphChar(char ch) {
        return ch == '-' || ch == (char)0x2013 || ch == (char)0x2014;
    }

    // A wider set than isHyphChar: besides the three dash chars it accepts '+', '\\', '/' and
    // 0x2015.
    public final static boolean isHyphWordChar(char ch) {
        switch (ch) {
            case '-':
            case '+':
            case '\\':
            case '/':
            case (char)0x2013:
            case (char)0x2014:
            case (char)0x2015:
                return true;
            default:
                return false;
        }
    }

    // 0xa0 is 160, the value entityMap stores for "nbsp".
    public final static boolean isNotCharForSUP(char ch) {
        return ch == ' ' || ch == '(' || ch == '[' || ch == '{' || ch == (char)0xa0;
    }


    // Only ASCII letters pass; letters outside ASCII such as 'é' return false, unlike isLetter.
    public final static boolean isRTFManage(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    public final static boolean isSpace(char ch) {
        // The ch <= 0x20 guard is needed because a long shift uses only the low 6 bits of its
        // count: without it 'I' (73) would shift by 73 & 63 = 9, land on the tab bit and count as
        // space. The mask holds bits 32, 9, 10, 12 and 13, so vertical tab (11) and 0xa0 are not
        // spaces.
        return (ch <= 0x20) && (((((long)1) << ch) &
                ((1L << ' ') |
                        (1L << '\t') | (1L << '\n') |
                        (1L << '\f') |
                        (1L << '\r'))) != 0);
    }

    static {
        // Replaces the null set by the field initializer; this static block sits after that
        // initializer, so the null assignment runs first and cannot overwrite the map.
        entityMap = new HashMap<>();

        // Keys are entity names without '&' or ';', and lookups are case-sensitive, so "amp" is
        // found but "AMP" or "&amp;" are not.
        entityMap.put("amp", '&');
        entityMap.put("apos", '\'');
        entityMap.put("gt", '>');
        entityMap.put("lt", '<');
        entityMap.put("quot", '"');
        entityMap.put("nbsp", (char) 160);
        entityMap.put("iexcl", (char) 161);
        entityMap.put("cent", (char) 162);
        entityMap.put("pound", (char) 163);
        entityMap.put("curren", (char) 164);
        entityMap.put("yen", (char) 165);
        entityMap.put("brvbar", (char) 166);
        entityMap.put("sect", (char) 167);
        entityMap.put("uml", (char) 168);
        entityMap.put("copy", (char) 169);
        entityMap.put("ordf", (char) 170);
        entityMap.put("laquo", (char) 171);
        entityMap.put("not", (char) 172);
        entityMap.put("shy", (char) 0);
        entityMap.put("reg", (char) 174);
        entityMap.put("macr", (char) 175);
        entityMap.put("deg", (char) 176);
        entityMap.put("plusmn", (char) 177);
        entityMap.put("sup2", (char) 178);
        entityMap.put("sup3", (char) 179);
        entityMap.put("acute", (char) 180);
        entityMap.put("micro", (char) 181);
        entityMap.put("para", (char) 182);
        entityMap.put("middot", (char) 183);
        entityMap.put("cedil", (char) 184);
        entityMap.put("sup1", (char) 185);
        entityMap.put("ordm", (char) 186);
        entityMap.put("raquo", (char) 187);
        entityMap.put("frac14", (char) 188);
        entityMap.put("frac12", (char) 189);
        entityMap.put("frac34", (char) 190);
        entityMap.put("iquest", (char) 191);
        // Upper- and lower-case names are separate keys with different values: "Agrave" maps to
        // 192 and "agrave" to 224.
        entityMap.put("Agrave", (char) 192);
        entityMap.put("Aacute", (char) 193);
        entityMap.put("Acirc", (char) 194);
        entityMap.put("Atilde", (char) 195);
        entityMap.put("Auml", (char) 196);
        entityMap.put("Aring", (char) 197);
        entityMap.put("AElig", (char) 198);
        entityMap.put("Ccedil", (char) 199);
        entityMap.put("Egrave", (char) 200);
        entityMap.put("Eacute", (char) 201);
        entityMap.put("Ecirc", (char) 202);
        entityMap.put("Euml", (char) 203);
        entityMap.put("Igrave", (char) 204);
        entityMap.put("Iacute", (char) 205);
        entityMap.put("Icirc", (char) 206);
        entityMap.put("Iuml", (char) 207);
        entityMap.put("ETH", (char) 208);
        entityMap.put("Ntilde", (char) 209);
        entityMap.put("Ograve", (char) 210);
        entityMap.put("Oacute", (char) 211);
        entityMap.put("Ocirc", (char) 212);
        entityMap.put("Otilde", (char) 213);
        entityMap.put("Ouml", (char) 214);
        entityMap.put("times", (char) 215);
        entityMap.put("Oslash", (char) 216);
        entityMap.put("Ugrave", (char) 217);
        entityMap.put("Uacute", (char) 218);
        entityMap.put("Ucirc", (char) 219);
        entityMap.put("Uuml", (char) 220);
        entityMap.put("Yacute", (char) 221);
        entityMap.put("THORN", (char) 222);
        entityMap.put("agrave", (char) 224);
        entityMap.put("szlig", (char) 223);
        entityMap.put("aacute", (char) 225);
        entityMap.put("acirc", (char) 226);
        entityMap.put("atilde", (char) 227);
        entityMap.put("auml", (char) 228);
        entityMap.put("aring", (char) 229);
        entityMap.put("aelig", (char) 230);
        entityMap.put("ccedil", (char) 231);
        entityMap.put("egrave", (char) 232);
        entityMap.put("eacute", (char) 233);
        entityMap.put("ecirc", (char) 234);
        entityMap.put("euml", (char) 235);
        entityMap.put("igrave", (char) 236);
        entityMap.put("iacute", (char) 237);
        entityMap.put("icirc", (char) 238);
        entityMap.put("iuml", (char) 239);
        entityMap.put("eth", (char) 240);
        entityMap.put("ntilde", (char) 241);
        entityMap.put("ograve", (char) 242);
        entityMap.put("oacute", (char) 243);
        entityMap.put("ocirc", (char) 244);
        entityMap.put("otilde", (char) 245);
        entityMap.put("ouml", (char) 246);
        entityMap.put("divide", (char) 247);
        entityMap.put("oslash", (char) 248);
        entityMap.put("ugrave", (char) 249);
        entityMap.put("uacute", (char) 250);
        entityMap.put("ucirc", (char) 251);
        entityMap.put("uuml", (char) 252);
        entityMap.put("yacute", (char) 253);
        entityMap.put("thorn", (char) 254);
        entityMap.put("yuml", (char) 255);
        // Values above 255 start here; every value in the map is at most 9830, so each fits in a
        // single char with no surrogate pair.
        entityMap.put("OElig", (char) 338);
        entityMap.put("oelig", (char) 339);
        entityMap.put("Scaron", (char) 352);
        entityMap.put("scaron", (char) 353);
        entityMap.put("Yuml", (char) 376);
        entityMap.put("fnof", (char) 402);
        entityMap.put("circ", (char) 710);
        entityMap.put("tilde", (char) 732);
        entityMap.put("Alpha", (char) 913);
        entityMap.put("Beta", (char) 914);
        entityMap.put("Gamma", (char) 915);
        entityMap.put("Delta", (char) 916);
        entityMap.put("Epsilon", (char) 917);
        entityMap.put("Zeta", (char) 918);
        entityMap.put("Eta", (char) 919);
        entityMap.put("Theta", (char) 920);
        entityMap.put("Iota", (char) 921);
        entityMap.put("Kappa", (char) 922);
        entityMap.put("Lambda", (char) 923);
        entityMap.put("Mu", (char) 924);
        entityMap.put("Nu", (char) 925);
        entityMap.put("Xi", (char) 926);
        entityMap.put("Omicron", (char) 927);
        entityMap.put("Pi", (char) 928);
        entityMap.put("Rho", (char) 929);
        entityMap.put("Sigma", (char) 931);
        entityMap.put("Tau", (char) 932);
        entityMap.put("Upsilon", (char) 933);
        entityMap.put("Phi", (char) 934);
        entityMap.put("Chi", (char) 935);
        entityMap.put("Psi", (char) 936);
        entityMap.put("Omega", (char) 937);
        entityMap.put("alpha", (char) 945);
        entityMap.put("beta", (char) 946);
        entityMap.put("gamma", (char) 947);
        entityMap.put("delta", (char) 948);
        entityMap.put("epsilon", (char) 949);
        entityMap.put("zeta", (char) 950);
        entityMap.put("eta", (char) 951);
        entityMap.put("theta", (char) 952);
        entityMap.put("iota", (char) 953);
        entityMap.put("kappa", (char) 954);
        entityMap.put("lambda", (char) 955);
        entityMap.put("mu", (char) 956);
        entityMap.put("nu", (char) 957);
        entityMap.put("xi", (char) 958);
        entityMap.put("omicron", (char) 959);
        entityMap.put("pi", (char) 960);
        entityMap.put("rho", (char) 961);
        entityMap.put("sigmaf", (char) 962);
        entityMap.put("sigma", (char) 963);
        entityMap.put("tau", (char) 964);
        entityMap.put("upsilon", (char) 965);
        entityMap.put("phi", (char) 966);
        entityMap.put("chi", (char) 967);
        entityMap.put("psi", (char) 968);
        entityMap.put("omega", (char) 969);
        entityMap.put("thetasym", (char) 977);
        entityMap.put("upsih", (char) 978);
        entityMap.put("piv", (char) 982);
        entityMap.put("ensp", (char) 8194);
        entityMap.put("emsp", (char) 8195);
        entityMap.put("thinsp", (char) 8201);
        entityMap.put("zwnj", (char) 8204);
        entityMap.put("zwj", (char) 8205);
        entityMap.put("lrm", (char) 8206);
        entityMap.put("rlm", (char) 8207);
        entityMap.put("ndash", (char) 8211);
        entityMap.put("mdash", (char) 8212);
        entityMap.put("lsquo", (char) 8216);
        entityMap.put("rsquo", (char) 8217);
        entityMap.put("sbquo", (char) 8218);
        entityMap.put("ldquo", (char) 8220);
        entityMap.put("rdquo", (char) 8221);
        entityMap.put("bdquo", (char) 8222);
        entityMap.put("dagger", (char) 8224);
        entityMap.put("Dagger", (char) 8225);
        entityMap.put("bull", (char) 8226);
        entityMap.put("hellip", (char) 8230);
        entityMap.put("permil", (char) 8240);
        entityMap.put("prime", (char) 8242);
        entityMap.put("Prime", (char) 8243);
        entityMap.put("lsaquo", (char) 8249);
        entityMap.put("rsaquo", (char) 8250);
        entityMap.put("oline", (char) 8254);
        entityMap.put("frasl", (char) 8260);
        entityMap.put("euro", (char) 8364);
        entityMap.put("image", (char) 8465);
        entityMap.put("weierp", (char) 8472);
        entityMap.put("real", (char) 8476);
        entityMap.put("trade", (char) 8482);
        entityMap.put("alefsym", (char) 8501);
        entityMap.put("larr", (char) 8592);
        entityMap.put("uarr", (char) 8593);
        entityMap.put("rarr", (char) 8594);
        entityMap.put("darr", (char) 8595);
        entityMap.put("harr", (char) 8596);
        entityMap.put("crarr", (char) 8629);
        entityMap.put("lArr", (char) 8656);
        entityMap.put("uArr", (char) 8657);
        entityMap.put("rArr", (char) 8658);
        entityMap.put("dArr", (char) 8659);
        entityMap.put("hArr", (char) 8660);
        entityMap.put("forall", (char) 8704);
        entityMap.put("part", (char) 8706);
        entityMap.put("exist", (char) 8707);
        entityMap.put("empty", (char) 8709);
        entityMap.put("nabla", (char) 8711);
        entityMap.put("isin", (char) 8712);
        entityMap.put("notin", (char) 8713);
        entityMap.put("ni", (char) 8715);
        entityMap.put("prod", (char) 8719);
        entityMap.put("sum", (char) 8721);
        entityMap.put("minus", (char) 8722);
        entityMap.put("lowast", (char) 8727);
        entityMap.put("radic", (char) 8730);
        entityMap.put("prop", (char) 8733);
        entityMap.put("infin", (char) 8734);
        entityMap.put("ang", (char) 8736);
        entityMap.put("and", (char) 8743);
        entityMap.put("or", (char) 8744);
        entityMap.put("cap", (char) 8745);
        entityMap.put("cup", (char) 8746);
        entityMap.put("int", (char) 8747);
        entityMap.put("there4", (char) 8756);
        entityMap.put("sim", (char) 8764);
        entityMap.put("cong", (char) 8773);
        entityMap.put("asymp", (char) 8776);
        entityMap.put("ne", (char) 8800);
        entityMap.put("equiv", (char) 8801);
        entityMap.put("le", (char) 8804);
        entityMap.put("ge", (char) 8805);
        entityMap.put("sub", (char) 8834);
        entityMap.put("sup", (char) 8835);
        entityMap.put("nsub", (char) 8836);
        entityMap.put("sube", (char) 8838);
        entityMap.put("supe", (char) 8839);
        entityMap.put("oplus", (char) 8853);
        entityMap.put("otimes", (char) 8855);
        entityMap.put("perp", (char) 8869);
        entityMap.put("sdot", (char) 8901);
        entityMap.put("lceil", (char) 8968);
        entityMap.put("rceil", (char) 8969);
        entityMap.put("lfloor", (char) 8970);
        entityMap.put("rfloor", (char) 8971);
        entityMap.put("lang", (char) 9001);
        entityMap.put("rang", (char) 9002);
        entityMap.put("loz", (char) 9674);
        entityMap.put("spades", (char) 9824);
        entityMap.put("clubs", (char) 9827);
        entityMap.put("hearts", (char) 9829);
        entityMap.put("diams", (char) 9830);
    }


}
