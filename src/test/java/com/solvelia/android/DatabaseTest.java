/*
 * Exercises SolveliaDatabaseHelper directly, on the fresh database AppTestCase gives each test,
 * with no server involved. post builds a Facebook post JSON in the shape the tests pass to
 * insertFBFeed. The tests cover the unread counts behind the grid, the quoted id lists and
 * ordering of getAllFeeds, and insert-then-update of feeds. They also cover friend deletion taking
 * feeds along, and the two time units that cleanUp compares.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of SolveliaDatabaseHelper that the screens and pollers rest on. */
public class DatabaseTest extends AppTestCase {

    private static long now() {
        // Seconds: the unit the tests store as created_time. Image timestamps below are in
        // milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject post(String id, String source, String message, long time, boolean canLike, int likes)
            throws Exception {
        return new JSONObject().put("post_id", id).put("source_id", source).put("message", message).put("created_time", time)
                .put("attachment", new JSONObject())
                .put("likes", new JSONObject().put("can_like", canLike).put("user_likes", true).put("count", likes))
                .put("comments", new JSONObject().put("count", 2));
    }

    @Test
    public void tunedInFriendsCountUnreadFeedsOfTheServicesSignedIn() throws Exception {
        db.insertFBFriend("101", "Alex Archer", null, null);
        db.insertFBFriend("102", "Bea Brown", null, null);
        db.insertFBFriend("103", "Chris Cole", null, null);
        db.setTunedFriend("101", true);
        Thread.sleep(5);
        // The id is passed already quoted here, unlike 101 above, and both still come back tuned
        // in below.
        db.setTunedFriend("'102'", true);
        db.tuneIntoTwitFriend("101", "501");
        db.tuneIntoFlickrFriend("101", "78@N00");
        db.insertFBFeed(post("101_1", "101", "one", now(), false, 0));
        db.insertFBFeed(post("101_2", "101", "two", now(), false, 0));
        db.insertFBFeed(post("101_3", "101", "read", now(), false, 0));
        db.insertFBFeed(post("103_1", "103", "not tuned in", now(), false, 0));
        db.insertTwitFeed("9001", "tweet", now(), "501");
        db.insertFlickrFeed("4001", "photo", now(), "78@N00", "{}");
        Cursor read = db.getAllFeeds("'101'", null, null);
        read.moveToLast();
        // Marks the last of 101's rows as read; any one of the three posts gives the same counts.
        db.setReadFeedList(new ArrayList<Integer>(Arrays.asList(read.getInt(read.getColumnIndex("_id")))));
        read.close();

        // Friend 103 has a post but was never tuned in, so only 101 and 102 are listed; 102 has no
        // feeds at all.
        assertEquals(Arrays.asList("101", "102"), column(db.getTunedInFriends(false, false), "_id"));
        // For 101: three posts minus the one read leaves 2. Each flag then adds one of the linked
        // Twitter and Flickr items, giving 3 and then 4.
        assertEquals(Arrays.asList("2", "0"), column(db.getTunedInFriends(false, false), "unread"));
        assertEquals(Arrays.asList("3", "0"), column(db.getTunedInFriends(true, false), "unread"));
        assertEquals(Arrays.asList("4", "0"), column(db.getTunedInFriends(true, true), "unread"));
    }

    @Test
    public void allFeedsTakeTheQuotedIdListsAndComeNewestFirst() throws Exception {
        db.insertFBFeed(post("101_1", "101", "Alex", now() - 300, false, 0));
        db.insertFBFeed(post("102_1", "102", "Bea", now() - 100, false, 0));
        db.insertFBFeed(post("103_1", "103", "Chris", now(), false, 0));
        db.insertTwitFeed("9001", "tweet", now() - 200, "501");
        // The owner id contains an apostrophe, which the Flickr list below passes as 'O''Neil',
        // with the quote doubled as SQL escapes it.
        db.insertFlickrFeed("4001", "O'Neil's photo", now() - 50, "O'Neil", "{}");

        // as LatestFeedList passes them: the list's toString, and the ids joined with commas
        assertEquals(Arrays.asList("O'Neil's photo", "Bea", "tweet", "Alex"),
                column(db.getAllFeeds("['101', '102']", "'501','502'", "'O''Neil'"), "status"));
        // Null Twitter and Flickr lists leave out the tweet and the photo, while the Facebook list
        // still selects 101 and 102 out of the three posts.
        assertEquals(Arrays.asList("Bea", "Alex"), column(db.getAllFeeds("['101', '102']", null, null), "status"));
    }

    @Test
    public void feedsAreInsertedOnceAndUpdatedAfter() throws Exception {
        assertTrue(db.insertFBFeed(post("101_1", "101", "first", 100, true, 3)));
        // A second insert with the same post_id returns false but still replaces the stored
        // message.
        assertFalse(db.insertFBFeed(post("101_1", "101", "edited", 100, false, 0)));
        Cursor stored = db.getAllFeeds("'101'", null, null);
        assertEquals(1, stored.getCount());
        stored.moveToNext();
        assertEquals("edited", stored.getString(stored.getColumnIndex("status")));
        // a post that can no longer be liked keeps its like count and state
        assertEquals(3, stored.getInt(stored.getColumnIndex("num_likes")));
        assertEquals(1, stored.getInt(stored.getColumnIndex("liked")));
        stored.close();

        assertTrue(db.insertTwitFeed("9001", "tweet", 100, "501"));
        assertFalse(db.insertTwitFeed("9001", "tweet again", 100, "501"));
        // An empty Facebook list and a null Flickr list select only the tweet.
        assertEquals(Arrays.asList("tweet again"), column(db.getAllFeeds("", "'501'", null), "status"));
    }

    @Test
    public void deletedFriendsTakeTheirFeedsAlong() throws Exception {
        db.insertFBFriend("101", "Alex Archer", null, null);
        db.insertFBFriend("102", "Bea Brown", null, null);
        db.insertFBFeed(post("101_1", "101", "Alex", now(), false, 0));
        db.insertFBFeed(post("102_1", "102", "Bea", now(), false, 0));

        // The query below still names both ids, so only the deletion can explain 101's post being
        // gone.
        db.deleteFBFriends(new ArrayList<String>(Arrays.asList("101")));

        assertEquals(Arrays.asList("102"), db.getFBUIDList());
        assertEquals(Arrays.asList("Bea"), column(db.getAllFeeds("'101','102'", null, null), "status"));
    }

    @Test
    public void cleanUpDropsFeedsAndImagesOlderThanTwoWeeksEachInItsUnit() throws Exception {
        long day = 86400;
        db.insertFlickrFeed("old", "fifteen days", now() - 15 * day, "78@N00", "{}");
        db.insertFlickrFeed("recent", "thirteen days", now() - 13 * day, "78@N00", "{}");
        db.insertNewImage("http://pics.example/old.png", new byte[] { 1 });
        db.insertNewImage("http://pics.example/recent.png", new byte[] { 2 });
        // lastAccessed is written in milliseconds, hence the * 1000, while the feeds above use
        // seconds. A cutoff in the wrong unit would keep both images or drop both.
        db.getWritableDatabase().execSQL("UPDATE imageCache SET lastAccessed = ? WHERE _id = ?",
                new Object[] { (now() - 15 * day) * 1000, "http://pics.example/old.png" });
        db.getWritableDatabase().execSQL("UPDATE imageCache SET lastAccessed = ? WHERE _id = ?",
                new Object[] { (now() - 13 * day) * 1000, "http://pics.example/recent.png" });

        db.cleanUp();

        // Fifteen days is past the two-week cutoff and thirteen is within it, for feeds and images
        // alike.
        assertEquals(Arrays.asList("recent"), column(db.getAllFeeds("", null, "'78@N00'"), "feedID"));
        assertNull(db.getImage("http://pics.example/old.png"));
        assertNotNull(db.getImage("http://pics.example/recent.png"));
    }
}
