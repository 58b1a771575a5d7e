/*
 * Carries out register, refresh and remove calls against the notification server through
 * DeviceRegistrarAPI tasks. Each public call builds form parameters, starts a new task on
 * AsyncTask's thread pool, and blocks on get() for the response map. It then returns that map's
 * "resultCode", or "" if the wait failed. One delegate handles every response. Success code "0"
 * stores or clears notify_id and sets UserInfo's push flag, and code 9 starts a refresh. State
 * lives in the "preference_" SharedPreferences, cached in a static field together with a static
 * editor, under the keys notify_id, user_cd and the sex code. Register and refresh broadcast
 * DEVICE_REGISTRATION_FINISHED_INTENT; remove broadcasts nothing.
 */
package com.lanretix.au.android.brandgarden;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanretix.au.android.brandgarden.api.DeviceRegistrarAPI;
import com.lanretix.au.android.brandgarden.gcm.GCMUtil;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceRegistrar {

	public static final String C2DM_TAG = "C2DM";
	public static final String GCM_TAG = "AUBG";

	public static final String DEVICE_REGISTRATION_FINISHED_INTENT = "com.lanretix.au.android.brandgarden.c2dm.device_registration_finished";
	public static final String DEVICE_UNREGISTRATION_FINISHED_INTENT = "com.lanretix.au.android.brandgarden.c2dm.device_unregistration_finished";
	/**
	 * Extra key holding the result code on both finished broadcasts; C2DMReceiver uses it too for
	 * error codes.
	 */
	public static final String STATUS_RESULT_CODE = "NotifyServer Result code";

	/**
	 * Sent by register and refresh only; the remove request has no registration_type.
	 */
	private static final String REGISTRATION_TYPE = "2";

	//****************
	// 共通のリザルトコード
	//****************
	protected static final String RESULT_SUCCESS = "0";

	/**パラメータのバリデートエラー*/
	protected static final int RESULT_INVALID_REQUEST_PARAMETERS = 1;

	/**無効なnotify_id*/
	protected static final int RESULT_INCORRECT_NOTIFY_ID = 3;

	/**無効なregistration_id*/
	protected static final int RESULT_INVALID_REGISTRATION_ID = 5;

	/**システムエラー*/
	protected static final int RESULT_SYSTEM_ERROR = 99;

	/**重複登録エラー*/
	protected static final int RESULT_DUPLICATED_REGISTRATION_ID = 9;

	/**
	 * Returned by getUserCd only if user_cd is still absent after its generation step.
	 */
	private static final String USER_CD = "aubrandgarden";
	/**
	 * A UUID string without its four dashes is 32 hex characters; the first 20 of them become the
	 * user code.
	 */
	private static final int MAX_USER_CD_LENGTH = 20;

	/** SharedPreference */
	private static SharedPreferences mSharedPreferences;

	/** SharedPreference value */
	protected static SharedPreferences.Editor mEditor;

	/**
	 * Replaced by a new task on every server call, since an AsyncTask runs once; the field holds
	 * it so get() can wait on it.
	 */
	private DeviceRegistrarAPI mAPI;

	/**
	 * サーバーに登録の流れ ①ユーザーcd、appcd、registration_id、sex_cdでnotificationサーバーに登録 ②成功したらMapクラスでリターンするのでnotify_idをとる
	 * ③とれたらnotify_idが空ではないことを確認し、保存 ④リフレッシュ時はこのnotify_idが存在確認の後、同IDを利用して登録
	 */
	private DeviceRegistrarAPI.DeviceRegistrarAPIdelegate mDelegate = new DeviceRegistrarAPI.DeviceRegistrarAPIdelegate() {

		// Decides whether a "0" response clears or stores notify_id; it starts as REFRESH and
		// changes only through setApiMode. As there is one delegate per registrar, the latest mode
		// applies to every response it handles.
		private DeviceRegistrarAPI.API mApiMode = DeviceRegistrarAPI.API.REFRESH;

		@Override
		public void onRegistrationSuccess(Context context, Map<String, String> result) {
			LogUtil.e(GCM_TAG, "notification server responded.");

			// A response map without resultCode is treated like no response and only logged.
			String resultCode = result.get("resultCode");

			if (resultCode != null) {
				LogUtil.d(GCM_TAG, "result code is " + resultCode);
				if (resultCode.equals(RESULT_SUCCESS)) {
					LogUtil.d(GCM_TAG, "result code means success.");

					// REMOVE clears notify_id and sets the push flag OFF; any other mode sets it
					// ON and stores the returned notify_id.
					if (mApiMode.equals(DeviceRegistrarAPI.API.REMOVE)) {	//登録解除の場合
						clearNotifyId(context);
						LogUtil.d(GCM_TAG, "notify_id was deleted. " + getNotifyId(context));
						UserInfo.setPushFlg(UserInfo.PUSH_C2DM_FLG_OFF);
					} else {
						UserInfo.setPushFlg(UserInfo.PUSH_C2DM_FLG_ON);
						setNotifyId(context, result);
						LogUtil.d(GCM_TAG, "notify_id was registered. " + getNotifyId(context));
					}
				} else {

					// The code is parsed as a decimal int; a non-numeric code makes
					// Integer.valueOf throw NumberFormatException out of this callback.
					int resultCodeNum = Integer.valueOf(resultCode);

					LogUtil.e(GCM_TAG, "notify server responded but error.");
					// Only duplicate registration (9) leads to action: a refresh that reuses the
					// stored notify_id with the GCM registration id. Codes 1, 3, 5, 99 and others
					// are only logged.
					switch (resultCodeNum) {
					//リフレッシュ系かつレジのリザルトコードのみを取り扱う
					case RESULT_DUPLICATED_REGISTRATION_ID:
						LogUtil.w(GCM_TAG, "notify server responded duplicated_registration error.");
						refreshDeviceInfoWithNotifyServer(context);
						break;
					default:
						break;
					}
				}
			} else {
				onRegistrationFailed();
			}
		}

		@Override
		public void onRegistrationFailed() {
			LogUtil.e(GCM_TAG, "notify server does not responded.");
		}

		@Override
		public void setApiMode(DeviceRegistrarAPI.API api) {
			this.mApiMode = api;
		}

		/**
		 * notify_idをbooleanフラグ付きでSharedPreferenceに記録する <br>対応するレジのレスポンス値名
		 * @param context
		 * @param map HTTPリザルトのレスポンス文字列(String)、ステータスコード文字列(String)が入ったMap
		 * @return boolean true: 記録完了、 false: 未完了
		 */
		private boolean setNotifyId(Context context, Map<String, String> map) {

			String notifyId = map.get("notify_id");
			boolean result = false;

			// A missing or empty notify_id leaves the stored value as it was and returns false.
			if (notifyId != null && notifyId.length() != 0) {

				// Assigns the shared static editor, which clearNotifyId and getUserCd also
				// overwrite.
				mEditor = getSharedPreferences(context).edit();
				mEditor.putString("notify_id", notifyId);
				mEditor.commit();

				LogUtil.d(GCM_TAG, "notify_id was recorded: " + getNotifyId(context));
				result = true;

			} else {
				LogUtil.d(GCM_TAG, "notify_id was not founded.");
			}

			return result;
		}
	};

	/**
	 * AUBGのapiにPOSTする値を
	 * @param context Context
	 * @param registration C2DMまたはGCMサーバーにより登録したregistration_id
	 * @return String レスポンスのフラグ
	 */
	public String registerWithServer(Context context, String registration) {

		LogUtil.e(GCM_TAG, "notification server registration started.");

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		nameValuePair.add(new BasicNameValuePair("registration_id", registration));
		nameValuePair.add(new BasicNameValuePair("user_cd", getUserCd(context)));
		nameValuePair.add(new BasicNameValuePair("app_cd", context.getPackageName()));
		nameValuePair.add(new BasicNameValuePair("sex_cd", getSexCd(context)));
		nameValuePair.add(new BasicNameValuePair("registration_type", REGISTRATION_TYPE));

		// A fresh task per call, bound to the shared delegate, which receives the parsed response.
		mAPI = new DeviceRegistrarAPI(context, mDelegate);
		mAPI.setTargetAPI(DeviceRegistrarAPI.API.REGISTRATION);
		// Runs on the thread pool so it does not wait behind other serial AsyncTasks; the caller
		// still blocks on get() just below.
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nameValuePair);

		LogUtil.d(GCM_TAG, "registration_id " + registration);
		LogUtil.d(GCM_TAG, "sex_cd " + getSexCd(context));

		Intent updateUIIntent = new Intent(DEVICE_REGISTRATION_FINISHED_INTENT);
		String resultCode = "";
		try {
			// get() blocks the calling thread until the task returns its map; on interruption,
			// failure or cancellation the code stays "" and is still broadcast.
			resultCode = mAPI.get().get("resultCode");
			LogUtil.d(GCM_TAG, resultCode);
		} catch (InterruptedException e) {
			LogUtil.e(GCM_TAG, e.toString());
		} catch (ExecutionException e) {
			LogUtil.e(GCM_TAG, e.toString());
		} catch (CancellationException e) {
			LogUtil.e(GCM_TAG, e.toString());
		}
		updateUIIntent.putExtra(STATUS_RESULT_CODE, resultCode);
		context.sendBroadcast(updateUIIntent);

		return resultCode;
	}

	public String refreshDeviceInfoWithNotifyServer(Context context) {
		// Takes the registration id from GCMUtil, so this overload is the GCM path and is the one
		// the delegate uses on code 9.
		String registrationId = GCMUtil.getRegistrationId(context);
		return refreshDeviceInfoWithNotifyServer(context, registrationId);
	}

	/**
	 * AUBGのapiにPOSTする値を
	 * @param context Context
	 * @param registration C2DMまたはGCMサーバーにより登録したregistration_id
	 * @return String レスポンスのフラグ
	 */
	public String refreshDeviceInfoWithNotifyServer(Context context, String registration) {
		LogUtil.e(GCM_TAG, "notification server refreshing started.");

		String sex_cd = getSexCd(context);
		// Sent as stored, "" when no notify_id was ever recorded or after clearNotifyId.
		String notify_id = getNotifyId(context);
		String user_cd = getUserCd(context);

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

		nameValuePair.add(new BasicNameValuePair("registration_id", registration));
		nameValuePair.add(new BasicNameValuePair("user_cd", user_cd));
		nameValuePair.add(new BasicNameValuePair("app_cd", context.getPackageName()));
		nameValuePair.add(new BasicNameValuePair("notify_id", notify_id));
		nameValuePair.add(new BasicNameValuePair("sex_cd", sex_cd));
		nameValuePair.add(new BasicNameValuePair("registration_type", REGISTRATION_TYPE));

		mAPI = new DeviceRegistrarAPI(context, mDelegate);
		mAPI.setTargetAPI(DeviceRegistrarAPI.API.REFRESH);
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nameValuePair);

		Intent updateUIIntent = new Intent(DEVICE_REGISTRATION_FINISHED_INTENT);

		String resultCode = "";
		try {
			resultCode = mAPI.get().get("resultCode");
			LogUtil.d(GCM_TAG, "Device Registration result: " + resultCode);
		} catch (InterruptedException e) {
			LogUtil.e(GCM_TAG, e.toString());
		} catch (ExecutionException e) {
			LogUtil.e(GCM_TAG, e.toString());
		} catch (CancellationException e) {
			LogUtil.e(GCM_TAG, e.toString());
		}
		updateUIIntent.putExtra(STATUS_RESULT_CODE, resultCode);
		context.sendBroadcast(updateUIIntent);

		return resultCode;

	}

	/**
	 * GCM/C2DM登録解除
	 * @param context
	 * @return
	 */
	public String unregisterWithServer(Context context) {
		//nofity_idがない場合、通信しない
		String notify_id = getNotifyId(context);
		// With no notify_id there is nothing to remove: the method returns "0", the success code,
		// without a server call, without a broadcast and without touching the push flag.
		if(StringUtil.isEmpty(notify_id)){
			return "0";
		}
		LogUtil.e(GCM_TAG, "notification server unregistration started.");

		LogUtil.e(GCM_TAG, "notification_id unregistering...: " + notify_id);

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		nameValuePair.add(new BasicNameValuePair("app_cd", context.getPackageName()));
		nameValuePair.add(new BasicNameValuePair("user_cd", getUserCd(context)));
		nameValuePair.add(new BasicNameValuePair("notify_id", notify_id));

		mAPI = new DeviceRegistrarAPI(context, mDelegate);
		mAPI.setTargetAPI(DeviceRegistrarAPI.API.REMOVE);
		// The REMOVE target makes a "0" response clear notify_id and turn the push flag OFF in the
		// delegate.
		mAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nameValuePair);
		String resultCode = "";
		try {
			resultCode = mAPI.get().get("resultCode");
			LogUtil.d(GCM_TAG, resultCode);
		} catch (InterruptedException e) {
			LogUtil.e(GCM_TAG, e.toString());
		} catch (ExecutionException e) {
			LogUtil.e(GCM_TAG, e.toString());
		} catch (CancellationException e) {
			LogUtil.e(GCM_TAG, e.toString());
		}
		return resultCode;
	}

	/**
	 * 保存済みの性別コードを文字列で返す
	 * @param context
	 */
	private static String getSexCd(Context context) {
		// Stored as an int, defaulting to UserInfo.SEX_ALL, and sent as its decimal string.
		return String.valueOf(getSharedPreferences(context).getInt("preference_user_info_sex",
				UserInfo.SEX_ALL));
	}

	//保存済みのnotify_idを返す
	public String getNotifyId(Context context) {
		// Returns "" when no notify_id is stored, the value callers test with StringUtil.isEmpty.
		return getSharedPreferences(context).getString("notify_id", "");

	}

	/**
	 * notify_idをSharedPreferenceから消す
	 * @param context
	 * @return
	 */
	public static boolean clearNotifyId(Context context) {

		// Writes "" instead of removing the key, so getNotifyId returns "" and
		// unregisterWithServer then skips the server; returns whether commit succeeded.
		mEditor = getSharedPreferences(context).edit();
		mEditor.putString("notify_id", "");

		return mEditor.commit();
	}

	/**
	 * SharedPreferenceを取得する
	 * @param context
	 * @return
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		// Lazily cached in a static field, so the first context passed in is the one used; later
		// context arguments are ignored here.
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences("preference_", Context.MODE_PRIVATE);
		}
		return mSharedPreferences;

	}

	private String getUserCd(Context context) {

		mSharedPreferences = getSharedPreferences(context);

		// Generates a user code once, on the first call that finds none; later calls reuse the
		// stored code, so every request from this install sends the same user_cd.
		if(StringUtil.isEmpty(mSharedPreferences.getString("user_cd" , ""))){
			mEditor = mSharedPreferences.edit();
			String newUserCd = UUID.randomUUID().toString().replaceAll("-", "").substring(0, MAX_USER_CD_LENGTH);
			mEditor.putString("user_cd", newUserCd);// 初回はnew user_id
			mEditor.commit();
		}

		return mSharedPreferences.getString("user_cd", USER_CD);
	}
}
