/*
 * Groups up to eight font files under one name, each file in a slot chosen by the index's low
 * three bits and paired with a stamp. The slots are filled by the constructor or by addFontInfo.
 * Entries sort by aSortOrder, then by name.
 */
package com.obrovex.alr;

import java.io.File;
import java.util.Comparator;

public class FontInfo implements Comparable<FontInfo> {

    public String aName;

    /**
     * Parallel arrays: slot i of aFile pairs with slot i of aShtamp.
     */
    public File aFile[] = { null, null, null, null, null, null, null, null };
    public long aShtamp[] = { 0,  0, 0, 0, 0, 0, 0, 0 };
    public FontInfo parent = null;
    public int aSortOrder = 3;

    /**
     * ind & 7 keeps the slot in 0..7, so 9 lands in slot 1. A null file leaves the slot unchanged.
     */
    public static void addFontInfo(FontInfo children, int ind, File file, int p) {
        ind = ind & 7;
        if (null != file) {
            children.aFile[ind] = file;
            children.aShtamp[ind] = p;
        }
    }

    public FontInfo(String name, int ind, File valt, int p, FontInfo par) {
        aName = name;
        parent = par;

        ind = ind & 7;
        if (null != valt) {
            aFile[ind] = valt;
            aShtamp[ind] = p;
        }
    }

    @Override
    public int compareTo(FontInfo another) {
        // A lower aSortOrder comes first, so order 1 precedes 3 whatever the names. Equal orders
        // compare names lexicographically.
        return
            (aSortOrder == another.aSortOrder)
            ?
            (aName.compareTo(another.aName))
            :
            (aSortOrder - another.aSortOrder);
    }

    public static Comparator<FontInfo> FontNameComparator = new Comparator<FontInfo>() {
        @Override
        public int compare(FontInfo s1, FontInfo s2) {
            return s1.compareTo(s2);
        }
    };
}
