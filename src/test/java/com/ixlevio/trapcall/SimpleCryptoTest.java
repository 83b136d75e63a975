/*
 * Round-trips a number through SimpleCrypto and expects decrypt to throw both for a wrong seed and
 * for text that is not encrypt's hex output.
 */
package com.ixlevio.trapcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleCryptoTest {

	@Test
	public void decryptGivesBackWhatEncryptTookAndAWrongSeedThrows() throws Exception {
		String encrypted = SimpleCrypto.encrypt("seed", "2125550100");
		// A fresh random IV makes the output differ from the input and from any earlier call.
		assertNotEquals("2125550100", encrypted);
		assertEquals("2125550100", SimpleCrypto.decrypt("seed", encrypted));
		try {
			SimpleCrypto.decrypt("other seed", encrypted);
			fail("a wrong seed decrypted");
		} catch (Exception expected) {
		}
		try {
			SimpleCrypto.decrypt("seed", "true");
			fail("text that isn't encrypt's output decrypted");
		} catch (Exception expected) {
		}
	}

}
