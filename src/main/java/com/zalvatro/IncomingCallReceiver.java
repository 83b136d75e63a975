/*
 * Handles phone-state broadcasts. It makes sure the interceptor exists with this context, then
 * passes the caller's number to the handler for the ringing, off-hook or idle state.
 */
package com.zalvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Listens to the incoming call coming to our device
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegating all work to our CallInterceptor
        CallInterceptor.initialize(context);

        // A missing state or extras bundle throws here and is only printed; a missing incoming
        // number is passed on as null, which the ringing handler treats as hidden.
        try {
        	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                CallInterceptor.sharedInstance().handleIncomingCall(phoneNumber);
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                CallInterceptor.sharedInstance().handleOffhookCall(phoneNumber);
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                CallInterceptor.sharedInstance().handleIdleCall(phoneNumber);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
