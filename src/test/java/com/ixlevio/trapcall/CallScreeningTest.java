/*
 * Drives the app end to end through Start. Each test launches it against a local web app server
 * and a caller-ID server, then sets the user's phone, a blacklist and auto-reject through command
 * links. It then rings the phone or feeds the caller-ID socket, and checks ended calls, ringer
 * modes and toasts. ShadowPhone's counters are static and outlive each ring, so every check
 * compares them before and after.
 */
package com.ixlevio.trapcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.ixlevio.trapcall.host.CallerIDServer;
import com.ixlevio.trapcall.host.PhoneRunner;
import com.ixlevio.trapcall.host.ShadowPhone;
import com.ixlevio.trapcall.host.WebappServer;

import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(PhoneRunner.class)
public class CallScreeningTest {

	WebappServer server;
	CallerIDServer callerID;
	Start start = new Start();

	@Before
	public void launch() throws Exception {
		// Build 1 and minimum 1 match the defaults Start reads for its own run.
		server = new WebappServer(0, 1, 1);
		callerID = new CallerIDServer();
		start.launch(server.url(), callerID.lookupURL());
		start.tap("command://setuserphone?phone=3125550100");
		start.tap("command://setblacklist?numbers=(212)555-0100");
		// Turning auto-reject off later makes a ring that would otherwise end ring on, so this
		// setting is what lets rings be ended in these tests.
		start.tap("command://autorejectstate?value=true&callback=saved");
	}

	@After
	public void stop() throws Exception {
		server.stop();
		callerID.stop();
	}

	/**
	 * Compares ShadowPhone's static count of ended calls before and after one ring, so earlier
	 * rings in the same test don't count.
	 */
	boolean ended(String number) throws Exception {
		int before = ShadowPhone.endedCalls;
		start.ring(number);
		return ShadowPhone.endedCalls > before;
	}

	/** The toasts this test's app showed, once the one awaited is among them (a caller-ID toast goes on showing). */
	List<String> toasts(String awaited) throws Exception {
		List<String> texts = new ArrayList<>();
		// Gives pending toasts time to post before polling.
		start.settle(500);
		start.await(() -> {
			texts.clear();
			for (Toast toast : shadowOf(start.app).getShownToasts()) {
				String text = Start.text(toast).toString();
				// A toast whose view was built on another context is left out, and each text is
				// kept once however often it was shown.
				if ((toast.getView() == null || toast.getView().getContext() == start.app) && !texts.contains(text)) {
					texts.add(text);
				}
			}
			return awaited == null || texts.contains(awaited);
		});
		// Clearing the shown list lets the next call see only new toasts.
		shadowOf(start.app).getShownToasts().clear();
		return texts;
	}

	CallerIDSocket socket() throws Exception {
		// callerIDSocket is private, so reflection reads it; a test can then drive the socket
		// directly.
		Field socket = BootService.class.getDeclaredField("callerIDSocket");
		socket.setAccessible(true);
		return (CallerIDSocket) socket.get(start.bootService);
	}

	@Test
	public void aBlacklistedNumberIsEndedSilentlyAndTheRingerRestored() throws Exception {
		AudioManager audio = (AudioManager) start.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The number is blacklisted as (212)555-0100. Its digits 12125550100, less the first
		// three, are 25550100, which the stored 2125550100 ends with.
		assertTrue(ended("+1-212-555-0100"));
		// ringerAtEnd is the ringer mode at the moment the call was ended: silent, so the call
		// made no sound. Afterwards the vibrate mode set above is back.
		assertEquals(AudioManager.RINGER_MODE_SILENT, ShadowPhone.ringerAtEnd);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertTrue(!ended("3105550000"));
		// Waiting past the one-second window after the reject above makes this ring's outcome
		// depend on the number alone.
		Thread.sleep(1000);
		assertTrue(!ended("3105550000"));
		start.bootService.onDestroy();
		assertTrue("a destroyed service ends nothing", !ended("+1-212-555-0100"));
	}

	@Test
	public void aHiddenNumberIsEndedOnlyWithAUserToken() throws Exception {
		// A hidden, empty number rings on until a user token is set.
		assertTrue(!ended(""));
		start.tap("command://setusertoken?token=tok");
		assertTrue(ended(""));
		assertEquals(Arrays.asList("TrapCall is unmasking your incoming call."), toasts("TrapCall is unmasking your incoming call."));
		Field lastReject = BootService.class.getDeclaredField("last_reject_time");
		lastReject.setAccessible(true);
		// Setting the static last_reject_time to now puts the next ring inside the one-second
		// window, so even the blacklisted number rings on.
		lastReject.setLong(null, System.currentTimeMillis());
		assertTrue("a ring within a second of a reject is ignored", !ended("212-555-0100"));
		start.tap("command://autorejectstate?value=false&callback=saved");
		// The wait clears that window, so the last ring's outcome reflects auto-reject being off.
		Thread.sleep(1000);
		assertTrue(!ended(null));
	}

	@Test
	public void aKnownCallerIsShownAndAnUnknownOneHasNoNames() throws Exception {
		start.tap("command://setusertoken?token=tok");
		// This number gets a full listing from the caller-ID server. The later 3125550111 gets
		// none, so its toast shows only the heading.
		start.ring("212-555-0123");
		String known = ">> TrapCall Caller ID <<\n\nACME SUPPLY\nJANE DOE\n12 MAIN ST\nNew York, NY 10001";
		assertEquals(Arrays.asList(known), toasts(known));
		start.ring("3125550111");
		assertTrue(toasts(">> TrapCall Caller ID <<\n\n").contains(">> TrapCall Caller ID <<\n\n"));
	}

	@Test
	public void pongAndRepliesOfTheWrongLengthShowNothing() throws Exception {
		socket().connectSocket();
		start.settle(500);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		socket().socketSend("PING");
		assertEquals(0, toasts(null).size());
		// A reply is a length, a colon and that many characters; 4:pong is answered only in the
		// log, with no toast.
		assertTrue(ShadowLog.getLogsForTag("SOCKET").stream().anyMatch(item -> item.msg.equals("processResponse: 4:pong")));
		// After the clock moves on 15 seconds, no thread started since the ping may still have
		// CallerIDSocket code on its stack.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
		start.settle(500);
		assertTrue("the send thread has ended", Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before.contains(thread.getKey())
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(CallerIDSocket.class.getName()))));
		// {"caller":null} is 15 characters. With a declared length of 5 nothing shows; with 15 the
		// lengths agree, and an empty caller shows only the heading.
		socket().processResponse("5:{\"caller\":null}");
		assertEquals(0, toasts(null).size());
		socket().processResponse("15:{\"caller\":null}");
		assertEquals(Arrays.asList(">> TrapCall Caller ID <<\n\n"), toasts(">> TrapCall Caller ID <<\n\n"));
	}

	@Test
	public void aReplyThatComesInTwoPiecesIsReadWhole() throws Exception {
		// A one-shot local server reads the request, then sends the length prefix with the first 9
		// characters. It waits 300 ms and sends the rest, so the reply arrives split in two.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket client = server.accept()) {
				client.getInputStream().read(new byte[100]);
				String reply = "{\"caller\":{\"name\":\"ACME SUPPLY\",\"bna\":null}}";
				client.getOutputStream().write((reply.length() + ":" + reply.substring(0, 9)).getBytes());
				Thread.sleep(300);
				client.getOutputStream().write(reply.substring(9).getBytes());
				Thread.sleep(1000);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		// Points the socket at the local server before it connects.
		socket().serverHost = "127.0.0.1";
		socket().serverPort = server.getLocalPort();
		socket().connectSocket();
		start.settle(500);
		socket().socketSend("PING");
		// With bna null, the text ends after the name line.
		String shown = ">> TrapCall Caller ID <<\n\nACME SUPPLY\n";
		assertEquals(Arrays.asList(shown), toasts(shown));
		server.close();
	}

}
