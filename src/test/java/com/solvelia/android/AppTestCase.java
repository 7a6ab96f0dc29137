/*
 * Shared base for the app's Robolectric tests. newInstall runs before each test: it initializes
 * the database helper on the test application and clears the static instances of the Twitter and
 * Flickr engines. world starts a SocialServer from a test's JSON and keeps it in server for later
 * assertions. The sign-in helpers drive the real screens by clicking their buttons. waitFor pumps
 * the main looper so that AsyncTask results run while a condition is polled.
 */
package com.solvelia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;
import com.ixtebex.ui.WSPWebBrowser;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.setting.TwitterLoginActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SocialServer;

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
        // The sInstance fields are private and static, so reflection sets them to null;
        // getDeclaredField throws if an engine no longer declares that name.
        for (Class<?> engine : new Class<?>[] { WSPTwitterEngine.class, WSPFlickrEngine.class }) {
            Field instance = engine.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected JSONObject world(String json) throws Exception {
        server = SocialServer.start(json);
        // Tests later read server.world() to see what the app posted, and edit it to change what
        // the app fetches next.
        return server.world();
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15-second limit is measured in real time, because background threads keep running
        // while the main looper is idled.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs the tasks queued on the main looper, which is where AsyncTask results such
            // as onPostExecute arrive.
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
            // ProgressDialog is itself an AlertDialog, so it is excluded to return only a message
            // alert. Searching from the end finds the newest one.
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    /** Signs in to Facebook through the start screen, as a user taps its button. */
    protected void signInToFacebook() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        start.findViewById(R.id.loginButton).performClick();
        // MainActivity finishes only through openTunedIn, after a successful sign-in, so a failed
        // sign-in makes this wait time out.
        waitFor(() -> start.isFinishing());
        // the grid that the start opens is not this helper's business
        shadowOf(start).getNextStartedActivity();
    }

    /** Signs in to Twitter through its sign-in screen; returns the screen once its work is done. */
    protected TwitterLoginActivity signInToTwitter(String user, String password) throws Exception {
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameText)).setText(user);
        ((EditText) login.findViewById(R.id.pwdText)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        // Waiting for the progress dialog to close, rather than for the screen to finish, also
        // lets tests inspect a failed sign-in whose screen stays open.
        waitForProgress();
        return login;
    }

    /** The browser's page view, whose client takes the URLs the page is sent to. */
    protected static WebView page(WSPWebBrowser browser) {
        return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Signs in to Flickr through the browser: the sign-in page it loads is visited, and redirects. */
    protected WSPWebBrowser signInToFlickr() throws Exception {
        WSPWebBrowser browser = Robolectric.buildActivity(WSPWebBrowser.class).setup().get();
        WebView page = page(browser);
        // The last loaded URL is the sign-in page. Visiting it and handing the Location of its
        // redirect to the page's client acts as the browser following that redirect.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback(shadowOf(page).getLastLoadedUrl()));
        return browser;
    }

    /** Visits a sign-in page as the browser would and returns the URL it redirects to. */
    protected static String callback(String page) throws Exception {
        HttpURLConnection visit = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header of the first response is read. It is
        // null when that response is not a redirect.
        visit.setInstanceFollowRedirects(false);
        String location = visit.getHeaderField("Location");
        visit.disconnect();
        return location;
    }

    /** The values of one column of a query, as strings. */
    protected static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        // Consumes and closes the cursor, so each query result can be passed here only once.
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }
}
