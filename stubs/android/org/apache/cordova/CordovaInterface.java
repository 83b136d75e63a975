/*
 * Only the thread pool is offered; Cordova's interface also gives the activity and activity-result
 * handling.
 */
package org.apache.cordova;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for Cordova's activity interface: the host hands in its thread pool.
 */
public interface CordovaInterface {
	
	ExecutorService getThreadPool();
	
}
