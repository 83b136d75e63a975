/*
 * Only getContext is declared; Cordova's web view interface has many more members.
 */
package org.apache.cordova;

import android.content.Context;

/**
 * Stand-in for Cordova's web view: the host hands in its context.
 */
public interface CordovaWebView {
	
	Context getContext();
	
}
