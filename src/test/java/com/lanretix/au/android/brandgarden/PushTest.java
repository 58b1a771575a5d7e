/*
 * Exercises the app's push paths under Robolectric: the top screen's push question and the
 * settings row that turn registration on or off, GCM and C2DM messages that become notifications,
 * toasts or started services, and the push library's beacon queue, sync adapter, callbacks and
 * cursor handling. Helpers read state from the "preference_" shared preferences and from the push
 * provider's t_users and t_beacon_queues tables. Network work ends on background threads, so each
 * waiting step goes through until or runService, which keep idling the main looper with
 * Looping.settle until the callbacks posted back to it have run. Services are never run
 * automatically: each one is built by hand from the intent the shadow recorded as started, in the
 * order the app would run them.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.DeviceRegistrarAPI;
import com.lanretix.au.android.brandgarden.c2dm.C2DMessaging;
import com.solvania.pusher.Pusher;
import com.solvania.pusher.PusherException;
import com.solvania.pusher.PusherProvider;
import com.solvania.pusher.PusherSyncAdapter;
import com.solvania.pusher.SaveAttributesCallback;
import com.solvania.pusher.SaveRegistrationIdCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Push registration and delivery (GCM, C2DM) and the push provider's beacons. */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * The provider's single user row (USERS) and its queue of pending beacons (BEACONS); every
     * query in this class goes through the app's content resolver to these URIs.
     */
    private static final Uri USERS = Uri.parse("content://com.solvania.pusher.provider/t_users");
    private static final Uri BEACONS = Uri.parse("content://com.solvania.pusher.provider/t_beacon_queues");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app's own preference file; tests write the chosen sex and the push mode here before a
     * screen is built, so that screen reads them on start.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("preference_", Context.MODE_PRIVATE);
    }

    /**
     * Push mode as the app stores it: the tests expect 1 after registering and 0 after declining
     * or turning push off. The -9 default makes an unset key fail both checks instead of passing
     * as 0.
     */
    private int pushMode() {
        return prefs().getInt("preference_c2dm", -9);
    }

    /** device_token of the one t_users row, checking that there is exactly one. */
    private String[] user() {
        // Fails unless exactly one row exists. Columns 1 and 2 are returned; the tests use [0] as
        // the uuid and [1] as the stored registration token, which stays null until a registration
        // is saved.
        Cursor c = app.getContentResolver().query(USERS, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return new String[] { c.getString(1), c.getString(2) };
    }

    @Test
    public void topScreenPushDialogYesRegistersWithGcmAndPusher() {
        // A stored sex lets Splash go straight to the top screen, where the push question is the
        // dialog left to answer.
        prefs().edit().putInt("preference_user_info_sex", 1).commit();
        // The uuid is read before registering, so the later equality check shows the same row was
        // updated rather than a new one written.
        String uuid = user()[0];
        Robolectric.buildActivity(Splash.class).setup();
        // push mode not chosen yet: the top screen asks
        pushDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Registration runs off the main thread; the test waits until the provider row holds a
        // token before reading any preference.
        until(() -> user()[1] != null);

        assertEquals(1, pushMode());
        // The token the push library keeps in its own "Pusher" preference file. The empty default
        // makes startsWith fail if nothing was stored.
        String regId = app.getSharedPreferences("Pusher", Context.MODE_PRIVATE).getString("registration_id", "");
        assertTrue(regId, regId.startsWith("APA91b-"));
        // stored in the provider's single user row, uuid kept
        assertEquals(uuid, user()[0]);
        assertEquals(regId, user()[1]);
    }

    @Test
    public void topScreenPushDialogNoSetsOffAndIsNotAskedAgain() {
        prefs().edit().putInt("preference_user_info_sex", 2).commit();
        Robolectric.buildActivity(Splash.class).setup();
        pushDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Looping.settle();
        assertEquals(0, pushMode());
        assertNull(user()[1]);

        // Forgets the dialogs from the first launch, so pushDialog only sees what the second
        // Splash shows; the stored 0 must keep the question from appearing again.
        ShadowDialog.reset();
        Robolectric.buildActivity(Splash.class).setup();
        Looping.settle();
        assertNull(pushDialog());
        assertNull(user()[1]);
    }

    /** The top screen's push question, if it is showing. */
    private AlertDialog pushDialog() {
        // The question is formatted with the app's home name for both format arguments. Matching
        // on that exact message picks it out from any other alert dialog that is showing.
        String home = app.getString(R.string.app_home_name);
        String question = app.getString(R.string.push_notification_dialog_msg, home, home);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void settingsPushOnRegistersAndOffUnregisters() {
        // Push starts at 0, so the settings row reads OFF and choosing item 1 in the picker has
        // something to switch on.
        prefs().edit().putInt("preference_user_info_sex", 1).putInt("preference_c2dm", 0).commit();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Looping.settle();
        // Settings is reached through the Splash menu; the recorded intent is then built into a
        // real activity.
        shadowOf(splash).clickMenuItem(R.id.menu_settings);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.setting_list);
        assertEquals("OFF", pushRow(list));

        // Position 5 is the push delivery row, the same row pushRow renders. Item 1 of the picker
        // that opens gives mode 1 (ON) and item 0, further down, gives mode 0 (OFF).
        list.performItemClick(null, 5, 5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String registered = app.getString(R.string.settings_push_delivery_registration_finished);
        // The "registration finished" toast marks the end of the background registration, so the
        // mode and row are only checked after it appears.
        until(() -> registered.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pushMode());
        assertEquals("ON", pushRow(list));
        assertTrue(user()[1].startsWith("APA91b-"));

        list.performItemClick(null, 5, 5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String unregistered = app.getString(R.string.settings_push_delivery_unregistration_finished);
        until(() -> unregistered.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, pushMode());
        assertEquals("OFF", pushRow(list));
        // Pusher registered the empty token
        assertEquals("", user()[1]);
    }

    /**
     * Asks the adapter to render row 5 afresh, so the value reflects the adapter's current data
     * and not a view laid out earlier.
     */
    private static String pushRow(ListView list) {
        return ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.setting_menu_value))
                .getText().toString();
    }

    @Test
    public void gcmMessageShowsNotificationAndTapOpensNewsPage() throws Exception {
        // popup_flg "0" takes the notification path; the next test uses "1" for the popup path.
        deliverGcm("Spring sale starts today", "0");

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The notification uses a custom remote layout; it is inflated into a throwaway
        // FrameLayout so the body can be read from its R.id.text view.
        TextView body = (TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.text);
        assertEquals("Spring sale starts today", body.getText().toString());

        // Sending the content intent starts the notification service, not the page. Only after
        // that service is run by hand does it start LandingPageActivity, with the message body as
        // an extra.
        n.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedService();
        assertEquals("com.lanretix.au.android.brandgarden.service.AubgNotificationIntentService",
                tapped.getComponent().getClassName());
        runService(tapped);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Spring sale starts today", opened.getStringExtra("body"));
    }

    @Test
    public void popupMessageShowsToastAndPushOffSuppressesBoth() throws Exception {
        deliverGcm("Today only", "1");
        assertEquals(0, notifications().size());
        Intent popup = shadowOf(app).getNextStartedService();
        assertEquals("com.lanretix.au.android.brandgarden.service.PopInfoService", popup.getComponent().getClassName());
        runService(popup);
        assertEquals("Today only", ShadowToast.getTextOfLatestToast());

        // Toasts are reset and push is turned off; messages of both kinds must then post no
        // notification. deliverGcm still checks that GCMIntentService started, so the null here
        // means that service started nothing further.
        ShadowToast.reset();
        prefs().edit().putInt("preference_c2dm", 0).commit();
        deliverGcm("Not for you", "0");
        deliverGcm("Not for you either", "1");
        assertEquals(0, notifications().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void c2dmRegistrationStoresNotifyIdAndMessageOpensNewsPage() throws Exception {
        // A registration intent aimed straight at C2DMReceiver. runService builds whatever
        // IntentService the component names and loads its class from that name.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        registration.setClass(app, C2DMReceiver.class);
        registration.putExtra("registration_id", "c2dm-reg-1");
        runService(registration);
        assertEquals("c2dm-reg-1", C2DMessaging.getRegistrationId(app));
        // the registrar stand-in's answer
        assertEquals("1001", BaseActivity.getNotifyId(app));
        // A C2DM registration also switches the push mode on.
        assertEquals(1, pushMode());

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setClass(app, C2DMReceiver.class);
        message.putExtra("content", "New arrivals");
        // The message carries the same registration id and notify id that were stored above.
        message.putExtra("registration_id", "c2dm-reg-1");
        message.putExtra("notify_id", "1001");
        runService(message);
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("New arrivals", shadowOf(shown.get(0)).getContentText().toString());
        shown.get(0).contentIntent.send();
        assertEquals(LandingPageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beaconsAreQueuedAndSyncPostsThemToTracking() throws Exception {
        // what the item detail does on each item and on Buy
        Pusher.trackDetailBeacon();
        Pusher.trackDetailBeacon();
        // The buy URL keeps its query and gains ptp and ptu. The test checks only that more than
        // 20 characters follow the prefix, whose two parameters are empty, and it ignores trailing
        // whitespace.
        String buyUrl = Pusher.trackBeaconURLStringWithURLString("http://shop.example/item?model_cd=9B2951&affid=sapp10002");
        String prefix = "http://shop.example/item?model_cd=9B2951&affid=sapp10002&ptp=&ptu=";
        assertTrue(buyUrl, buyUrl.startsWith(prefix) && buyUrl.trim().length() > prefix.length() + 20);

        Cursor queued = app.getContentResolver().query(BEACONS, null, null, null, null);
        // The three calls leave exactly two queued rows.
        assertEquals(2, queued.getCount());
        queued.moveToFirst();
        // Column 1 of a queue row holds the beacon as JSON text. Its date must be exactly 14
        // digits, and its uuid must equal the one in the user row.
        JSONObject beacon = new JSONObject(queued.getString(1));
        assertEquals("1", beacon.getString("work_id"));
        assertEquals(user()[0], beacon.getString("uuid"));
        assertTrue(beacon.getString("date").matches("\\d{14}"));

        ContentProviderClient provider = app.getContentResolver()
                .acquireContentProviderClient("com.solvania.pusher.provider");
        // The sync adapter runs directly on the test thread, with a client for the provider's
        // authority, instead of waiting for the framework to schedule a sync.
        new PusherSyncAdapter(app, true).onPerformSync(new Account("dummyaccount", "com.solvania.pusher.sync"),
                Bundle.EMPTY, "com.solvania.pusher.provider", provider, new SyncResult());
        // each 2xx answer of the tracking stand-in removed its row
        assertEquals(0, app.getContentResolver().query(BEACONS, null, null, null, null).getCount());
        // both queues empty: the periodic sync of the push account is stopped
        assertTrue(ContentResolver.getPeriodicSyncs(new Account("dummyaccount", "com.solvania.pusher.sync"),
                "com.solvania.pusher.provider").isEmpty());
    }

    /** A GCM message as the device delivers it: a RECEIVE broadcast for this package. */
    private void deliverGcm(String body, String popupFlg) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The package category addresses the broadcast to this app's receiver.
        push.addCategory(app.getPackageName());
        push.putExtra("body", body);
        push.putExtra("popup_flg", popupFlg);
        app.sendBroadcast(push);
        // A short settle lets the broadcast reach its receiver, which starts GCMIntentService.
        // Robolectric only records that start, so the service is run by hand afterwards.
        Looping.settle(200, 5000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        runService(started);
    }

    private List<Notification> notifications() {
        // Every notification posted to the shadow NotificationManager during this test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the main looper until done holds (the app's network calls end on their own threads). */
    static void until(BooleanSupplier done) {
        // Polls done between short looper settles for up to 30 seconds, then settles once more so
        // that work posted after done turned true also runs. A timeout does not fail here; the
        // caller's next assertion does.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Looping.settle(50, 200);
        }
        Looping.settle(300, 5000);
    }

    /** Starts the IntentService the intent names and waits until its worker has finished. */
    static void runService(Intent intent) throws Exception {
        // The class is loaded from the name in the intent's component, so the intent must name its
        // class explicitly.
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(
                intent.getComponent().getClassName());
        // create() and then startCommand(0, 1) hand the intent to the service's worker. The loop
        // then waits up to 20 seconds for the service to stop itself, and the assertion after it
        // fails if it never does.
        IntentService service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Looping.settle(50, 200);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        Looping.settle(300, 5000);
    }

    @Test
    public void overlappingPusherPostsEachAnswerTheirOwnCallback() {
        // Both library calls are issued before either has answered. Each counter must then reach
        // exactly 1, so neither callback may fire twice or answer the other call.
        AtomicInteger registered = new AtomicInteger();
        AtomicInteger saved = new AtomicInteger();
        Pusher.registerRegistrationIdInBackground("APA91b-test", new SaveRegistrationIdCallback() {
            @Override
            public void onSuccess(boolean result) {
                registered.incrementAndGet();
            }

            @Override
            public void onFailure(PusherException exception) {
            }
        });
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("sex", 1);
        Pusher.saveAttributes(attributes, new SaveAttributesCallback() {
            @Override
            public void onSuccess(Map<String, Object> param) {
                saved.incrementAndGet();
            }

            @Override
            public void onFailure(PusherException exception) {
            }
        });
        until(() -> registered.get() + saved.get() >= 2);
        assertEquals(1, registered.get());
        assertEquals(1, saved.get());
    }

    @Test
    public void pusherPushesOpenTheirOwnPayloadAndAnIntentWithoutExtrasIsNotOne() throws Exception {
        // an intent without extras, handed on as the library's documentation shows
        assertFalse(Pusher.handleNotification(app, null));

        Pusher.setNotificationSettings(R.drawable.ic_launcher, R.drawable.ic_launcher, 0, null);
        Bundle first = new Bundle();
        first.putString("push_id", "11");
        first.putString("title", "First");
        first.putString("body", "First body");
        assertTrue(Pusher.handleNotification(app, first));
        SystemClock.sleep(1000);
        Bundle second = new Bundle();
        second.putString("push_id", "12");
        second.putString("title", "Second");
        second.putString("body", "Second body");
        assertTrue(Pusher.handleNotification(app, second));

        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        // Only the "First" notification is tapped, and the started service must carry push_id 11.
        // That shows each notification keeps its own payload rather than the latest one.
        for (Notification n : shown) {
            if ("First".equals(shadowOf(n).getContentTitle().toString())) {
                n.contentIntent.send();
            }
        }
        Intent tapped = shadowOf(app).getNextStartedService();
        assertEquals("com.solvania.pusher.PusherNotificationIntentService", tapped.getComponent().getClassName());
        assertEquals("11", tapped.getStringExtra("push_id"));
    }

    @Test
    public void pusherClosesEveryCursorItReads() throws Exception {
        // Puts the recording subclass under the library's authority. The list is static and
        // outlives each test, so it is cleared before use.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, "com.solvania.pusher.provider");
        CursorKeepingProvider.cursors.clear();
        Bundle push = new Bundle();
        push.putString("push_id", "5");
        // Open tracking, a detail beacon, a URL beacon and then a sync make the library read the
        // provider several times. At least one cursor must have been handed out, and every one
        // must be closed by the end.
        Pusher.trackNotificationOpeningWithStorePushId(app, push);
        Pusher.trackDetailBeacon();
        Pusher.trackBeaconURLStringWithURLString("http://shop.example/item");
        ContentProviderClient provider = app.getContentResolver()
                .acquireContentProviderClient("com.solvania.pusher.provider");
        new PusherSyncAdapter(app, true).onPerformSync(new Account("dummyaccount", "com.solvania.pusher.sync"),
                Bundle.EMPTY, "com.solvania.pusher.provider", provider, new SyncResult());

        assertFalse(CursorKeepingProvider.cursors.isEmpty());
        for (Cursor c : CursorKeepingProvider.cursors) {
            assertTrue(c.isClosed());
        }
    }

    /** The push library's provider, keeping every cursor it hands out. */
    public static class CursorKeepingProvider extends PusherProvider {
        /**
         * Static so the test can reach the list after Robolectric creates the provider; all
         * instances share it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(c);
            return c;
        }
    }

    @Test
    public void registrarErrorIsReportedToTheDelegate() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // The delegate only records which outcome it was told; setApiMode does nothing.
        DeviceRegistrarAPI api = new DeviceRegistrarAPI(app, new DeviceRegistrarAPI.DeviceRegistrarAPIdelegate() {
            public void setApiMode(DeviceRegistrarAPI.API mode) { }
            public void onRegistrationSuccess(Context context, Map<String, String> result) { calls.add("success"); }
            public void onRegistrationFailed() { calls.add("failed"); }
        }).setTargetAPI(DeviceRegistrarAPI.API.REGISTRATION);
        // a path the registrar stand-in answers with 404
        Field url = DeviceRegistrarAPI.class.getDeclaredField("mUrl");
        // Reflection writes the private mUrl after setTargetAPI, so this request goes to that
        // path.
        url.setAccessible(true);
        url.set(api, "https://push-server.example/api/devices/unknown");
        api.execute(new ArrayList<NameValuePair>());
        // Waits for either callback. The list must then hold exactly one failure and no success.
        until(() -> !calls.isEmpty());
        assertEquals("[failed]", calls.toString());
    }
}
