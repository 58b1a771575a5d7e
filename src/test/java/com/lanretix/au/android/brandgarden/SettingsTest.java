/*
 * Drives SettingActivity's list under Robolectric, one row at a time: row 1 the sex, 2 the shake
 * mode, 3 the image cache, 4 the Facebook sign-out, 7 to 9 information, help and terms, and the
 * close button. Before each test, the @Before method stores a user who has already chosen sex 1
 * with push flag 0. Each test then opens the screen, either through Splash's options menu or by a
 * direct intent. It taps a row by its position and answers the dialog that row raises. Row values
 * are read by building the adapter's view for that position, so the checks see the adapter's
 * current data.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.lanretix.au.android.brandgarden.facebook.LoginCallbacks;
import com.lanretix.au.android.brandgarden.facebook.LoginDialog;
import com.lanretix.au.android.brandgarden.facebook.Session;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (options menu → SettingActivity). Push on/off is in PushTest. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used both for the preference reads and for the string lookups
     * that toasts and dialogs are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by every helper below, so open must run first in each test.
     */
    private SettingActivity settings;
    private ListView list;

    /**
     * Row 1 shows this stored sex 1 as レディース until the test changes it.
     */
    @Before
    public void returningWomenUser() {
        // commit writes before it returns, unlike apply, so the activity built later in the test
        // reads these values.
        app.getSharedPreferences("preference_", Context.MODE_PRIVATE).edit()
                .putInt("preference_user_info_sex", 1).putInt("preference_c2dm", 0).commit();
    }

    /** Opens the settings the way the app's screens do (BaseActivity's options menu). */
    private void open(boolean fromTop) {
        Intent intent;
        // With fromTop, Splash's own menu item produces the intent; otherwise an explicit intent
        // naming SettingActivity stands in for it.
        if (fromTop) {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            // Runs Splash's pending start-up work before its menu is clicked.
            Looping.settle();
            shadowOf(splash).clickMenuItem(R.id.menu_settings);
            // Robolectric only records the activities it is asked to start, so the settings screen
            // is built from this recorded intent.
            intent = shadowOf(splash).getNextStartedActivity();
        } else {
            intent = new Intent().setClassName(app, SettingActivity.class.getName());
        }
        // setup takes the activity through create, start and resume and makes it visible, so the
        // list is filled when findViewById runs.
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        list = (ListView) settings.findViewById(R.id.setting_list);
    }

    /**
     * Passes no convertView, so each call builds a new row view and reads its value column; for
     * example, value(1) gives the sex row's text at the time of the call.
     */
    private String value(int row) {
        TextView v = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.setting_menu_value);
        return v.getText().toString();
    }

    /**
     * A null view with the id equal to the position is enough to reach the list's item click
     * listener; the row must exist in the adapter.
     */
    private void tap(int row) {
        list.performItemClick(null, row, row);
    }

    @Test
    public void sexChangeIsShownAndSentToPushProvider() {
        open(true);
        assertEquals("レディース", value(1));
        // Drops the log lines written during start-up, so the count below sees only the Pusher
        // lines that follow the sex change.
        ShadowLog.clear();
        tap(1);
        // The sex row's dialog is taken as the latest dialog and answered through its mens button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_mens).performClick();
        assertEquals("メンズ", value(1));
        // The mens choice is stored as 2; the read default 0 would show that nothing was written.
        assertEquals(2, app.getSharedPreferences("preference_", Context.MODE_PRIVATE)
                .getInt("preference_user_info_sex", 0));
        // Pusher logs the provider's answer ("{}") of the update_attributes POST; failures log errors
        PushTest.until(() -> !ShadowLog.getLogsForTag("Pusher").isEmpty());
        // Every Pusher line must be below ERROR level, and exactly one INFO line may carry the
        // provider's answer, so the update must have been sent once.
        int answered = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Pusher")) {
            assertTrue(log.msg, log.type < Log.ERROR);
            // split keeps only the first line of a message that may span several lines before the
            // suffix check.
            if (log.type == Log.INFO && log.msg.split("\n")[0].endsWith(" : {}")) {
                answered++;
            }
        }
        assertEquals(1, answered);
    }

    @Test
    public void shakeModeSwitches() {
        open(false);
        // Shake mode is OFF for this user; item 1 of the row's choice list switches it ON.
        assertEquals("OFF", value(2));
        tap(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("ON", value(2));
        // With shake mode ON, the activity names ItemAnimationActivity as the screen to open.
        assertEquals(ItemAnimationActivity.class.getName(), settings.getTargetActivityByShakeMode());
    }

    @Test
    public void cacheDeleteRemovesCachedImages() throws Exception {
        open(false);
        // An empty file in the item-list image directory is enough, because the test only checks
        // that the file is gone afterwards.
        File cached = new File(ImageFileUtil.getItemListIDir(), "9B2951_01.jpg");
        // The directory may not exist in a new sandbox, and createNewFile throws if the parent is
        // missing.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        tap(3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text is checked before the positive button starts the delete.
        assertEquals(app.getString(R.string.settings_cache_delete_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String finished = app.getString(R.string.settings_cache_delete_finished);
        // The delete ends in a toast, and its text is the signal that the file check below can
        // run.
        PushTest.until(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }

    @Test
    public void facebookResetLogsOutAndClearsSession() {
        // signed in earlier from an item's Like (LoginDialog saves the session)
        Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
        // The listener's onComplete does nothing here; only the session that sign-in saves
        // matters.
        fb.authorize(null, null, Facebook.FORCE_DIALOG_AUTH, new LoginDialog(fb, app, new LoginCallbacks() {
            @Override
            public void onComplete() {
            }
        }));
        // Precondition: a session exists before the reset, so the null at the end shows that the
        // reset removed it.
        assertNotNull(Session.restore(app));
        open(false);
        tap(4);
        // The confirmation's positive button starts the reset, and a toast with the finished text
        // marks its end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String finished = app.getString(R.string.settings_facebook_initial_finished);
        PushTest.until(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Session.restore(app));
    }

    @Test
    public void infoHelpTermsAndClose() {
        open(false);
        tap(7);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AubgUtil.getInfomationMsg(), shadowOf(info).getMessage().toString());
        // The information dialog shows AubgUtil's text, which is "Version 1.0" here.
        assertEquals("Version 1.0", AubgUtil.getInfomationMsg());

        tap(8);
        // Rows 8 and 9 start WebViewActivity with the page address in the URL_KEY extra;
        // getNextStartedActivity consumes each intent, so the two reads get different intents.
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://info.example/apphelpa01?affid3=sapp10003", help.getStringExtra(WebViewActivity.URL_KEY));
        tap(9);
        assertEquals("http://info.example/appkiyaku?affid3=sapp10004",
                shadowOf(settings).getNextStartedActivity().getStringExtra(WebViewActivity.URL_KEY));

        // The close button finishes the activity, which isFinishing reports at once.
        settings.findViewById(R.id.setting_close).performClick();
        assertTrue(settings.isFinishing());
    }
}
