/*
 * Turns the "Message" extra of each delivered intent into a status-bar notification that opens
 * MainActivity when tapped, then releases the wake lock the receiver took. onHandleIntent runs on
 * the IntentService worker thread and calls sendNotification before completeWakefulIntent, so the
 * lock is held until the notification is posted. Every notification uses the same ID, so a new one
 * replaces the one still showing.
 */
package com.alronia.challenge.local_notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alronia.challenge.MainActivity;
import com.alronia.challenge.R;

public class LocalNotificationIntentService extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and starts again from zero only
	 * when the process restarts.
	 */
	private static int requestCode = 0;
	private NotificationManager notificationManager;
	private static final int NOTIFICATION_ID = 1;
	
	public LocalNotificationIntentService() {
		super("AlroNia_LocalNotificationIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent must carry extras, because getExtras() returns null when it has none; a
		// missing "Message" key gives a null message.
		String msg = intent.getExtras().getString("Message");
		//Send notification
		sendNotification(msg);
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    LocalNotificationBroadcastReciever.completeWakefulIntent(intent);
	}
	
	private void sendNotification(String msg) {
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE); 
		Intent intent = new Intent(this, MainActivity.class);
		// A new request code each time keeps pending intents distinct
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg)
		.setTicker(msg)
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
		.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		// Reusing ID 1 replaces any notification still showing, and auto-cancel removes it when
		// the user taps it.
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	} 
}
