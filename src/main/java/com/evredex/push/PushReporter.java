package com.evredex.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs a push event and starts PushBackgroundService.
 */
public class PushReporter {

	public static void report(Context context, String message) {
		Log.i("PushReporter", "Push: " + message);
		context.startService(new Intent(context, PushBackgroundService.class));
	}
}
