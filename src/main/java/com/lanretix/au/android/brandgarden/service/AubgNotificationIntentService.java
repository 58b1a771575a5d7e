package com.lanretix.au.android.brandgarden.service;

import android.app.IntentService;
import android.content.Intent;

import com.lanretix.au.android.brandgarden.LandingPageActivity;

/**
 * Started by a tap on the push notification: opens the news page with the push extras
 * ("body", "popup_flg").
 */
public class AubgNotificationIntentService extends IntentService {

	public AubgNotificationIntentService() {
		super("AubgNotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only the extras are copied from the push intent. The action and data of that intent are
		// not forwarded.
		Intent landingPage = new Intent();
		landingPage.setClassName(getApplicationContext(), LandingPageActivity.class.getName());
		// NEW_TASK is needed because a service context has no activity task to start into.
		landingPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		landingPage.putExtras(intent.getExtras());
		startActivity(landingPage);
	}
}
