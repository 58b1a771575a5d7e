package com.solvania.pusher;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over one shared instance. Most static calls use sPusherInstance directly, so
 * initialize must run first; only handleNotification and the notification-opening trackers create
 * the instance on demand.
 */
public class Pusher {
    static Pusher sPusherInstance;
    Context mContext;
    GcmRegisterer mGcmRegisterer;
    /**
     * -1 means not set. notifyRemoteNotification posts nothing until both icon ids are above zero.
     */
    int mNotificationSmallIconResourceId = -1;
    int mNotificaitonLargeIconResourceId = -1;
    /**
     * Passed unchanged to NotificationCompat.Builder.setDefaults; setNotificationSettings replaces
     * it.
     */
    int mNotificationDefault = Notification.DEFAULT_LIGHTS;
    Class<?> mReceiverActivityClass;
    
    /**
     * initialize checks every entry, and one missing permission makes it throw SecurityException.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("com.google.android.c2dm.permission.RECEIVE",
        "android.permission.INTERNET",
        "android.permission.READ_SYNC_SETTINGS",
        "android.permission.WRITE_SYNC_SETTINGS",
        "android.permission.AUTHENTICATE_ACCOUNTS");
    
    // Used by CheckPlayServices (Google Play)
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /**
     * Url and Common Json Item
     */
    private static final String DOMAIN = "https://pusher.example/";
    private static final String API_CREATE_DEVICE_TOKEN = DOMAIN + "/api/v1/customers";
    static final String API_NOTIFICATIONS = DOMAIN + "/api/v1/customers/notifications";
    private static final String API_UPDATE_ATTRIBUTES = DOMAIN + "/api/v1/customers/update_attributes";
    private static final String API_ATTRIBUTES = DOMAIN + "/api/v1/customers/attributes";
    static final String API_TRACKING = DOMAIN + "/api/v1/customers/beacon";
    static final String API_TRACKING_ALTOGETHER =  DOMAIN + "/api/v1/customers/beacons";
    static final String API_TRACKING_OPEN_NOTIFICATION = DOMAIN + "/api/v1/customers/open_notification";
    
    private static final String SERVICE = "service";
    private static final String API_KEY = "api_key";
    private static final String UUID = "uuid";
    
    /**
     * Common Host JSON Key
     */
    public static final String GCM_JSON_KEY_TITLE = "title";
    public static final String GCM_JSON_KEY_BODY = "body";
    public static final String GCM_JSON_KEY_URL = "url";
    public static final String GCM_JSON_KEY_PUSH_ID = "push_id";
    
    /**
     * Json Body for Create Device Token
     */
    private static final String CUSTOMERS_DEVICE_TOKEN = "device_token";
    private static final String CUSTOMERS_DEVICE_TYPE = "device_type";
    /**
     * Sent as the string "2", not as a number.
     */
    private static final String CUSTOMERS_DEVICE_TYPE_VALUE_ANDROID = "2";
    
    /**
     * Json Body for Create Attribute
     */
    private static final String ATTRIBUTES = "attributes";
    
    /**
     * Beacon
     */
    public static final String BEACON_URL_QUERY_STRING_KEY_PUSH_ID = "ptp";
    public static final String BEACON_URL_QUERY_STRING_KEY_UUID = "ptu";
    
    /**
     * Json Body for Beacon
     */
    private static final String BEACON_PUSH_ID = "push_id";
    private static final String BEACON_DATE_YYYYMMDDhhmmss = "date";
    private static final String BEACON_PRICE = "price";
    private static final String BEACON_WORK_ID = "work_id";
    /**
     * The work id is the only field that tells detail, cart and purchase beacons apart in the
     * queued JSON.
     */
    private static final String BEACON_WORK_ID_VALUE_DETAIL = "1";
    private static final String BEACON_WORK_ID_VALUE_CART = "2";
    private static final String BEACON_WORK_ID_VALUE_PURCHASE = "3";
    
    /**
     * Notification API Keys
     */
    public static final String NOTIFICATION_SENT_AFTER = "sent_after";
    public static final String NOTIFICATION_SENT_BEFORE = "sent_before";
    public static final String NOTIFICATION_PER_PAGE = "per";
    public static final String NOTIFICATION_PAGE = "page";
    /**
     * Keys outside this array are dropped by getNotifications. The array order is also the order
     * of the extra query parameters in the notifications URL.
     */
    private static final String[] NOTIFICATION_VALID_KEYS    = {
            NOTIFICATION_SENT_AFTER,
            NOTIFICATION_SENT_BEFORE,
            NOTIFICATION_PER_PAGE,
            NOTIFICATION_PAGE
        };
    
    /**
     * Constructor and Initializer
     * 
     * @see {@link #initialize(Context, String, String)}
     * @param context application context
     */
    protected Pusher(Context context) {
        mContext = context;
        mGcmRegisterer = new GcmRegisterer(context);
    }
    
    /**
     * ★ Initializers ★
     * 
     * Code：
     * {@code 
     * Pusher.initialize(this, "domain", "api_key");
     * }
     * 
     * @param context application context
     * @param service_name
     * @param api_key
     * @exception SecurityException <code>PERMISSIONS</code>の権限が足りなかったら例外
     */
    public static void initialize(Context context, String service_name, String api_key) {
        // 0. 権限チェック
        if (!PusherHelper.hasImportantPermissions(context, PERMISSIONS)) {
            // Thrown before anything is created or stored, so a failed initialize leaves no
            // instance, database or UUID behind.
            throw new SecurityException("Check permissons in your AndroidManifest.xml I need " + PERMISSIONS.toString());
        }
        
        // 1. Pusherのインスタンスを作成
        if(sPusherInstance == null) {
            // An existing instance is kept, so a later initialize with another context does not
            // replace mContext.
            sPusherInstance = new Pusher(context);
        }
        
        // 2. SQLiteを生成
        PusherDatabase helper = new PusherDatabase(context);
        // Opening the database writable forces onCreate now, so the queue tables exist before any
        // beacon is queued. close releases the handle at once.
        helper.getWritableDatabase();
        helper.close();
        
        // 3. UUID
        final String uuid = UserHelper.getCurrentUuid(context);
        // A UUID is generated only when none is stored, so it stays the same across initialize
        // calls.
        if(uuid == null) {
            String new_uuid = PusherHelper.generateNewUuid();
            UserHelper.storeUuid(context, new_uuid);
        }

        // 4. ServiceNameとApiKey
        PusherHelper.storeServiceNameAndApiKey(context, service_name, api_key);
        
        // 5. Sync
        PusherHelper.applySyncPeriod(context);
    }

    /**
     * ★ Register/UnRegister RegisterId for Api ★
     * <p>
     * インストール後、あるいは アプリ起動毎 に呼んでください<br />
     * GoogleCloudMessagingの{@code register(regiId)}を呼んだあとに呼ぶと効果的です<br />
     * 
     * Code：
     * {@code 
     * Pusher.registerRegistrationIdInBackground(regiId, new SaveRegistrationIdCallback() {
     * 
     *     {@literal @}Override
     *     public void onSuccess(boolean isSuccess) {
     *         // report if devieToken is not registered...
     *     }
     * 
     *     {@literal @}Override
     *     public void onFailure(PusherException exception) {
     *         // report if request is failed.
     *     }
     * });
     * }
     * 
     * @param registrationId 
     * @param callback the deviceToken result. SaveRegistrationIdCallback.
     * @see SaveRegistrationIdCallback
     */
    public static void registerRegistrationIdInBackground(
        final String registrationId,
        SaveRegistrationIdCallback callback
    ) {
        // Passes null attributes, so the POST body has no "attributes" key.
        sPusherInstance.registerRegistrationIdInBackgroundInner(registrationId, null, callback);
    }
    
    /**
     * ★ Register RegisterId and Attribute for Api ★
     * <p>
     * インストール後、あるいは アプリ起動毎 に呼んでください<br />
     * GoogleCloudMessagingの{@code register(regiId)}を呼んだあとに呼ぶと効果的です<br />
     * 
     * Code：
     * {@code 
     * Pusher.registerRegistrationIdInBackground(regiId, new SaveRegistrationIdCallback() {
     * 
     *     {@literal @}Override 
     *     public void onSuccess(boolean isSuccess) {
     *         // report if devieToken is not registered...
     *     }
     * 
     *     {@literal @}Override 
     *     public void onFailure(PusherException exception) {
     *         // report if request is failed.
     *     }
     * });
     * }
     * 
     * @param registrationId 
     * @param callback the deviceToken result. SaveRegistrationIdCallback.
     * @see SaveRegistrationIdCallback
     */
    public static void registerRegistrationIdInBackground(
        final String registrationId,
        HashMap<String, Object> attributes,
        SaveRegistrationIdCallback callback
    ) {
        // Requires initialize to have run, because sPusherInstance is used directly.
        sPusherInstance.registerRegistrationIdInBackgroundInner(registrationId, attributes, callback);
    }
    
    /**
     * ★ Un-Register RegisterId for Api ★
     * <p>
     * ログアウト画面で呼んでください<br />
     * GoogleCloudMessagingの{@code unregister()}を呼んだ後に呼ぶと効果的です
     * 
     * Code：
     * {@code 
     * Pusher.unregisterRegistrationIdInBackground(new SaveRegistrationIdCallback() {
     * 
     *     {@literal @}Override 
     *     public void onSuccess(boolean isSuccess) {
     *         // report if devieToken is not registered...
     *     }
     * 
     *     {@literal @}Override 
     *     public void onFailure(PusherException exception) {
     *         // report if request is failed.
     *     }
     * });
     * }
     * 
     * @param callback the deviceToken result. SaveRegistrationIdCallback.
     * @see SaveRegistrationIdCallback
     */
    public static void unregisterRegistrationIdInBackground(
        SaveRegistrationIdCallback callback
    ) {
        // 何も登録しないことで 登録を解除する
        registerRegistrationIdInBackground("", callback);
    }

    /**
     * ★ Save User Attributes for Api ★
     * 
     * Code：
     * {@code 
     * public void onClick(View v) {
     *     // Since Honeycomb, the main thread can not do the Network process.
     *     AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
     *         
     *         {@literal @}Override
     *         protected Void doInBackground(Void... params) {
     *             Pusher.saveAttributes(attributes, new SaveAttributesCallback() {
     *         
     *                 {@literal @}Override
     *                 public void onSuccess(boolean success) {
     *                     // report if success.
     *                 }
     *         
     *                 {@literal @}Override
     *                 public void onFailure(PusherException exception) {
     *                     // report if request is failed.
     *                 }
     *             });
     *             return null;
     *         }
     *     };
     *     task.execute();
     * }
     * }
     * 
     * @param attributes HashMap. <strong>注意：Need valid DataType</strong>
     * @param callback the attribute result. SaveAttributesCallback.
     * @see SaveAttributesCallback
     */
    public static void saveAttributes(Map<String, Object> attributes, SaveAttributesCallback callback) {
        // The request runs on a TrackingThread. The callback is reached through the HttpResult set
        // on this request's own POST method.
        sPusherInstance.saveAttributesInner(attributes, callback);
    }
    
    /**
     * ★ Get User Attributes for Api ★
     * 
     * Code：
     * {@code 
     * public void onClick(View v) {
     *     // Since Honeycomb, the main thread can not do the Network process.
     *     AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
     *         
     *         {@literal @}Override
     *         protected Void doInBackground(Void... params) {
     *             Pusher.getAttributes(new GetAttributesCallback() {
     *                 
     *                 {@literal @}Override
     *                 public void onSuccess(Map<String, Object> attributes) {
     *                     // report if success.
     *                 }
     *                 
     *                 {@literal @}Override
     *                 public void onFailure(PusherException exception) {
     *                     // report if request is failed.
     *                 }
     *             });
     *             return null;
     *         }
     *     };
     *     task.execute();
     * }
     * }
     * 
     * @param callback
     */
    public static void getAttributes(GetAttributesCallback callback) {
        sPusherInstance.getAttributesInner(callback);
    }
    
    /**
     * ★ GCMのペイロード受信時に呼んで、PushIdを受け取ってください ★
     * 
     * Code：
     * {@code 
     * Bundle data = intent.getExtras();
     * if(!Pusher.handleNotification(this, data)) {
     *   // handle normal notification.
     * }
     * }
     * 
     * @param context application context
     * @param data Bundle for the Notification
     */
    public static boolean handleNotification(Context context, Bundle data) {
        // Created here because a push can arrive before initialize runs. Such an instance has no
        // icons set, so it shows no notification until setNotificationSettings is called.
        if(sPusherInstance == null) {
            sPusherInstance = new Pusher(context);
        }
        return sPusherInstance.handleNotificationInner(data);
    }
    
    /**
     * ★ Store Push ID when Notification is opened for the Beacon Tracking ★
     *   ※直前のBeaconのPush IDにPurchaseなど行動ログを関連づける場合に使用してください
     * 
     * Code：
     * {@code 
     * protected void onNewIntent(Intent intent) {
     *     Bundle data = intent.getExtras();
     *     if(!Pusher.handleNotification(this, data)) { 
     *         // normal notificatio
     *     } else {
     *         // pushtoh notification
     *         Pusher.trackNotificationOpening(this, data);
     *     } 
     *
     *     Pusher.trackCartBeacon();
     * }
     * 
     * @param context application context
     * @param data Bundle for the Notification
     */
    public static void trackNotificationOpeningWithStorePushId(Context context, Bundle data) {
        if(sPusherInstance == null) {
            sPusherInstance = new Pusher(context);
        }
        // Stores the push id first, so later beacons are tied to this notification.
        sPusherInstance.queueNotificationOpeningWithStorePushId(context, data);
    }
    
    /**
     * Retrieve the BeaconURL 
     * 
     * Get the URL for the Beacon Tracking. e.g., when user click the Image Link, track the BeaconStatus with returned url.
     * 
     * Code：
     * {@code 
     *  Bundle bundle = intent.getExtras();
     *  if(!Pusher.handleNotification(this, bundle)) {
     *      // normal
     *
     *     // From your own API, the url is attached.
     *      // String url = bundle.getString("url");
     *      // Log.d("=>", Pusher.trackBeaconURLStringWithURLString(url));
     *  } else {
     *      // tapped Notification is from Pusher
     *  }
     * 
     *  // typically
     *    Log.d("=>", Pusher.trackBeaconURLStringWithURLString("http://example.com"));
     * }
     * 
     * @param anUrlString the url will be called when a beacon is tracked.
     * @return trackable url
     */
    public static String trackBeaconURLStringWithURLString(String anUrlString) {
        StringBuilder sb = new StringBuilder();
        sb.append(anUrlString);
        // With limit 0, trailing empty strings are dropped, so a URL without "?" gives one
        // element.
        String[] splitUrl = anUrlString.split("\\?", 0);
        if(splitUrl.length < 2) {
            // 条件パラメータがない
            sb.append("?");
        } else {
            final String[] params = splitUrl[1].split("&");
            if(params.length > 0) {
                // 条件パラメータがある
                sb.append("&");
            }
        }

        // This uses the encrypted UUID, while the API calls send the plain UUID from
        // getCurrentUuid. Requires an existing instance.
        final String uuid = UserHelper.getEncryptedCurrentUuid(sPusherInstance.mContext);
        String pushId = UserHelper.getLastPushId(sPusherInstance.mContext);
        // With no stored push id the parameter is still added, with an empty value: "ptp=".
        if(pushId == null) {
            pushId = "";
        }
        sb.append(Pusher.BEACON_URL_QUERY_STRING_KEY_PUSH_ID);
        sb.append("=");
        sb.append(pushId);
        
        sb.append("&");
        sb.append(Pusher.BEACON_URL_QUERY_STRING_KEY_UUID);
        sb.append("=");
        sb.append(uuid);
        
        return new String(sb);
    }

    /**
     * ★ GCM Notificationをタップした時に呼んで、Notify開封履歴ロギングをしてください
     * 
     * Code：
     * {@code 
     * protected void onNewIntent(Intent intent) {
     *     Bundle data = intent.getExtras();
     *     if(!Pusher.handleNotification(this, data)) {
     *         // normal notificatio
     *     } else {
     *         // pushtoh notification
     *         Pusher.trackNotificationOpening(this, data); 
     *     }
     * }
     * }
     * 
     * @param context application context
     * @param data Bundle for the Notification
     */
    static void trackNotificationOpening(Context context, Bundle data) {
        if(sPusherInstance == null) {
            sPusherInstance = new Pusher(context);
        }
        // The push id is not stored here. Beacons keep referring to the last stored push id.
        sPusherInstance.queueNotificationOpening(data);
    }
    
    /**
     * ★ Tracking User's Beacon ★
     * 
     * Code：
     * {@code 
     * Pusher.trackDetailBeacon();
     * }
     * 
     */
    public static void trackDetailBeacon() {
        HashMap<String, Object> beaconAttributes = new HashMap<String, Object>();
        beaconAttributes.put(Pusher.BEACON_WORK_ID, Pusher.BEACON_WORK_ID_VALUE_DETAIL); // 商品詳細
        
        sPusherInstance.queueBeacon(beaconAttributes);
    }
    
    public static void trackCartBeacon() {
        HashMap<String, Object> beaconAttributes = new HashMap<String, Object>();
        beaconAttributes.put(Pusher.BEACON_WORK_ID, Pusher.BEACON_WORK_ID_VALUE_CART); // カートに入れる 
        
        sPusherInstance.queueBeacon(beaconAttributes);
    }
    
    public static void trackPurchaseBeaconWithPrice(long price) {
        HashMap<String, Object> beaconAttributes = new HashMap<String, Object>();
        beaconAttributes.put(Pusher.BEACON_WORK_ID, Pusher.BEACON_WORK_ID_VALUE_PURCHASE); // 購入する
        // Price goes in as a Long, so the JSON holds a number, while work_id stays a string.
        beaconAttributes.put(Pusher.BEACON_PRICE, price);
        
        sPusherInstance.queueBeacon(beaconAttributes);
    }
    
    /**
     * ★ Get Notifications
     * 
     * 
     * @param params the params [String,String]. Valid key is only
     *          {@code Pusher#NOTIFICATION_SENT_AFTER},
     *          {@code Pusher#NOTIFICATION_SENT_BEFORE},
     *          {@code Pusher#NOTIFICATION_PER_PAGE}
     *          {@code Pusher#NOTIFICATION_PAGE}
     * @param callback
     */
    public static void getNotifications(Map<String, Object> params, GetNotificationsCallback callback) {
        // Keys absent from params are left out of the URL. sent_after and sent_before pass through
        // unchecked. Only page and per must be integers or integer strings, otherwise
        // IllegalArgumentException is thrown before any request starts.
        HashMap<String, String> query = new HashMap<String, String>();
        
        for(String key: NOTIFICATION_VALID_KEYS) {
            if(params.containsKey(key)) {
                // Reference comparison holds because key comes from NOTIFICATION_VALID_KEYS, which
                // holds these same constant instances.
                if(NOTIFICATION_PAGE == key) {
                    if(!PusherHelper.isIntegerOrIntegerString(params.get(key))) {
                        throw new IllegalArgumentException(NOTIFICATION_PAGE + " is not valid: " + params.get(key));
                    }
                }
                if(NOTIFICATION_PER_PAGE == key) {
                    if(!PusherHelper.isIntegerOrIntegerString(params.get(key))) {
                        throw new IllegalArgumentException(NOTIFICATION_PER_PAGE + " is not valid: " + params.get(key));
                    }
                }
                // Every accepted value is sent as its toString form.
                query.put(key, params.get(key).toString());
            }
        }
        sPusherInstance.getNotificationsInner(query, callback);
    }
    
    /**
     * ★ Register again ★
     * 
     * GoogleCloudMessagingの{@code register(regiId)}を呼んで、登録されたRegisterIdを受け取ります
     * {@code GetRegistrationIdCallback callback}に受け取ります
     * 
     * Code：
     * {@code 
     * Pusher.getRegistrationIdInBackground("project id", new GetRegistrationIdCallback() {
     *     
     *     {@literal @}Override
     *     public void onSuccess(String registrationId) {
     *         // report if success.
     *     }
     *     
     *     {@literal @}Override
     *     public void onFailure(PusherException exception) {
     *         // report if request is failed.
     *     }
     * });
     * }
     * 
     * @param projectId project id
     * @param callback
     */
    public static void getRegistrationIdInBackground(
        final String projectId,
        GetRegistrationIdCallback callback
    ){
        // Requires initialize. The GCM registration itself runs in GcmRegisterer.
        sPusherInstance.registerInBackground(projectId, callback);
    }
    
    /**
     * Google Play Serviceのチェック
     * 
     * Code：
     * {@code 
     * static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
     * @Override
     * protected void onResume() {
     *     super.onResume();
     *     
     *     // Simple notification receiver.
     *     registerReceiver(mHandleMessageReceiver, new IntentFilter(GoogleCloudMessagingReceiver.INTENT_ACTION));
     *     
     *     // Google Cloud Messaging for Android
     *     if(PushtohPreference.getUser().isRegisteredDeviceToken() == false) {
     *         // ユーザが登録していないかつGCMのRegisterationIdを登録待ちの時のみ実行
     *     
     *         if(Pusher.checkPlayServices(this)) {
     *             final String projectId = getString(R.string.gcm_project_id);
     *             Pusher.getRegistrationIdInBackground(projectId, new GetRegistrationIdCallback() {
     *                 
     *                 {@literal @}Override
     *                 public void onSuccess(String registrationId) {
     *                     Pusher.registerRegistrationIdInBackground(registrationId, new SaveRegistrationIdCallback() {
     *                         
     *                         {@literal @}Override
     *                         public void onSuccess(boolean isSuccess) {
     *                             // report success
     *                         }
     *                         
     *                         {@literal @}Override
     *                         public void onFailure(PusherException exception) {
     *                             // do not retry
     *                         }
     *                     });
     *                 }
     *                 
     *                 {@literal @}Override
     *                 public void onFailure(PusherException exception) {
     *                     // Retry function here
     *                 }
     *             });
     *         }
     *     } else {
     *         // any retry and report for failed Registeration
     *     }
     * }
     * }
     * 
     * @param activity 
     * @return available google play services
     */
    public static boolean checkPlayServices(Activity activity) {
        // Returns true only for SUCCESS. A recoverable error shows the Play Services dialog and
        // still returns false. The request code 9000 comes back to the activity's
        // onActivityResult.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }
    
    static void storeRegistrationId(String registrationId) {
        // Without an instance the id is silently not stored.
        if (sPusherInstance != null){
            UserHelper.storeCurrentRegistrationId(sPusherInstance.mContext, registrationId);
        }
    }
    
    public static void setNotificationSettings(int smallIconResId, int largeIconResource, int notificationDefault, Class<?> receiverActivityClass){
        // Ignored if no instance exists yet, so call it after initialize or handleNotification.
        if (sPusherInstance != null) {
            sPusherInstance.mNotificationSmallIconResourceId = smallIconResId;
            sPusherInstance.mNotificaitonLargeIconResourceId = largeIconResource;
            sPusherInstance.mNotificationDefault = notificationDefault;
            sPusherInstance.mReceiverActivityClass = receiverActivityClass;
        }
    }
    
    
    /**
     * Values are read from storage on every call, so a new service name, API key or UUID applies
     * to the next request.
     */
    private void appendCommonKeyValue(HashMap<String, Object> partialAttributes) {
        /**
         * 共通JSON要素
         * "service": "service ID",
         * "api_key": "API key",
         * "uuid": "UUID"
         */
        partialAttributes.put(SERVICE, PusherHelper.getServiceName(mContext));
        partialAttributes.put(API_KEY, PusherHelper.getApiKey(mContext));
        partialAttributes.put(UUID, UserHelper.getCurrentUuid(mContext));
    }
    
    /**
     * 非同期でのGCMレジストレーションを実行します
     * @param callback
     */
    protected void registerInBackground(String projectId, GetRegistrationIdCallback callback){
        // Recreated lazily, so registration still works if the field was cleared.
        if(mGcmRegisterer == null) {
            mGcmRegisterer = new GcmRegisterer(mContext);
        }
        mGcmRegisterer.registerInBackgroundInner(projectId, callback);
        
    }
    
    /**
     * 取得済みのRegisterationIDを保存
     * @param registrationId
     * @param callback
     */
    protected void registerRegistrationIdInBackgroundInner(
        final String registrationId,
        final HashMap<String, Object> innerAttributes,
        final SaveRegistrationIdCallback callback
    ) {
        // Only null is rejected here. The empty string sent by
        // unregisterRegistrationIdInBackground passes.
        if(registrationId == null) {
            // Fatal Error
            if (callback != null) {
                callback.onFailure(new PusherException("registrationId is null."));
            }
            return;
        }

        // shouldRenewRegistrationId returns false only for null, so every id that reaches this
        // line, including "", is posted.
        if(shouldRenewRegistrationId(registrationId) == false) {
            if (callback != null) {
                callback.onSuccess(false);
            }
            return;
        }
        
        renewRegistrationId(registrationId, innerAttributes, callback);
    }
    
    private void renewRegistrationId(
            final String registrationId,
            final HashMap<String, Object> innerAttributes,
            final SaveRegistrationIdCallback callback) {
        // The registration id is written to the log.
        PusherTree.withCaller(Log.INFO, 0, "  -> regiId: " + registrationId);
        
        // Post
        /**
         * Json
         * "service": "service ID",
         * "api_key": "API key",
         * "uuid": "UUID",
         * "device_type": "deviceタイプ(2: Android)",
         * "device_token": "deviceToken"
         * "attributes": [
                  {
                    "key":"pk1",
                    "value":"pv1"
                  },
                  {
                    "key":"pk2",
                    "value":"pv2"
                  }
              ]
         */
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        appendCommonKeyValue(attributes);
        attributes.put(Pusher.CUSTOMERS_DEVICE_TYPE, Pusher.CUSTOMERS_DEVICE_TYPE_VALUE_ANDROID);
        attributes.put(Pusher.CUSTOMERS_DEVICE_TOKEN, registrationId);

        // The JSON is built from the map first, so the common keys, device_type and device_token
        // are already fixed when attributes are added.
        JSONObject json = new JSONObject(attributes);
        if (innerAttributes != null) {
            try {
                JSONObject jsonForInnerAttributes = attributesToJsonArrayObject(innerAttributes);
                // Only the array is copied, so the body holds "attributes": [...] rather than a
                // nested object.
                json.put(Pusher.ATTRIBUTES, jsonForInnerAttributes.get(Pusher.ATTRIBUTES));
            } catch (JSONException e) {
                // On a JSON error the callback is told and no request is sent.
                if (callback != null) {
                    callback.onFailure(new PusherException(e.getMessage()));
                }
                return;
            }
        }
        
        if (callback != null) {
            // Set before the thread starts, so the id is already on the callback when the HTTP
            // result arrives.
            callback.mRegistrationId = registrationId;
        }
        // The logger goes on this request's own POST method before the thread starts. The result
        // of this request is routed to callback.
        HttpPostMethod postRequest = new HttpPostMethod();
        postRequest.setPusherLogger(new HttpResult(callback));
        (new TrackingThread(API_CREATE_DEVICE_TOKEN, json.toString(), postRequest)).start();
    }
    
    protected void saveAttributesInner(Map<String, Object> innerAttributes, SaveAttributesCallback callback) {
        // The result of this POST is routed to callback through HttpResult.
        HttpPostMethod postRequest = new HttpPostMethod();
        postRequest.setPusherLogger(new HttpResult(callback));
        final HashMap<String, Object> attributes = new HashMap<String, Object>();
        appendCommonKeyValue(attributes);
        
        /**
         * Json
         * "service": "service ID",
         * "api_key": "API key",
         * "uuid": "UUID",
         * "attributes": [
                  {
                    "key":"pk1",
                    "value":"pv1"
                  },
                  {
                    "key":"pk2",
                    "value":"pv2"
                  }
              ]
         */
        JSONObject json = new JSONObject(attributes);
        try{
            JSONObject jsonForInnerAttributes = attributesToJsonArrayObject(innerAttributes);
            json.put(Pusher.ATTRIBUTES, jsonForInnerAttributes.get(Pusher.ATTRIBUTES));            
        } catch (JSONException e) {
            callback.onFailure(new PusherException(e.getMessage()));
        }
        (new TrackingThread(API_UPDATE_ATTRIBUTES, json.toString(), postRequest)).start();
    }
    
    public void getAttributesInner(GetAttributesCallback callback) {
        // The GET result is routed to callback. The common keys travel in the query string, not in
        // a body.
        HttpGetMethod getRequest = new HttpGetMethod();
        getRequest.setPusherLogger(new HttpResult(callback));
        
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API_ATTRIBUTES);
        urlBuilder.append("?");
        urlBuilder.append(SERVICE).append("=").append(PusherHelper.getServiceName(mContext));
        urlBuilder.append("&");
        urlBuilder.append(API_KEY).append("=").append(PusherHelper.getApiKey(mContext));
        urlBuilder.append("&");
        urlBuilder.append(UUID).append("=").append(UserHelper.getCurrentUuid(mContext));
        
        (new TrackingThread(urlBuilder.toString(), getRequest)).start();
    }
    
    /**
     * Tracking Core Impl.
     * @param partialAttributes
     */
    private void queueBeacon(HashMap<String, Object> partialAttributes) {
        // 共通JSON要素
        appendCommonKeyValue(partialAttributes);

        // One Calendar supplies both the "date" field and the queue timestamp, so the two always
        // agree.
        final Calendar calendar = PusherHelper.getCalendar();
        /**
         * "push_id": "push id",
         */
        final String pushId = UserHelper.getLastPushId(mContext);
        // With no stored push id, the "push_id" key is left out of the beacon instead of being
        // sent empty.
        if(pushId != null) {
            partialAttributes.put(BEACON_PUSH_ID, pushId);
        }
        
        /**
         * "date": "行動が起こった日時"
         */
        partialAttributes.put(BEACON_DATE_YYYYMMDDhhmmss, PusherHelper.getDateTimeString(calendar));
        
        JSONObject json = new JSONObject(partialAttributes);

        // Queued locally. Nothing is sent from this method.
        BeaconHelper.queueTrack(mContext, json.toString(), calendar);

        // Sync the tracking data as long as periodic
        PusherHelper.applySyncPeriod(mContext);
    }
    
    private boolean handleNotificationInner(Bundle data) {
        boolean result = false;
        // Only payloads with "push_id" are handled. The method returns false otherwise, so the app
        // handles its own pushes.
        if(data != null && data.containsKey("push_id")) {
            // The current time serves as both the notification id and its timestamp, so every push
            // gets its own notification.
            long when = System.currentTimeMillis();
            
            Intent intent = new Intent(mContext, PusherNotificationIntentService.class);
            intent.putExtras(data);
            
            // The notification id is also the request code, so each notification keeps its own
            // PendingIntent and payload.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, (int) when, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The title is used as both ticker and content title.
            notifyRemoteNotification(mContext, pendingIntent, when, data.getString("title"), data.getString("title"), data.getString("body"), when);
            
            result = true;
        }
        return result;
    }
    
    /**
     * @param query The valid key is only
     *              {@code Pusher#NOTIFICATION_SENT_AFTER},
     *              {@code Pusher#NOTIFICATION_SENT_BEFORE},
     *              {@code Pusher#NOTIFICATION_PER_PAGE}
     *              {@code Pusher#NOTIFICATION_PAGE}
     * @param callback
     */
    private void getNotificationsInner(HashMap<String, String> query, GetNotificationsCallback callback) {
        HttpGetMethod getRequest = new HttpGetMethod();
        getRequest.setPusherLogger(new HttpResult(callback));
        
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(API_NOTIFICATIONS);
        urlBuilder.append("?").append(SERVICE).append("=").append(PusherHelper.getServiceName(mContext));
        urlBuilder.append("&").append(API_KEY).append("=").append(PusherHelper.getApiKey(mContext));
        urlBuilder.append("&").append(UUID).append("=").append(UserHelper.getCurrentUuid(mContext));
        
        // Parameters follow the order of NOTIFICATION_VALID_KEYS, not the order of the map.
        for(String key: NOTIFICATION_VALID_KEYS) {
            if(query.containsKey(key)) {
                urlBuilder.append("&").append(key).append("=").append(query.get(key));                
            }
        }
        
        (new TrackingThread(urlBuilder.toString(), getRequest)).start();
    }
    
    /**
     * Attributes to JSONArray
     * 
     * @see #renewRegistrationId(String, HashMap, SaveRegistrationIdCallback)
     * @see #registerRegistrationIdInBackground(String, HashMap, SaveRegistrationIdCallback)
     * @see #saveAttributesInner(Map, SaveAttributesCallback)
     * @param attributes
     * @return
     * @throws JSONException
     */
    private static JSONObject attributesToJsonArrayObject(Map<String, Object> attributes) throws JSONException {
        // Example: {"pk1": "pv1", "n": 3} becomes {"attributes": [{"key": "pk1", "value": "pv1"},
        // {"key": "n", "value": "3"}]}. Every value is turned into a string, the order follows map
        // iteration, and a null value throws NullPointerException.
        JSONArray attributesArray = new JSONArray();
        
        for (final Map.Entry<String, Object> entry : attributes.entrySet()) {
            HashMap<String, String> item = new HashMap<String, String>(){{
                put("key", entry.getKey());
                put("value", entry.getValue().toString());
            }};
            attributesArray.put(new JSONObject(item));
        }

        JSONObject json = new JSONObject();
        json.put(Pusher.ATTRIBUTES, attributesArray);
        
        return json;
    }
    
    private void queueNotificationOpeningWithStorePushId(Context context, Bundle data) {
        // Get Push ID
        final String pushIdString = data.getString("push_id");

        // The push id is stored through the application context before queuing, so beacons queued
        // afterwards carry it.
        UserHelper.storeLastPushId(context.getApplicationContext(), pushIdString);
        
        queueNotificationOpening(data);
        
        
    }
    
    private void queueNotificationOpening(Bundle data) {
        // Get Push ID
        final String pushIdString;
        int pushId = -1;
        // A payload without "push_id" queues nothing.
        if (data.containsKey("push_id")) {
            pushIdString = data.getString("push_id");
        } else {
            return;
        }
        
        // A push id that is not an integer queues nothing. The WithStorePushId variant has already
        // stored it by then.
        try {
            pushId = Integer.parseInt(pushIdString);            
        } catch (NumberFormatException e) {
            return;
        }
        
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // 共通JSON要素
        appendCommonKeyValue(attributes);
        // Sent as a JSON number, for example "42" becomes 42. Beacons send the stored push id as a
        // string.
        attributes.put(GCM_JSON_KEY_PUSH_ID, pushId);
        
        // One Calendar feeds both the "date" string and the queue timestamp.
        final Calendar calendar = PusherHelper.getCalendar();
        /**
         * "date": "行動が起こった日時"
         */
        attributes.put(BEACON_DATE_YYYYMMDDhhmmss, PusherHelper.getDateTimeString(calendar));
        
        JSONObject json = new JSONObject(attributes);
        NotificationOpeningHelper.queueNotificationOpening(mContext, json.toString(), calendar);
        
        // Sync the tracking data as long as periodic
        PusherHelper.applySyncPeriod(mContext);
    }
    
    /**
     * レジストレーションIDを新しくするか判断します
     * @param currentRegistrationId
     * @return
     */
    private boolean shouldRenewRegistrationId(String currentRegistrationId) {
        // レジストレーションIDがある
        return !(currentRegistrationId == null);
    }
    
    private void notifyRemoteNotification(Context context, PendingIntent contentIntent, long notificationId,
            String ticker, String title, String message, long when) {
        // Shown only after both icons were set by setNotificationSettings
        if (mNotificationSmallIconResourceId > 0 && mNotificaitonLargeIconResourceId > 0) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(mNotificationSmallIconResourceId);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mNotificaitonLargeIconResourceId));
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setWhen(when);
            builder.setAutoCancel(true);
            builder.setDefaults(mNotificationDefault);
            
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.setBigContentTitle(title);
            textStyle.setSummaryText(ticker);
            textStyle.bigText(message);
            builder.setStyle(textStyle);
            
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The cast keeps only the low 32 bits of the millisecond time. Ids still differ from
            // one millisecond to the next.
            manager.notify((int) notificationId, builder.build());
        }
    }
    
    private static class HollowCallback implements PusherCallbackable {

        @Override
        public void onSuccess(String message) {
            PusherTree.withCaller(Log.DEBUG, 1, message);
        }

        @Override
        public void onFailure(PusherException exception) {}
    }
    
    /**
     * Bridges logger calls to a callback. d goes to onSuccess. e goes to onFailure only for a
     * PusherException; any other Throwable is just logged, and the callback hears nothing.
     */
    static class HttpResult extends PusherTree {
        PusherCallbackable mCallback;
        
        HttpResult(PusherCallbackable callback) {
            super();
            mCallback = callback;
        }
        
        @Override
        public void d(String message, Object... args) {
            if(mCallback != null) {
                mCallback.onSuccess(message);
            } else {
                PusherTree.withCaller(Log.INFO, 2, message);
            }
        }
        
        @Override
        public void e(Throwable t, String message, Object... args) {
            if(t instanceof PusherException) {
                PusherException exception = (PusherException)t;
                if(mCallback != null) {
                    mCallback.onFailure(exception);
                } else {
                    PusherTree.withCaller(Log.ERROR, 2, message);
                }
            } else {
                PusherTree.withCaller(Log.ERROR, 2, message);
            }
        }
    }
    
    /**
     * Runs the GET (no JSON body) or POST request off the calling thread, each on the method
     * object that carries its own result logger.
     */
    private class TrackingThread extends Thread {
        private String mUrl;
        private String mJson;
        private HttpPostMethod mPostRequest;
        private HttpGetMethod mGetRequest;
        
        public TrackingThread(String urlString, HttpGetMethod getRequest) {
            super();
            mUrl = urlString;
            mGetRequest = getRequest;
        }
        
        public TrackingThread(String urlString, String json, HttpPostMethod postRequest) {
            super();
            mUrl = urlString;
            mJson = json;
            mPostRequest = postRequest;
        }
        
        @Override
        public void run() {
            // A null body selects GET. The POST callers always pass json.toString(), which is
            // never null.
            if(mJson == null) {
                mGetRequest.request(mUrl);
            } else {
                mPostRequest.request(mUrl, mJson);                
            }
        }
    }
}
