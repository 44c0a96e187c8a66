/*
 * Turns incoming Firebase data messages and deleted-message notices into a PushReporter report
 * plus a system notification that opens mainPage, and reports send errors without any
 * notification. Message text comes from the "msg" data key, and the icon name comes from "icon",
 * which getDrawableId resolves to a drawable with a fallback. Notifications cycle through ten ids
 * held in the static notificationCounter, so the eleventh one replaces the first.
 */
package com.evredex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evredex.R;
import com.evredex.mainPage;
import com.evredex.push.PushReporter;

public class ZiFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Shared by every call and instance; showNotification wraps it to 0..9 before each use, so it
	 * never holds more than 10.
	 */
	public static int notificationCounter = 0;

	/**
	 * Returns R.drawable.icon4 when name is null, names no drawable in com.evredex (getIdentifier
	 * gives 0) or the lookup throws; clazz is not read.
	 */
	public static int getDrawableId(String name, Context context, Class<?> clazz) {
		int id = R.drawable.icon4;
		try {
			if(name != null) {
				// Looks the name up in the com.evredex package; onMessageReceived lowercases the
				// name first, so "Fire" is looked up as "fire".
				id = context.getResources().getIdentifier(name, "drawable", "com.evredex");
				if(id == 0 )
					id = R.drawable.icon4;
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}
		return id;
	}


	// Put the message into a notification and post it.
	private static void showNotification(Context context, String msg, int icon) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, msg, when);
		notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, mainPage.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, title, msg, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Worked example: after ten posts the counter is 10, which wraps to 0, so the next post
		// reuses id 2323230 and replaces the first notification.
		notificationCounter %= 10;
		notificationManager.notify(2323230 + notificationCounter, notification);
		notificationCounter++;
	}

	@Override
	public void onDeletedMessages() {
		Log.i("FirebaseIDService", "Received deleted messages notification");
		String msg = "gcm_deleted";
		PushReporter.report(getApplicationContext(), msg);
		// A null name always yields R.drawable.icon4.
		int drawableId = getDrawableId(null, getApplicationContext(), Drawable.class);
		showNotification(getApplicationContext(), msg, drawableId);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		Log.i("FirebaseIDService", "Received message");
		String msg = message.getData().get("msg");
		String icon = message.getData().get("icon");
		PushReporter.report(getApplicationContext(), msg);

		// With no "icon" key the fallback is R.drawable.icon, while a name that is present but
		// unknown gets R.drawable.icon4 from getDrawableId.
		int drawableId = icon != null ? getDrawableId(icon.toLowerCase(), getApplicationContext(), Drawable.class) : R.drawable.icon;
                
		showNotification(getApplicationContext(), msg, drawableId);
    }
	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
	}

	@Override
	public void onSendError(String cmdId, Exception e) {
		Log.i("FirebaseIDService", "Send error: " + cmdId + e.getMessage());
		// Only the fixed text "gcm_error" is reported; cmdId and the exception stay in the log.
		PushReporter.report(getApplicationContext(), "gcm_error");
	}
}
