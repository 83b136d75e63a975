/*
 * Checks, on a database under Robolectric, that a stored number is found by itself and by its
 * trailing digits. It also checks that other digits and an empty string match nothing, and that
 * deleteAll removes the row.
 */
package com.ixlevio.trapcall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlacklistDBTest {

	@Test
	public void aStoredNumberIsFoundByTheDigitsItEndsWith() {
		BlacklistDB db = new BlacklistDB(RuntimeEnvironment.getApplication());
		db.insert("2125550100");
		assertTrue(db.contains("2125550100"));
		assertTrue(db.contains("5550100"));
		assertTrue(db.contains("25550100"));
		assertFalse(db.contains("5550101"));
		assertFalse(db.contains(""));
		db.deleteAll();
		assertFalse(db.contains("2125550100"));
	}

}
