/*
 * Describes a file of another type without parsing it: the lowercased file name picks a type label
 * that becomes an author entry, the first author entry becomes the series name, and the short file
 * name becomes the title.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class SOtherBook  extends AlScan{

    public SOtherBook() {
        super();
        ident = 11;
    }

    /**
     * Matches by suffix in the order below and sets ident as a side effect; the match is
     * case-sensitive, and an unknown suffix returns null and leaves ident unchanged.
     */
    public final String getOtherFileType(String name) {
         if (name.endsWith(".txt")) {
            ident = 4;
            return "TXT files";
        }

        if (name.endsWith(".html") || name.endsWith(".shtml") || name.endsWith(".htm")) {
            ident = 6;
            return "HTML files";
        }

        if (name.endsWith(".odt") || name.endsWith(".doc") || name.endsWith(".sxw") || name.endsWith(".docx") || name.endsWith(".rtf") || name.endsWith(".docm")) {
            ident = 5;
            return "Office files";
        }

        if (name.endsWith(".tcr")) {
            ident = 7;
            return "TCR files";
        }

        return null;
    }

    @Override
    public void openFormat(boolean full) {
         if (book_authors0 == null) book_authors0 = new ArrayList<String>();
         book_authors0.add(getOtherFileType(aFiles.getFullName().toLowerCase()));
         book_title = aFiles.getLastName02(true);

         if (book_series == null) book_series = new ArrayList<ScanSeries>();
         book_series.add(ScanSeries.addSeries(book_authors0.get(0), 0));

         // Marked ready even when the file type was not recognised.
         isReady = true;
    }

    @Override
    protected void Parser() {
    }
}
