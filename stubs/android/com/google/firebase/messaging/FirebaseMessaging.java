/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, not served by
 * Maven Central; the real one asks Google's servers through the Play services app). getToken()
 * completes a real play-services-tasks Task with a token generated once per app process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

	private static FirebaseMessaging instance;

	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	/**
	 * Unlike Firebase, whose token comes from its servers and is kept across restarts, this token
	 * is random for each process and the task is already complete.
	 */
	public Task<String> getToken() {
		return Tasks.forResult(token);
	}
}
