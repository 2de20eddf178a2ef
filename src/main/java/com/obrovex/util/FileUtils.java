package com.obrovex.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * File paths behind content URIs, and the roots of the storage cards.
 */
public class FileUtils {

	/**
	 * The file path a URI stands for: a file URI gives its path; a document of the storage,
	 * downloads or media providers, or any other content URI with a data column, gives the path
	 * the provider holds. Returns null when no path is known.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;

		// The path is returned as it stands; whether the file exists is not checked.
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		if (!"content".equalsIgnoreCase(uri.getScheme()))
			return null;

		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();

			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:Books/a.fb2" or "1234-5678:Books/a.fb2"
				int i = docId.indexOf(':');
				// An id without ':' is taken whole as the volume, with an empty rest, giving the
				// volume root plus "/".
				String type = i == -1 ? docId : docId.substring(0, i);
				String rest = i == -1 ? "" : docId.substring(i + 1);
				if ("primary".equalsIgnoreCase(type))
					return Environment.getExternalStorageDirectory() + "/" + rest;
				// Other volumes are taken to sit under /storage by their id:
				// "1234-5678:Books/a.fb2" gives "/storage/1234-5678/Books/a.fb2".
				return "/storage/" + type + "/" + rest;
			}

			if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id carries the file path itself after the 4-character prefix.
				if (docId.startsWith("raw:"))
					return docId.substring(4);
				// Other ids must be numeric row ids of the public downloads table; a non-numeric
				// id gives null instead of throwing.
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}

			if ("com.android.providers.media.documents".equals(authority)) {
				int i = docId.indexOf(':');
				if (i == -1)
					return null;
				String type = docId.substring(0, i);
				Uri contentUri;
				if ("image".equals(type))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(type))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(type))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				else
					contentUri = MediaStore.Files.getContentUri("external");
				// The part after ':' is the row id in the chosen table, so "image:42" queries the
				// images table with _id=42.
				return getDataColumn(context, contentUri, "_id=?", new String[] {docId.substring(i + 1)});
			}

			// Documents of other providers give no path.
			return null;
		}

		// A plain content URI asks its provider for the _data column directly.
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// Any exception from the query is logged and ends in null, as does an empty result or
			// a missing _data column.
			cursor = context.getContentResolver().query(uri, new String[] {"_data"}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("_data");
				if (index != -1)
					return cursor.getString(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally also covers the early return of the found path.
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Absolute paths of the primary storage and of every readable volume under /storage (the
	 * emulated and self entries excepted), each once.
	 */
	public static ArrayList<String> getAllCardNames() {
		ArrayList<String> result = new ArrayList<String>();

		File primary = Environment.getExternalStorageDirectory();
		if (primary != null)
			result.add(primary.getAbsolutePath());

		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File v : volumes) {
				String name = v.getName();
				// These entries are skipped by name; the primary storage is already first in the
				// list.
				if ("emulated".equals(name) || "self".equals(name))
					continue;
				if (!v.isDirectory() || !v.canRead())
					continue;
				String path = v.getAbsolutePath();
				// The primary path and earlier volumes are not added twice.
				if (!result.contains(path))
					result.add(path);
			}
		}

		return result;
	}
}
