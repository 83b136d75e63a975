/*
 * No event leaves the process here; each call only writes an info log line.
 */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fiksu ad tracking service, which is not rebuilt here: the members TrapCall
 * calls, each logging what it is given.
 */
public final class FiksuTrackingManager {
	
	private static final String TAG = "FiksuTrackingManager";
	
	public static void initialize(Application application) {
		Log.i(TAG, "initialize " + application.getPackageName());
	}
	
	public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
		Log.i(TAG, "uploadPurchaseEvent " + username + " " + price + " " + currency);
	}
	
}
