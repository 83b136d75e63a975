/*
 * Declares only endCall; the platform's interface has many more methods.
 */
package com.android.internal.telephony;

/**
 * Stand-in declaration of the phone's hidden call control (the device's): the SDK 35 copy has
 * no endCall().
 */
public interface ITelephony {
	
	boolean endCall();
	
}
