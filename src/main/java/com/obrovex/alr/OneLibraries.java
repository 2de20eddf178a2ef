/*
 * Models a catalog entry: either a root catalog entered by the user or an OPDS entry read from a
 * feed, each holding a list of OneLibrariesLink objects. Root entries are written to one string by
 * packAll and read back by unpackAll, which use marker characters to separate records and fields.
 * OPDS entries are made by addOPDS and given links through AddOPDSLink or AddOPDSLinkSpecial,
 * which resolve relative hrefs against the parent's main_addres. verifyLink must run after the
 * links are added: it sets type to a STATUS_ value, picks main_addres and records which download
 * formats are offered. getDownloadName then builds a local path from the sanitized author and
 * title plus the extension of the preferred format.
 */
package com.obrovex.alr;

import com.obrovex.formats.AlSymbols;

import java.io.File;
import java.util.ArrayList;

public class OneLibraries {
    /**
     * All five markers lie in the Unicode private use area, so they are unlikely to occur in
     * titles or addresses; START_RECORD opens each library and each of the other four opens one
     * field.
     */
    final public static char START_RECORD = 0xe400;
    final public static char START_NAME = 0xe401;
    final public static char START_ADRESS = 0xe402;
    final public static char START_AUTHORITY = 0xe403;
    final public static char START_PROXY = 0xe404;


    public String title = null;
    public OneLibraries parent = null;
    /**
     * Roots get this from their first link in addRoot; OPDS entries keep it null until verifyLink
     * picks a link, and verifyLink returns at once when it is already set.
     */
    public String main_addres = null;
    /**
     * For a root this holds exactly one link, and element 0 is the only address packAll stores.
     */
    public ArrayList<OneLibrariesLink> adress = new ArrayList<OneLibrariesLink>();
    public String authority = null;
    public String proxy = null;
    public String description = null;
    public String author = null;
    public String authorFirst = null;
    public String ganres = null;
    /**
     * Holds one STATUS_ value, chosen by verifyLink.
     */
    public int type = 0;
    /**
     * Bitmask: the OPDSMime type bits of every recognized format offered by the links, plus
     * LINKTYPE_DOWNLOAD_SUPPORT when any format was recognized.
     */
    public int isDownloads = 0;
    /**
     * Address of the first link that offers the preferred format, or null when no format was
     * recognized.
     */
    public String downloadPrior = null;
    public long tm = 0;

    public static OneLibraries addRoot(String title, String addres, String authority, String proxy) {
        OneLibraries res = new OneLibraries();
        res.title = title;
        res.adress.add(OneLibrariesLink.addRootLink(addres));
        res.authority = authority;
        res.proxy = proxy;
        res.main_addres = res.adress.get(0).adress;

        return res;
    }

    /**
     * The entry starts with no links and a null main_addres; parent must be set, because
     * AddOPDSLink reads parent.main_addres to resolve each href.
     */
    public static OneLibraries addOPDS(String title, OneLibraries parent, String entry_summary, String authorOne, String authorFirst, String ganres) {
        OneLibraries res = new OneLibraries();
        res.title = title;
        res.description = entry_summary;
        res.parent = parent;
        res.author = authorOne;
        res.authorFirst = authorFirst;
        res.ganres = ganres;

        return res;
    }

    /**
     * Joins the names with ", ", so ["A", "B"] gives "A, B"; an empty list gives "" and a null
     * list gives null.
     */
    public static String getAuthorString(ArrayList<String> author) {
        if (author == null) return null;

        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        for (String a: author) {
            if (sb.length() != 0)
                sb.append(", ");
            sb.append(a);
        }

        return sb.toString();
    }

    /**
     * Turns a title or author into a file-system name: letters, digits, '.', '-', '!' and ',' are
     * kept, and every run of other characters becomes a single '_'. Null or empty input gives "_".
     */
    private static String getNameForFile(String s, boolean simple) {
        if (s == null || s.length() < 1) return "_";
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (AlSymbols.isLetterOrDigit(c))
                sb.append(c);
            else
            switch (c) {
                case '.':
                case '-':
                case '!':
                    sb.append(c);
                    break;
                // In simple mode a comma ends the name once more than 16 characters are collected,
                // keeping just the first author: "Longname Authorname, Second" gives
                // "Longname_Authorname", while "Ann, Bob" gives "Ann,_Bob".
                case ',':
                    if (simple && sb.length() > 16)
                        return sb.toString();
                    sb.append(c);
                    break;
                default:
                    // Collapses runs, so "a  b" becomes "a_b"; a leading symbol still yields a
                    // leading '_' because the builder is empty.
                    if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '_')
                        sb.append('_');

            }
            // Checked after each character, and one step adds at most one character, so a result
            // is at most 97 characters plus "...", 100 in all.
            if (sb.length() > 96) {
                sb.append("...");
                break;
            }
        }
        // A name made only of dots, such as "..", becomes "_.." so it can never mean the current
        // or parent directory.
        if (sb.toString().replace(".", "").length() == 0) sb.insert(0, '_');
        return sb.toString();
    }

    /**
     * Path is download path + sanitized first author (used as a directory) + "/" + sanitized title
     * + extension; the author part is appended with no separator added here.
     */
    public static String getDownloadName(OneLibraries book, int downloadNeed) {
        String fname = getNameForFile(book.title, false);
        String dname = getNameForFile(book.authorFirst, true);
        String ext = ".xz"; // extension for different format
        String res;

        res = PrefManager.getDownloadPath() + dname;
        // mkdir creates only the author directory, not missing parents, and just returns false
        // when it already exists.
        try {
            new File(res).mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // need check for format
        if (downloadNeed == 0)
            for (OPDSMime m : OneLibrariesLink.registerType) {
                if ((m.type & book.isDownloads) != 0) {
                    ext = m.ext;
                    break;
                }
            }
        return res + "/" + fname + ext;
    }

    /**
     * Returns the address of the first link, in list order, whose rel equals one of the three
     * cover rels, or null when none does.
     */
    public static String getCoverLink(OneLibraries book) {
        for (OneLibrariesLink l : book.adress) {
            if (l.rel != null &&
                    (l.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER01) ||
                     l.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER02) ||
                     l.rel.contentEquals(OneLibrariesLink.LINK_REL_COVER03))) {
                return l.adress;
            }
        }
        return null;
    }

    /**
     * Same search as getCoverLink but over the three thumbnail rels.
     */
    public static String getThumbLink(OneLibraries book) {
        for (OneLibrariesLink l : book.adress) {
            if (l.rel != null &&
                    (l.rel.contentEquals(OneLibrariesLink.LINK_REL_THUMB_1) ||
                    l.rel.contentEquals(OneLibrariesLink.LINK_REL_THUMB_2) ||
                    l.rel.contentEquals(OneLibrariesLink.LINK_REL_THUMB_3)))
                return l.adress;
        }
        return null;
    }

    /**
     * Classifies an OPDS entry from its links and fills isDownloads, downloadPrior, type and
     * main_addres.
     */
    public static void verifyLink(OneLibraries book) {
        String dp = null;
        int dtype = 0;

        // Roots and entries that already have a main address are left untouched.
        if (book.main_addres != null) return;

        // Reset so a repeated call, which happens when no link set main_addres, rebuilds the mask
        // instead of adding to it.
        book.isDownloads = 0;
        book.downloadPrior = null;

        for (OneLibrariesLink l : book.adress) {
            // A link is a download candidate when it has a MIME type and an address and is an
            // open-access download, has no rel, or has exactly the generic acquisition rel; the
            // MIME type must equal a registerType name exactly, so a name with parameters matches
            // nothing.
            if (l.attr != null && l.adress != null &&
                    (l.type == OneLibrariesLink.LINKTYPE_OPDSDOWNLOAD ||
                            l.rel == null ||
                            l.rel.contentEquals(OneLibrariesLink.REL_DOWNLOADS_2))) {
                for (OPDSMime m : OneLibrariesLink.registerType) {
                    if (m.name.contentEquals(l.attr)) {
                        l.downloads |= m.type;
                        book.isDownloads |= (m.type | OneLibrariesLink.LINKTYPE_DOWNLOAD_SUPPORT);
                        break;
                    }
                }
            }
        }
        // The preferred format is the first registerType entry whose bit is set, so table order is
        // the priority; with an epub link listed before an fb2 zip link, bit 16 wins and
        // downloadPrior is the fb2 link.
        if (book.isDownloads != 0) {
            for (OPDSMime m : OneLibrariesLink.registerType) {
                if ((m.type & book.isDownloads) != 0) {
                    dtype = m.type;
                    break;
                }
            }
            for (OneLibrariesLink l : book.adress) {
                if ((l.downloads & dtype) != 0) {
                    dp = l.adress;
                    break;
                }
            }
            book.downloadPrior = dp;
        }

        int tisDownloads = 0;
        int tisBuy = 0;
        int subCatalog = 0;
        // The first bookmark, simple-search, next or prev link decides the type at once and
        // becomes main_addres; buy, info and download links are only counted, and catalog links
        // set the LINK flag.
        for (OneLibrariesLink l: book.adress) {
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSBOOKMARK) {
                book.main_addres = l.adress;
                book.type = OneLibraries.STATUS_BOOKMARK;
                return;
            }
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSBUY ||
                    l.type == OneLibrariesLink.LINKTYPE_OPDSINFO) tisBuy += 1; else
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSDOWNLOAD) tisDownloads += 1; else
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSSEARCHSIMPLE) {
                book.main_addres = l.adress;
                book.type = OneLibraries.STATUS_SEARCHSIMPLE;
                return;
            } else
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSLINKNEXT) {
                book.main_addres = l.adress;
                book.type = OneLibraries.STATUS_NEXT;
                return;
            } else
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSLINKPREV) {
                book.main_addres = l.adress;
                book.type = OneLibraries.STATUS_PREV;
                return;
            } else
            if (l.type == OneLibrariesLink.LINKTYPE_OPDSLINK) {
                subCatalog |= OneLibraries.STATUS_LINK;
                // main_addres is null on entry, so the first catalog link is kept, though a later
                // next, prev, search or bookmark link still replaces it.
                if (book.main_addres == null)    // !!!! select only FIRST (for some links) !!!!
                    book.main_addres = l.adress;
            }
        }
        // Formats found by MIME type on links not typed OPDSDOWNLOAD (no rel, or the generic
        // acquisition rel typed INFO) still count as a download.
        if (tisDownloads == 0 && book.isDownloads != 0)
            tisDownloads += 1;

        // Download and buy or info links outrank catalog links: an entry with both a catalog link
        // and a buy link becomes INFO, while main_addres keeps the catalog link; BOOK needs at
        // least one recognized format.
        if (tisDownloads > 0 || tisBuy > 0) {
            book.type = book.isDownloads != 0 ? OneLibraries.STATUS_BOOK : OneLibraries.STATUS_INFO;
            return;
        }
        if ((subCatalog & OneLibraries.STATUS_LINK) != 0) {
            book.type = OneLibraries.STATUS_LINK;
            return;
        }

        // With no link of a deciding kind the entry falls back to INFO.
        book.type = OneLibraries.STATUS_INFO;
    }

    /**
     * The href is resolved against the parent's main address before the link is typed by rel and
     * MIME type.
     */
    public static void AddOPDSLink(OneLibraries b, String link, String attr, String rel, String title) {
        b.adress.add(OneLibrariesLink.addOPDSLink(OneLibrariesLink.parseLink(b.parent.main_addres, link), attr, rel, title));
    }

    /**
     * The caller fixes the link type; no rel or MIME type is stored or scanned.
     */
    public static void AddOPDSLinkSpecial(OneLibraries b, String link, int type) {
        b.adress.add(OneLibrariesLink.addOPDSLinkSpecial(OneLibrariesLink.parseLink(b.parent.main_addres, link), type));
    }

    public static void unpackAll(ArrayList<OneLibraries> list, String source) {

        list.clear();

        if (source != null && source.length() >= 1) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);

            char cur = 0;

            String name = null;
            String address = null;
            String authority = null;
            String proxy = null;

            int len = source.length();
            for (int i = 0; i < len; i++) {
                char c = source.charAt(i);
                switch (c) {
                    case 0:
                        break;
                    case START_RECORD:
                        // The last field of the previous record is still buffered here and must be
                        // stored before that record is built.
                        if (sb.length() > 0) {
                            String t = sb.toString();
                            switch (cur) {
                                case START_NAME:
                                    name = t;
                                    break;
                                case START_ADRESS:
                                    address = t;
                                    break;
                                case START_AUTHORITY:
                                    authority = t;
                                    break;
                                case START_PROXY:
                                    proxy = t;
                                    break;
                            }

                        }
                        // Records without an address are dropped; missing name, authority or proxy
                        // stay null.
                        if (address != null)
                            list.add(addRoot(name, address, authority, proxy));
                        address = null;
                        name = null;
                        authority = null;
                        proxy = null;

                        // With cur set to START_RECORD, text between it and the next field marker
                        // matches no case and is discarded, as is text before the first marker
                        // while cur is 0.
                        cur = c;
                        sb.setLength(0);
                        break;
                    case START_NAME:
                    case START_ADRESS:
                    case START_AUTHORITY:
                    case START_PROXY:
                        if (sb.length() > 0) {
                            String t = sb.toString();
                            switch (cur) {
                                case START_NAME:
                                    name = t;
                                    break;
                                case START_ADRESS:
                                    address = t;
                                    break;
                                case START_AUTHORITY:
                                    authority = t;
                                    break;
                                case START_PROXY:
                                    proxy = t;
                                    break;
                            }

                        }

                        sb.setLength(0);
                        cur = c;
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            // No marker follows the last field, so it and the last record are flushed after the
            // loop.
            if (sb.length() > 0) {
                String t = sb.toString();
                switch (cur) {
                    case START_NAME:
                        name = t;
                        break;
                    case START_ADRESS:
                        address = t;
                        break;
                    case START_AUTHORITY:
                        authority = t;
                        break;
                    case START_PROXY:
                        proxy = t;
                        break;
                }
            }

            if (address != null) {
                // This one address gets a trailing slash, and only in the record flushed here, the
                // last in the string.
                if (address.contentEquals("http://www.manybooks.net/opds"))
                    address += "/";

                list.add(addRoot(name, address, authority, proxy));
            }
        }
    }

    /**
     * Each library with at least one link is written as START_RECORD, START_ADRESS plus its first
     * link's address, then name, authority and proxy when non-null; all other fields are not
     * stored, and an empty list gives "". A value containing a marker character would be split on
     * reading.
     */
    public static String packAll(ArrayList<OneLibraries> list) {
        StringBuilder sb = new StringBuilder();

        sb.setLength(0);

        if (list.size() > 0)
            for (int i = 0; i < list.size(); i++) {
                OneLibraries l = list.get(i);
                if (l.adress.size() >= 1) {
                    sb.append(START_RECORD);

                    if (true) {
                        sb.append(START_ADRESS);
                        sb.append(l.adress.get(0).adress);
                    }
                    if (l.title != null) {
                        sb.append(START_NAME);
                        sb.append(l.title);
                    }
                    if (l.authority != null) {
                        sb.append(START_AUTHORITY);
                        sb.append(l.authority);
                    }
                    if (l.proxy != null) {
                        sb.append(START_PROXY);
                        sb.append(l.proxy);
                    }
                }

            }

        return sb.toString();
    }

    /**
     * Values are distinct powers of two apart from STATUS_N0NE; type holds one at a time, and
     * verifyLink also uses STATUS_LINK as a flag in its local mask.
     */
    public static final int STATUS_NEXT = 8;
    public static final int STATUS_PREV = 16;
    public static final int STATUS_INFO = 64;
    public static final int STATUS_SEARCHSIMPLE = 32;
    public static final int STATUS_LINK = 1;
    public static final int STATUS_N0NE = 0;
    public static final int STATUS_SEARCHXML = 4;
    public static final int STATUS_BOOK = 2;
    public static final int STATUS_BOOKMARK = 128;
}
