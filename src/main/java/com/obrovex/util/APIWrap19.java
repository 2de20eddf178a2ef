/*
 * Static helpers for storage access: resolving a content Uri to a path through FileUtils, keeping
 * a persistable Uri grant, and building a list of app-data directories across storage volumes.
 * getExternalDirs merges three sources in order: the app's own external files dirs, readable
 * volume folders under /storage, and a fixed list of mount points. The mount-point list is
 * consulted only when a single dir was found and hasExternalSDCard reports mounted storage.
 */
package com.obrovex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class APIWrap19 {
	/**
	 * Any exception thrown by FileUtils.getPath is printed and turned into a null result, so
	 * callers must handle null.
	 */
	public static final String getSpecialPath(Context context, Uri uri) {
		String result;
		try {
			result = FileUtils.getPath(context, uri);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	public static final void takePersistableUriPermission(ContentResolver cr, Uri uri, int flag) {
		cr.takePersistableUriPermission(uri, flag);
	}

	
	public static ArrayList<String> getExternalDirs(Context context) {
		ArrayList<String> allInStorage = new ArrayList<String>();
		try {
			File dir = new File("/storage/");
			if (dir.isDirectory() && dir.canRead()) {
				// the filter only collects readable volume dirs like "XXXX-XXXX"
				dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// A name qualifies when it has 9 chars with a dash at index 4, e.g.
						// "1A2B-3C4D".
						if (name.length() == 9 && name.charAt(4)=='-') {
							File child = new File(dir + "/" + name);
							if (child.isDirectory() && child.canRead()) {
								allInStorage.add(child.getAbsolutePath());
							}
						}
						// Returning false keeps listFiles' own result empty; the matches live only
						// in allInStorage.
						return false;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//listing external storage dirs
		java.io.File[] dirs = context.getExternalFilesDirs(null);
		// Returns null when getExternalFilesDirs gives null or only null entries.
		if (dirs != null) {
			ArrayList<String> allDirs = new ArrayList<String>();
			for (int i = 0; i < dirs.length; i++) {
						if(dirs[i] != null) {
							allDirs.add(dirs[i].getAbsolutePath());
						}
			}
			if(allDirs.size() > 0) {
				if(allInStorage.size() > 0) {
					// A /storage volume is added only if no app dir starts with its path; e.g. app
					// dir /storage/emulated/0/Android/data/pkg/files with volume
					// /storage/1A2B-3C4D adds "/storage/1A2B-3C4D/Android/data/".
					for (int i = 0; i < allInStorage.size(); i++) {
						boolean flag = false;
						for (int j = 0; j < allDirs.size(); j++)
							if (allDirs.get(j).startsWith(allInStorage.get(i))) {
								flag = true;
							}
						if (!flag) {
							allDirs.add(allInStorage.get(i) + "/Android/data/");

						}
					}
				}
				// Runs only when exactly one dir was found; it appends the first existing,
				// readable mount point that is not a prefix of that dir, then stops.
				if(allDirs.size() == 1 && hasExternalSDCard()) {
					List<String> dsListTmp;
					String[] tmpStorage = {"/mnt/ext_card", "/mnt/external_sd", "/mnt/ext_sd", "/mnt/external", "/mnt/extSdCard", "/mnt/externalSdCard", "/mnt/sdcard1",
							"/storage/ext_card", "/storage/external_sd", "/storage/ext_sd", "/storage/external", "/storage/extSdCard", "/storage/externalSdCard", "/storage/sdcard1"};
					dsListTmp = Arrays.asList(tmpStorage);
					for (Object aDsListTmp : dsListTmp) {
						File file = new File((String) aDsListTmp);
						if (file.exists()) {
							if (file.canRead()) {
								String tmp = file.getAbsolutePath();
								if (!allDirs.get(0).startsWith(tmp)) {
									allDirs.add(file.getAbsolutePath() + "/Android/data/");
									break;
								}
							}
						}
					}
				}
				return allDirs;
			}
		}
		return null;
	}

	/**
	 * True when the primary shared storage state is mounted or mounted read-only; any Throwable
	 * gives false.
	 */
	public static boolean hasExternalSDCard() {
		try {
			String extState = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(extState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
		} catch (Throwable e) {}
		return false;
	}
}
