// Stand-in for the push service's instance-id API: only the members this app calls.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * getToken() gives this install's token: an id made once per process, until renew() stands in for the
 * push service giving the install a new one (what precedes onTokenRefresh).
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private static String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	public static String renew() {
		return token = UUID.randomUUID().toString();
	}
}
