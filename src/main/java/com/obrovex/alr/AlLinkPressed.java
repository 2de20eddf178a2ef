/*
 * Holds the result of a tap on text and sorts its link string into a LINK_* kind. Names that are
 * not URLs are looked up in the open document's link table. getTypeLink expects lnk to be set
 * already and rewrites res in place, and for some kinds lnk or pos as well.
 */
package com.obrovex.alr;

import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlLink;

public class AlLinkPressed {

    /**
     * One of the LINK_* codes below.
     */
    public int res = 0;
    /**
     * Document position, filled for LINK_INTERNAL links.
     */
    public int pos = -1;
    public String lnk = null;
    public int word_start0 = -1;
    public int word_end0 = -1;
    public int word_start1 = -1;
    public int word_end1 = -1;
    public int china_start = 0;
    public String textEdit = null;

    final public static int LINK_NOT_FOUND = 0;
    final public static int LINK_UNASSIGNED = 1;
    final public static int LINK_INTERNAL = 2;
    final public static int LINK_HTTP = 3;
    final public static int LINK_IMAGE = 4;
    final public static int LINK_DIACTIONARYWORD = 5;
    final public static int LINK_SELECT = 6;
    final public static int LINK_MAIL = 7;
    final public static int LINK_TABLE = 8;
    final public static int LINK_FILE = 9;

    /**
     * Resets the link data but keeps the word bounds and china_start; clearLinkFull also sets
     * china_start to -1.
     */
    public static void clearLink(AlLinkPressed link) {
        link.res = AlLinkPressed.LINK_NOT_FOUND;
        link.pos = 0;
        link.lnk = null;
    }

    public static void clearLinkFull(AlLinkPressed link) {
        link.res = AlLinkPressed.LINK_NOT_FOUND;
        link.pos = 0;
        link.lnk = null;
        link.china_start = -1;
    }

    public static void getTypeLink(AlFormats v, AlLinkPressed lnk) {
        String s = lnk.lnk.toLowerCase().trim();
        lnk.res = LINK_UNASSIGNED;
        if (s.startsWith("table:")) {
            lnk.res = LINK_TABLE;
            lnk.lnk = lnk.lnk.substring(6);
        } else if (s.startsWith("http://") || s.startsWith("ftp://") || s.startsWith("https://")) {
            lnk.res = LINK_HTTP;
        } else if (s.startsWith("file://")) {
            lnk.res = LINK_FILE;
            lnk.lnk = lnk.lnk.substring(7);
        } else if (s.startsWith("mailto:")) {
            lnk.res = LINK_MAIL;
            lnk.lnk = lnk.lnk.substring(7);
        } else {
            // Any string without a known prefix is looked up by name; if nothing is found, res
            // stays LINK_UNASSIGNED.
            AlLink al = v.getLinkByName0(lnk.lnk, false);

            if (al != null) {
                // Both positions at -1 marks an entry with no place in the text, which is treated
                // as a file named by al.name.
                if (al.positionE == al.positionS && al.positionS == -1) {
                    lnk.lnk = al.name;
                    lnk.res = AlLinkPressed.LINK_FILE;
                } else {
                    lnk.pos = al.positionS;
                    lnk.res = AlLinkPressed.LINK_INTERNAL;
                }
            }
        }
    }
}
