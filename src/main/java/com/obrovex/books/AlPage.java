/*
 * Holds the number of items on a page, starting at 0.
 */
package com.obrovex.books;

public class AlPage {

	public int item_count = 0;
}
