/*
 * A bound service that posts an ongoing notification when it is created and shows a short toast
 * when it is destroyed. Clients in the same process bind through onBind and call getService on the
 * returned LocalBinder to reach this instance directly.
 */
package com.ixlevio.trapcall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

public class LocalService extends Service {
	private NotificationManager mNM;
	/**
	 * Fixed ID for the ongoing notification, so posting again with the same ID replaces the shown
	 * notification.
	 */
	private static final int NOTIFICATION = 1;

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		LocalService getService() {
			return LocalService.this;
		}
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		showNotification();
	}

	@Override
	public void onDestroy() {
		// Tell the user we stopped.
		Toast.makeText(this, "Service Stopped", Toast.LENGTH_SHORT).show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	private void showNotification() {
		// The app's icon and name, and that the service is running
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("TrapCall")
				.setContentText("Service Started")
				.setOngoing(true)
				.build();

		mNM.notify(NOTIFICATION, notification);
	}
}
