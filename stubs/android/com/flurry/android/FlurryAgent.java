/*
 * Nothing is sent or kept: sessions, user details and events, timed ones included, only become
 * info log lines, and endTimedEvent ends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which is not rebuilt here: the members TrapCall
 * calls, each logging what it is given.
 */
public final class FlurryAgent {
	
	private static final String TAG = "FlurryAgent";
	
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}
	
	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}
	
	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}
	
	public static void setGender(byte gender) {
		Log.i(TAG, "setGender " + gender);
	}
	
	public static void setAge(int age) {
		Log.i(TAG, "setAge " + age);
	}
	
	public static void logEvent(String event) {
		Log.i(TAG, "logEvent " + event);
	}
	
	public static void logEvent(String event, boolean timed) {
		Log.i(TAG, "logEvent " + event + " timed=" + timed);
	}
	
	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + event + " " + parameters);
	}
	
	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent " + event + " " + parameters + " timed=" + timed);
	}
	
	public static void endTimedEvent(String event) {
		Log.i(TAG, "endTimedEvent " + event);
	}
	
}
