/*
 * Drives the TrapCall activity through Robolectric's create, start, post-create, resume and
 * visible steps. It then checks what shows first: the splash view, a non-empty status text, and
 * BootService as the next service the application was asked to start.
 */
package com.ixlevio.trapcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ixlevio.trapcall.host.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(PhoneRunner.class)
public class TrapCallTest {

	@Test
	public void onCreateShowsTheSplashAndStartsBootService() throws Exception {
		Start start = new Start();
		start.controller = Robolectric.buildActivity(TrapCall.class);
		start.activity = start.controller.get();
		// This is set before setup(), so the activity's creation already reads this address.
		start.activity._urlWebapp = "http://127.0.0.1:9/";
		start.controller.setup();
		assertEquals(View.VISIBLE, start.activity.findViewById(R.id.view_Splash).getVisibility());
		assertTrue(start.status().length() > 0);
		assertEquals(BootService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

}
