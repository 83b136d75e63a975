/*
 * Handles URI intents by starting TrapCall as a new task with CLEAR_TOP, so an existing TrapCall
 * instance comes to the front with the activities above it cleared.
 */
package com.ixlevio.trapcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class URIIntentReceiver extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.v("debug", "URI INTENT RECEIVER");
		
		super.onCreate(savedInstanceState);
		
		Intent gotoMainActivity = new Intent(this, TrapCall.class);
		gotoMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		gotoMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(gotoMainActivity);
				
	}
	
	
	
}
