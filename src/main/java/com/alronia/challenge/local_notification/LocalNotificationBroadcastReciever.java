/*
 * Receives a broadcast and hands the same intent to LocalNotificationIntentService while holding a
 * wake lock, which the service must release by calling completeWakefulIntent once it is done.
 */
package com.alronia.challenge.local_notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class LocalNotificationBroadcastReciever extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		//Send Intent onto LocalNotificationIntentService
		ComponentName comp = new ComponentName(context.getPackageName(), LocalNotificationIntentService.class.getName());
		// The explicit component sends the intent to the service in this app's own package,
		// whatever its original target was.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
