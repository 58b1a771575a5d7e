package com.lanretix.au.android.brandgarden.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a push message ("body") at once, without a notification (popup_flg "1").
 */
public class PopInfoService extends IntentService {

	private static final String KEY_BODY = "body";

	public PopInfoService() {
		super("PopInfoService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the IntentService worker thread, which stops once this method returns.
		final String body = intent.getStringExtra(KEY_BODY);
		// Toasts need the main looper; this method runs on the worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because it outlives this service, which may
				// already be destroyed when the toast is shown.
				Toast.makeText(getApplicationContext(), body, Toast.LENGTH_LONG).show();
			}
		});
	}
}
