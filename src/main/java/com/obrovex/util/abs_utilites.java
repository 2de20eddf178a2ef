/*
 * Formats byte counts for display, giving whole KB from 2048 up, and strips the directory part
 * from slash-separated paths.
 */
package com.obrovex.util;

public class abs_utilites {
	public static final String correctFileSize(int i) {
		return i >= 2048 ? Integer.toString(i >> 10) + " KB" : Integer.toString(i) + " byte";
	}

	public static final String getFileName(String name) {
		if (name == null)
			return null;

		int i = name.lastIndexOf('/');
		// A last segment shorter than two characters keeps the whole path, so "dir/x" stays
		// "dir/x".
		if (i != -1 && i < name.length() - 2) {
			return name.substring(i + 1);
		}
		return name;
	}
}
