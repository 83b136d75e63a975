/*
 * Unlike Cordova's class, this has no initialize or lifecycle callbacks, so a host sets cordova
 * and webView directly.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Cordova, the plug-in's host, which can't run here: the host sets the two fields
 * and calls execute.
 */
public class CordovaPlugin {
	
	public CordovaInterface cordova;
	public CordovaWebView webView;
	
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}
	
}
