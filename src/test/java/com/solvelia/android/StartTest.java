/*
 * Checks MainActivity's Facebook sign-in and its start with a saved session, the import and update
 * of Facebook friends when TunedInActivity opens, and the tuned-in grid with its buttons. The
 * tests build the activities with Robolectric and let background work end through waitFor or
 * waitForProgress. They then read the database, preferences, started intents and alert messages.
 * The world holds user 100, friends 101 and 102 and one described picture.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.solvelia.android.services.FacebookServices;
import com.solvelia.android.tunedin.FBFriendList;
import com.solvelia.android.tunedin.LatestFeedList;
import com.solvelia.android.tunedin.TunedInActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start, the friends' import and update, and the tuned-in grid. */
public class StartTest extends AppTestCase {

    /**
     * Friend 102 has no last name and a picture URL the world does not describe, so only 101's
     * picture is served; user 500 lets the last test sign in to Twitter.
     */
    private static final String WORLD = """
            {"facebook": {"me": "100",
              "people": {"100": {"first_name": "Dana", "last_name": "Reed"},
                         "101": {"first_name": "Alex", "last_name": "Archer", "pic": "http://pics.example/101.png"},
                         "102": {"first_name": "Cher", "pic": "http://pics.example/102.png"}},
              "friends": ["101", "102"]},
             "twitter": {"apps": {"YOUR_TWITTER_CONSUMER_KEY": "YOUR_TWITTER_CONSUMER_SECRET"}, "account": 500,
              "people": {"500": {"screen_name": "danareed", "name": "Dana Reed", "password": "secret"}}},
             "pictures": {"http://pics.example/101.png": {"width": 40, "height": 40, "color": "#cc6633"}}}
            """;

    /**
     * The launcher intent is the one the home screen sends, so MainActivity starts as the app's
     * entry point.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void signInKeepsSessionAndUserIdThenOpensTheGrid() throws Exception {
        world(WORLD);
        MainActivity start = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // The click goes through Facebook's dialog, which signs in the world's "me" (100) at once;
        // the activity finishes once it has started the grid.
        start.findViewById(R.id.loginButton).performClick();
        waitFor(() -> start.isFinishing());

        assertEquals(TunedInActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // FBUID is stored as a long and must be the world's "me", 100; 0 is the default when
        // nothing was saved.
        assertEquals(100L, app.getSharedPreferences("prefs_fb", Context.MODE_PRIVATE).getLong("FBUID", 0));
        assertTrue(SessionStore.restore(new Facebook(), app));
    }

    @Test
    public void savedSessionOpensTheGridAtOnceAndPurgesOldFeeds() throws Exception {
        world(WORLD);
        signInToFacebook();
        long now = System.currentTimeMillis() / 1000;
        // Two Flickr feeds of 78@N00, three weeks and one day old; a start with a saved session
        // must delete the first and keep the second.
        db.insertFlickrFeed("old", "three weeks old", now - 21 * 86400, "78@N00", "{}");
        db.insertFlickrFeed("new", "a day old", now - 86400, "78@N00", "{}");

        MainActivity start = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();

        // With a saved session MainActivity finishes during setup, with no click, and starts the
        // grid.
        assertTrue(start.isFinishing());
        assertEquals(TunedInActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("new"), column(db.getAllFeeds("", null, "'78@N00'"), "feedID"));
    }

    @Test
    public void unreachableFacebookShowsMessageAndStays() throws Exception {
        world(WORLD);
        String port = System.getProperty("http.proxyPort");
        // Pointing the proxy at port 1 makes requests fail to connect. The finally block puts the
        // old port back so later tests reach the server again.
        System.setProperty("http.proxyPort", "1");
        try {
            MainActivity start = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
            start.findViewById(R.id.loginButton).performClick();
            // The alert appears only after the failed request returns, so the test waits for it
            // before reading its text.
            waitFor(() -> alertMessage() != null);
            assertEquals("Sorry, we could not connect to facebook. Please try again later.", alertMessage());
            assertFalse(start.isFinishing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    private TunedInActivity openGrid() throws Exception {
        TunedInActivity grid = Robolectric.buildActivity(TunedInActivity.class).setup().get();
        // Waits through waitForProgress before returning, so the friend import or update has run
        // by the time a test reads the database.
        waitForProgress();
        return grid;
    }

    @Test
    public void firstLaunchImportsEveryFriendAndShowsThePickView() throws Exception {
        world(WORLD);
        signInToFacebook();

        TunedInActivity grid = openGrid();

        // Both friends of user 100 are imported on first launch, listed in id order.
        assertEquals(Arrays.asList("101", "102"), db.getFBUIDList());
        // With nobody tuned in yet, the empty-grid view shows and the latest-feeds button is
        // disabled.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.emptyGridView).getVisibility());
        assertFalse(grid.findViewById(R.id.latestButton).isEnabled());
        // Opening the grid starts the Facebook poller first.
        assertEquals(FacebookServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void friendUpdateDeletesGoneFriendsWithTheirFeedsAndImportsNewOnes() throws Exception {
        world(WORLD);
        signInToFacebook();
        // Friend 104 is stored, tuned in and has a post, but is not among the world's friends, so
        // the update must drop it with its feed. Friend 102 is in the world but not stored, so the
        // update must add it.
        db.insertFBFriend("101", "Alex Archer", null, null);
        db.insertFBFriend("104", "Gone Friend", null, null);
        db.setTunedFriend("104", true);
        db.insertFBFeed(new JSONObject("""
                {"post_id": "104_1", "message": "bye", "source_id": "104", "created_time": 1, "attachment": {},
                 "likes": {"can_like": false}, "comments": {"count": 0}}"""));

        TunedInActivity grid = openGrid();

        assertEquals(Arrays.asList("101", "102"), db.getFBUIDList());
        // Friend 104 was the only tuned friend, so once it is removed the grid has no cells.
        assertEquals(0, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals(0, db.getAllFeeds("'104'", null, null).getCount());
        assertEquals(FacebookServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedFriendUpdateShowsTheFacebookMessage() throws Exception {
        world(WORLD);
        db.insertFBFriend("101", "Alex Archer", null, null);
        // a session that Facebook does not know
        Facebook stale = new Facebook();
        // The server never issued this token, so the friend query is refused with error 190.
        stale.setAccessToken("expired");
        SessionStore.save(stale, app);

        openGrid();

        assertEquals("Sorry, we could not connect to facebook. Please try again later.", alertMessage());
        // A refused update leaves the stored friends as they were: 101 is kept and 102 is not
        // imported.
        assertEquals(Arrays.asList("101"), db.getFBUIDList());
    }

    @Test
    public void gridShowsTunedInFriendsWithUnreadBadgesAndOpensTheirFeeds() throws Exception {
        world(WORLD);
        signInToFacebook();
        db.insertFBFriend("101", "Alex Archer", "http://pics.example/101.png", "http://pics.example/101.png");
        db.insertFBFriend("102", "Cher", "http://pics.example/102.png", "http://pics.example/102.png");
        db.setTunedFriend("101", true);
        db.setTunedFriend("102", true);
        // Gives 101 one unread post, so its cell must show the badge.
        db.insertFBFeed(new JSONObject("""
                {"post_id": "101_1", "message": "hi", "source_id": "101", "created_time": 1, "attachment": {},
                 "likes": {"can_like": false}, "comments": {"count": 0}}"""));

        ActivityController<TunedInActivity> controller = Robolectric.buildActivity(TunedInActivity.class).setup();
        TunedInActivity grid = controller.get();
        waitForProgress();
        GridView cells = (GridView) grid.findViewById(R.id.gridview);
        // Cells are laid out only after the cursor loads, so the test waits until both exist.
        waitFor(() -> cells.getChildCount() == 2);
        View cell = cells.getChildAt(0);
        assertEquals("Alex Archer", ((TextView) cell.findViewById(R.id.friend_name)).getText().toString());
        assertEquals("Cher", ((TextView) cells.getChildAt(1).findViewById(R.id.friend_name)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.badge).getVisibility());
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.emptyGridView).getVisibility());

        // Tapping 101's cell opens that friend's feed rather than all feeds, with the quoted id
        // list as an extra.
        cells.performItemClick(cell, 0, cells.getItemIdAtPosition(0));
        Intent feeds = shadowOf(grid).getNextStartedActivity();
        assertEquals(LatestFeedList.class.getName(), feeds.getComponent().getClassName());
        assertFalse(feeds.getBooleanExtra("show_all_feeds", true));
        assertEquals(Arrays.asList("'101'"), feeds.getStringArrayListExtra("tuned friend list"));

        grid.findViewById(R.id.latestButton).performClick();
        assertTrue(shadowOf(grid).getNextStartedActivity().getBooleanExtra("show_all_feeds", false));
        grid.findViewById(R.id.EditButton).performClick();
        assertEquals(FBFriendList.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        // signing in to Twitter while away gives the grid a new query, which the activity manages (requeries on
        // restart, closes at the end) in place of the one it closed
        controller.pause().stop();
        signInToTwitter("danareed", "secret");
        controller.restart().start().resume();
        // After the Twitter sign-in replaced the grid's query, the activity must manage exactly
        // one cursor, the adapter's current one; a stale or extra cursor would show up here.
        assertEquals(Arrays.asList(((CursorAdapter) cells.getAdapter()).getCursor()), shadowOf(grid).getManagedCursors());
        controller.pause().stop().destroy();
    }
}
