/*
 * Holds a state number with three int arrays, action, picture and caption; addOne stores the given
 * array references in that order.
 */
package com.obrovex.alr;

public class OneOpt {
    public int state;
    public int[] picture;
    public int[] action;
    public int[] caption;

    public static OneOpt addOne(int state, int[] action, int[] picture, int[] caption) {
        OneOpt res = new OneOpt();
        res.state = state;
        res.picture = picture;
        res.action = action;
        res.caption = caption;
        return res;
    }
}
