/*
 * Handles incoming Firebase push messages by reading the "contenttype" and "content" entries of
 * the data payload and choosing one of three actions. A command of "auto_test" starts
 * MonitoringService, flagged to check for an auto test, together with ThroughputService. A
 * "message" posts a notification that opens MainActivity with the text, and a "dialog" opens
 * DialogPushMessageActivity with a title and the text. Any other or missing contenttype is only
 * logged.
 */
package com.ixnebex.myspeed.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.NPTApplication;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.ui.DialogPushMessageActivity;
import com.ixnebex.myspeed.ui.MainActivity;

import java.util.Map;

/**
 * A Firebase service to receive FCM updates through push notification.
 */

public class FCMMessagingService extends FirebaseMessagingService{
	private static final String TAG = FCMMessagingService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage message) {


		// extract payload from message
		Map<String, String> data = message.getData();
		// Either value is null when the sender left out that key; the checks below call
		// equalsIgnoreCase on the string literals, so a null just fails to match.
		String contentType = data.get("contenttype");
		String content = data.get("content");
		if(!NPTApplication.logsDisabled){
			Log.d(TAG, "FCM Received: contentType: " + contentType + " content: " + content);
		}

		Utils.logDebug("FCM Received: contentType: " + contentType + " content: " + content);
		// start services or show a notification based on contentType
		if ( "command".equalsIgnoreCase(contentType) && "auto_test".equalsIgnoreCase(content)) {
			// start monitoring with the auto test check
			if(!NPTApplication.logsDisabled){
				Log.d(TAG, "monitoring service init");
			}
			Intent monitoringIntent = new Intent(this, MonitoringService.class);
			monitoringIntent.putExtra("checkForAutoTest", true);
			// From Android O on, services must be launched with startForegroundService, and each
			// one must then call startForeground promptly.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
				this.startForegroundService(monitoringIntent);
			} else {
				this.startService(monitoringIntent);
			}

			// initiate throughput monitoring
			if(!NPTApplication.logsDisabled) {
				Log.d(TAG, "throughput service init");
			}
			Intent throughputIntent = new Intent(this, ThroughputService.class);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
				this.startForegroundService(throughputIntent);
			}else{
				this.startService(throughputIntent);
			}
		}
		else if ("message".equalsIgnoreCase(contentType)){
			Intent bcIntent = new Intent(this, MainActivity.class);
			bcIntent.putExtra("showMsg", true);
			bcIntent.putExtra("msg", content);
			// FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a tap opens MainActivity
			// with the message a single time; FLAG_UPDATE_CURRENT gives one not yet sent this
			// message's text.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, bcIntent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// The channel is created before the builder names MonitoringService.CHANNEL_ID, since
			// on Android O and later a notification posted to a channel that does not exist is not
			// shown.
			MonitoringService.createNotificationChannel(this);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, MonitoringService.CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(content)
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);

			NotificationManager notificationManager =
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			// The fixed id 0 means each new message notification replaces the previous one rather
			// than stacking.
			notificationManager.notify(0, notificationBuilder.build());
		}
		else if ("dialog".equalsIgnoreCase(contentType)) {
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
			// rather than an activity; the title comes straight from the payload and may be null.
			startActivity(new Intent(this, DialogPushMessageActivity.class).putExtra("title", data.get("title"))
					.putExtra("msg", content).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	} // end of onMessageReceived
}
