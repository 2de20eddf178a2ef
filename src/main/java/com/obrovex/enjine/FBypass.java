/*
 * Presents one ordinary file on disk through the AlFiles interface, reading it by random access.
 * resetNewFile opens the file and puts the file itself into FList at index 0, and getBuffer then
 * serves byte ranges from it. getExternalImage resolves image names relative to that file, appends
 * each new one to FList and stores its index in the image. fillExtermalFile later loads a whole
 * image by that index.
 */
package com.obrovex.enjine;

import android.net.Uri;
import android.util.Log;

import com.obrovex.alr.AlApp;
import com.obrovex.formats.AlImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FBypass extends AlFiles
{
    public FBypass(String _fn, AlFiles _parent)
    {
        // The load-time flag is set before opening, then all setup goes through resetNewFile with
        // no prior file list.
        setLoadTime(true);

        resetNewFile(_fn, _parent, null);

    }

    @Override
    public void resetNewFile(String _fn, AlFiles _parent, ArrayList<AlFileList> _FList)
    {
        // Zeroes the active slot and both inherited slot start/end values before switching files.
        slot_active = 0;

        slot_start[0] = slot_start[1] = 0;
        slot_end[0] = slot_end[1] = 0;

        // The old handle is closed first so that switching to a new name does not leave it open;
        // close errors are ignored.
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
            }
        }
        raf = null;

        fileName = _fn;
        parent = _parent;

        File file1 = new File(fileName);
        if (file1.exists() && file1.canRead() && file1.isFile())
        {
          // The length is narrowed to int, the type that size and the FList record use.
          size = (int)file1.length();
          last_modifed = file1.lastModified();
          try {
              raf = new RandomAccessFile(fileName, "r");
          } catch (Exception e) { setError("error create file " + fileName); e.printStackTrace(); }
        }
        else
            setError("error open file " + fileName);

        // FList is rebuilt on every reset. Entry 0 is always the main file, even when opening
        // failed, so images appended later start at index 1.
        if (FList == null)
            FList = new ArrayList<>();
        else
            FList.clear();
        FList.add(AlFileList.addListRec(fileName, size, size, 0, 0, 0L, 0));
        ident = 1;
    }


    @Override
    protected  void finalize(){
        if (raf != null)
            try {
                this.raf.close();
            } catch (IOException e) {
            }
        raf = null;
    }

    private RandomAccessFile raf;

    @Override
    int getBuffer(int start, byte[] chpu)
    {
        try {
            raf.seek(start);
            return raf.read(chpu);
        } catch (Exception e)
        {
            setError("error read file " + fileName + " " + start);
            Log.e("Native file", "error read file " + start + "/" +  size, e);
            Log.d(ident + " read_error", AlApp.shtampTime());

            // On failure the buffer is zero-filled and its full length reported, so the caller
            // gets a block of zeros instead of an exception.
            for (int i = 0; i < chpu.length; i++)
                chpu[i] = (byte) 0;
            return chpu.length;
        }
    }

    @Override
    public boolean getExternalImage(AlImage image) {
        String newname = getRealExternalFileName(fileName, image.name);

        // A name already in FList, compared ignoring case, reuses its index, so repeated requests
        // for one image add no duplicates.
        for (int i = 0; i < FList.size(); i++)
            if (FList.get(i).fName.equalsIgnoreCase(newname)) {
                image.iType = 767;
                image.positionS = i;
                image.positionE = FList.get(i).fUSize;
                return true;
            }


        try {

            File file = new File(newname);
            if (file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
                FList.add(AlFileList.addListRec(newname, (int) file.length(), (int) file.length(), 0, 0, 0L, 0));
                image.iType = 767;
                image.positionS = FList.size() - 1;
                image.positionE = (int) file.length();
                return true;
            }

            // Second attempt with percent-escapes decoded, e.g. "my%20pic.jpg" becomes "my
            // pic.jpg".
            newname = Uri.decode(newname);
            if (newname == null) return false;
            file = new File(newname);
            if (file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
                FList.add(AlFileList.addListRec(newname, (int) file.length(), (int) file.length(), 0, 0, 0L, 0));
                image.iType = 767;
                image.positionS = FList.size() - 1;
                image.positionE = (int) file.length();
                return true;
            }
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }



    @Override
    public boolean fillExtermalFile(int fileNum, byte[] buffer)
    {
        // Index 0 is the main file, so only appended external entries can be loaded. The file must
        // fit in buffer, and one read call fills it.
        if (fileNum > 0 && fileNum < FList.size()) {
            File file = new File(FList.get(fileNum).fName);
            try {
                if (file.exists() && file.isFile() && file.canRead() && file.length() <= buffer.length) {
                    InputStream inputStream = new FileInputStream(file);
                    inputStream.read(buffer);
                    return true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }

        }
        return false;
    }

    @Override
    public String externalFileExists(String fn)
    {
        String newname = getRealExternalFileName(fileName, fn);

        if (newname == null) return null;

        File file = new File(newname);
        // Unlike getExternalImage, this accepts any readable path, directories included, and
        // returns the resolved name.
        if (file.exists() && file.canRead()) return newname;
        return null;
    }
}
