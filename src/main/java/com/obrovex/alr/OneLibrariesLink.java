/*
 * Holds one link of a catalog entry: its resolved address, MIME type in attr, rel, title, a
 * LINKTYPE_ kind and a mask of offered formats. addOPDSLink derives the kind from rel and MIME
 * type, addRootLink normalizes user-entered addresses, and parseLink resolves relative hrefs
 * against a feed address before a link is built. registerType maps MIME names to format bits and
 * extensions, and its order is the format priority used by OneLibraries.verifyLink and
 * getDownloadName.
 */
package com.obrovex.alr;

import java.net.MalformedURLException;
import java.net.URL;

public class OneLibrariesLink {
    /**
     * Exclusive kinds stored in type.
     */
    public static final int LINKTYPE_NEEDSCAN = 0;
    public static final int LINKTYPE_OPDSLINK = 1;
    public static final int LINKTYPE_OPDSBOOK = 2;
    public static final int LINKTYPE_OPDSCOVER = 3;
    public static final int LINKTYPE_OPDSLINKNEXT = 4;
    public static final int LINKTYPE_OPDSLINKPREV = 5;
    public static final int LINKTYPE_OPDSDOWNLOAD = 6;
    public static final int LINKTYPE_OPDSSEARCHSIMPLE = 7;
    public static final int LINKTYPE_OPDSBUY = 8;
    public static final int LINKTYPE_OPDSINFO = 9;
    public static final int LINKTYPE_OPDSBOOKMARK = 10;
    public static final int LINKTYPE_OPDSSEARCHXML = 11;

    /**
     * Flag bits far above the largest format bit (131072, bit 17), so they can be OR'd into the
     * same mask as the format bits.
     */
    public static final int LINKTYPE_DOWNLOAD_SUPPORT = (1 << 28);
    public static final int LINKTYPE_DOWNLOAD_PRIOR   = (1 << 29);

    public static final String LINKMIME_TEXT_HTML1 = "text/html";
    public static final String LINKMIME_TEXT_HTML2 = "xhtml";

    public static final String LINK_CATALOG_OPDS = "application/atom+xml";
    public static final String LINK_CATALOG_SEARCHXML = "application/opensearchdescription+xml";

    public static final String LINK_REL_SEARCH = "search";
    public static final String LINK_REL_COVER01 = "http://opds-spec.org/image";
    public static final String LINK_REL_COVER02 = "x-stanza-cover-image";
    public static final String LINK_REL_COVER03 = "http://opds-spec.org/cover";
    public static final String LINK_REL_THUMB_1 = "http://opds-spec.org/thumbnail";
    public static final String LINK_REL_THUMB_2 = "http://opds-spec.org/image/thumbnail";
    public static final String LINK_REL_THUMB_3 = "x-stanza-cover-image-thumbnail";
    public static final String LINK_REL_FACET = "http://www.feedbooks.com/opds/facet";
    public static final String REL_DOWNLOADS_1 = "http://opds-spec.org/acquisition/open-access";
    public static final String REL_DOWNLOADS_2 = "http://opds-spec.org/acquisition";
    public static final String REL_BUY_1 = "http://opds-spec.org/acquisition/buy";


    public String adress = null;
    public int type = 0;
    public String attr = null;
    public String rel = null;
    public String title = null;
    /**
     * Format bits this link offers, OR'd in by OneLibraries.verifyLink.
     */
    public int downloads = 0;

    /**
     * Several MIME names share one bit and extension, and each bit is a power of two so one mask
     * can hold many formats; azw3 has its own bit but the ".mobi" extension. Lookups take the
     * first entry whose bit is set, so earlier entries are preferred.
     */
    public static OPDSMime [] registerType = {
            OPDSMime.add("application/fb2+zip", 16, ".fb2.zip"),
            OPDSMime.add("application/fb2.zip", 16, ".fb2.zip"),
            OPDSMime.add("application/x-fictionbook+zip", 16, ".fb2.zip"),

            OPDSMime.add("application/x-fictionbook+xml", 32, ".fb2"),
            OPDSMime.add("application/x-fictionbook", 32, ".fb2"),
            OPDSMime.add("application/fb2", 32, ".fb2"),
            OPDSMime.add("text/fb2+xml", 32, ".fb2"),
            OPDSMime.add("application/x-fb2+xml", 32, ".fb2"),
            OPDSMime.add("application/x-fb2", 32, ".fb2"),

            OPDSMime.add("application/azw3", 262144, ".mobi"),

            OPDSMime.add("application/mobi", 64, ".mobi"),
            OPDSMime.add("application/x-mobipocket-ebook", 64, ".mobi"),
            OPDSMime.add("application/prc", 64, ".mobi"),


            OPDSMime.add("application/epub+zip", 128, ".epub"),
            OPDSMime.add("application/epub", 128, ".epub"),

            OPDSMime.add("application/html+zip", 256, ".html.zip"),
            OPDSMime.add("application/html.zip", 256, ".html.zip"),

            OPDSMime.add("application/txt+zip", 512, ".txt.zip"),
            OPDSMime.add("application/txt.zip", 512, ".txt.zip"),

            OPDSMime.add("application/rtf+zip", 1024, ".rtf.zip"),
            OPDSMime.add("application/rtf.zip", 1024, ".rtf.zip"),

            OPDSMime.add("application/rtf", 2048, ".rtf"),
            OPDSMime.add("application/x-rtf", 2048, ".rtf"),
            OPDSMime.add("text/rtf", 2048, ".rtf"),
            OPDSMime.add("text/richtext", 2048, ".rtf"),

            OPDSMime.add("application/txt", 4096, ".txt"),
            OPDSMime.add("application/text", 4096, ".txt"),
            OPDSMime.add("text/plain", 4096, ".txt"),

            OPDSMime.add("application/html", 8192, ".html"),

            OPDSMime.add("application/msword", 16384, ".doc"),
            OPDSMime.add("application/doc", 16384, ".doc"),
            OPDSMime.add("application/vnd.msword", 16384, ".doc"),
            OPDSMime.add("application/vnd.ms-word", 16384, ".doc"),
            OPDSMime.add("application/winword", 16384, ".doc"),
            OPDSMime.add("application/word", 16384, ".doc"),
            OPDSMime.add("application/x-msw6", 16384, ".doc"),
            OPDSMime.add("application/x-msword", 16384, ".doc"),

            OPDSMime.add("application/doc+zip", 32768, ".doc.zip"),
            OPDSMime.add("application/doc.zip", 32768, ".doc.zip"),

            OPDSMime.add("application/odt", 65536, ".odt"),

            OPDSMime.add("application/docx", 131072, ".docx"),
            OPDSMime.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", 131072, ".docx"),

    };

    public static OneLibrariesLink addRootLink(String addres) {
        OneLibrariesLink res = new OneLibrariesLink();

        res.adress = addres.trim();

        if (!res.adress.toLowerCase().contains("://"))
            res.adress = "http://" + res.adress;

        res.type = OneLibrariesLink.LINKTYPE_OPDSLINK;

        return res;
    }

    /**
     * Links whose rel is "replies" or "self", or contains "related" or the facet rel, stay
     * NEEDSCAN. Otherwise the checks run in order: cover rel gives COVER, exact open-access rel
     * DOWNLOAD, exact buy rel BUY, any rel containing the generic acquisition rel INFO, and a MIME
     * type containing "application/atom+xml" in any case OPDSLINK. The two exact checks must come
     * first because both rels contain the generic acquisition string.
     */
    public static OneLibrariesLink addOPDSLink(String adress, String mime, String rel, String title) {
        OneLibrariesLink res = new OneLibrariesLink();

        res.adress = adress;
        res.attr = mime;
        res.rel = rel;
        res.title = title;
        res.type = OneLibrariesLink.LINKTYPE_NEEDSCAN;

        if ((res.rel == null || !res.rel.contentEquals("replies")) &&
            (res.rel == null || !res.rel.contentEquals("self")) &&
            (res.rel == null || !res.rel.contains("related")) &&
            (res.rel == null || !res.rel.contains(LINK_REL_FACET)))
            if (res.rel != null &&
                (res.rel.contentEquals(LINK_REL_COVER01) ||
                 res.rel.contentEquals(LINK_REL_COVER02) ||
                 res.rel.contentEquals(LINK_REL_COVER03)))
                 res.type = OneLibrariesLink.LINKTYPE_OPDSCOVER;
            else
                if (res.rel != null && res.rel.contentEquals(REL_DOWNLOADS_1))
                    res.type = OneLibrariesLink.LINKTYPE_OPDSDOWNLOAD;
                else
                    if (res.rel != null && res.rel.contentEquals(REL_BUY_1))
                        res.type = OneLibrariesLink.LINKTYPE_OPDSBUY;
                    else
                        if (res.rel != null && res.rel.contains(REL_DOWNLOADS_2))
                            res.type = OneLibrariesLink.LINKTYPE_OPDSINFO;
                        else
                                if (res.attr != null && res.attr.toLowerCase().contains(LINK_CATALOG_OPDS))
                                    res.type = OneLibrariesLink.LINKTYPE_OPDSLINK;
        return res;
    }

    public static OneLibrariesLink addOPDSLinkSpecial(String adress, int type) {
        OneLibrariesLink res = new OneLibrariesLink();

        res.adress = adress;
        res.type = type;
        return res;
    }

    private static String goUpDIR(String addres) {
        int deep = 0;
        for (int i = addres.length() - 1; i > 0; i--)
            if (addres.charAt(i) == '/') {
                deep++;
                if (deep == 2)
                    return addres.substring(0, i + 1);
            }
        return addres;
    }

    /**
     * With removeFirst true the path is kept whole; otherwise it is cut after its last '/', so
     * "/a/b/feed.xml" gives "/a/b/", and a path with no '/' is returned unchanged.
     */
    public static String dirPath(String URLStr, boolean removeFirst) {
        String res;

        if (removeFirst)
            res = URLStr;
        else {
            int i = URLStr.lastIndexOf("/");
            if (i < 0)
                res = URLStr;
            else
                res = URLStr.substring(0, i + 1);
        }
        return res;
    }

    /**
     * Any link containing "://" is treated as absolute and returned as is; if the base cannot be
     * parsed, the link is returned unchanged.
     */
    public static String parseLink(String baseAddress, String link) {
        String res = null;

        if (link.contains("://"))
            return link;

        try {
            URL URLMain = new URL(baseAddress);

            String host = URLMain.getHost();
            String https = URLMain.getProtocol();
            String path = URLMain.getPath();

            String port = URLMain.getPort() == 80 || URLMain.getPort() <= 0 ? "" :
                    ":" + Integer.toString(URLMain.getPort());

            if (link.startsWith("../")) {
                while (link.startsWith("../")) {
                    link = link.substring(3);
                    baseAddress = goUpDIR(baseAddress);
                }
                res = baseAddress + link;
            }
            else
                if (link.startsWith("./")) {
                    // The link, minus its leading dot, is appended to the whole base address.
                    res = baseAddress + link.substring(1);
                }
                else
                    if (link.startsWith("//"))
                        res = https + ":"+ link;
                    else
                        if (link.startsWith("/"))
                            res = https+ "://" + host + port + link;
                        else
                            res = https + "://" + host + port + dirPath(path, link != null && link.startsWith("?")) + link;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            res = link;
        }

        return res;
    }
}
