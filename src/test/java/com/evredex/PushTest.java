/*
 * Drives the Firebase messaging service directly with data-only RemoteMessages and checks what
 * reaches the shadow NotificationManager: the "msg" text, an icon picked from the "icon" key with
 * a fallback, the app name as title, at most ten listed notifications, and a content intent that
 * opens mainPage. Every received message, deletion notice and send error also starts
 * PushBackgroundService, which reported() takes from the started-service queue and runs. The last
 * test renews the instance ID token, runs the token refresh on a worker thread, and expects the
 * new token both in AppConfig and on the server.
 */
package com.evredex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evredex.model.AppConfig;
import com.evredex.push.PushBackgroundService;
import com.evredex.service.ZiFirebaseInstanceIDService;
import com.evredex.service.ZiFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push messages, their notifications and reports, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Home {

	/**
	 * JUnit makes a new test instance for each test, so every test gets its own service built
	 * through create().
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final ZiFirebaseMessagingService push = Robolectric.buildService(ZiFirebaseMessagingService.class).create().get();

	/**
	 * Only the "msg" and "icon" data keys are set; a null icon leaves the key out entirely, which
	 * is the case the fallback test needs.
	 */
	static RemoteMessage message(String msg, String icon) {
		Map<String, String> data = new HashMap<>();
		data.put("msg", msg);
		if (icon != null) data.put("icon", icon);
		return new RemoteMessage(data);
	}

	/**
	 * Reads what the service posted, through Robolectric's shadow of the system
	 * NotificationManager.
	 */
	List<Notification> listed() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The report started PushBackgroundService, which says so. */
	void reported() {
		// getNextStartedService removes the intent it returns, so each call checks exactly one
		// start; that is how the error test can call reported() twice and see a second start.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushBackgroundService.class.getName(), started.getComponent().getClassName());
		// Runs the started service with flags 0 and start id 1, so its start toast can be read
		// back.
		Robolectric.buildService(PushBackgroundService.class, started).create().startCommand(0, 1);
		assertEquals("Onchip_BackgroundService Started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPushMessageIsNotifiedWithItsIconAndOpensTheApp() throws Exception {
		push.onMessageReceived(message("Low battery: front door", "ERROR_ZWLOWBATT"));
		Notification n = listed().get(0);
		assertEquals(1, listed().size());
		assertEquals(R.drawable.error_zwlowbatt, n.icon);
		assertEquals("Low battery: front door", text(n));
		assertEquals(app.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		reported();

		// Sending the content intent must start mainPage, as a tap on the notification would.
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(mainPage.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void iconsFallBackAndAtMostTenAreListed() {
		push.onMessageReceived(message("message 1", "icon4"));
		push.onMessageReceived(message("no icon", null));
		push.onMessageReceived(message("unknown icon", "siren"));
		// Eight more messages after the first three makes eleven, one past the ten allowed in the
		// list.
		for (int i = 4; i <= 11; i++) push.onMessageReceived(message("message " + i, "icon4"));
		List<String> texts = new ArrayList<>();
		for (Notification n : listed()) {
			texts.add(text(n));
			// A message with no icon key shows R.drawable.icon, while an unknown icon name
			// ("siren") falls back to icon4.
			if (text(n).equals("no icon")) assertEquals(R.drawable.icon, n.icon);
			if (text(n).equals("unknown icon")) assertEquals(R.drawable.icon4, n.icon);
		}
		// the eleventh took the first one's place
		assertEquals(10, texts.size());
		assertTrue(texts.containsAll(List.of("no icon", "unknown icon", "message 11")));
		assertFalse(texts.contains("message 1"));
	}

	@Test
	public void deletedMessagesAndSendErrorsAreReported() {
		push.onDeletedMessages();
		assertEquals("gcm_deleted", text(listed().get(0)));
		assertEquals(R.drawable.icon4, listed().get(0).icon);
		reported();

		push.onSendError("m1", new Exception("no route"));
		reported();
		// A send error starts the report service but posts no notification, so the deletion notice
		// is still the only one.
		assertEquals(1, listed().size());
	}

	@Test
	public void aRefreshedTokenIsKeptAndSentBySigningInAgain() throws Exception {
		signIn();
		String old = server.pushToken();
		String renewed = FirebaseInstanceId.renew();
		ZiFirebaseInstanceIDService ids = Robolectric.buildService(ZiFirebaseInstanceIDService.class).create().get();
		// onTokenRefresh runs on its own thread and is joined for up to 30 s before the saved and
		// server-side tokens are compared.
		Thread worker = new Thread(ids::onTokenRefresh);
		worker.start();
		worker.join(30000);
		assertNotEquals(old, renewed);
		assertEquals(renewed, AppConfig.pushToken);
		assertEquals(renewed, server.pushToken());
	}
}
