/*
 * Declares an empty class with no fields or methods.
 */
package com.obrovex.util;

public class APIWrap4 {
}
