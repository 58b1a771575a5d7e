/*
 * Robolectric tests of the point line and login button on Splash, and of how AuPointAPI handles
 * result codes. Each test stores a user's preferences and may add a token account to the shadow
 * AccountManager. It then starts Splash and waits for background work. Checks read the point
 * TextView, the login button, BuUserInfo and the URL loaded by the last shown PopupWindowDialog.
 */
package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanretix.au.android.brandgarden.api.AuPointAPI;
import com.lanretix.au.android.brandgarden.model.BuUserInfo;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.view.PopupWindowDialog;
import com.lanretix.market.auth.AuthConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The au point line of the top screen: au ID token → au point stand-in (stubs/aupoint-users.txt). */
@RunWith(AppTestRunner.class)
public class AuPointTest {

    /**
     * AppTestRunner clears the app's static preference and instance fields before each test, so
     * state does not leak from earlier tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void returningUser() {
        // Written before Splash is built so it reads them at start. commit, unlike apply, writes
        // at once.
        app.getSharedPreferences("preference_", Context.MODE_PRIVATE).edit()
                .putInt("preference_user_info_sex", 1).putInt("preference_c2dm", 0).commit();
    }

    /** The top screen of a user whose au ID account gives token (no account when null). */
    private Splash top(String token) {
        if (token != null) {
            // The account is first registered with the shadow, then given the token under the auth
            // type the app asks for.
            Account account = new Account("user@au.example", AuthConstants.ACCOUNT_TYPE_AST_AUONEID);
            shadowOf(AccountManager.get(app)).addAccount(account);
            AccountManager.get(app).setAuthToken(account, AuthConstants.AUTH_TYPE_AUONE_TOKEN, token);
        }
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Looping.settle();
        return splash;
    }

    private static String pointLine(Splash splash) {
        TextView line = (TextView) splash.findViewById(R.id.aupoint_textview);
        // null stands for a hidden line, so one value covers both absence and text.
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    /** The au ID web login if it is showing: the URL its WebView loads. */
    private static String webLogin() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing PopupWindowDialog counts. Any other dialog, or a dismissed one, gives
        // null.
        if (!(dialog instanceof PopupWindowDialog) || !dialog.isShowing()) {
            return null;
        }
        return shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void accountTokenShowsPointsAndSavesBuUserInfo() {
        Splash splash = top("test-token");
        // Polls until BuUserInfo holds 1200 before the screen is read, as the point arrives after
        // Splash is set up.
        PushTest.until(() -> "1200".equals(BuUserInfo.get().getPoint()));
        assertEquals("auポイント 1200 pt", pointLine(splash));
        // With a usable token the login button stays hidden and no web login opens.
        assertEquals(View.GONE, splash.findViewById(R.id.aupoint_login_button).getVisibility());
        BuUserInfo info = BuUserInfo.get();
        assertEquals("1200", info.getPoint());
        assertTrue(info.isBuUser());
        assertTrue(info.isDiscount());
        assertEquals("10", info.getBuCampaignRate());
        assertNull(webLogin());
    }

    @Test
    public void noAccountShowsLoginButtonThatOpensWebLogin() {
        Splash splash = top(null);
        assertNull(pointLine(splash));
        View login = splash.findViewById(R.id.aupoint_login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertNull(webLogin());
        // The login opens only on this click, never by itself at start.
        login.performClick();
        assertEquals(Defines.AUID_LOGIN_URL, webLogin());
    }

    @Test
    public void expiredTokenAsksAgainWithRefreshThenWebLogin() {
        // result=2 HNY14005: login again with refresh; the same answer then goes to the web login
        Splash splash = top("expired-token");
        PushTest.until(() -> webLogin() != null);
        assertEquals(Defines.AUID_LOGIN_URL, webLogin());
        // A dash replaces the number when no point is known.
        assertEquals("auポイント - pt", pointLine(splash));
        assertNull(BuUserInfo.get().getPoint());
    }

    @Test
    public void resultCodes() throws Exception {
        // The list shows what the delegate heard: [0] for onSuccess, [code flag] for an error, []
        // for no callback.
        assertEquals("[0]", run("plain-token", false));
        // plain-token succeeds and stores 350 points while isBuUser stays false.
        assertEquals("350", BuUserInfo.get().getPoint());
        assertFalse(BuUserInfo.get().isBuUser());
        // 2 + HNY code: the error goes to the caller with its refresh flag
        assertEquals("[2 false]", run("expired-token", false));
        assertNull(BuUserInfo.get().getPoint());
        // The refresh argument comes back as the isChange flag: the same result code with refresh
        // true gives [2 true].
        assertEquals("[2 true]", run("unknown-token", true));
        // 3 with a detail other than "1": nothing to do, user info cleared
        run("test-token", false);
        assertEquals("[]", run("auth-error-token", false));
        assertNull(BuUserInfo.get().getPoint());
    }

    /** Runs AuPointAPI for an au one token; returns what its delegate heard. */
    private static String run(String token, boolean refresh) throws Exception {
        final List<String> heard = new ArrayList<String>();
        AuPointAPI api = new AuPointAPI(new AuPointAPI.AuPointAPIDelegate() {
            @Override
            public void onSuccess() {
                heard.add("0");
            }

            @Override
            public void onErrorInvalidParameter(int errorCode, boolean isChange) {
                heard.add(errorCode + " " + isChange);
            }
        }, refresh);
        // get() blocks only until the task's background part ends. Callbacks that arrive later are
        // collected during the Looping.settle call that follows.
        api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token, AuPointAPI.KEY_FLG_AUONE_TOKEN).get();
        Looping.settle(200, 5000);
        return heard.toString();
    }

    @Test
    public void aLoginPageThatFailsToLoadClosesTheDialog() {
        top(null).findViewById(R.id.aupoint_login_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the WebView reports the failure, then the page as finished
        client.onPageStarted(web, Defines.AUID_LOGIN_URL, null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", Defines.AUID_LOGIN_URL);
        client.onPageFinished(web, Defines.AUID_LOGIN_URL);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aWebViewShownInOneDialogCanBeShownInTheNext() {
        Splash splash = top(null);
        // One WebView goes to two dialogs in turn. The second show must move it out of the first
        // dialog's layout into its own contents_layout.
        WebView web = new WebView(splash);
        PopupWindowDialog first = new PopupWindowDialog(splash, web);
        first.show();
        // Runs the queued main-looper tasks so the first dialog is fully shown before it is
        // dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        first.dismiss();
        PopupWindowDialog next = new PopupWindowDialog(splash, web);
        next.show();
        assertTrue(next.isShowing());
        assertSame(next.findViewById(R.id.contents_layout), web.getParent());
    }
}
