/*
 * Holds a byte array and a separately kept size, both public.
 */
package com.obrovex.alr;

public class ThumbStorage {
    public byte []data = null;
    public int sz = 0;
}
