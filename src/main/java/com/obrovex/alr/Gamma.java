package com.obrovex.alr;

/**
 * Gamma correction of screen pixels. gamma is in hundredths: 100 leaves a pixel as it is, above
 * 100 lightens and below darkens. Each colour channel c becomes 255 * (c / 255) ^ (100 / gamma),
 * read from a table built once per gamma value.
 */
public class Gamma {
	private static final int[] table = new int[256];
	private static int tableGamma = -1;
	/**
	 * Rows corrected since resetCnt. The table is rebuilt only at the first row, so one picture
	 * never mixes two tables. Without resetCnt, a new gamma is not picked up.
	 */
	private static int cnt = 0;

	/**
	 * Starts a new picture: the first row after it checks the table against its gamma.
	 */
	public static void resetCnt() {
		cnt = 0;
	}

	/**
	 * Corrects one row of ARGB pixels in place; alpha is kept.
	 */
	public static void gammaShell0(int[] pixels, int gamma) {
		// Zero or negative gamma leaves the pixels unchanged.
		if (gamma <= 0)
			return;

		if (cnt == 0 && tableGamma != gamma) {
			double e = 100.0 / gamma;
			for (int i = 0; i < 256; i++)
				table[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, e));
			tableGamma = gamma;
		}
		cnt++;

		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (p & 0xff000000) | (table[(p >> 16) & 0xff] << 16)
					| (table[(p >> 8) & 0xff] << 8) | table[p & 0xff];
		}
	}
}
