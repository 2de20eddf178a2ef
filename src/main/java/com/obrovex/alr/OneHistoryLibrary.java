/*
 * Pairs a OneLibraries entry with an order position and a logical level; add builds an instance
 * with all three public fields set.
 */
package com.obrovex.alr;

public class OneHistoryLibrary {
    public OneLibraries parent = null;
    public int positionOrder = 0;
    public int logicalLevel = 0;

    public static OneHistoryLibrary add(OneLibraries libraries, int order, int level) {
        OneHistoryLibrary res = new OneHistoryLibrary();
        res.parent = libraries;
        res.positionOrder = order;
        res.logicalLevel = level;
        return res;
    }
}
