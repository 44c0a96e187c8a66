package com.evredex.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evredex.model.AppConfig;

public class ZiFirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
	       String token = FirebaseInstanceId.getInstance().getToken();
	        Log.d("FirebaseIDService", "Refreshed token: " + token);
	        // The refreshed token is stored in AppConfig.pushToken before the store reloads, so
	        // the reload sees the new value.
	        AppConfig.pushToken = token;
	        AppConfig.store.login();
	   }

}
