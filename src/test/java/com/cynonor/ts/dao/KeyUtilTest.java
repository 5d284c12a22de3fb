/*
 * Checks that KeyUtil hands out consecutive keys for a table and that a larger totalKey reserves a
 * whole block.
 */
package com.cynonor.ts.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynonor.ts.TestDatabase;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

	@Test
	void givesSuccessiveKeysAndReservesTotalKey() throws Exception {
		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			KeyUtil keyUtil = new KeyUtil();
			keyUtil.setConnection(conn);
			keyUtil.setTableName(SaveEmailData.SEND_EMAIL_TABLE);
			assertEquals(1, keyUtil.getKeysByTableName());
			assertEquals(2, keyUtil.getKeysByTableName());
			// After keys 1 and 2, asking for 5 returns 3, which reserves 3 through 7, so the next
			// call starts at 8.
			keyUtil.setTotalKey(5);
			assertEquals(3, keyUtil.getKeysByTableName());
			assertEquals(8, keyUtil.getKeysByTableName());
		}
	}
}
