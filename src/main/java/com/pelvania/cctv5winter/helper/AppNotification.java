/*
 * Builds and posts a status-bar notification that shows a text in a custom layout. Tapping it
 * opens MainActivity with an id and that text as extras. Every call posts under notification id 1
 * and request code 0, so a new call replaces the notification on screen and the extras of its
 * pending intent.
 */
package com.pelvania.cctv5winter.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;

public class AppNotification {

	public static void addNotification(Context context, String title, String content, String id ) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = title;
		notification.when = System.currentTimeMillis();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		// Sound plays on the default stream.
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_match_layout);
		contentView.setTextViewText(R.id.tv, content);
		notification.contentView = contentView;
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// SINGLE_TOP lets a MainActivity already at the top of its task take the intent instead of
		// starting a new instance.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("keyid", id);
		notificationIntent.putExtra("match_desc", content);
		// Later calls reuse the PendingIntent of request code 0, with their own extras put in.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		nm.notify(1, notification);
	}
	
}
