package com.lanretix.au.android.brandgarden.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.io.IOException;

/**
 * Base of the legacy C2DM receiver service: dispatches the REGISTRATION and RECEIVE intents
 * to the callbacks.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	private static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String EXTRA_ERROR = "error";

	public C2DMBaseReceiver(String senderId) {
		// The sender id names the worker thread.
		super(senderId);
	}

	/**
	 * Called when the device got a registration id.
	 */
	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	/**
	 * Called when a message arrived.
	 */
	public abstract void onMessage(Context context, Intent intent);

	/**
	 * Called when registration or unregistration failed.
	 */
	public abstract void onError(Context context, String errorId);

	/**
	 * Called when the device was unregistered.
	 */
	public abstract void onUnregistered(Context context);

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Any other action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			handleRegistration(context, intent);
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		// The error is checked first, then unregistration, then a new id. An intent that carries
		// more than one of these gets only the first matching callback.
		if (error != null) {
			onError(context, error);
		} else if (removed != null) {
			// The id is cleared before the callback runs.
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
		} else if (registrationId != null) {
			// The id is stored before onRegistered, so it stays stored when onRegistered throws.
			// That failure is only logged.
			C2DMessaging.setRegistrationId(context, registrationId);
			try {
				onRegistered(context, registrationId);
			} catch (IOException e) {
				LogUtil.e("C2DM_TAG", "onRegistered failed: " + e.getMessage());
			}
		}
	}
}
