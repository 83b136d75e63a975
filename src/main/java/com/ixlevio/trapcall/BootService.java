package com.ixlevio.trapcall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches call state for as long as the service lives. onBind returns null, so it can only be
 * started, never bound.
 */
public class BootService extends Service
{
	/** Member variables */
	private boolean record_calls = false;
	/**
	 * This is static, so the cooldown is shared by every instance of the service in the process.
	 */
	private static long last_reject_time = 0;
	private TelephonyManager telephony_manager;
	private PhoneStateListener phone_state_listener;
	private ITelephony telephonyService;
	public SharedPreferences prefsObj;
	public String prefsFile = "TrapCallPrefs";
	public HashMap<String,String> prefsMap = new HashMap<String,String>();
	private CallerIDSocket callerIDSocket;
	private BlacklistDB blacklistDB;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		//get persistent storage
		prefsObj = getSharedPreferences(prefsFile, 0);
		
		//initialize the database talkers
		blacklistDB = new BlacklistDB(this);
		
		//initialize our lookup class
		callerIDSocket = new CallerIDSocket(getApplicationContext());
		
		//establish a connection to the telephony subsystem		
		telephony_manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		//get an instance of the ITelephony service for the end call () method
		//(needed for rejecting calls)
		connectToTelephonyService();
		
		telephony_manager.listen(phone_state_listener = new PhoneStateListener() 
		{
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		    	
		    	if (state == TelephonyManager.CALL_STATE_RINGING){
		    					
		    		//if the number is null (no caller id available)
		    		if(incomingNumber == null){
		    			
		    			reject(true);
		    			
		    		}
		    		else {
		
						//numbers come through with dashes, so strip those out
						String trimNumber = incomingNumber.replaceAll("\\D", "");
			    		
						//make sure there is a number left
			    		if( trimNumber.length() == 0 ){
			    			
		    				reject(true);
			    			
			    		}
			    		else {
			    			
			    			// DO NOT REJECT FOREVER!
			    			// only reject if 1 second has elapsed since the last call
			    			long time_difference = (new Date()).getTime()-last_reject_time;
			    			
			    			// A ring within 1000 ms of the last reject_*() call is ignored
			    			// entirely: no lookup, no blacklist check and no rejection.
			    			if(time_difference >= 1*1000){
		    				
			    				//only make happen that if it's been more than 10 seconds since the last 
			    				if(time_difference > 10*1000 && record_calls == true){
			    					
			    					//reject the call and it wasn't blocked.
			    					reject(false);
			    					
			    				}
			    				else {
			    					
			    					//do a caller id also
				    				Log.d("DEBUG","Caller ID is from: " + trimNumber);
				    				
				    				// go to our server to do a caller ID lookup
				    				LookupCallerID(trimNumber);
									
									//if number has more than 5 digits, strip off the first three
									if(trimNumber.length() > 5){
										// Blacklist keys are compared without the first three
										// digits, so "12125550100" is checked as "25550100".
										// Numbers of five digits or fewer are checked whole. The
										// lookup above still gets the full number.
										trimNumber = trimNumber.substring(3);
									}
									
									if (blacklistDB.contains(trimNumber)) {
									    // we are in the black list, reject call
										Log.d("DEBUG","Rejecting call");
										// This path skips the autoreject preference and the
										// user-token check that reject() applies.
										reject_blacklist();
									}
									else {
									    //we are in the OK list
										Log.d("DEBUG","Call is OK!");
									}
			    					
			    				}
			    				
			    			}
		    				
			    		}
		    		
		    		}// !END: if(incomingNumber == null)
		    		
		    	}
		    	
		    }// !END: onCallStateChanged()
		    
		}, PhoneStateListener.LISTEN_CALL_STATE);

	}// !END: onCreate()
	
	@Override
	public void onDestroy(){
		telephony_manager.listen(phone_state_listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		
	}
	
	/* -----------------------------------------------
	 * connectToTelephonyService()
	 * get an instance of the ITelephony service 
	 * for rejecting calls with the endcall() method.
	 * ----------------------------------------------- */
	private void connectToTelephonyService(){
		
		try {
			
			// getITelephony is reached by reflection. If this fails, telephonyService stays null,
			// and the later endCall() throws into the catch blocks, so calls keep ringing.
			Class c = Class.forName(telephony_manager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			telephonyService = (ITelephony)m.invoke(telephony_manager);
			
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.e("call prompt", "FATAL ERROR: could not connect to telephony subsystem");
			Log.e("call prompt","Exception object: "+e);
		}

	}
	
	/* -----------------------------------------------
	 * reject()
	 * rejects incoming call by muting the ringer and 
	 * immediately ending the call
	 * ----------------------------------------------- */
	void reject(boolean nocid_flag){
		
		//make sure we have the latest preferences setup
		RestorePreferences();
		
		//make sure that we have a setting from the key, the default is false aka 'disabled'
		String should_reject = "false";
		// A missing preference counts as "false".
		if(prefsMap.get("autorejectstate") == null)
			should_reject = "false";
		else
			should_reject = prefsMap.get("autorejectstate");
			
		//do auto-reject if the user preference is set AND the user has a key
		String user_key = prefsMap.get("usertoken");
		// Nothing is rejected without a non-empty usertoken, even when autoreject is on.
		if(user_key != null && user_key.length() != 0){
		
			Log.d("DEBUG","Should Reject = "+should_reject);
		
			if(should_reject.equalsIgnoreCase("true")){
		
		    	Log.d("DEBUG","REJECT CALL: Enabled");
		    	
		    	//mark the time to prevent constant annoyance
		    	last_reject_time = (new Date()).getTime();
		
				// To stop it ringing, we set the ringer mute
				AudioManager audio_manager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
				// The mode is saved so it can be restored once the call has ended.
				int previous_ringer = audio_manager.getRingerMode();
				audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				
				//pause for one-half second while the other thread works
				try {
						// Each sleep blocks the thread that delivered the call-state callback, so
						// reject() holds it for about 1 s in total.
						Thread.sleep(500);
				} catch (InterruptedException e) { }
				
				//toast to let us know whey the phone stopped ringing
				if(nocid_flag){
					// nocid_flag is true for missing or empty caller ID, and false for the
					// record_calls branch.
					Toast.makeText(getApplicationContext(), "TrapCall is unmasking your incoming call.", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "TrapCall is recording this call for you.  You can disable this in your settings.", Toast.LENGTH_LONG).show();
				}
				
				//End the call so the caller can't leave a message
		    	try {
					// Any exception here is caught, so the ringer mode is still restored below.
					telephonyService.endCall();
				} catch (Exception e) {
					Log.d("debug", "Exception Thrown... " + e.getMessage());
				}
				
				//pause for one-half second while the other thread works
				try {
						Thread.sleep(500);
				} catch (InterruptedException e) { }
				
				// Undo the ringer mute -- other wise your phone can be 
				// silenced if you miss a call.
				audio_manager.setRingerMode(previous_ringer);
		
			}
			else {
				Log.d("DEBUG","REJECT CALL: Disabled");
			}
		}
		
	}
	
	//--------------------------------------------------
	// reject_blacklist()
	//--------------------------------------------------
	//use this function to quiety kill the call for blacklist numbers
	void reject_blacklist(){
		
    	//mark the time to prevent constant annoyance
    	last_reject_time = (new Date()).getTime();

		// To stop it ringing, we set the ringer mute
		AudioManager audio_manager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		int previous_ringer = audio_manager.getRingerMode();
		audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		
		//pause for three seconds while the other thread works
		try {
				// The phone stays silent for 3 s before the call is ended, compared with 0.5 s in
				// reject(). Together this path blocks for about 3.5 s.
				Thread.sleep(3000);
		} catch (InterruptedException e) { }
		
		//End the call so the caller can't leave a message
    	try {
			telephonyService.endCall();
		} catch (Exception e) {
			Log.d("debug", "Exception Thrown... " + e.getMessage());
		}
		
		//pause for one-half second while the other thread works
		try {
				Thread.sleep(500);
		} catch (InterruptedException e) { }
		
		// Undo the ringer mute -- other wise your phone can be 
		// silenced if you miss a call.
		audio_manager.setRingerMode(previous_ringer);
		
	}

	//--------------------------------------------------
	// LookupCallerID()
	//--------------------------------------------------
	//Performs a caller ID lookup.

	void LookupCallerID(String requesttarget){
		
		RestorePreferences();
		
		String requestuser = prefsMap.get("userphone");
		String requestoken = prefsMap.get("usertoken");
		
		// userphone and usertoken are passed as they are, and are null if never saved.
		callerIDSocket.cnamLookup(requesttarget,requestuser,requestoken);
		
	}
	
	//--------------------------------------------------
	// RestorePreferences()
	// Loads the saved preferences that can be immediately
	// used 
	//--------------------------------------------------
	private void RestorePreferences(){
		
		// Keys are only added or overwritten, so a preference removed from storage keeps its old
		// value in prefsMap.
		Map<String,?> prefs = prefsObj.getAll();
		
		for ( String key : prefs.keySet() ){
			
			// Every stored preference must be a String, because this cast sits outside the try.
			String val = (String)prefs.get(key);
			
			try {
				//if the string starts with an asterisk, decrypt the string
				if(val.length() > 1 && val.startsWith("*")){
					val = val.substring(1);
	        		val = SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER", val);
				}
			}
			catch(Exception e){
				
			}
			
			prefsMap.put(key, val);
		}
		
	}
	

}// !END: BootService class
