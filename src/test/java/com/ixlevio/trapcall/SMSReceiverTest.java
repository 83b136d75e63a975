/*
 * Checks that a text from a blacklisted number is aborted only while SMS blacklisting is on. It
 * also checks that a +1 prefix still matches the stored number and that other numbers are
 * delivered.
 */
package com.ixlevio.trapcall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevio.trapcall.host.PhoneRunner;
import com.ixlevio.trapcall.host.WebappServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SMSReceiverTest {

	@Test
	public void textsFromBlacklistedNumbersAreAbortedWhileBlacklistingIsOn() throws Exception {
		WebappServer server = new WebappServer(0, 1, 1);
		Start start = new Start();
		start.launch(server.url(), "http://127.0.0.1:9/");
		start.tap("command://setblacklist?numbers=2125550100");
		// Blacklisting alone aborts nothing until smsblackliststate is turned on.
		assertFalse(start.text("2125550100"));
		start.tap("command://smsblackliststate?value=true&callback=saved");
		// +12125550100 has the digits 12125550100; without the first three that is 25550100, an
		// ending of the stored 2125550100.
		assertTrue(start.text("+12125550100"));
		assertFalse(start.text("3105550000"));
		start.tap("command://smsblackliststate?value=false&callback=saved");
		assertFalse(start.text("2125550100"));
		server.stop();
	}

}
