/*
 * Declares package-private static final char arrays, each initialized with an empty literal, so
 * every one has length zero and any index into it throws ArrayIndexOutOfBoundsException. The class
 * has no methods, and the fields are reachable only from code in the same package.
 */
package com.obrovex.formats;

public class CP950DataC0 {
	final static char data_C0_40_FE[] = {};
	final static char data_C1_40_FE[] = {};
	final static char data_C2_40_FE[] = {};
	final static char data_C3_40_FE[] = {};
	final static char data_C4_40_FE[] = {};

	final static char data_C5_40_FE[] = {};
	/**
	 * Unlike its neighbours, this field's name ends in 7E rather than FE, though it is empty like
	 * the rest.
	 */
	final static char data_C6_40_7E[] = {};

	/**
	 * Names jump from C6 to C9 here, and no C7 or C8 field is declared.
	 */
	final static char data_C9_40_FE[] = {};

	final static char data_CA_40_FE[] = {};

	final static char data_CB_40_FE[] = {};

	final static char data_CC_40_FE[] = {};

	final static char data_CD_40_FE[] = {};

	final static char data_CE_40_FE[] = {};

	final static char data_CF_40_FE[] = {};

	final static char data_D0_40_FE[] = {};

	final static char data_D1_40_FE[] = {};

	final static char data_D2_40_FE[] = {};

	final static char data_D3_40_FE[] = {};

	final static char data_D4_40_FE[] = {};

	final static char data_D5_40_FE[] = {};

	final static char data_D6_40_FE[] = {};

	final static char data_D7_40_FE[] = {};

	final static char data_D8_40_FE[] = {};

	final static char data_D9_40_FE[] = {};

	final static char data_DA_40_FE[] = {};

	final static char data_DB_40_FE[] = {};

	final static char data_DC_40_FE[] = {};

	final static char data_DD_40_FE[] = {};

	final static char data_DE_40_FE[] = {};

	/**
	 * The field names run from C0 to DF, and this is the last one.
	 */
	final static char data_DF_40_FE[] = {};
}
