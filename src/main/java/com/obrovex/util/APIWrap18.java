/*
 * Builds the list of storage directories for app files: the primary external storage path comes
 * first, then at most one readable secondary card found by probing a fixed set of mount points in
 * order.
 */
package com.obrovex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class APIWrap18 {

    public static ArrayList<String> getExternalDirs(Context context) {

        File root = Environment.getExternalStorageDirectory();
        // Returns null when there is no external storage root; otherwise the list holds one or two
        // paths.
        if (root != null) {
            ArrayList<String> result = new ArrayList<>();
            result.add(root.getAbsolutePath() + APIWrap.getAppPackageFiles());
            if (hasExternalSDCard()) {
                String[] ss = {
                        "/mnt/ext_card",
                        "/mnt/external_sd",
                        "/mnt/ext_sd",
                        "/mnt/external",
                        "/mnt/extSdCard",
                        "/mnt/externalSdCard",
                        "/mnt/sdcard1",

                        "/storage/ext_card",
                        "/storage/external_sd",
                        "/storage/ext_sd",
                        "/storage/external",
                        "/storage/extSdCard",
                        "/storage/externalSdCard",
                        "/storage/sdcard1",
                };
                List<String> sstr = Arrays.asList(ss);
                // The first readable candidate whose path is not a prefix of the primary entry
                // wins: /storage/sdcard1, for example, adds /storage/sdcard1/Android/data/ and
                // returns at once, so later candidates are never checked.
                for (String extDir: sstr) {
                    File f = new File(extDir);
                    if (f.exists() && f.canRead()) {
                        String test = f.getAbsolutePath();
                        if (!result.get(0).startsWith(test)) {
                            result.add(f.getAbsolutePath() + "/Android/data/");
                            return result;
                        }
                    }
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Checks the state of primary external storage, not of a particular card. Read-only mounts
     * count as present, and any Throwable gives false.
     */
    public static boolean hasExternalSDCard() {
        try {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        } catch (Throwable t) {
            return false;
        }
    }
}
