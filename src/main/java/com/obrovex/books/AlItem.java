/*
 * A plain holder of item height (4 at start), left margin, and word and space counts.
 */
package com.obrovex.books;

public class AlItem {
	
	public int height = 4;
	public int marg_left = 0; 
	public int word_count = 0;
	public int space_count = 0;
	
	static final AlItem getItem() {
		AlItem i = new AlItem();
		return i;
	}
}
