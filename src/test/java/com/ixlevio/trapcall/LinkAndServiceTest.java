package com.ixlevio.trapcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkAndServiceTest {

	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aTrapcallLinkOpensTrapCall() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("trapcall://open"));
		// resolveActivity consults the manifest as Robolectric parsed it, so this checks the
		// intent filter for the trapcall scheme.
		ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
		assertEquals(URIIntentReceiver.class.getName(), handler.activityInfo.name);
		Robolectric.buildActivity(URIIntentReceiver.class, link).setup();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(TrapCall.class.getName(), opened.getComponent().getClassName());
		// The flags are compared for equality, so any further flag on the started intent fails the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
	}

	@Test
	public void localServiceBindsInProcessNotifiesAndToastsWhenStopped() {
		ServiceController<LocalService> controller = Robolectric.buildService(LocalService.class).create();
		// onBind is called directly, and the binder must hand back the very service instance the
		// controller created.
		LocalService.LocalBinder binder = (LocalService.LocalBinder) controller.get().onBind(new Intent(app, LocalService.class));
		assertSame(controller.get(), binder.getService());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification is the one posted during create, and its title is read from the
		// extras.
		assertEquals("TrapCall", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
		controller.destroy();
		assertEquals("Service Stopped", ShadowToast.getTextOfLatestToast());
	}

}
