/*
 * Declares an empty public class with no fields or methods.
 */
package com.obrovex.util;

public class AlCodePage {
}
