/*
 * Plays the Cordova host for AndroidCallInterceptor. It gives the plug-in the Robolectric
 * application as its context and a single-thread pool, runs actions and waits for their callback,
 * and sends ringing broadcasts while counting ended calls. CallInterceptorTest makes one per test
 * as a helper. Run on its own, start prints each action's result, any toast the action raised, and
 * whether the ring was ended.
 */
package com.zalvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlevio.trapcall.host.PhoneRunner;
import com.ixlevio.trapcall.host.ShadowPhone;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The plug-in's start (see README): does the Cordova host's part with the stand-in of stubs/,
 * giving the plug-in a context and a thread pool. Run with mvn test -Dtest=PluginHost and
 *   -Dactions="NAME:JSON ..."  the actions to execute, in order, each with its JSON arguments
 *   -Dring=NUMBER              then a ringing PHONE_STATE broadcast from that number
 */
@RunWith(PhoneRunner.class)
public class PluginHost {

	final Application app = RuntimeEnvironment.getApplication();
	final ExecutorService threadPool = Executors.newSingleThreadExecutor();
	final AndroidCallInterceptor plugin = new AndroidCallInterceptor();

	public PluginHost() {
		// CordovaInterface and CordovaWebView as declared here each have one method, so these
		// lambdas supply the thread pool and the application context.
		plugin.cordova = () -> threadPool;
		plugin.webView = () -> app;
	}

	@Test
	public void start() throws Exception {
		// Actions are split on whitespace, so a JSON argument can't hold spaces. Each action is
		// cut at its first colon, as in echo:["hi"], and an action with no colon gets [].
		for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
			if (action.length() > 0) {
				int colon = action.indexOf(':');
				System.out.println(action + " -> " + (colon < 0 ? execute(action, "[]") : execute(action.substring(0, colon), action.substring(colon + 1))));
				if (ShadowToast.shownToastCount() > 0) {
					System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
					// Resetting keeps a toast from being printed again under the next action.
					ShadowToast.reset();
				}
			}
		}
		if (System.getProperty("ring") != null) {
			System.out.println("ring from '" + System.getProperty("ring") + "': " + (ring(System.getProperty("ring")) ? "ended" : "rings on"));
		}
	}

	/** Executes an action as Cordova would, and answers its callback's result. */
	String execute(String action, String args) throws Exception {
		// A one-element array lets the anonymous callback write the result; it stays "no answer"
		// if neither callback runs within the five-second wait.
		final String[] result = { "no answer" };
		final CountDownLatch answered = new CountDownLatch(1);
		plugin.execute(action, new JSONArray(args), new CallbackContext() {
			public void success(String message) {
				result[0] = "success: " + message;
				answered.countDown();
			}

			public void error(String message) {
				result[0] = "error: " + message;
				answered.countDown();
			}
		});
		answered.await(5, TimeUnit.SECONDS);
		// Runs the work the plug-in posted to the main thread, for example its toast, before the
		// result is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/** The phone's ringing broadcast; answers whether the call was ended. */
	boolean ring(String number) {
		// endedCalls is a static counter over the whole run, so only a rise during this broadcast
		// counts as an ended call.
		int ended = ShadowPhone.endedCalls;
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(ringing);
		// Idling the main looper delivers the broadcast to its receivers before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowPhone.endedCalls > ended;
	}

}
