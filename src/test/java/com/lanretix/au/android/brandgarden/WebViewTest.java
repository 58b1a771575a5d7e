/*
 * Drives the settings screen to open the help page in the in-app browser, then checks how the
 * browser's WebViewClient routes links. mailto and tel URLs go to outside apps through a chooser
 * or dial intent and are reported as handled, while http URLs load in place and start nothing. The
 * top button restarts Splash with CLEAR_TOP, and the back button finishes the browser.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser (WebViewActivity), as the settings' help row opens it. */
@RunWith(AppTestRunner.class)
public class WebViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpPageLoadsAndMailTelLinksOpenOutsideApps() {
        // commit() writes synchronously, so the user sex is stored before the settings activity
        // below is created.
        app.getSharedPreferences("preference_", Context.MODE_PRIVATE).edit()
                .putInt("preference_user_info_sex", 1).commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().setClassName(app, SettingActivity.class.getName())).setup().get();
        ((ListView) settings.findViewById(R.id.setting_list)).performItemClick(null, 8, 8);
        // The intent that the help row started is passed to the builder, so WebViewActivity is
        // created with the same extras the settings screen gave it.
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        // getLastLoadedUrl reports the URL most recently handed to loadUrl.
        assertEquals("http://info.example/apphelpa01?affid3=sapp10003", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // handled here: the WebView does not load them
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@mail.example?subject=Help"));
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
        // the next started activity in order.
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in EXTRA_INTENT, with the address from the
        // mailto URL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0120000000"));
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0120000000", dial.getDataString());

        // other pages load in place
        assertFalse(client.shouldOverrideUrlLoading(web, "http://info.example/appfaq"));
        // A mailto or tel string inside an http URL's query does not trigger the outside-app path.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://info.example/appfaq?to=mailto:help@mail.example"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://info.example/appfaq?call=tel:0120000000"));
        // null proves that none of the three http URLs started an activity.
        assertNull(shadowOf(browser).getNextStartedActivity());

        browser.findViewById(R.id.web_view_top).performClick();
        Intent top = shadowOf(browser).getNextStartedActivity();
        assertEquals(Splash.class.getName(), top.getComponent().getClassName());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        browser.findViewById(R.id.web_view_back).performClick();
        // isFinishing is true once finish() has run, so the back button closes the browser.
        assertTrue(browser.isFinishing());
    }
}
