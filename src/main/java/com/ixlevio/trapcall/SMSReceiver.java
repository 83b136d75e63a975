/*
 * Aborts delivery of incoming SMS from blacklisted senders when SMS blacklisting is on in the
 * app's preferences. For each message part it reduces the sender to digits and reloads all
 * preferences into prefsMap, decrypting values marked with a leading *. It then reads
 * smsblackliststate before asking blacklistDb about the number.
 */
package com.ixlevio.trapcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SMSReceiver extends BroadcastReceiver {

	private BlacklistDB blacklistDb;
	private HashMap<String, String> prefsMap = new HashMap<String, String>();
	private String prefsFile = "TrapCallPrefs";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		

		blacklistDb = new BlacklistDB(context);
		
		
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		

		if (bundle != null){
			
			
			// pdus holds one raw byte array for each message part.
			Object[] pdus = (Object[]) bundle.get("pdus");
			
			msgs = new SmsMessage[pdus.length];
			
			for (int i = 0; i < msgs.length; i++){
				
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);				
				String incomingNumber = msgs[i].getOriginatingAddress();
				
				
				incomingNumber = incomingNumber.replaceAll("\\D","");
				
				if( incomingNumber.length() > 5 ) {
					
					// Numbers longer than five digits lose their first three digits, e.g.
					// 15551234567 becomes 51234567, before the blacklist lookup.
					incomingNumber = incomingNumber.substring(3);
					
				}
				
				
				
				SharedPreferences prefsObj = context.getSharedPreferences(prefsFile, 0);
				
				
				Map<String, ?> prefs = prefsObj.getAll();
				
				
				
				Set<String> selectSet = prefs.keySet();
				Iterator<String> iterator = selectSet.iterator();

			
				while( iterator.hasNext() ) {
					
					
					
					String key = iterator.next();
					String value = (String)prefs.get(key);
					
					try {
						
						// A value starting with * is stored encrypted: the * is removed and the
						// rest is decrypted. If decryption throws, the value without the * is
						// kept.
						if(value.length() > 1) {
						
							if ( value.startsWith("*") ) {
								
								value = value.substring(1);
								value = SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER", value);
								
							}
						
						}
						
					} catch ( Exception e) {}
					
					
					prefsMap.put(key, value);
					
				}

				
				String smsBlacklistState = null;
				
				
				
				// A missing setting counts as off.
				if(prefsMap.get("smsblackliststate") == null) {
					
					smsBlacklistState = "false";
					
				} else {
					
					smsBlacklistState = prefsMap.get("smsblackliststate");	
					
				}
				

				
				if( smsBlacklistState.equalsIgnoreCase("true") ) {
				
					if( blacklistDb.contains(incomingNumber) ) {

						Log.d("DEBUG", "SMS is BLACKLISTED: " + incomingNumber);
						// Stops this ordered broadcast from reaching lower-priority receivers and
						// skips any remaining parts.
						abortBroadcast();
						return;
						
					} else {
						
						Log.d("DEBUG", "SMS is OK: " + incomingNumber);
						
					}
					
				} else {

					Log.d("DEBUG", "SMS blacklisting is disabled");
					
				}
				
			}
			
			
			
			
		}
		
	}

}
