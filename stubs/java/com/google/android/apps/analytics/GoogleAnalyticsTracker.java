/*
 * Plain stand-in for the Google Analytics tracker (an analytics service, not rebuilt here): it
 * logs what it is given and sends nothing.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String LOG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker sInstance = null;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void trackPageView(String page) {
        Log.i(LOG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(LOG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void stop() {
        Log.i(LOG, "stop");
    }
}
