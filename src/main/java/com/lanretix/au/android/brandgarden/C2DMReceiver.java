/*
 * Receives C2DM callbacks from its base receiver and links them to the notification server and the
 * status bar. A new registration id goes to DeviceRegistrar, and the server's result code is
 * stored under "resultCode" in the "preference_" preferences. A delivered message becomes a
 * notification only when its registration_id and notify_id both match the stored values and the
 * "preference_c2dm" push flag is not OFF. Errors are logged and broadcast on both finished
 * intents. The push flag is then set OFF when no registration id is stored; otherwise the error
 * code is stored. Unregistration asks the server to drop the stored notify_id.
 */
package com.lanretix.au.android.brandgarden;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.lanretix.au.android.brandgarden.c2dm.C2DMBaseReceiver;
import com.lanretix.au.android.brandgarden.c2dm.C2DMessaging;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.FROYO)
public class C2DMReceiver extends C2DMBaseReceiver {
	/** SENDER_IDの設定 */
	public static final String SENDER_ID = "push-sender@mail.example";
	private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	private static final String NOTIFICATION_TITLE = "au Brand Garden からのお知らせ";
	/**
	 * One registrar per receiver object, created in the constructor; every server call below goes
	 * through it.
	 */
	DeviceRegistrar mDeviceRegistrar = null;

	public C2DMReceiver() {
		super(SENDER_ID);
		this.mDeviceRegistrar = new DeviceRegistrar();
	}

	@Override
	public void onRegistered(Context context, String registration) throws IOException {
		LogUtil.d("C2DM_TAG", "C2DM server registration succeeded.");
		// registerWithServer blocks until the server task finishes, so the result code is known
		// here; it is "" when waiting for the task failed.
		String result = mDeviceRegistrar.registerWithServer(context, registration);
		manualBackoff(context, result);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		String msg = intent.getStringExtra("content");
		String registrationId = intent.getStringExtra("registration_id");
		String notifyId = intent.getStringExtra("notify_id");

		LogUtil.d("C2DM_TAG", "C2DM server delivered a notification.");
		LogUtil.d("C2DM_TAG", ">>>>>>>>>>>>> onReceive Data");
		LogUtil.d("C2DM_TAG", ">>>>>>>>>>>>> msg : "	+ msg);
		LogUtil.d("C2DM_TAG", ">>>>>>>>>>>>> reg..._id : "	+ registrationId);
		LogUtil.d("C2DM_TAG", ">>>>>>>>>>>>> notify_id : "	+ notifyId);

		// The null check comes first so a message without registration_id is dropped without
		// calling equals; messages sent to a registration id other than the one stored now are
		// ignored.
		boolean showNotificationFlag = registrationId != null
										&& registrationId.equals(C2DMessaging.getRegistrationId(context));

		if (showNotificationFlag) {
			// Both ids must match, and a null notify_id is rejected before equals is reached.
			if (notifyId != null && notifyId.equals(BaseActivity.getNotifyId(context))) {
				LogUtil.v("C2DM_TAG", "show this notification.");
				showNotification(context, NOTIFICATION_TITLE, msg);
			} else {
				LogUtil.w("C2DM_TAG", "invalid notify_id. ignore this notification.");
			}
		} else {
			LogUtil.w("C2DM_TAG", "invalid registartion_id. ignore this notification.");
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		LogUtil.e("C2DM_TAG", "C2DM server registration failed.　CODE: " + errorId);

		// Putting the constant first keeps these comparisons from throwing when errorId is null; a
		// null code falls through to the unknown-error branch.
		if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
			LogUtil.e("C2DM_TAG", "Service Not Available. Please Repeat Request.");
		} else if ("ACCOUNT_MISSING".equals(errorId)) {
			LogUtil.e("C2DM_TAG", "Account Missing");
		} else if ("AUTHENTICATION_FAILED".equals(errorId)) {
			LogUtil.e("C2DM_TAG", "Authentication Failed. Invalid Password.");
		} else if ("TOO_MANY_REGISTRATIONS".equals(errorId)) {
			LogUtil.e("C2DM_TAG", "Too many registrations.");
		} else if ("INVALID_SENDER".equals(errorId)) {
			LogUtil.e("C2DM_TAG", "Invalid sender.");
		} else if ("PHONE_REGISTRATION_ERROR".equals(errorId)) {
			LogUtil.e("C2DM_TAG", "Phone registration error.");
		} else {
			LogUtil.e("C2DM_TAG", "Unknown error" + errorId);
		}

		// Both the registration and the unregistration finished intents carry the same error code,
		// so a listener waiting on either flow is told of the failure.
		Intent registrationFinishedIntent = new Intent(DeviceRegistrar.DEVICE_REGISTRATION_FINISHED_INTENT);
		registrationFinishedIntent.putExtra(DeviceRegistrar.STATUS_RESULT_CODE, errorId);

		Intent unregistrationFinishedIntent = new Intent(DeviceRegistrar.DEVICE_UNREGISTRATION_FINISHED_INTENT);
		unregistrationFinishedIntent.putExtra(DeviceRegistrar.STATUS_RESULT_CODE, errorId);

		context.sendBroadcast(registrationFinishedIntent);
		context.sendBroadcast(unregistrationFinishedIntent);

		//C2DM用
		String registrationId = C2DMessaging.getRegistrationId(context);
		// With no registration id stored, the push flag is forced OFF, so isPushC2dmOff later
		// returns true and showNotification shows nothing; otherwise the error code replaces the
		// stored result code.
		if (StringUtil.isEmpty(registrationId)) {
			SharedPreferences itemPreference = getSharedPreferences("preference_", Context.MODE_PRIVATE);
			itemPreference.edit().putInt("preference_c2dm", UserInfo.PUSH_C2DM_FLG_OFF).commit();
		} else {
			manualBackoff(context, errorId);
		}
	}

	@Override
	public void onUnregistered(Context context) {
		LogUtil.e("C2DM_TAG", "C2DM server unregistration succeeded.");
		mDeviceRegistrar.unregisterWithServer(context);
	}

	/**
	 * プッシュ通知発行
	 * @param context Context
	 * @param title 取得したタイトル
	 * @param msg 取得した詳細
	 */
	private void showNotification(Context context, String title, String msg) {
		if (!isPushC2dmOff()){
			// The same resource id serves as the notification id and, as a string, its tag, so
			// each new message replaces the previous notification instead of adding one.
			int APP_NOTIFICATION_ID = R.string.app_name;
			// 通知を作成
			Notification notification = new Notification(R.drawable.ic_launcher, msg, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 通知がタップされた時のアクションを Intent で明示的に指定
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext(), LandingPageActivity.class.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("TRANSITION_FROM_KEY", 0);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras, so a tap always opens LandingPageActivity with TRANSITION_FROM_KEY 0.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context.getApplicationContext(), title, msg, contentIntent);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// 通知マネージャに通知を開始させる
			nm.notify(String.valueOf(APP_NOTIFICATION_ID), APP_NOTIFICATION_ID, notification);
		}
	}


	/**
	 * Binary Exponential Backoff による C2DM Messaging の再登録をセットします。
	 * @param context Context
	 */
	@SuppressWarnings("unused")
	private void truncatedBinaryExponentialBackoff(Context context) {
		// Reads the stored backoff, schedules a RETRY broadcast with it, then stores double the
		// value; a stored 1000 schedules with 1000 and leaves 2000 for the next call.
		long backoffTimeMs = C2DMessaging.getBackoff(context);
		LogUtil.d("C2DM_TAG", "Scheduling registration retry, backoff = " + backoffTimeMs);
		Intent retryIntent = new Intent(C2DM_RETRY);
		PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, backoffTimeMs, retryPIntent);
		// Next retry should wait longer.
		backoffTimeMs *= 2;
		C2DMessaging.setBackoff(context, backoffTimeMs);
	}

	/**
	 * Overwrites the single "resultCode" entry in the shared "preference_" file; only the latest
	 * registration result or error code is kept.
	 */
	private void manualBackoff(Context context, String result) {
		SharedPreferences sharedPreferences = getSharedPreferences("preference_", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString("resultCode", result).commit();
		LogUtil.d("C2DM_TAG", "result saved in sharedPreference; " + result);
	}

	/**
	 * プッシュ通知on/off
	 * @return boolean true: OFF
	 */
	private boolean isPushC2dmOff() {
		SharedPreferences itemPreference = getSharedPreferences("preference_", Context.MODE_PRIVATE);
		// A missing key counts as ON, so notifications show until something writes
		// PUSH_C2DM_FLG_OFF; the int is boxed for the equals comparison.
		int iCheck  = itemPreference.getInt("preference_c2dm", UserInfo.PUSH_C2DM_FLG_ON);
		return  UserInfo.PUSH_C2DM_FLG_OFF.equals(iCheck);
	}
}
