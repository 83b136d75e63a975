/*
 * Abstract, with only the two string results; Cordova's class is concrete and also takes JSON and
 * PluginResult answers.
 */
package org.apache.cordova;

/**
 * Stand-in for Cordova's callback: the host's side takes each result.
 */
public abstract class CallbackContext {
	
	public abstract void success(String message);
	
	public abstract void error(String message);
	
}
