/*
 * Holds a number, defaulting to -1, with start and end positions, printed as num/start/end;
 * addTable builds one from three values.
 */
package com.obrovex.formats;

public class AlTable {
    public int num = -1;
    public int positionS = 0;
    public int positionE = 0;

    @Override
    public String toString() {
        return Integer.toString(num) + '/' + positionS + '/' + positionE;
    }

    static public AlTable addTable(int _n, int _p, int _e) {
        AlTable ret = new AlTable();
        ret.num = _n;
        ret.positionS = _p;
        ret.positionE = _e;
        return ret;
    }
}
