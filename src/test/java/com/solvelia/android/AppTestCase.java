package com.solvelia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;
import com.solvelia.android.database.SolveliaDatabaseHelper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SocialServer;
import twitter4j.TwitterFactory;

/**
 * Runs each test on a fresh app, as a new install: the app's singletons are dropped, and the
 * test brings its own world to the social networks' stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected SolveliaDatabaseHelper db;
    protected SocialServer server;

    @Before
    public void newInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SolveliaDatabaseHelper.init(app);
        db = SolveliaDatabaseHelper.getInstance(app);
        for (Class<?> engine : new Class<?>[] { WSPTwitterEngine.class, WSPFlickrEngine.class }) {
            Field instance = engine.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected JSONObject world(String json) throws Exception {
        server = SocialServer.start(json);
        return server.world();
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    /** Waits until no progress dialog shows: the screen's background work is done. */
    protected static void waitForProgress() throws Exception {
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The message of the alert showing last, or null. */
    protected static String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    /** Signs in to Facebook the way the start does, and keeps the session and user id. */
    protected void signInToFacebook() throws Exception {
        Facebook facebook = new Facebook();
        facebook.authorize();
        SessionStore.save(facebook, app);
        long id = new JSONObject(facebook.request("me")).getLong("id");
        app.getSharedPreferences("prefs_fb", Context.MODE_PRIVATE).edit().putLong("FBUID", id).commit();
    }

    protected WSPTwitterEngine signInToTwitter(String user, String password) throws Exception {
        WSPTwitterEngine twitter = WSPTwitterEngine.getInstance(app);
        twitter.loginToTwitter(new TwitterFactory().getOAuthAuthorizedInstance(WSPTwitterEngine.CONSUMER_KEY,
                WSPTwitterEngine.CONSUMER_SECRET).getOAuthAccessToken(user, password));
        return twitter;
    }

    /** Signs in to Flickr as the web page does: the frob approved by a visit to the sign-in page. */
    protected WSPFlickrEngine signInToFlickr() throws Exception {
        WSPFlickrEngine flickr = WSPFlickrEngine.getInstance(app);
        flickr.loginToFlickr(callback(flickr.generateLoginURL()).replaceFirst(".*frob=", ""));
        return flickr;
    }

    /** Visits a sign-in page as the browser would and returns the URL it redirects to. */
    protected static String callback(String page) throws Exception {
        HttpURLConnection visit = (HttpURLConnection) new URL(page).openConnection();
        visit.setInstanceFollowRedirects(false);
        String location = visit.getHeaderField("Location");
        visit.disconnect();
        return location;
    }

    /** The values of one column of a query, as strings. */
    protected static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }
}
