/*
 * Handles GCM intents on the IntentService worker thread. Messages of type "gcm" become a
 * status-bar notification, or are handed to PopInfoService when popup_flg is exactly "1". Both
 * paths do nothing when the "preference_c2dm" push flag is OFF. Tapping the notification starts
 * AubgNotificationIntentService with the message's original extras. The notification uses standard
 * title and text below Honeycomb and a custom RemoteViews layout from Honeycomb on.
 */
package com.lanretix.au.android.brandgarden;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lanretix.au.android.brandgarden.gcm.GCMUtil;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.service.AubgNotificationIntentService;
import com.lanretix.au.android.brandgarden.service.PopInfoService;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

public class GCMIntentService extends IntentService {

	private static final String POPUP_TRUE = "1";

	private static final String KEY_TRANSITION = "transition";

	private static final String TAG_CONTENT = "body";

	private static final String KEY_POPUP = "popup_flg";


	/**
	 * Constructor
	 */
	public GCMIntentService() {
		// IntentService uses this name for its worker thread; here the GCM sender id supplies it.
		super(GCMUtil.senderID());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GCMUtil.getMessageType(GCMIntentService.this, intent);

		LogUtil.v("DEBUG", messageType);
		LogUtil.v("DEBUG", intent.toString());
		// Intents GCMUtil cannot classify are dropped; only type "gcm" is acted on, and other
		// types fall through without effect.
		if (messageType == null) {
			return;
		}

		if (messageType.equals("gcm")) {
			String popupFlag = intent.getStringExtra(KEY_POPUP);
			// A missing, empty or any other value than "1" gives a notification; only "1" goes to
			// the popup service.
			if (StringUtil.isEmpty(popupFlag) || !popupFlag.equals(POPUP_TRUE)) {
				showNotification(GCMIntentService.this, extras);
			}else{
				startPopInfoService(GCMIntentService.this, extras);
			}
		}
	}

	/**
	 * プッシュ通知on/off
	 * @return boolean true: OFF
	 */
	private boolean isPushOff() {
		SharedPreferences itemPreference = getSharedPreferences("preference_", Context.MODE_PRIVATE);
		// Same flag and default as in C2DMReceiver: a missing key counts as ON.
		int iCheck  = itemPreference.getInt("preference_c2dm", UserInfo.PUSH_C2DM_FLG_ON);
		return  UserInfo.PUSH_C2DM_FLG_OFF.equals(iCheck);
	}

	/**
	 * Overwrites the same "resultCode" entry that C2DMReceiver writes.
	 */
	private void manualBackoff(Context context, String result) {
		SharedPreferences sharedPreferences = getSharedPreferences("preference_", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("resultCode", result).commit();
		LogUtil.d("result saved in sharedPreference; " + result);
	}

	private boolean isChangedGcm(Context context) {
		// True when GCMUtil reports a stored registration id.
		return !GCMUtil.isEmptyRegistrationId(context);
	}

	private void startPopInfoService(Context context, Bundle bundle){
		if(!isPushOff()){
			Intent service = new Intent(getApplicationContext(),PopInfoService.class);
			// All message extras are passed on unchanged to PopInfoService.
			service.putExtras(bundle);
			startService(service);
		}
	}

	private void showNotification(Context context, Bundle bundle) {
		if(!isPushOff()){
			Notification notification = getNotification(context, bundle);
			// Plain assignment replaces any flags the builder set, leaving auto-cancel as the only
			// flag.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// 通知マネージャに通知を開始させる
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id with no tag, so each message replaces the last notification;
			// C2DMReceiver's tagged id is a different slot.
			nm.notify(R.string.app_home_name, notification);
		}
	}

	private Notification getNotification(Context context, Bundle bundle) {
		Intent intent = new Intent(context, AubgNotificationIntentService.class);
		intent.putExtras(bundle);
		// Request code 1000 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
		// replaced by the latest message's bundle.
		PendingIntent contentIntent = PendingIntent.getService(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = null;
		// The API level picks the builder path: standard title and text below Honeycomb, otherwise
		// the custom layout showing only the body text with no title.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
			builder.setContentIntent(contentIntent);
			builder.setTicker(context.getString(R.string.notification_ticker_text));
			builder.setContentTitle(context.getString(R.string.app_home_name));
			builder.setContentText(bundle.getString(TAG_CONTENT));
			builder.setSmallIcon(R.drawable.notification_icon);
			notification = builder.build();
		} else {
			LogUtil.d(" >>> USE RemoteViews >>> ");
			RemoteViews view = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
			view.setTextViewText(R.id.text, bundle.getString(TAG_CONTENT));
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setTicker(context.getString(R.string.notification_ticker_text));
			builder.setContent(view);
			builder.setContentIntent(contentIntent);
			notification = builder.build();
		}

		return notification;

	}

}
