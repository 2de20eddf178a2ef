/*
 * Decodes a base-32 string whose digits are 0-9 then A-V (letters in either case) into a long,
 * five bits per character. The rightmost character counted is the lowest digit, and each character
 * further left lands five bits higher.
 */
package com.obrovex.util;

public class Base32Hex {
    /**
     * Returns the decoded value, or 0 if any counted character is outside the alphabet. When
     * skipLast is set, the final character is ignored and never checked. For example, "1V" gives
     * 31 + (1 << 5) = 63, and "1VX" with skipLast also gives 63.
     */
    public static long decode2int(String s, boolean skipLast) {
        long result;
        long shift;
        int i;
        // Decoding starts from the right end and walks left. An empty string, or a one-character
        // string with skipLast, starts below zero, so the loop never runs and the result is 0.
        for (result = 0, shift = 0, i = skipLast ? s.length() - 2 : s.length() - 1;
             i >= 0;
             --i, shift += 5) {
            long digit;

            switch (s.charAt(i)) {
                case '0': digit = 0; break;
                case '1': digit = 1; break;
                case '2': digit = 2; break;
                case '3': digit = 3; break;
                case '4': digit = 4; break;
                case '5': digit = 5; break;
                case '6': digit = 6; break;
                case '7': digit = 7; break;
                case '8': digit = 8; break;
                case '9': digit = 9; break;

                case 'A':
                case 'a': digit = 10; break;
                case 'B':
                case 'b': digit = 11; break;
                case 'C':
                case 'c': digit = 12; break;
                case 'D':
                case 'd': digit = 13; break;
                case 'E':
                case 'e': digit = 14; break;
                case 'F':
                case 'f': digit = 15; break;
                case 'G':
                case 'g': digit = 16; break;
                case 'H':
                case 'h': digit = 17; break;
                case 'I':
                case 'i': digit = 18; break;
                case 'J':
                case 'j': digit = 19; break;
                case 'K':
                case 'k': digit = 20; break;
                case 'L':
                case 'l': digit = 21; break;
                case 'M':
                case 'm': digit = 22; break;
                case 'N':
                case 'n': digit = 23; break;
                case 'O':
                case 'o': digit = 24; break;
                case 'P':
                case 'p': digit = 25; break;
                case 'Q':
                case 'q': digit = 26; break;
                case 'R':
                case 'r': digit = 27; break;
                case 'S':
                case 's': digit = 28; break;
                case 'T':
                case 't': digit = 29; break;
                case 'U':
                case 'u': digit = 30; break;
                case 'V':
                case 'v': digit = 31; break;

                // Returning 0 here makes a bad character indistinguishable from a valid all-zero
                // input.
                default: return 0;
            }

            // Java masks a long shift count to its low six bits. Twelve digits fit fully in 60
            // bits, a thirteenth keeps only its low four bits, and later digits wrap to the low
            // end and are OR-ed over earlier ones.
            if (shift > 0) digit = digit << (int) shift;
            result |= digit;
        }

        return result;
    }
}
