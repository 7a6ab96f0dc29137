/*
 * Drives the Facebook, Twitter and Flickr polling services one poll at a time against a world of
 * posts, tweets and photos served over HTTP. After each poll the tests check what it stored in the
 * database, what it saved in preferences, which requests it sent and which notification it posted.
 * Each test loads the world, signs in, tunes in friend 101 and only then polls, because a poll
 * with nobody tuned in only posts the "No tuned in friends" notice. A poll counts as finished when
 * the ticker text of its notification changes: id 0 for Facebook, 1 for Twitter and 2 for Flickr.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.solvelia.android.services.FacebookServices;
import com.solvelia.android.services.FlickrServices;
import com.solvelia.android.services.TwitterServices;
import com.solvelia.android.tunedin.LatestFeedList;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The three pollers. */
public class ServicesTest extends AppTestCase {

    /**
     * World shared by these tests. Each "ago" value is seconds before the load and becomes an
     * absolute "time" then, so post 101_1 is an hour old when polled. Post 101_4 is newer than all
     * the others but written by actor 102 on 101's wall, which the Facebook poll must leave out.
     * Photo 4003 is thirty days old, outside the week the Flickr poll keeps.
     */
    private static final String WORLD = """
            {"facebook": {"me": "100", "people": {"100": {"first_name": "Dana", "last_name": "Reed"}},
              "posts": [{"post_id": "101_1", "source_id": "101", "message": "Back from the lake", "ago": 3600},
                        {"post_id": "101_2", "source_id": "101", "message": "Hidden from the wall", "ago": 7200, "hidden": true},
                        {"post_id": "101_3", "source_id": "101", "message": "Two days ago", "ago": 172800},
                        {"post_id": "101_4", "source_id": "101", "actor_id": "102", "message": "Written by Bea", "ago": 60}]},
             "twitter": {"apps": {"YOUR_TWITTER_CONSUMER_KEY": "YOUR_TWITTER_CONSUMER_SECRET"}, "account": 500,
              "people": {"500": {"screen_name": "danareed", "name": "Dana Reed", "password": "secret"},
                         "501": {"screen_name": "alexarcher", "name": "Alex Archer"}},
              "friends": [501]},
             "flickr": {"account": "77@N00",
              "people": {"77@N00": {"username": "danareed"}, "78@N00": {"username": "alexsnaps"}, "79@N00": {"username": "chrisc"}},
              "contacts": [{"nsid": "78@N00", "friend": true}, {"nsid": "79@N00", "friend": true}],
              "photos": [{"id": "4001", "owner": "78@N00", "title": "Pier", "ago": 3600, "width": 500, "height": 375},
                         {"id": "4002", "owner": "79@N00", "title": "Red door", "ago": 7200},
                         {"id": "4003", "owner": "78@N00", "title": "Last month", "ago": 2592000}]}}
            """;

    /**
     * Stores friend 101 with no picture URLs and marks it tuned, so a Facebook poll has one friend
     * to fetch; the Twitter and Flickr tests link their accounts to this same friend.
     */
    private void tuneInAlex() {
        db.insertFBFriend("101", "Alex Archer", null, null);
        db.setTunedFriend("101", true);
    }

    /** Runs one poll: the service's first run is at once; the service is stopped after it. */
    private <T extends Service> void poll(Class<T> service, Callable condition) throws Exception {
        // Flags 0 and start id 1 make onStartCommand run once, as on a first start. The finally
        // block destroys the service even when waitFor fails, so its timer does not run on into
        // the next test.
        ServiceController<T> controller = Robolectric.buildService(service).create().startCommand(0, 1);
        try {
            waitFor(() -> condition.done());
        } finally {
            controller.destroy();
        }
    }

    /**
     * A condition that may throw checked exceptions; waitFor calls done() until it returns true.
     */
    private interface Callable {
        boolean done() throws Exception;
    }

    /**
     * Reads the notification last posted under this id from Robolectric's shadow manager; it is
     * null while none is posted, which says treats as not yet done.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static boolean says(Notification notification, String text) {
        // String.valueOf keeps a null ticker from throwing: it becomes "null" and simply does not
        // match.
        return notification != null && text.equals(String.valueOf(notification.tickerText));
    }

    private void assertOpensTheFeed(Notification notification) {
        // The saved intent is the one the notification's PendingIntent starts when tapped: the
        // feed list for the quoted id list of tuned friends, here only '101'.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LatestFeedList.class.getName(), open.getComponent().getClassName());
        assertEquals(Arrays.asList("'101'"), open.getStringArrayListExtra("tuned friend list"));
    }

    /** A poll while no friend is tuned in: its notice is the first, as after the sign-in. */
    private void noticeWithNoFriendTunedIn() throws Exception {
        // Every caller runs this before tuneInAlex, so this poll finds no tuned friend and stores
        // nothing.
        poll(FacebookServices.class, () -> says(notification(0), "No tuned in friends"));
    }

    @Test
    public void facebookPollerStoresTheFriendsOwnPostsAndKeepsTheNewestTime() throws Exception {
        world(WORLD);
        signInToFacebook();
        noticeWithNoFriendTunedIn();
        tuneInAlex();

        poll(FacebookServices.class, () -> says(notification(0), "Finish updating Facebook"));

        // The three stored statuses are 101's own posts. The hidden post 101_2 is kept, while
        // 101_4 is dropped because its actor 102 differs from its source 101.
        assertEquals(Arrays.asList("Back from the lake", "Hidden from the wall", "Two days ago"),
                column(db.getAllFeeds("'101'", null, null), "status"));
        // The mark must equal the time of 101_1 (ago 3600), the newest stored post, and not that
        // of 101_4 (ago 60), which is newer but never stored.
        long newest = server.world().getJSONObject("facebook").getJSONArray("posts").getJSONObject(0).getLong("time");
        assertEquals(newest, app.getSharedPreferences("facebookPrefs", Context.MODE_PRIVATE).getLong("lastUpdate", 0));
        assertOpensTheFeed(notification(0));
    }

    @Test
    public void facebookPollerPagesUntilTheCutOffAndThenAsksOnlyForNewerPosts() throws Exception {
        JSONObject world = world(WORLD);
        JSONArray posts = world.getJSONObject("facebook").getJSONArray("posts");
        // Posts added after the load carry an absolute "time", since "ago" is turned into "time"
        // only while a world is loaded.
        posts.put(new JSONObject()
                .put("post_id", "101_6").put("source_id", "101").put("message", "Ten days ago").put("time", now() - 864000));
        // Posts p0 to p197 lie three days plus i minutes back. With 101_1 and 101_3 that makes 200
        // visible posts within the week, while the ten-day-old 101_6 lies beyond it.
        for (int i = 0; i < 198; i++) {
            posts.put(new JSONObject().put("post_id", "101_p" + i).put("source_id", "101").put("message", "p" + i)
                    .put("time", now() - 259200 - i * 60));
        }
        signInToFacebook();
        tuneInAlex();
        poll(FacebookServices.class, () -> says(notification(0), "Finish updating Facebook"));
        List<String> stream = streamQueries();
        // visible: a full page newer than a week, then older than its oldest, which is not full;
        // hidden: newer than a week, which is not full
        assertEquals(3, stream.size());
        assertTrue(stream.get(1), stream.get(1).contains("is_hidden=0 AND created_time < "));
        assertTrue(stream.get(2), stream.get(2).contains("is_hidden=1 AND created_time > "));

        // The mark left by the first poll is the time of 101_1, the newest visible post; the next
        // poll must ask only for posts after it.
        long lastUpdate = app.getSharedPreferences("facebookPrefs", Context.MODE_PRIVATE).getLong("lastUpdate", 0);
        world.getJSONObject("facebook").getJSONArray("posts").put(new JSONObject()
                .put("post_id", "101_5").put("source_id", "101").put("message", "Just now").put("time", lastUpdate + 30));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        poll(FacebookServices.class, () -> says(notification(0), "Finish updating Facebook"));

        // Index 3 is the first stream query of the second poll, because the request log still
        // holds the first poll's three.
        assertTrue(streamQueries().get(3).contains("is_hidden=0 AND created_time > " + lastUpdate));
        // Example: if the first mark is T, the post added at T + 30 is the only newer one, so the
        // mark moves to T + 30 and that post is listed first.
        assertEquals(lastUpdate + 30, app.getSharedPreferences("facebookPrefs", Context.MODE_PRIVATE).getLong("lastUpdate", 0));
        assertEquals("Just now", column(db.getAllFeeds("'101'", null, null), "status").get(0));
    }

    @Test
    public void facebookPollerReportsARefusalAndStoresNoMark() throws Exception {
        world(WORLD);
        tuneInAlex();

        // not signed in: Facebook answers with an error object
        poll(FacebookServices.class, () -> says(notification(0), "Failed to update Facebook"));

        // A failed poll must write no mark, so reading lastUpdate with default 0 gives 0; a stored
        // mark would make the next poll skip older posts.
        assertEquals(0, app.getSharedPreferences("facebookPrefs", Context.MODE_PRIVATE).getLong("lastUpdate", 0));
    }

    @Test
    public void aPollerStartedTwiceRunsNoMoreOnceStopped() throws Exception {
        world(WORLD);
        // with a linked friend, each first start's task would go on running
        tuneInAlex();
        // Linking Flickr account 78@N00 to friend 101 gives the Flickr poller work as well.
        db.tuneIntoFlickrFriend("101", "78@N00");
        // Threads alive before the test are recorded so that timers left by other code are not
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (Class<? extends Service> service : Arrays.asList(FacebookServices.class, TwitterServices.class, FlickrServices.class)) {
            // Each service in turn gets two starts (ids 1 and 2) and then destroy; the test fails
            // if a timer thread from either start outlives the destroy.
            Robolectric.buildService(service).create().startCommand(0, 1).startCommand(0, 2).destroy();
        }
        // java.util.Timer names its threads "Timer-" plus a number; the wait ends once every such
        // thread that is new since the snapshot has ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)));
    }

    private static long now() {
        // Seconds since the epoch, the unit of the world's times and of the lastUpdate mark.
        return System.currentTimeMillis() / 1000;
    }

    private List<String> streamQueries() throws Exception {
        // The logged parameters are decoded once, but the app encodes the FQL query before the
        // client encodes it again, so one more decode is needed to read it. A lone % not followed
        // by two hex digits is first turned into %25, since URLDecoder throws on it.
        return server.requests().stream().map(r -> URLDecoder.decode(r.replaceAll("%(?![0-9A-Fa-f]{2})", "%25")))
                .filter(r -> r.contains("FROM stream")).toList();
    }

    @Test
    public void twitterPollerFetchesFullPagesThenOnlyNewerTweets() throws Exception {
        JSONObject world = world(WORLD);
        JSONArray tweets = new JSONArray();
        // Tweets 1 to 150 from user 501, each a minute older than the next: tweet 150 is 60
        // seconds old and tweet 1 is 9000.
        for (int i = 1; i <= 150; i++) {
            tweets.put(new JSONObject().put("id", i).put("user", 501).put("text", "tweet " + i).put("ago", (151 - i) * 60));
        }
        world.getJSONObject("twitter").put("tweets", tweets);
        // Reloading the world from its text is needed because the tweets were added after the
        // first load, and only a load turns "ago" into "time".
        world(world.toString());
        signInToTwitter("danareed", "secret");
        noticeWithNoFriendTunedIn();
        tuneInAlex();
        db.tuneIntoTwitFriend("101", "501");

        poll(TwitterServices.class, () -> says(notification(1), "Finish updating Twitter"));
        // The first poll must bring in every one of 501's tweets, the oldest included.
        assertEquals(150, db.getAllFeeds("", "'501'", null).getCount());

        // Tweet 151 goes into the live world with an absolute time, so no reload is needed and
        // tweets 1 to 150 keep their ids.
        server.world().getJSONObject("twitter").getJSONArray("tweets").put(new JSONObject()
                .put("id", 151).put("user", 501).put("text", "tweet 151").put("time", now()));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        poll(TwitterServices.class, () -> says(notification(1), "Finish updating Twitter"));

        assertEquals(151, db.getAllFeeds("", "'501'", null).getCount());
        // The last request must carry since_id=150, the highest id stored, so the second poll asks
        // only for tweet 151.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("since_id=150"));
        assertOpensTheFeed(notification(1));
    }

    @Test
    public void flickrPollerStoresTheWeeksPhotosWithThumbAndFullSizes() throws Exception {
        world(WORLD);
        signInToFlickr();
        noticeWithNoFriendTunedIn();
        tuneInAlex();
        db.tuneIntoFlickrFriend("101", "78@N00");

        poll(FlickrServices.class, () -> says(notification(2), "Finish updating Flickr"));

        // Photos of both 78@N00 and 79@N00 are stored although only 78@N00 is linked, while 4003,
        // thirty days old, is not.
        Cursor photos = db.getAllFeeds("", null, "'78@N00','79@N00'");
        assertEquals(Arrays.asList("4001", "4002"), column(photos, "feedID"));
        // The attachment of 4001 holds its _t thumbnail URL, its URL without a size suffix and the
        // size its feed item gave: 500 x 375 scaled to a longest side of 240 is 240 x 180. Secret
        // "abc" is what the server uses when a photo has none.
        JSONObject attachment = new JSONObject(column(db.getAllFeeds("", null, "'78@N00'"), "attachments").get(0));
        assertEquals("http://farm1.static.flickr.com/1/4001_abc_t.jpg", attachment.getString("thumbURL"));
        assertEquals("http://farm1.static.flickr.com/1/4001_abc.jpg", attachment.getString("photoURL"));
        assertEquals(240, attachment.getInt("width"));
        assertEquals(180, attachment.getInt("height"));
        assertOpensTheFeed(notification(2));
    }
}
