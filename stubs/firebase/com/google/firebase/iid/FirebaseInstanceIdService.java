// Stand-in for the push service's token-refresh service: a plain Service whose callback the app overrides.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onTokenRefresh() {
	}
}
