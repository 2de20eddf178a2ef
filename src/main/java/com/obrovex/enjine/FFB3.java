/*
 * Builds the FB3 prefix: a fixed list of package parts, with the body relations and body.xml added
 * only when hasBody is false, is scanned with ident 17, and its total length becomes both size and
 * real_read_point0, so reads past it go to the parent.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FFB3  extends FExtDoc {
    public FFB3(String _fileName, AlFiles _parent, ArrayList<AlFileList> _FList, boolean hasBody)  {
        super(_fileName, 17, _parent, _FList);

        AlFiles.OneContent _tmp = addContent();
        _tmp.fileNameFull = "/_rels/.rels";
        _tmp.realType = 0;
        contentFile.add(_tmp);

        if (!hasBody) {
            _tmp = addContent();
            _tmp.fileNameFull = "/fb3/_rels/body.xml.rels";
            _tmp.realType = 0;
            contentFile.add(_tmp);
        }

        _tmp = addContent();
        _tmp.fileNameFull = "/fb3/description.xml";
        _tmp.realType = 0;
        contentFile.add(_tmp);

        _tmp = addContent();
        _tmp.fileNameFull = "/fb3/meta/core.xml";
        _tmp.realType = 0;
        contentFile.add(_tmp);

        if (!hasBody) {
            _tmp = addContent();
            _tmp.fileNameFull = "/fb3/body.xml";
            _tmp.realType = 0;
            contentFile.add(_tmp);
        }

        size = 0;

        // Each entry's length is insert_len1 + size + insert_len2 as left by scanExtXML; this sum
        // must match the walk in FExtDoc.getBuffer.
        for (int i = 0; i < contentFile.size(); i++) {
            _tmp = contentFile.get(i);
            scanExtXML(_tmp, i, 17);
            size += (_tmp.insert_len1 + _tmp.size + _tmp.insert_len2 );
        }

        real_read_point0 = size;
    }

    @Override
    int getBuffer(int realpos, byte [] buff) {
        return super.getBuffer(realpos, buff);
    }

    @Override
    public String externalFileExists(String href) {
        return null;
    }
}
