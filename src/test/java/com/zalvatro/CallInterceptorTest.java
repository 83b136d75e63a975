/*
 * Exercises the call-blocking plug-in through PluginHost, sending actions as Cordova would and
 * ringing numbers to see whether each call is ended. Every test starts from a freshly initialized
 * plug-in. The tests then check the echo and unknown actions, the lists and how numbers match
 * them, the lists' survival across a restart, and the two reject settings.
 */
package com.zalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevio.trapcall.host.PhoneRunner;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(PhoneRunner.class)
public class CallInterceptorTest {

	PluginHost host = new PluginHost();

	/** The interceptor is a process-wide singleton: each test starts it as a new process would. */
	@Before
	public void newProcess() throws Exception {
		// Only the singleton is nulled; the two static sets are emptied in place.
		for (String name : new String[] { "_instance", "_blacklist", "_whitelist" }) {
			Field field = CallInterceptor.class.getDeclaredField(name);
			field.setAccessible(true);
			if (name.equals("_instance")) {
				field.set(null, null);
			} else {
				((Set<?>) field.get(null)).clear();
			}
		}
		assertEquals("success: ACK initialized", host.execute("initialize", "[]"));
	}

	@Test
	public void echoAndUnknownActions() throws Exception {
		assertEquals("success: hi", host.execute("echo", "[\"hi\"]"));
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals("error: Empty message!", host.execute("echo", "[\"\"]"));
		assertEquals("error: Invalid action", host.execute("bogus", "[]"));
	}

	@Test
	public void blacklistedNumbersAreEndedUnlessWhitelisted() throws Exception {
		// The first array is the blacklist and the second the whitelist; entries written with
		// spaces, brackets or dashes still match the digits-only numbers rung below.
		assertEquals("success: Successfully set blacklist", host.execute("set_lists", "[[\"(212) 555-0100\", \"3105550\"], [\"310-555-0123\"]]"));
		assertTrue(host.ring("212-555-0100"));
		assertTrue("its first seven digits are listed", host.ring("3105550199"));
		assertFalse("whitelisted", host.ring("3105550123"));
		assertFalse(host.ring("4155550100"));

		assertEquals("success: Successfully added to blacklist", host.execute("add_to_blacklist", "[[\"415-555-0100\"]]"));
		assertTrue(host.ring("4155550100"));
		// Removing 4155550100 drops the entry added as 415-555-0100, and an entry set by set_lists
		// goes as well; the prefix 3105550 stays.
		assertEquals("success: Successfully removed blacklist", host.execute("remove_from_blacklist", "[[\"4155550100\", \"2125550100\"]]"));
		assertFalse(host.ring("4155550100"));
		assertFalse(host.ring("2125550100"));
		assertTrue(host.ring("3105550199"));

		host.execute("add_to_blacklist", "[[\"020 7946 0000\"]]");
		// newProcess empties the in-memory lists and initializes again, so this number is ended
		// only because the list was stored and read back.
		newProcess();
		assertTrue("read back after a restart", host.ring("02079460000"));
		// set_lists replaces the whole blacklist, so the prefix entry is gone.
		host.execute("set_lists", "[[\"2125550100\"], []]");
		assertFalse("dropped from the list", host.ring("3105550199"));
	}

	@Test
	public void settingsReadBackWithTheirDefaultsAndHiddenNumbersAreEndedOnlyWhenBlocking() throws Exception {
		assertEquals("success: false", host.execute("get_reject_blocked_calls", "[]"));
		assertEquals("success: true", host.execute("get_reject_blacklisted_calls", "[]"));
		// Blocking is off by default, so a call with no number rings on.
		assertFalse(host.ring(null));
		assertEquals("success: Setting updated successfully.", host.execute("set_reject_blocked_calls", "[true]"));
		assertEquals("success: true", host.execute("get_reject_blocked_calls", "[]"));
		assertTrue(host.ring(null));
		assertTrue(host.ring("Unknown"));
		assertTrue(host.ring("+1 100-1000"));

		host.execute("set_lists", "[[\"2125550100\"], []]");
		host.execute("set_reject_blacklisted_calls", "[false]");
		assertEquals("success: false", host.execute("get_reject_blacklisted_calls", "[]"));
		// With rejection of blacklisted calls off, a number still on the list rings.
		assertFalse(host.ring("2125550100"));
		assertTrue(host.execute("set_reject_blocked_calls", "[\"maybe\"]").startsWith("error: Unable to update setting"));
	}

}
