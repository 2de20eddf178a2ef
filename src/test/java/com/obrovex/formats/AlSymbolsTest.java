/*
 * Checks that AlSymbols maps each active code-page index to its code page and back, with index 0
 * giving "-1" and an unlisted page giving 0.
 */
package com.obrovex.formats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlSymbolsTest {

	@Test
	public void codePageIndexRoundTrip() {
		for (int i = 1; i < AlSymbols.changeCP.length; i++)
			assertEquals(i, AlSymbols.getActiveByCP(Integer.parseInt(AlSymbols.getCPByActive(i))));
		assertEquals("-1", AlSymbols.getCPByActive(0));
		assertEquals(2, AlSymbols.getActiveByCP(866));
		assertEquals(0, AlSymbols.getActiveByCP(65000));
	}
}
