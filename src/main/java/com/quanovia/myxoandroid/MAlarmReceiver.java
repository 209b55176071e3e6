/*
 * Relays a fired alarm to MAlarmService. It copies the Title and Content extras from the broadcast
 * onto an explicit service intent and then starts that service.
 */
package com.quanovia.myxoandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Gets the alarm set by MJniLib.pushNotification and starts MAlarmService with its extras.
 */
public class MAlarmReceiver extends BroadcastReceiver {
	private static String TAG = "MYXO";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "MAlarmReceiver::onReceive()");
		Intent service = new Intent(context, MAlarmService.class);
		// An extra that is absent from the broadcast is copied as null.
		service.putExtra("Title", intent.getStringExtra("Title"));
		service.putExtra("Content", intent.getStringExtra("Content"));
		context.startService(service);
	}
}
