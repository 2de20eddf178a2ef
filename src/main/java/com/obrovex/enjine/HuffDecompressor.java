/*
 * Declares an empty public class with no fields or methods.
 */
package com.obrovex.enjine;

public class HuffDecompressor {
}
