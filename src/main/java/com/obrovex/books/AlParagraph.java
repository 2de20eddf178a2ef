/*
 * Paragraph record with private position, start, length and two type codes.
 */
package com.obrovex.books;

public class AlParagraph {

	
	private int position = 0;
	private int start = 0;
	private int length = 0;
	
	private int iType = 0;
	private int rType = 0;
}
