/*
 * Mutable holder of four int fields and two path strings, with no behavior.
 */
package com.obrovex.alr;

public class DBBookInfo {
    public int tm;
    public int all_size;
    public int position;
    public int code_page;

    public String basePath;
    public String fullName;
}
