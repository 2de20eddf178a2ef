/*
 * Plain record of one font entry: its name, type code, extra names and FontInfo parent.
 */
package com.obrovex.alr;

import java.util.ArrayList;

public class TTFInfo {
    public String Name = null;
    public int Type = 0;
    public ArrayList<String> AddonName = null;
    public FontInfo parent = null;
}
