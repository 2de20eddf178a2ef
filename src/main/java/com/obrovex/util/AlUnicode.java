/*
 * Wraps java.lang.Character classification and case mapping for single UTF-16 chars, and builds
 * string and char-array case conversion from those per-char mappers. A static initializer can load
 * a 65536-entry int table from the app's "unidata" stream, but only when use_nativemode is not 1.
 */
package com.obrovex.util;

import com.obrovex.alr.AlApp;

import java.io.IOException;
import java.io.InputStream;

public final class AlUnicode {

  /**
   * Read once by the static initializer; the value 1 keeps the table unloaded.
   */
  private static int use_nativemode = 1;

  private static int[] uni_data = null;

  static {
    // The check runs only at class initialization, so later changes to use_nativemode do not load
    // the table.
    if (use_nativemode != 1) {
      uni_data = new int[65536];

      try {
        InputStream is = AlApp.ourInstance.GetInputStream("unidata");

        // one little-endian 32-bit entry per UTF-16 code unit
        for (int i = 0; i < 65536; i++) {
          int tmp;
          tmp = is.read();
          tmp += is.read() << 8;
          tmp += is.read() << 16;
          tmp += is.read() << 24;
          uni_data[i] = tmp;
        }

        is.close();
      } catch (IOException e) {
        // On a read failure the trace is printed and the table keeps only the entries filled so
        // far.
        e.printStackTrace();
      }
    }

  }

  public static final boolean isLetter(final char ch) {
    return Character.isLetter(ch);
  }

  public static final boolean isLetterOrDigit(final char ch) {
    return Character.isLetterOrDigit(ch);
  }

  public static final boolean isDigit(final char ch) {
    return Character.isDigit(ch);
  }

  public static final boolean isSeparator(final char ch) {
    return Character.isSpaceChar(ch) ? true : false;
  }

  public static final boolean isPunctuation(final char ch) {
    // Each general category gets one bit, so one AND tests all seven punctuation types; for
    // example '-' is DASH_PUNCTUATION, whose bit is set.
    return (((1 << Character.getType(ch)) & ((1 << Character.CONNECTOR_PUNCTUATION)
        | (1 << Character.DASH_PUNCTUATION) | (1 << Character.START_PUNCTUATION)
        | (1 << Character.END_PUNCTUATION) | (1 << Character.INITIAL_QUOTE_PUNCTUATION)
        | (1 << Character.FINAL_QUOTE_PUNCTUATION) | (1 << Character.OTHER_PUNCTUATION))) != 0) ? true : false;
  }

  public static final char upperChar(final char ch) {
    return Character.toUpperCase(ch);
  }

  public static final char lowerChar(final char ch) {
    return Character.toLowerCase(ch);
  }

  /**
   * Maps one char at a time, so the result keeps the input's length.
   */
  public String upperStr(String str) {
    String os = "";
    for (int i = 0; i < str.length(); i++) {
      os += upperChar(str.charAt(i));
    }
    return os;
  }

  public void upperStr(char[] str, int len) {
    for (int i = 0; i < len; i++) {
      str[i] = upperChar(str[i]);
    }
  }

  public String lowerStr(String str) {
    String os = "";
    for (int i = 0; i < str.length(); i++) {
      os += lowerChar(str.charAt(i));
    }
    return os;
  }

  public void lowerStr(char[] str, int len) {
    for (int i = 0; i < len; i++) {
      str[i] = lowerChar(str[i]);
    }
  }
}
