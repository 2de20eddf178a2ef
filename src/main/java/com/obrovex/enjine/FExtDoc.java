/*
 * Presents a virtual document whose first real_read_point0 bytes are stitched together from the
 * contentFile entries, while later bytes come straight from the parent, shifted down by that
 * boundary. Each entry contributes, in order, its insert_tag1 bytes, then (unless realType is 1)
 * size bytes of a member read through the parent as an FZip, then its insert_tag2 bytes.
 * Subclasses fill contentFile and set real_read_point0 in their constructors, and most other
 * overrides forward to the parent.
 */
package com.obrovex.enjine;

import com.obrovex.formats.AlImage;

import java.util.ArrayList;

public class FExtDoc extends AlFiles {

    /**
     * Boundary between the stitched prefix and parent data; left at 0, every read is forwarded to
     * the parent unchanged.
     */
    protected int real_read_point0 = 0;

    public FExtDoc(String _fileName, int _ident, AlFiles _parent, ArrayList<AlFileList> _FList)  {

        parent = _parent;


        ident = _ident;
        FList = _FList;

        fileName = parent.getPreviousFileName();
    }

    @Override
    int getBuffer(int realpos, byte [] buff) {

        // Example: with real_read_point0 = 500, a read at 520 becomes a parent read at 20.
        if (realpos >= real_read_point0)
            return parent.getBuffer(realpos - real_read_point0, buff);


        int i, j;
        int found_pos = realpos;
        int cp_pos = 0;
        // insign_pos is the virtual offset where the current segment starts and cp_pos counts
        // bytes already copied, so found_pos + cp_pos is always the next virtual offset wanted.
        int insign_pos = 0;
        AlFiles.OneContent tmp;

        int len = buff.length;

        for (i = 0; i < contentFile.size(); i++) {

            tmp = contentFile.get(i);

            while (true) {

                int pos_shift = found_pos + cp_pos;

                if (pos_shift >= insign_pos && pos_shift < insign_pos + tmp.insert_len1) {
                    int start = pos_shift - insign_pos;

                    for (j = start; j < tmp.insert_len1; j++) {
                        buff[cp_pos++] = tmp.insert_tag1[j];
                        if (cp_pos >= len)
                            return cp_pos;
                    }
                }
                insign_pos += tmp.insert_len1;

                if (tmp.realType != 1) {
                    int pos_shift1 = found_pos + cp_pos;
                    if (pos_shift1 >= insign_pos && pos_shift1 < insign_pos + tmp.size) {

                        // Trace: tags of 10 bytes, size 100, realpos 8, buffer 20: two tag bytes
                        // are copied, then realRead = 18, below the cap 10 + 100 - 8 - 2 = 100
                        // bytes left in the member.
                        int realRead = len - cp_pos;
                        if (realRead > insign_pos + tmp.size - realpos - cp_pos)
                            realRead = insign_pos + tmp.size - realpos - cp_pos;

                        // The parent must be an FZip whenever such an entry is reached; adding its
                        // returned count lets the next segment start where this one stopped.
                        cp_pos += ((FZip) parent).getPointBuffer(tmp.fileNum, pos_shift1 - insign_pos, buff, cp_pos, realRead);
                        if (cp_pos >= len)
                            return cp_pos;
                    }
                }
                if (tmp.realType != 1)
                    insign_pos += tmp.size;


                int pos_shift2 = found_pos + cp_pos;
                if (pos_shift2 >= insign_pos && pos_shift2 < insign_pos + tmp.insert_len2) {
                    int start = pos_shift2 - insign_pos;

                    for (j = start; j < tmp.insert_len2; j++) {
                        buff[cp_pos++] = tmp.insert_tag2[j];
                        if (cp_pos >= len)
                            return cp_pos;
                    }
                }
                insign_pos += tmp.insert_len2;
                break;
            }
        }
        // A request that starts below real_read_point0 stops at the end of the last entry and does
        // not continue into parent data.
        return cp_pos;
    }

    @Override
    public boolean getExternalImage(AlImage mf) {
        return parent.getExternalImage(mf);
    }

    @Override
    public boolean fillExtermalFile(int pos, byte[] buffer) {
        return parent.fillExtermalFile(pos, buffer);
    }

    @Override
    public int getAddonFileNum(String lName) {
        return parent.getAddonFileNum(lName);
    }

    @Override
    public int getAddonFileSize(int num) {
        return parent.getAddonFileSize(num);
    }

    @Override
    public String externalFileExists(String href) {
        return null;
    }
}
