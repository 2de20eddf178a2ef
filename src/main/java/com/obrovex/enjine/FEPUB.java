/*
 * Opens an EPUB held inside a parent container and presents its spine documents as one continuous
 * byte stream. realOpen parses the file named by _fn to find the package document. It parses that
 * document to collect manifest items, spine order, guide notes and the cover. It then fills
 * contentFile with the package document at index 0, followed by entries for spine text and image
 * items. getBuffer walks contentFile in that order, splicing each entry's insert_tag1 bytes, file
 * bytes and insert_tag2 bytes. File lookups, sizes and reads are forwarded to the parent, which
 * getBuffer and getTOC2 treat as FZip.
 */
package com.obrovex.enjine;

import android.util.Log;

import com.obrovex.formats.AlImage;
import com.obrovex.formats.UAddonFile;
import com.obrovex.formats.UAddonHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FEPUB extends AlFiles {

    private static final String PARAM_FULL_PATH = "full-path";
    private static final String PARAM_ID = "id";
    private static final String PARAM_TOC = "toc";
    private static final String PARAM_HREF = "href";
    private static final String TAG_ROOTFILE = "rootfile";
    private static final String PARAM_IDREF = "idref";
    private static final String PARAM_MEDIA_TYPE = "media-type";
    private static final String TAG_ITEM = "item";
    private static final String PARAM_PROPERTY = "properties";
    private static final String TAG_SPINE = "spine";
    private static final String TAG_ITEMREF = "itemref";
    private static final String TAG_REFERENSE = "reference";
    private static final String PARAM_TYPE = "type";
    private static final String COVER_DESCRIPTION1 = "other.ms-coverimage-standard";
    private static final String COVER_DESCRIPTION2 = "other.ms-coverimage-standard1";
    private static final String COVER_DESCRIPTION3 = "cover";
    private static final String MEDIA_TYPE_TOC1 = "application/x-dtbncx+xml";
    private static final String MEDIA_TYPE_CSS1 = "text/css";

    private static final String MEDIA_TYPE_IMAGE1 = "image/jpg";
    private static final String MEDIA_TYPE_IMAGE2 = "image/jpeg";
    private static final String MEDIA_TYPE_IMAGE3 = "image/png";
    private static final String MEDIA_TYPE_IMAGE4 = "image/gif";
    private static final String MEDIA_TYPE_IMAGE5 = "image/bmp";

    private static final String MEDIA_TYPE_TEXT1 = "application/xhtml+xml";
    private static final String MEDIA_TYPE_TEXT2 = "text/x-oeb1-document";
    private static final String MEDIA_TYPE_TEXT3 = "text/html";
    private static final String MEDIA_TYPE_TEXT4 = "application/x-dtbook+xml";

    private static final String NOTES_DESCRIPTION1 = "notes";
    private static final String NOTES_DESCRIPTION2 = "glossary";

    private String baseFileDir = "";

    /**
     * Full open, the same as the four-argument form with onlyCover false.
     */
    public FEPUB(String _fn, AlFiles _p, ArrayList<AlFileList> list)
    {
        realOpen(_fn, _p, list, false);
    }
    /**
     * With onlyCover true, only the cover name is gathered. Styles, spine, TOC and content entries
     * are skipped, and fileName is set to null.
     */
    public FEPUB(String _fn, AlFiles _p, ArrayList<AlFileList> list, boolean onlyCover)
    {
        realOpen(_fn, _p, list, onlyCover);
    }

    /**
     * One manifest item: its id, its href with any leading "./" removed, and its media type.
     */
    private class ResourceID
    {
        String iD = null;
        String hRef = null;
        String mType = null;
    }

    private ResourceID addRes(String _iD, String _hRef, String _mType) {
        ResourceID ret = new ResourceID();
        ret.iD = _iD;
        ret.hRef = _hRef;
        ret.mType = _mType;
        return ret;
    }

    /**
     * arrRes holds manifest items in document order and arrRef holds spine idrefs in reading
     * order. arrNotes holds guide hrefs typed notes or glossary. arrStyles and arrTOC hold CSS and
     * TOC paths already prefixed with baseFileDir.
     */
    private ArrayList<ResourceID> arrRes = new ArrayList<>();
    private ArrayList<String> arrRef = new ArrayList<>();
    private ArrayList<String> arrNotes = new ArrayList<>();
    private ArrayList<String> arrStyles = new ArrayList<>();
    private ArrayList<String> arrTOC = new ArrayList<>();

    /**
     * Set from the manifest or the guide, whichever matches last during parsing; it stays null
     * when neither names a cover.
     */
    private String coverName = null;
    public String getCoverName() {
        return coverName;
    }

    private void realOpen(String _fn, AlFiles _p, ArrayList<AlFileList> list, final boolean onlyscan)
    {
        Log.e("fepub real open", Long.toString(System.currentTimeMillis()));
        parent = _p;
        ident = 6;
        FList = list;

        // nc names the file _fn and is parsed only to find the rootfile path of the package
        // document.
        OneContent nc = addContent();
        nc.fileNameFull = _fn;
        if (onlyscan)
            fileName = null;
        else
            fileName = parent.getPreviousFileName();

        // нужно перечитать все файлы внутри и запомнить список итемов и порядок их спайна, + все внешние ресурсы
        // и минимально обработать OPF

        DefaultHandler h;
        h = new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
                // Only the first rootfile is taken: once contentFile holds an entry, later
                // rootfile elements are ignored.
                if (contentFile.size() == 0 && localName.equalsIgnoreCase(TAG_ROOTFILE))
                {
                    OneContent rr = addContent();
                    rr.fileNameFull = attributes.getValue(PARAM_FULL_PATH);
                    contentFile.add(rr);
                }
            }
        };

        try {
            readExtXML(nc, h);
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // Cleared before the package document is parsed, so collection starts from empty lists.
        arrRes.clear();
        arrRef.clear();
        arrNotes.clear();
        arrStyles.clear();
        arrTOC.clear();

        // Proceeds only when contentFile holds exactly the package document found above; otherwise
        // size is 0 and no content entries are built.
        if (contentFile.size() == 1)
        {
            OneContent nc_0 = contentFile.get(0);
            if (nc_0.fileNameFull != null)
            {
                // Computes the package file's directory with a leading slash, e.g.
                // "OEBPS/content.opf" gives "/OEBPS/". A path with no slash, or whose only slash
                // is at index 0, leaves baseFileDir as "".
                int i = nc_0.fileNameFull.lastIndexOf('/');
                if (i > 0)
                {
                    baseFileDir = nc_0.fileNameFull.substring(0, i + 1);
                    if (baseFileDir.length() > 0 && baseFileDir.charAt(0) != '/')
                        baseFileDir = "/" + baseFileDir;
                }


                h = new DefaultHandler()
                {
                    public void startElement(String uri, String localName, String qName, Attributes attributes)
                            throws SAXException {

                        if (localName.equalsIgnoreCase(TAG_ITEM))
                        {
                            String mediaType = attributes.getValue(PARAM_MEDIA_TYPE);
                            String hRef = attributes.getValue(PARAM_HREF);
                            String property = attributes.getValue(PARAM_PROPERTY);
                            String itemID = attributes.getValue(PARAM_ID);

                            if (hRef != null) {
                                // Strips "./" so that hrefs join cleanly onto baseFileDir.
                                if (hRef.startsWith("./"))
                                    hRef = hRef.substring(2);
                            }

                            if (mediaType != null && (mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE1) ||
                                    mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE2) ||
                                    mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE3) ||
                                    mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE4) ||
                                    mediaType.equalsIgnoreCase(MEDIA_TYPE_IMAGE5))) {

                                // An image counts as the cover when its id or properties contain
                                // "cover-image" or its href contains "cover". The path is resolved
                                // against baseFileDir when there is one, otherwise it is made
                                // absolute with a leading slash.
                                if (itemID != null && itemID.toLowerCase().contains("cover-image") ||
                                        property != null && property.toLowerCase().contains("cover-image") ||
                                        hRef.toLowerCase().contains(COVER_DESCRIPTION3)) {


                                    if (baseFileDir != null && baseFileDir.length() > 0)
                                        coverName = getRealExternalFileName(baseFileDir, hRef);
                                    else {
                                        coverName = hRef;
                                        if (coverName.charAt(0) != '/') coverName = "/" + coverName;
                                    }

                                }
                            }

                            if (!onlyscan) {
                                // Items lacking a media type, id or href are not recorded. CSS
                                // items go into arrStyles and also into arrRes. NCX items go only
                                // into arrTOC, because the return skips arrRes.
                                if (mediaType != null && itemID != null && hRef != null) {
                                    // ограничим сбор ссылок на стили и контент только это формат
                                    if (mediaType.equalsIgnoreCase(MEDIA_TYPE_CSS1))
                                        arrStyles.add(baseFileDir + hRef);
                                    else if (mediaType.equalsIgnoreCase(MEDIA_TYPE_TOC1)) {
                                        arrTOC.add(baseFileDir + hRef);
                                        return;
                                    }

                                    arrRes.add(addRes(itemID, hRef, mediaType));
                                }
                            }
                        }
                        else if (!onlyscan && localName.equalsIgnoreCase(TAG_ITEMREF))
                        {
                            // Spine idrefs are kept in document order, and this order alone
                            // decides the order of content entries.
                            String idRef = attributes.getValue(PARAM_IDREF);
                            if (idRef != null)
                                arrRef.add(idRef);
                        }
                        else if (!onlyscan && localName.equalsIgnoreCase(TAG_SPINE))
                        {
                            // The toc id is looked up in arrRes, so it can match only items that
                            // came before the spine. NCX items never reach arrRes, so a match
                            // happens only when toc names an item of another media type, and that
                            // item's path then replaces the collected TOC paths.
                            String toc = attributes.getValue(PARAM_TOC);
                            if (toc != null)
                            {

                                for (int i = 0; i < arrRes.size(); i++)
                                {
                                    ResourceID item = arrRes.get(i);
                                    if (toc.equalsIgnoreCase(item.iD))
                                    {
                                        if (arrTOC.size() != 0)
                                            arrTOC.clear();
                                        arrTOC.add(baseFileDir + item.hRef);
                                    }
                                }
                            }
                        } else if (localName.equalsIgnoreCase(TAG_REFERENSE))
                        {
                            // In guide references, notes or glossary hrefs later mark spine
                            // documents as notes. Cover-type references count only when the href
                            // ends in one of the listed image extensions.
                            String hRef = attributes.getValue(PARAM_HREF);
                            String type = attributes.getValue(PARAM_TYPE);

                            if (type.equalsIgnoreCase(NOTES_DESCRIPTION1) || type.equalsIgnoreCase(NOTES_DESCRIPTION2)) {
                                arrNotes.add(hRef);
                            } else if (type.equalsIgnoreCase(COVER_DESCRIPTION1) ||
                                    type.equalsIgnoreCase(COVER_DESCRIPTION2) ||
                                    type.equalsIgnoreCase(COVER_DESCRIPTION3)) {

                                String temp = hRef.toLowerCase();
                                if (temp.endsWith(".jpg") || temp.endsWith(".jpeg") || temp.endsWith(".bmp") ||
                                        temp.endsWith(".png") || temp.endsWith(".gif")) {

                                    if (baseFileDir != null && baseFileDir.length() > 0)
                                        coverName = getRealExternalFileName(baseFileDir, hRef);
                                    else {
                                        coverName = hRef;
                                        if (coverName.charAt(0) != '/') coverName = "/" + coverName;
                                    }
                                }

                            }
                        }
                    }
                };


                try {
                    // Parses the package document with the handler above; errors are printed and
                    // whatever was collected so far is used.
                    readExtXML(contentFile.get(0), h);
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }

            }

            // For each spine idref in order, every manifest item with the same id (ignoring case)
            // produces an entry, so a duplicated id yields duplicate entries.
            if (!onlyscan)
                for (int i = 0; i < arrRef.size(); i++)
                    for (int j = 0; j < arrRes.size(); j++)
                    {
                        ResourceID p = arrRes.get(j);
                        if (arrRef.get(i).equalsIgnoreCase(p.iD))
                        {
                            if (p.mType.equalsIgnoreCase(MEDIA_TYPE_TEXT1) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_TEXT2) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_TEXT3) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_TEXT4)) {
                                // Text documents get realType 0, or 2 when their href equals a
                                // guide notes or glossary href.
                                OneContent iii = addContent();
                                iii.fileNameFull = baseFileDir + p.hRef;
                                if (iii.fileNameFull.charAt(0) != '/')
                                    iii.fileNameFull = "/" + iii.fileNameFull;
                                iii.fileNameShort = p.hRef;
                                iii.rID = p.iD;
                                iii.realType = 0;

                                for (int jj = 0; jj < arrNotes.size(); jj++)
                                    if (p.hRef.equalsIgnoreCase(arrNotes.get(jj)))
                                        iii.realType = 2;

                                contentFile.add(iii);
                            }
                            else if (p.mType.equalsIgnoreCase(MEDIA_TYPE_IMAGE1) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_IMAGE2) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_IMAGE3) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_IMAGE4) ||
                                    p.mType.equalsIgnoreCase(MEDIA_TYPE_IMAGE5)) {

                                // Spine images get realType 1. Their file bytes are left out of
                                // both size and getBuffer, and only their inserted tags count.
                                OneContent iii = addContent();
                                iii.fileNameFull = baseFileDir + p.hRef;
                                if (iii.fileNameFull.charAt(0) != '/')
                                    iii.fileNameFull = "/" + iii.fileNameFull;
                                iii.fileNameShort = p.hRef;
                                iii.rID = p.iD;
                                iii.realType = 1;
                                contentFile.add(iii);
                            }
                            else if (p.mType.equalsIgnoreCase(MEDIA_TYPE_CSS1)) {
                                OneContent iii = addContent();
                                iii.fileNameFull = baseFileDir + p.hRef;
                                if (iii.fileNameFull.charAt(0) != '/')
                                    iii.fileNameFull = "/" + iii.fileNameFull;
                                iii.fileNameShort = p.hRef;
                            }
                        }
                    }


            Log.e("fepub real open end0", Long.toString(System.currentTimeMillis()));

            size = 0;

            // Every entry, including the package file at index 0, is scanned with scanExtXML and
            // added to the virtual size. An entry with size 100, insert_len1 10 and insert_len2 5
            // adds 115, or only 15 when realType is 1.
            for (int i = 0; i < contentFile.size(); i++)
            {
                nc = contentFile.get(i);
                scanExtXML(nc, i, 6);

                if (nc.realType != 1)
                    size += nc.size + nc.insert_len1 + nc.insert_len2;
                else
                    size += nc.insert_len1 + nc.insert_len2;
            }


            Log.e("fepub real open end1", Long.toString(System.currentTimeMillis()));
        }
        else
            size = 0;
    }

    public String getCoverImage() {
        return coverName;
    }

    /**
     * Returns the CSS path at index num in manifest order, or null when num is out of range.
     */
    public String getStyleFile(int num)
    {
        if (num >= 0 && num < arrStyles.size()) return arrStyles.get(num);
        return null;
    }


    /**
     * After a successful open, index 0 is the package document, so this returns its absolute path;
     * it returns null when contentFile is empty.
     */
    public String getFileContent()
    {
        if (contentFile.size() > 0)
            return contentFile.get(0).fileNameFull;
        else
            return null;
    }




    /**
     * Only the first TOC path is read, because the loop bound is the smaller of the list size and
     * 1. The file is found through the parent, wrapped as an FAddonFile, which needs the parent to
     * be an FZip, and parsed by UAddonFile into contentHandler. Failures are printed and skipped.
     */
    public void getTOC2(UAddonHandler contentHandler)
    {
        for (int i = 0; i < Math.min(arrTOC.size(), 1); i++)
        {
            String _fn = arrTOC.get(i);
            if (_fn.length() > 0)
                if (_fn.charAt(0) != '/')
                    _fn = "/" + _fn;
            int fileNum = getAddonFileNum(_fn);
            if (fileNum != -1)
            {
                try {
                    FAddonFile aFile = new FAddonFile((FZip)parent, fileNum);
                    UAddonFile readOPF = new UAddonFile(aFile, contentHandler);
                    readOPF.openFormat(65001, 1);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the same first TOC path that getTOC2 reads, with a leading slash added.
     */
    public String getTocFileName()
    {
        if (arrTOC.size() > 0)
        {
            String _fn = arrTOC.get(0);
            if (_fn.length() > 0 && _fn.charAt(0) != '/') _fn = "/" + _fn;
            return _fn;
        }
        else return null;
    }

    /**
     * Prefixes the path with '/' and writes it back into nc_0, then stores the parent's index for
     * it in nc_0.fileNum; at -1 nothing is parsed. The whole file is loaded into an isXML stream
     * and parsed namespace-aware, which is why the handlers match on localName.
     */
    private void readExtXML(OneContent nc_0, DefaultHandler h) {
        if (nc_0 != null && nc_0.fileNameFull != null && nc_0.fileNameFull.length() >= 1) {
            if (nc_0.fileNameFull.charAt(0) != '/') nc_0.fileNameFull = '/' + nc_0.fileNameFull;
            nc_0.fileNum = getAddonFileNum(nc_0.fileNameFull);
            if (nc_0.fileNum != -1) {
                isXML iis = new isXML(nc_0);
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    // Turns off external general and parameter entities where the parser supports
                    // these features; otherwise the exception is ignored and parsing goes on.
                    try {
                        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (Exception e2) {
                        // parser doesn't support these features
                    }
                    SAXParser sp = spf.newSAXParser();
                    sp.parse(iis, h);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }



    /**
     * In-memory InputStream over one whole container entry for the SAX parser. read returns each
     * byte as 0..255, then -1 once size bytes are consumed. When size is 0 or less, data stays
     * null and read returns -1 at once.
     */
    private class isXML extends InputStream
    {
        private int size = 0;
        private int pos = 0;
        private byte[] data;

        public isXML(int fileNum)
        {
            pos = 0;

            size = getAddonFileSize(fileNum);
            if (size > 0) {
                data = new byte[size];
                fillExtermalFile(fileNum, data);
            }
        }

        /**
         * Also stores the entry size into nc_0.size, so readExtXML leaves the parsed entry's size
         * set.
         */
        public isXML(OneContent nc_0)
        {
            pos = 0;
            size = getAddonFileSize(nc_0.fileNum);
            nc_0.size = size;
            if (size > 0) {
                data = new byte[size];
                fillExtermalFile(nc_0.fileNum, data);
            }
        }


        public int read() throws IOException
        {
            if (pos < size)
                return (int)(data[pos++] & 0xFF);
            else
                return -1;
        }


    }


    /**
     * Lookups, sizes and raw reads are all forwarded to the parent container.
     */
    public int getAddonFileNum(String fileName)
    {
        return parent.getAddonFileNum(fileName);
    }

    public int getAddonFileSize(int fileNum)
    {
        return parent.getAddonFileSize(fileNum);
    }

    public boolean fillExtermalFile(int fileNum, byte[] buffer)
    {
        return parent.fillExtermalFile(fileNum, buffer);
    }


    /**
     * Maps an offset in the virtual stream onto entries. For each entry in contentFile order, the
     * layout is insert_tag1, then the file bytes (absent for realType 1), then insert_tag2.
     * all_spos tracks where the current part starts, and start + bpos is the absolute position
     * still to fill; the result is the number of bytes written.
     */
    int getBuffer(int start, byte[] chpu)
    {
        int chpu_len = chpu.length;
        int bpos = 0;

        int all_spos = 0;

        for (int i = 0; i < contentFile.size(); i++) {
            OneContent nc_0 = contentFile.get(i);

            int size = nc_0.size;

            if (start + bpos >= all_spos && start + bpos < all_spos + nc_0.insert_len1)
                for (int k = (start + bpos - all_spos); k < nc_0.insert_len1; k++) {
                    chpu[bpos++] = nc_0.insert_tag1[k];
                    if (bpos >= chpu_len)
                        return bpos;
                }

            all_spos += nc_0.insert_len1;

            if (nc_0.realType != 1)
            {
                if ((start + bpos) >= all_spos && (start + bpos) < (all_spos + size)) {
                    // Asks for no more than what is left in chpu or in this file. getPointBuffer
                    // returns the count actually copied, and that count advances bpos.
                    int need_len = Math.min(chpu_len - bpos, (all_spos + size - start - bpos));
                    bpos += ((FZip) parent).getPointBuffer(nc_0.fileNum, (start + bpos - all_spos), chpu, bpos, need_len);
                    if (bpos >= chpu_len) return bpos;
                }
            }

            // Image entries contribute no file bytes, matching how realOpen sums size.
            if (nc_0.realType != 1)
                all_spos += size;

            // Take one entry with insert_len1 10, size 100 and insert_len2 5, and start 112. The
            // first two parts are skipped and all_spos reaches 110. k then runs from 2 to 4,
            // copying 3 tag bytes, and the next entry begins at 115.
            if (start + bpos >= all_spos && start + bpos < all_spos + nc_0.insert_len2)
                for (int k = (start + bpos - all_spos); k < nc_0.insert_len2; k++) {
                    chpu[bpos++] = nc_0.insert_tag2[k];
                    if (bpos >= chpu_len)
                        return bpos;
                }

            all_spos += nc_0.insert_len2;
        }

        return bpos;
    }

    @Override
    public boolean getExternalImage(AlImage image) {
        // Image lookup is forwarded to the parent.
        return parent.getExternalImage(image);
    }

    @Override
    public String externalFileExists(String fileName) {
        // Always null for this format.
        return null;
    }
}
