/*
 * Builds an ODT view whose prefix is /styles.xml scanned with ident 5; real_read_point0 is fixed
 * at its length before /content.xml is appended, so the prefix walk never reaches the content
 * entry and reads past the styles come from the parent, whose whole size is added to size.
 */
package com.obrovex.enjine;

import java.util.ArrayList;

public class FODT extends FExtDoc {
    public FODT(String _fileName, AlFiles _parent, ArrayList<AlFileList> _FList)  {
        super(_fileName, 5, _parent, _FList);

        AlFiles.OneContent _tmp = addContent();
        _tmp.fileNameFull = "/styles.xml";
        _tmp.realType = 0;
        contentFile.add(_tmp);

        size = 0;

        for (int i = 0; i < contentFile.size(); i++) {
            _tmp = contentFile.get(i);
            scanExtXML(_tmp, i, 5);
            size += (_tmp.insert_len1 + _tmp.size + _tmp.insert_len2 );
        }

        real_read_point0 = size;

        _tmp = addContent();
        _tmp.fileNameFull = "/content.xml";
        _tmp.fileNum = getAddonFileNum(_tmp.fileNameFull);
        _tmp.size = getAddonFileSize(_tmp.fileNum);
        _tmp.realType = 0;

        contentFile.add(_tmp);

        size += parent.size;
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
