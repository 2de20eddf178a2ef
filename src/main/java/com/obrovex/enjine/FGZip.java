/*
 * Reads a single-member gzip stream held in a parent AlFiles. isGZIPFile checks the header, skips
 * its optional fields and records one list entry with the member name, uncompressed size and
 * offset of the deflate data; the constructor then takes entry 0. getBuffer inflates sequentially
 * from that offset through one 16 KB output window and restarts from the stream start on any
 * backward seek. getLastName02 converts the stored name with a code page and caches it until
 * resetArchiveName.
 */
package com.obrovex.enjine;

import com.obrovex.alr.PrefManager;
import com.obrovex.alreader.R;
import com.obrovex.formats.AlCodeConvert;

import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FGZip extends AlFiles {

    Inflater inflater;
    /**
     * total_out is the uncompressed offset of out_buff[0], and out_buff_size counts its valid
     * bytes.
     */
    int total_out = 0;
    /**
     * Offset in the parent where the deflate data begins.
     */
    int mainPosition = 0;
    int in_buff_size = 0;
    int out_buff_size = 0;
    byte in_buff[] = new byte [16384];
    byte out_buff[] = new byte [16384];

    /**
     * Cached code page and converted name, both cleared by resetArchiveName.
     */
    private int cpForFile = 0;
    private String encodeLastName = null;

    /**
     * Returns 0 when the data is not gzip and 2 otherwise; a null ext skips the extension check.
     */
    public static int isGZIPFile(String _fileName, AlFiles mf, ArrayList<AlFileList> aFList, String ext) {


        if (ext != null && !ext.equalsIgnoreCase(".gz") && !ext.equalsIgnoreCase(".tgz") && !ext.equalsIgnoreCase(".gzip") && !ext.equalsIgnoreCase(".odt") && !ext.equalsIgnoreCase(".fbz"))
            return 0;

        int  size = mf.getSize();

        int i;

        GZ_HDR hdr = new GZ_HDR();

        if (size < 11)
            return 0;

        mf.read_pos = 0;
        GZ_HDR.ReadHDR(hdr, mf);

        // gzip magic number
        if (hdr.id != 0x8b1f)
            return 0;
        // compression method: deflate
        if (hdr.CM != 8)
            return 0;

        // FEXTRA
        if ((hdr.FL & 4) != 0) {
            // Two-byte extra-field length, skipped whole.
            char xlen = mf.getWord();
            mf.read_pos += xlen;
        }

        hdr.len_tmp = 0;
        // FNAME
        if ((hdr.FL & 8) != 0) {
            // The name is read into tmp up to 256 chars; the terminating zero is not counted in
            // len_tmp.
            for (i = 0; i < 256; i++) {
                hdr.tmp[hdr.len_tmp++] = (char) mf.getUByte();
                if (hdr.tmp[i] == 0) {
                    hdr.len_tmp--;
                    break;
                }
            }
        }

        // FCOMMENT
        if ((hdr.FL & 0x10) != 0) {
            // The comment is consumed and discarded, at most 256 bytes.
            for (i = 0; i < 256; i++) {
                char buf1 = (char) mf.getUByte();
                if (buf1 == 0)
                    break;
            }
        }
        // FHCRC
        if ((hdr.FL & 2) != 0) {
            mf.getWord();
        }


        String lastName;

        // Names get a leading slash, so "book.fb2" becomes "/book.fb2"; without a name "/gzfile"
        // is used.
        if (hdr.len_tmp > 0) {
            if (hdr.tmp[0] == '/')
                lastName = String.copyValueOf(hdr.tmp, 0, hdr.len_tmp);
            else
                lastName = "/" + String.copyValueOf(hdr.tmp, 0, hdr.len_tmp);
        } else
            lastName = "/gzfile";

        int pos = mf.read_pos;
        // uncompressed size is stored in the last 4 bytes
        mf.read_pos = mf.size - 4;
        // The compressed length counts everything from pos to the end of the file, trailer
        // included.
        aFList.add(AlFileList.addListRec(lastName, (int) mf.getDWord(), mf.size - pos, pos, hdr.CM, 0L, 0));

        return 2;
    }

    public FGZip(String _fileName, AlFiles _parent, ArrayList<AlFileList> _FList)  {

        if (_fileName != null && !_fileName.isEmpty())
            fileName = _fileName;
        else
            fileName = _FList.get(0).fName;

        parent = _parent;

        ident = 2;
        FList = _FList;

        // Depends on isGZIPFile having filled the list first.
        mainPosition = FList.get(0).fPosition;
        size = FList.get(0).fUSize;
    }

    @Override
    public void closeFile() {
        super.closeFile();

        if (inflater != null) {
            // Frees the inflater's native memory; the null lets a later getBuffer create a fresh
            // one.
            inflater.end();
            inflater = null;
        }
    }

    @Override
    int getBuffer(int realpos, byte [] buff) {

        int ppos = 0;

        int psize = parent.size;

        // seeking backwards restarts decompression from the beginning
        if (realpos < total_out) {
            if (inflater != null)
                inflater.reset();
            total_out = 0;
            out_buff_size = 0;
        }

        if (inflater == null) {
            // nowrap mode reads raw deflate with no zlib header, matching the gzip payload after
            // the skipped header.
            inflater = new Inflater(true);
            inflater.reset();
        }

        // Stops after 65536 bytes or at size, never checking buff.length, so the caller's buffer
        // must hold up to 65536 bytes.
        while (ppos < 65536 && realpos < size) {

            // Example: total_out 16384, out_buff_size 16384, realpos 20000 reads out_buff[3616].
            if (realpos >= total_out && realpos < total_out + out_buff_size) {
                buff[ppos] = out_buff[realpos - total_out];
                ++ppos;
                ++realpos;

                continue;
            }

            // Moves the window past the block just used; blocks before realpos are inflated and
            // dropped until the window reaches it.
            total_out += out_buff_size;

            // The inflater still holds input or pending output, so no refill is needed yet.
            if (!inflater.needsInput()) {
                try {
                    out_buff_size = inflater.inflate(out_buff, 0, 16384);
                } catch (DataFormatException e) {
                }
            } else {

                int tmp_len = 0;

                tmp_len = inflater.getRemaining();
                in_buff_size = tmp_len;


                if (tmp_len != 0) {
                    int ii = inflater.getTotalIn() + mainPosition;
                    for (; ii < psize; ii++) {
                        if (in_buff_size >= 16384) break;
                        in_buff[in_buff_size++] = parent.getByte(ii);
                    }
                } else {
                    // The next compressed offset is derived from getTotalIn plus mainPosition
                    // instead of being tracked separately.
                    in_buff_size = parent.getByteBuffer(inflater.getTotalIn() + mainPosition, in_buff, in_buff.length);
                }

                inflater.setInput(in_buff, 0, in_buff_size);


                try {
                        out_buff_size = inflater.inflate(out_buff, 0, 16384);
                    } catch (DataFormatException e) {
                    }
            }

            // Stop when the stream has ended or no more input is available.
            if (out_buff_size == 0 && (inflater.finished() || (inflater.needsInput() && in_buff_size == 0)))
                break;
        }

        // Can be shorter than requested at the end of the stream.
        return (ppos);
    }

    private int autoDetectCP() {
        int ret = PrefManager.getInt(R.string.keyoptuser_cpzip);
        // Falls back to 866 when the preference is unset or not positive.
        if (ret <= 0)
            ret = 866;

        return ret;
    }


    @Override
    public void resetArchiveName() {
        encodeLastName = null;
        cpForFile = 0;
    }

    @Override
    public String getLastName02(boolean detect) {
        int pos = fileName.lastIndexOf('/');
        if (pos == -1)
            pos = 0;

        if (!detect) {
            return fileName.substring(pos + 1, fileName.length());
        } else {

            // Conversion runs once per name; later calls return the cached string.
            if (encodeLastName == null) {
                if (cpForFile <= 0)
                    cpForFile = autoDetectCP();
                String last_string = fileName.substring(pos + 1, fileName.length());

                StringBuilder s = new StringBuilder();
                AlCodeConvert.string2Wide(last_string, s, cpForFile);
                encodeLastName = s.toString();
            }

            return encodeLastName;

        }

    }

}
