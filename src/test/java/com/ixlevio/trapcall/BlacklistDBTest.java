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
	public void containsTheStoredNumberWholeOrWithoutItsFirstThreeDigits() {
		BlacklistDB db = new BlacklistDB(RuntimeEnvironment.getApplication());
		db.insert("2125550100");
		db.insert("12345");
		assertTrue(db.contains("2125550100"));
		assertTrue(db.contains("5550100"));
		assertTrue(db.contains("12345"));
		assertFalse(db.contains("45"));
		assertFalse(db.contains("5550101"));
		db.deleteAll();
		assertFalse(db.contains("2125550100"));
	}

}
