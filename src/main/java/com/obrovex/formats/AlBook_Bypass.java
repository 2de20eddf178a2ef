/*
 * An AlBook subclass that adds nothing, so it behaves exactly like AlBook.
 */
package com.obrovex.formats;

public class AlBook_Bypass extends AlBook {
}
