/*
 * Fills book metadata from values the FMOBI file object already holds, so Parser has nothing to
 * do; aFiles must be an FMOBI or the casts fail.
 */
package com.obrovex.formats;

import com.obrovex.enjine.FMOBI;

public class SMOBI extends AlScan {
    public SMOBI() {
        super();
        ident = 3;
    }

    @Override
    public void openFormat(boolean full) {
        parser_position = 0;
        full_scan = full;

        use_cp = ((FMOBI)aFiles).getCodePage();
        setCodePage(use_cp);

        book_authors0 = ((FMOBI)aFiles).getAuthors();
        book_genres0 = ((FMOBI)aFiles).getGanre();
        book_lang = ((FMOBI)aFiles).getLang();
        book_year = ((FMOBI)aFiles).getYear();
        book_title = ((FMOBI)aFiles).getTitle();
        book_annotation = ((FMOBI)aFiles).getDescription();
        // The annotation is already the whole text, so its range is set from 1 to its length plus
        // 1.
        if (book_annotation != null) {
            book_annotation_start = 1;
            book_annotation_stop = book_annotation.length() + 1;
        }
        // A cover value of -1 means there is none; any other value is kept as its decimal string,
        // so 5 becomes "5".
        if (((FMOBI)aFiles).getCover() != -1) {
            book_cover = Integer.toString(((FMOBI)aFiles).getCover());
        }

        isReady = book_authors0 != null || book_title != null || book_annotation != null || book_cover != null || book_lang != null;

        if (full_scan && book_cover != null) {
            image_cover = AlImage.addImage(book_cover, 0, 0, 65280);
            if (aFiles.getExternalImage(image_cover)) {
                MEMOInputStream is = new MEMOInputStream(this, image_cover.positionS, image_cover.positionE);
                if (image_cover.isAcceptedStream(true))
                    image_cover.fillStream(is);
            }
        }
    }

    /**
     * Removes every occurrence of tag, searching from the start each time, and inserts value in
     * its place unless the match is at position 0 or value is null; for example tag "<b>" in
     * "<b>x<b>" with value "-" gives "x-".
     */
    private void replaceTag(String tag, String value, StringBuilder S) {
        int pos = 0;

        while (true) {
            pos = S.indexOf(tag);
            if (pos == -1) break;
            S.delete(pos, pos + tag.length());

            if (pos != 0 && value != null)
                S.insert(pos, value);
        }
    }

    @Override
    protected void Parser() {
    }
}
