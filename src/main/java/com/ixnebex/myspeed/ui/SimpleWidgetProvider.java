/*
 * On each widget update, this starts MonitoringService and ignores any failure, using the
 * foreground variant on API 26 and later. It fills the upload and download text from the last
 * saved speed preferences, which default to "0". It links the button to TestActivity and the
 * result area to ActivityLastResult, then applies one RemoteViews to every widget id.
 */
package com.ixnebex.myspeed.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;
import com.ixnebex.myspeed.services.MonitoringService;

public class SimpleWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		RemoteViews widget = new RemoteViews(context.getPackageName(),
				R.layout.simple_widget);
		try {
			Intent monitoringIntent = new Intent(context, MonitoringService.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				context.startForegroundService(monitoringIntent);
			} else {
				context.startService(monitoringIntent);
			}
		} catch (Exception e) {}

		widget.setTextViewText(R.id.uploadSpeedTxt, Utils.getStringPref(context, "last_upload_Speed", "0"));
		widget.setTextViewText(R.id.downloadSpeedTxt, Utils.getStringPref(context, "last_download_Speed", "0"));
		// Both PendingIntents use request code 0, but their Intents name different activities, so
		// the system keeps them as separate PendingIntents.
		widget.setOnClickPendingIntent(R.id.actionButton, PendingIntent.getActivity(context,
				0, new Intent(context, TestActivity.class), PendingIntent.FLAG_IMMUTABLE));
		widget.setOnClickPendingIntent(R.id.resultView, PendingIntent.getActivity(context,
				0, new Intent(context, ActivityLastResult.class), PendingIntent.FLAG_IMMUTABLE));

		appWidgetManager.updateAppWidget(appWidgetIds, widget);
	}
}
