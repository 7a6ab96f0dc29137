/*
 * Signs in to Twitter through TwitterLoginActivity and to Flickr through WSPWebBrowser, against a
 * world that holds account 500 and account 77@N00. The tests then check the activity's result,
 * each engine's isLoggedIn and which pollers were started. The last two tests cover sessions saved
 * in preferences: a good one is restored and its poller started, one the server refuses is
 * dropped, and one that can't be checked while the server fails is kept.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;
import com.ixtebex.ui.WSPWebBrowser;
import com.solvelia.android.services.FlickrServices;
import com.solvelia.android.services.TwitterServices;
import com.solvelia.android.setting.TwitterLoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Twitter and Flickr sign-in, and the sessions they save. */
public class SignInTest extends AppTestCase {

    /**
     * The consumer key and secret under "apps" must match what the app signs with, or every
     * Twitter request is refused; "secret" is the password the sign-in must be given.
     */
    private static final String WORLD = """
            {"twitter": {"apps": {"YOUR_TWITTER_CONSUMER_KEY": "YOUR_TWITTER_CONSUMER_SECRET"}, "account": 500,
              "people": {"500": {"screen_name": "danareed", "name": "Dana Reed", "password": "secret"}}},
             "flickr": {"account": "77@N00", "people": {"77@N00": {"username": "danareed", "realname": "Dana Reed"}}}}
            """;

    /**
     * Drains Robolectric's queue of started services, so each call returns only the services
     * started since the previous call.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<String>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void twitterSignInHandsTheTokenToTheEngine() throws Exception {
        world(WORLD);
        TwitterLoginActivity login = signInToTwitter("danareed", "secret");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(WSPTwitterEngine.getInstance(app).isLoggedIn());
        assertTrue(startedServices().contains(TwitterServices.class.getName()));
    }

    @Test
    public void wrongTwitterPasswordShowsMessageAndStays() throws Exception {
        world(WORLD);
        // A wrong password signs the request with a different key, so the signature does not match
        // and the server answers 401.
        TwitterLoginActivity login = signInToTwitter("danareed", "wrong");

        assertFalse(login.isFinishing());
        assertEquals("Sorry, we could not sign you in to Twitter. Please check your user name and password.", alertMessage());
        assertFalse(WSPTwitterEngine.getInstance(app).isLoggedIn());
    }

    @Test
    public void flickrCallbackSignsInWithTheWholeFrob() throws Exception {
        world(WORLD);
        WSPWebBrowser browser = signInToFlickr();

        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertTrue(WSPFlickrEngine.getInstance(app).isLoggedIn());
    }

    @Test
    public void unknownFlickrFrobLeavesTheBrowserOpen() throws Exception {
        world(WORLD);
        // setup() takes the activity through create, start and resume; the callback URL is then
        // handed straight to its WebViewClient, with no page loaded.
        WSPWebBrowser browser = Robolectric.buildActivity(WSPWebBrowser.class).setup().get();
        WebView page = page(browser);

        // Frob "unknown" was never issued, so exchanging it for a token fails; the client must
        // then return false and leave the browser open.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tuneout://flickr/auth?frob=unknown"));
        assertFalse(browser.isFinishing());
        assertFalse(WSPFlickrEngine.getInstance(app).isLoggedIn());
    }

    @Test
    public void savedSessionsAreCheckedAtStartAndStartTheirPollers() throws Exception {
        world(WORLD);
        signInToTwitter("danareed", "secret");
        signInToFlickr();
        // Drains the services started by the two sign-ins, so the check below sees only those
        // started after newInstall.
        startedServices();
        newInstall();

        assertTrue(WSPTwitterEngine.getInstance(app).isLoggedIn());
        assertTrue(WSPFlickrEngine.getInstance(app).isLoggedIn());
        List<String> started = startedServices();
        assertTrue(started.contains(TwitterServices.class.getName()));
        assertTrue(started.contains(FlickrServices.class.getName()));

        // while Twitter fails (the stand-in answers 500 without its world) the token waits for the next start
        JSONObject twitter = (JSONObject) server.world().remove("twitter");
        // Without the "twitter" member every Twitter request fails, so this check can't log in.
        // The saved session must still survive, since the next newInstall, with the world
        // restored, logs in again.
        newInstall();
        assertFalse(WSPTwitterEngine.getInstance(app).isLoggedIn());
        server.world().put("twitter", twitter);
        newInstall();
        assertTrue(WSPTwitterEngine.getInstance(app).isLoggedIn());
    }

    @Test
    public void badSavedSessionsAreDropped() throws Exception {
        world(WORLD);
        // "500-expired" begins with account 500 but was never issued, so the server refuses it;
        // Flickr refuses "bad" the same way.
        app.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).edit().putString("token", "500-expired")
                .putString("token_secret", "bad").commit();
        app.getSharedPreferences("flickrPrefs", Context.MODE_PRIVATE).edit().putString("flickr_authToken", "bad").commit();

        assertFalse(WSPTwitterEngine.getInstance(app).isLoggedIn());
        assertFalse(WSPFlickrEngine.getInstance(app).isLoggedIn());
        // A refused token is removed from preferences, unlike the one kept while Twitter could not
        // be reached in the test above.
        assertNull(app.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).getString("token", null));
        assertTrue(startedServices().isEmpty());
    }
}
