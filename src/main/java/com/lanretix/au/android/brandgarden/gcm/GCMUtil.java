/*
 * Obtains a push registration id through the Pusher library and hands it back to Pusher for
 * saving, all asynchronously. getRegistrationId checks Google Play services with
 * checkPlayServices, then registerInBackground requests an id for the sender chosen by senderID.
 * Its success callback passes the id to saveRegistrationIdInBackground, whose own success callback
 * switches the app's push mode on through ApplicationBean. The id moves only through these
 * callbacks and is never returned to the caller. Separate helpers read and write an id in the
 * app's shared preferences, classify incoming GCM intents and pass destruction on to GCMRegistrar.
 */
package com.lanretix.au.android.brandgarden.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solvania.pusher.GetRegistrationIdCallback;
import com.solvania.pusher.Pusher;
import com.solvania.pusher.PusherException;
import com.solvania.pusher.SaveRegistrationIdCallback;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

/**
 * GCM登録クラス
 */
public class GCMUtil {

    /** 登録ID保存のキー */
    protected static final String REGISTRATION_ID_PREFERENCES_KEY = "REGISTRATION_ID_PREFERENCES_KEY";

    /**
     * Sender ID開発
     */
    public static final String SENDER_ID_KBMJ_TEST  = "<GCM_SENDER_ID_TEST>";
    /**
     * Sender IDリリース
     */
    public static final String SENDER_ID_RELEASE = "<GCM_SENDER_ID_RELEASE>";

    public static void destory(Context applicationContext){
        GCMRegistrar.onDestroy(applicationContext);
    }

    /**
     * Sender ID返す
     * @return
     */
    public static String senderID(){
        // The debuggable flag of the application context decides the sender: a debuggable build
        // gets the test sender ID and any other build gets the release one.
        boolean isDebug = AubgUtil.isDebuggable(ApplicationBean.getAppContext());

        if(isDebug){
            return SENDER_ID_KBMJ_TEST;
        }else{
            return SENDER_ID_RELEASE;
        }
    }

    public static boolean isEmptyRegistrationId(Context context) {
        // Calling getRegistrationId here also starts a new background registration on each call,
        // so this check is not free of side effects.
        String regId = getRegistrationId(context);
        return regId.equals("");
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Delegates to isEmptyRegistrationId, so it carries the same background registration side
        // effect.
        return isEmptyRegistrationId(context);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        // Records the flag through GCMRegistrar, which is separate from the preference key used by
        // the helpers below.
        GCMRegistrar.setRegisteredOnServer(context, flag);
    }

    /**
     * GCM Registration ID取得（システムから）
     * @param context
     * @return
     * @throws UnsupportedOperationException
     */
    public static String getRegistrationId(Context context) throws UnsupportedOperationException {

        // The value returned is this local string, and the real id reaches the Pusher save step
        // only through registerInBackground's callback.
        String registrationId = "";

        // Without Play services no registration is attempted, and the empty string is still
        // returned.
        boolean isPlayServiceAvailable = checkPlayServices(context);
        if (isPlayServiceAvailable) {
            // サーバーに登録処理
            registerInBackground(context);
        }

        return registrationId;
    }

    public static void saveRegistrationIdInBackground(String registrationId){
        // The registered flag passed to onSuccess is not consulted, so any success switches push
        // mode to PUSH_C2DM_FLG_ON. A failure leaves push mode unchanged.
        Pusher.registerRegistrationIdInBackground(registrationId, new SaveRegistrationIdCallback() {

            @Override
            public void onSuccess(boolean registered) {
                ApplicationBean.updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_ON);
            }

            @Override
            public void onFailure(PusherException e) {

            }
        });
    }

    /**
     * サーバーにregistration IDを保存（非同期）
     *
     * @param context
     */
    private static void registerInBackground(final Context context) {
        // Runs asynchronously, and the id flows onward only from onSuccess. A failure message ends
        // the chain with no state change.
        Pusher.getRegistrationIdInBackground(senderID(), new GetRegistrationIdCallback() {

            @Override
            public void onSuccess(String registrationId) {
                LogUtil.d("DEBUG","registrationId:"+registrationId);
                saveRegistrationIdInBackground(registrationId);

            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Message Type 取得処理
     *
     * @param context
     * @return
     */
    public static String getMessageType(Context context, Intent intent) {
        // Returns the message type that GoogleCloudMessaging reports for the received intent, so a
        // receiver can branch on the kind of message.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        return gcm.getMessageType(intent);
    }

    /**
     * プリファランス値から登録IDを取得
     *
     * @return 登録ID
     */
    protected static String getPreferencesRegistrationId() {
        // Returns null when no id has been stored under the key.
        return ApplicationBean.getSharedPreferences().getString(
                REGISTRATION_ID_PREFERENCES_KEY, null);
    }

    /**
     * プリファランスに登録IDを保存
     *
     * @param regId 登録ID
     */
    protected static void setPreferencesRegistrationId(final String regId) {
        final SharedPreferences.Editor editor = ApplicationBean.getSharedPreferences().edit();
        editor.putString(REGISTRATION_ID_PREFERENCES_KEY, regId);
        // commit writes synchronously, so the id is on disk before this method returns.
        editor.commit();
    }

    private static boolean checkPlayServices(Context context) {
        // Any result other than SUCCESS yields false. The recoverable or unrecoverable split only
        // changes the log text, and no dialog is shown to the user.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                LogUtil.v("isUserRecoverableError");
            } else {
                LogUtil.v("This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
