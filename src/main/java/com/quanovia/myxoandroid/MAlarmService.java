/*
 * Shows a notification when the service is started with "Title" and "Content" extras, then stops
 * itself. The notification plays the default notification sound, dismisses itself when tapped and
 * opens MainActivity. onBind returns null, so the service can only be started, not bound.
 */
package com.quanovia.myxoandroid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenlemex.gsw.R;

public class MAlarmService extends Service { 
	private static String TAG = "MYXO";
	private NotificationManager mManager;
 
    @Override
    public IBinder onBind(Intent intent) {
    	Log.e(TAG, "MAlarmService::onBind()");
        return null;
    }
 
    @Override
    public void onStart(Intent intent, int startId) {
    	// Reads the "Title" and "Content" extras. A start without them, such as a restart with no
    	// intent, shows nothing.
    	if (intent == null || intent.getExtras() == null) {
    		stopSelf(startId);
    		return;
    	}
    	String title = intent.getExtras().getString("Title");
    	String content = intent.getExtras().getString("Content");
    	Log.e(TAG, "MAlarmService::onStart() '"+ title+"'  '" + content+ "'");
    	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(this)
    					.setSmallIcon(R.drawable.ic_launcher)
    					.setContentTitle(title)
    					.setContentText(content)
    					.setWhen(System.currentTimeMillis()) 
    					.setAutoCancel(true)
    					.setSound(uri);

		Intent resultIntent = new Intent(getApplicationContext(),MainActivity.class); 
		// If MainActivity is already on top of its task it is reused instead of a second instance
		// being created, and any activities above it are closed.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		PendingIntent resultPendingIntent = 
		    PendingIntent.getActivity(
		        getApplicationContext(),
		        0,
		        resultIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT
		);

		mBuilder.setContentIntent(resultPendingIntent);
		mManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 means each new notification replaces the one still shown rather than
		// adding another.
		mManager.notify(1, mBuilder.build());
		// Stopping with startId ends the service only if no later start request has arrived in the
		// meantime.
		stopSelf(startId);
    }
}
