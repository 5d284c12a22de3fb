/*
 * Checks that convertCent2Dollar turns "33334" into 333.34 under the German locale, whose number
 * format writes a decimal comma, and restores the previous locale in finally.
 */
package com.cynonor.ts.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class CommonUtilTest {

	@Test
	void convertCent2DollarWhereTheLocaleWritesADecimalComma() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(333.34, CommonUtil.convertCent2Dollar("33334"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
