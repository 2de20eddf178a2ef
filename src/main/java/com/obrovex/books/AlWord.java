/*
 * A length plus three parallel 64-entry arrays: txt, clr and pos.
 */
package com.obrovex.books;

public class AlWord {
	
	public int len = 0;
	
	public char txt[] = new char[64];

	public char clr[] = new char[64];
	
	public int pos[] = new int[64];
	
	
}
