// Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker: replaces the old Google
// Analytics SDK for Android (libGoogleAnalytics.jar). Nothing is recorded or sent.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
    }

    /** Returns false: there is never anything to send. */
    public boolean dispatch() {
        return false;
    }

    public void stop() {
    }

    public void trackPageView(String pageUrl) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }
}
