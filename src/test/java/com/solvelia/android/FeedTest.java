/*
 * Drives the feed screens end to end against a SocialServer started from WORLD, after signing in
 * to all three networks through the real screens. storeAlexsFeeds writes one friend's links plus
 * one post, tweet and photo straight into the database, so each test starts from stored feeds
 * rather than a poll. The server then receives the comment, like, reply and retweet actions, and
 * the tests read it back. Each screen is started from the intent the previous one sent, taken with
 * getNextStartedActivity. Background work is awaited with waitFor and waitForProgress.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.ui.MediaPlayerActivity;
import com.ixtebex.ui.WSPInternetImageGallery;
import com.solvelia.android.feedItems.CommentActivity;
import com.solvelia.android.feedItems.FacebookCommentList;
import com.solvelia.android.tunedin.FriendServiceActivity;
import com.solvelia.android.tunedin.LatestFeedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The merged feed, a post's comments and likes, comments and replies, photos, video. */
public class FeedTest extends AppTestCase {

    /**
     * The small picture the photo post attaches. WORLD's pictures also hold a larger variant,
     * which the gallery test expects to be opened.
     */
    private static final String LAKE = "http://photos.example/lake_s.jpg";
    private static final String VIDEO = "http://video.example/clip.mp4";
    /**
     * What SocialServer serves: for each network, the signed-in account, its people, its friends
     * or contacts, and its posts, tweets or photos; plus a table of pictures, each given by width,
     * height and color.
     */
    private static final String WORLD = """
            {"facebook": {"me": "100",
              "people": {"100": {"first_name": "Dana", "last_name": "Reed"}, "101": {"first_name": "Alex", "last_name": "Archer"},
                         "102": {"first_name": "Bea", "last_name": "Brown"}},
              "posts": [{"post_id": "101_1", "source_id": "101", "message": "Back from the lake", "ago": 3600,
                         "comments": [{"fromid": "102", "text": "Looks cold!", "ago": 1800}], "likes": ["102"]},
                        {"post_id": "101_2", "source_id": "101", "message": "In the cave", "ago": 1200}]},
             "twitter": {"apps": {"YOUR_TWITTER_CONSUMER_KEY": "YOUR_TWITTER_CONSUMER_SECRET"}, "account": 500,
              "people": {"500": {"screen_name": "danareed", "name": "Dana Reed", "password": "secret"},
                         "501": {"screen_name": "alexarcher", "name": "Alex Archer"}},
              "friends": [501], "tweets": [{"id": 9001, "user": 501, "text": "Coffee first.", "ago": 600}]},
             "flickr": {"account": "77@N00",
              "people": {"77@N00": {"username": "danareed"}, "78@N00": {"username": "alexsnaps", "realname": "Alex Archer"}},
              "contacts": [{"nsid": "78@N00"}], "photos": [{"id": "4001", "owner": "78@N00", "title": "Pier", "ago": 7200}]},
             "pictures": {"http://photos.example/lake_s.jpg": {"width": 130, "height": 97, "color": "#2266aa"},
                          "http://photos.example/lake_n.jpg": {"width": 480, "height": 360, "color": "#2266aa"},
                          "http://photos.example/cave_s.jpg": {"width": 130, "height": 97, "color": "#663311"}}}
            """;

    /** Alex, tuned in with Twitter and Flickr links, and one post, tweet and photo stored. */
    private void storeAlexsFeeds(String attachment) throws Exception {
        world(WORLD);
        signInToFacebook();
        signInToTwitter("danareed", "secret");
        signInToFlickr();
        // Seconds since the epoch, the unit that created_time and the tweet and photo times take
        // here.
        long now = System.currentTimeMillis() / 1000;
        db.insertFBFriend("101", "Alex Archer", "http://pics.example/101.png", "http://pics.example/101_q.png");
        // Tuning in and linking the Twitter and Flickr ids ties the tweet and the photo to friend
        // 101, so the merged feed finds all three items.
        db.setTunedFriend("101", true);
        db.tuneIntoTwitFriend("101", "501");
        db.tuneIntoFlickrFriend("101", "78@N00");
        db.insertTwitFriend("501", "alexarcher", "Alex Archer");
        db.insertFlickrFriend("78@N00", "alexsnaps", "Alex Archer");
        // The attachment is spliced in as raw text, so callers pass a JSON object string. The post
        // has one like, not the user's own, and one comment.
        db.insertFBFeed(new JSONObject("{\"post_id\": \"101_1\", \"message\": \"Back from the lake\", \"source_id\": 101,"
                + " \"created_time\": " + (now - 3600) + ", \"attachment\": " + attachment + ","
                + " \"likes\": {\"can_like\": true, \"user_likes\": false, \"count\": 1}, \"comments\": {\"count\": 1}}"));
        db.insertTwitFeed("9001", "Coffee first.", now - 600, "501");
        // The Flickr feed's extra JSON carries the thumbnail URL, the full photo URL and the
        // photo's size.
        db.insertFlickrFeed("4001", "Pier", now - 7200, "78@N00",
                "{\"thumbURL\": \"http://farm1.static.flickr.com/1/4001_abc_t.jpg\","
                        + " \"photoURL\": \"http://farm1.static.flickr.com/1/4001_abc.jpg\", \"width\": 500, \"height\": 375}");
    }

    private static final String PHOTO = "{\"description\": \"Sunday at the lake\", \"media\": [{\"type\": \"photo\", \"src\": \""
            + LAKE + "\", \"photo\": {}}]}";

    /** The intent that the grid sends for all friends (showAll) or for the one tapped. */
    private Intent feedsOfAlex(boolean showAll) {
        // Friend, Twitter and Flickr ids are passed already quoted, as getAllFeeds takes them. The
        // name and thumb lists run parallel to the friend list.
        return new Intent(app, LatestFeedList.class).putExtra("show_all_feeds", showAll)
                .putStringArrayListExtra("tuned friend list", new ArrayList<String>(Arrays.asList("'101'")))
                .putStringArrayListExtra("tuned friend name", new ArrayList<String>(Arrays.asList("Alex Archer")))
                .putStringArrayListExtra("tuned friend thumb", new ArrayList<String>(Arrays.asList("http://pics.example/101_q.png")))
                .putStringArrayListExtra("tuned twit list", new ArrayList<String>(Arrays.asList("'501'")))
                .putStringArrayListExtra("tuned flickr list", new ArrayList<String>(Arrays.asList("'78@N00'")));
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter rather than reading the one on screen, so it
        // works for rows that are not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h800dp") // a screen tall enough for the three rows
    public void mergedFeedListsAllThreeNetworksNewestFirstAndMarksThemRead() throws Exception {
        storeAlexsFeeds(PHOTO);
        ActivityController<LatestFeedList> controller = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(true)).setup();
        ListView list = controller.get().getListView();

        // One row for each stored item: the post, the tweet and the photo.
        assertEquals(3, list.getAdapter().getCount());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            rows.add(text(row, R.id.feedTypeTextView) + " " + text(row, R.id.userNameTextView) + ": " + text(row, R.id.statusTextView));
            // Each row's badge is visible while the list is open; the read marking is checked only
            // after pause.
            assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());
        }
        // Rows are newest first: the tweet is 600 seconds old, the post 3600 and the photo 7200.
        assertEquals(Arrays.asList("VIA\nTWITTER Alex Archer: Coffee first.", "VIA\nFACEBOOK Alex Archer: Back from the lake",
                "VIA\nFLICKR Alex Archer: Pier"), rows);
        // Both numbers come from the stored post's counts, one comment and one like.
        assertEquals("1 Comments\t\t1 Likes", text(row(list, 1), R.id.commentButton));
        // the rows on screen show the Facebook photo and the Flickr thumbnail once downloaded
        waitFor(() -> shownPhoto(list, 1) != null && shownPhoto(list, 2) != null);

        // The unread count is checked after pause, which the test expects to have marked all three
        // items read.
        controller.pause();
        // With both flags on, the tweet and the photo are counted along with the post.
        Cursor unread = db.getTunedInFriends(true, true);
        assertEquals(Arrays.asList("0"), column(unread, "unread"));
    }

    /** The photo that the row drawn at this position shows, or null. */
    private static Drawable shownPhoto(ListView list, int position) {
        // getChildAt counts laid-out children, not adapter positions; the two agree only while the
        // list is not scrolled.
        return ((ImageView) list.getChildAt(position).findViewById(R.id.feedPhotoView)).getDrawable();
    }

    @Test
    public void oneFriendsFeedReloadsAfterTheServiceScreen() throws Exception {
        storeAlexsFeeds(PHOTO);
        LatestFeedList feed = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(false)).setup().get();
        // With show_all_feeds false, the screen heads itself with the friend's name taken from the
        // intent.
        assertEquals("Alex Archer", text(feed.findViewById(android.R.id.content), R.id.userNameText));
        assertEquals(3, feed.getListView().getAdapter().getCount());

        feed.findViewById(R.id.serviceButton).performClick();
        Intent services = shadowOf(feed).getNextStartedActivity();
        assertEquals(FriendServiceActivity.class.getName(), services.getComponent().getClassName());
        // The service screen gets the friend's id unquoted, though the feed intent carries it
        // quoted.
        assertEquals("101", services.getStringExtra("fbUID"));
        // The test makes the change the service screen would make, then returns RESULT_OK to the
        // feed, which is expected to reload.
        db.tuneOutFlickrFriend("101", "78@N00");
        shadowOf(feed).receiveResult(services, Activity.RESULT_OK, null);

        // With the Flickr link gone, the photo drops out, leaving the post and the tweet.
        assertEquals(2, feed.getListView().getAdapter().getCount());
        assertEquals(View.GONE, feed.findViewById(R.id.flickrBox).getVisibility());
        feed.findViewById(R.id.serviceButton).performClick();
        // A second tap sends the service screen no Flickr id, so the removed link reaches that
        // intent too.
        assertNull(shadowOf(feed).getNextStartedActivity().getStringExtra("flickrUID"));
    }

    @Test
    public void feedWithNoTunedInFriendOpensEmptyAndComesBack() throws Exception {
        // Only the friend list is given, and it is empty; the other extras are missing altogether.
        Intent none = new Intent(app, LatestFeedList.class).putExtra("show_all_feeds", true)
                .putStringArrayListExtra("tuned friend list", new ArrayList<String>());
        ActivityController<LatestFeedList> controller = Robolectric.buildActivity(LatestFeedList.class, none).setup();

        // A full stop-and-restart cycle checks that coming back with nothing to show leaves an
        // empty list and throws nothing.
        controller.pause().stop().restart().start().resume();

        assertEquals(0, controller.get().getListView().getCount());
    }

    /** The comment list, opened from the post's row as a user taps its comments button. */
    private FacebookCommentList openComments() throws Exception {
        LatestFeedList feed = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(true)).setup().get();
        // Row 1 is the Facebook post; the tweet is newer, so it sits at row 0.
        row(feed.getListView(), 1).findViewById(R.id.commentButton).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(FacebookCommentList.class.getName(), intent.getComponent().getClassName());
        FacebookCommentList comments = Robolectric.buildActivity(FacebookCommentList.class, intent).setup().get();
        // The comments come from the server in the background, and the wait ends once no progress
        // dialog is showing.
        waitForProgress();
        return comments;
    }

    @Test
    public void postShowsCommentsWithNamesAndLikingChangesTheCount() throws Exception {
        storeAlexsFeeds(PHOTO);
        FacebookCommentList comments = openComments();
        ListView list = comments.getListView();
        // the post's header, then its comment
        assertEquals(2, list.getAdapter().getCount());
        View comment = row(list, 1);
        // The commenter's name is looked up from WORLD's people and shown in capitals.
        assertEquals("BEA BROWN", text(comment, R.id.userNameTextView));
        assertEquals("Looks cold!", text(comment, R.id.statusTextView));

        // Liking goes to the server, then updates both the header row and the stored post.
        comments.findViewById(R.id.likeButton).performClick();
        waitForProgress();

        // One like before, plus the user's own, makes 2.
        assertEquals("2 Likes", text(row(list, 0), R.id.likeText));
        // The signed-in user's id, 100 in WORLD, is appended after the existing like.
        assertEquals("[\"102\",\"100\"]", server.world().getJSONObject("facebook").getJSONArray("posts").getJSONObject(0)
                .getJSONArray("likes").toString());
        Cursor stored = db.getAllFeeds("'101'", null, null);
        stored.moveToNext();
        assertEquals(2, stored.getInt(stored.getColumnIndex("num_likes")));
        assertEquals(1, stored.getInt(stored.getColumnIndex("liked")));
        stored.close();

        comments.findViewById(R.id.comment_button).performClick();
        Intent reply = shadowOf(comments).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), reply.getComponent().getClassName());
        // A reply from the comment list is typed as a Facebook comment by the fbUID value of
        // comment_type.
        assertEquals("fbUID", reply.getStringExtra("comment_type"));
    }

    @Test
    public void postWithNoCommentsShowsItsPhotoThenOneHeaderOverItsFirstComments() throws Exception {
        world(WORLD);
        signInToFacebook();
        // as the post's row sends it, for a photo that no screen has downloaded yet
        Intent intent = new Intent(app, FacebookCommentList.class).putExtra("post_id", "101_2").putExtra("poster_id", "101")
                .putExtra("poster_name", "Alex Archer").putExtra("status", "In the cave").putExtra("attach",
                        "{\"description\": \"\", \"media\": [{\"type\": \"photo\", \"src\": \"http://photos.example/cave_s.jpg\", \"photo\": {}}]}");
        // Post 101_2 has no comments or likes in WORLD, so the screen first shows only the post
        // and its photo.
        ActivityController<FacebookCommentList> controller = Robolectric.buildActivity(FacebookCommentList.class, intent).setup();
        waitForProgress();
        ListView list = controller.get().getListView();
        ViewGroup screen = (ViewGroup) list.getParent();
        // The photo is looked up in the whole screen around the list, not in a list row.
        waitFor(() -> ((ImageView) screen.findViewById(R.id.feedPhotoView)).getDrawable() != null);

        // comments come, one from a page whose name Facebook's user query does not give; the list reloads on return
        long now = System.currentTimeMillis() / 1000;
        // The comments are added to the served world directly, each stamped with the current time
        // in seconds.
        server.world().getJSONObject("facebook").getJSONArray("posts").getJSONObject(1).put("comments", new JSONArray()
                .put(new JSONObject().put("fromid", "102").put("text", "Spooky").put("time", now))
                .put(new JSONObject().put("fromid", "900").put("text", "Visit us!").put("time", now)));
        // Pausing and resuming makes the screen fetch again, which brings the new comments in.
        controller.pause().resume();
        waitForProgress();

        // the header shown while there were no comments gives way to the list's own
        assertEquals(View.GONE, screen.getChildAt(0).getVisibility());
        // Three rows: the list's own header, then the two comments.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("BEA BROWN", text(row(list, 1), R.id.userNameTextView));
        // Commenter 900 is not among WORLD's people, so its row shows an empty name.
        assertEquals("", text(row(list, 2), R.id.userNameTextView));
    }

    /** The intent that a Facebook post's comment button sends. */
    private Intent commentOn(String postId) {
        // comment_type fbUID selects a Facebook comment; comment_user and comment_user_name
        // identify the poster.
        return new Intent(app, CommentActivity.class).putExtra("comment_id", postId).putExtra("comment_type", "fbUID")
                .putExtra("comment_user", "101").putExtra("comment_user_name", "Alex Archer");
    }

    private CommentActivity compose(Intent intent, String text) {
        // The text is appended after whatever the screen prefills, such as a reply's @ prefix, and
        // is sent at once; callers wait for the outcome themselves.
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.commentText)).append(text);
        screen.findViewById(R.id.sendButton).performClick();
        return screen;
    }

    @Test
    public void facebookAndFlickrCommentsArePostedAndBlankOnesRefused() throws Exception {
        storeAlexsFeeds(PHOTO);
        Intent onPost = commentOn("101_1");
        // Three spaces count as blank: the screen refuses them with an alert and stays open.
        CommentActivity blank = compose(onPost, "   ");
        assertEquals("Sorry, we cannot post blank comments.", alertMessage());
        assertFalse(blank.isFinishing());

        CommentActivity facebook = compose(onPost, "Brr!");
        // Finishing is the sign that the post went through.
        waitFor(() -> facebook.isFinishing());
        JSONObject post = server.world().getJSONObject("facebook").getJSONArray("posts").getJSONObject(0);
        // Index 1, because the post already has one comment in WORLD. The new comment comes from
        // the signed-in user, 100.
        assertEquals("Brr!", post.getJSONArray("comments").getJSONObject(1).getString("text"));
        assertEquals("100", post.getJSONArray("comments").getJSONObject(1).getString("fromid"));

        // No user name extra is sent for Flickr; the title below uses the username stored by
        // storeAlexsFeeds for this Flickr id, in capitals.
        Intent onPhoto = new Intent(app, CommentActivity.class).putExtra("comment_id", "4001").putExtra("comment_type", "flickrUID")
                .putExtra("comment_user", "78@N00");
        CommentActivity flickr = compose(onPhoto, "Lovely light ");
        assertEquals("COMMENT ON ALEXSNAPS'S PHOTO",
                text(flickr.findViewById(android.R.id.content), R.id.commentTitleTextView));
        waitFor(() -> flickr.isFinishing());
        // The trailing space typed above is trimmed before the comment reaches the server.
        assertEquals("Lovely light", server.world().getJSONObject("flickr").getJSONArray("photos").getJSONObject(0)
                .getJSONArray("comments").getJSONObject(0).getString("text"));
    }

    @Test
    public void failedCommentShowsMessageAndStays() throws Exception {
        storeAlexsFeeds(PHOTO);
        // 101_9 is not among WORLD's posts, and the test expects the comment to fail.
        CommentActivity screen = compose(commentOn("101_9"), "Hello?");
        // The wait is for the alert, because a failed post leaves the screen open.
        waitFor(() -> alertMessage() != null);

        assertEquals("Sorry, we could not post your comment.", alertMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void twitterReplyKeepsItsPrefixCountsDownAndRetweetPosts() throws Exception {
        storeAlexsFeeds(PHOTO);
        // Alex's post is one that cannot be liked, and its row is reused for the tweet
        db.insertFBFeed(new JSONObject("{\"post_id\": \"101_1\", \"message\": \"Back from the lake\", \"source_id\": 101, \"created_time\": "
                + (System.currentTimeMillis() / 1000 - 3600) + ", \"attachment\": {}, \"likes\": {\"can_like\": false}, \"comments\": {\"count\": 0}}"));
        LatestFeedList feed = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(true)).setup().get();
        // The post's row is built first and passed as convertView for position 0, so this checks
        // that a tweet row reusing a post row still shows its comment button.
        View tweet = feed.getListView().getAdapter().getView(0, row(feed.getListView(), 1), feed.getListView());
        assertEquals(View.VISIBLE, tweet.findViewById(R.id.commentButton).getVisibility());
        tweet.findViewById(R.id.commentButton).performClick();
        CommentActivity reply = Robolectric.buildActivity(CommentActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        EditText field = (EditText) reply.findViewById(R.id.commentText);
        // A reply is prefilled with @, the tweeter's screen name and a space: 12 characters.
        assertEquals("@alexarcher ", field.getText().toString());
        // The counter shows what is left of 140 characters: 140 - 12 = 128.
        assertEquals("128", text(reply.findViewById(android.R.id.content), R.id.characterNumText));

        // Deleting the first three characters is expected to be undone, so the prefix stays whole.
        field.getText().replace(0, 3, "");
        field.getText().append("see you there");
        assertEquals("@alexarcher see you there", field.getText().toString());
        // The 12-character prefix plus the 13 of "see you there" make 25, and 140 - 25 = 115.
        assertEquals("115", text(reply.findViewById(android.R.id.content), R.id.characterNumText));
        reply.findViewById(R.id.sendButton).performClick();
        waitFor(() -> reply.isFinishing());

        // Row 0 is the tweet. Its retweet button opens the same compose screen, prefilled with RT,
        // the screen name and the tweet's text.
        row(feed.getListView(), 0).findViewById(R.id.retweetButton).performClick();
        CommentActivity retweet = Robolectric.buildActivity(CommentActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        assertEquals("RT @alexarcher: Coffee first.", ((EditText) retweet.findViewById(R.id.commentText)).getText().toString());
        retweet.findViewById(R.id.sendButton).performClick();
        waitFor(() -> retweet.isFinishing());

        JSONObject tweets = new JSONObject().put("t", server.world().getJSONObject("twitter").getJSONArray("tweets"));
        // Index 0 is the tweet from WORLD; the reply and the retweet follow in the order they were
        // sent.
        JSONObject posted = tweets.getJSONArray("t").getJSONObject(1);
        assertEquals("@alexarcher see you there", posted.getString("text"));
        assertEquals(9001, posted.getLong("in_reply_to_status_id"));
        // The retweet is recorded with the id of the tweet it repeats.
        assertEquals(9001, tweets.getJSONArray("t").getJSONObject(2).getLong("retweeted_status"));
    }

    @Test
    public void photoOpensFullSizeAndIsCachedInTheDatabase() throws Exception {
        storeAlexsFeeds(PHOTO);
        LatestFeedList feed = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(true)).setup().get();
        // The attachment is a photo, so tapping it opens the gallery rather than a player.
        row(feed.getListView(), 1).findViewById(R.id.feedPhotoView).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(WSPInternetImageGallery.class.getName(), intent.getComponent().getClassName());

        WSPInternetImageGallery gallery = Robolectric.buildActivity(WSPInternetImageGallery.class, intent).setup().get();
        ImageSwitcher switcher = (ImageSwitcher) gallery.findViewById(R.id.switcher);
        // Robolectric's ViewAnimator keeps its own shown index, so the view that the image went to is looked up
        waitFor(() -> shownImage(switcher) != null);

        // The tag holds the URL shown: the larger picture from WORLD, 480 pixels wide, not the
        // 130-wide one the row showed.
        assertEquals("http://photos.example/lake_n.jpg", switcher.getTag());
        assertEquals(480, shownImage(switcher).getIntrinsicWidth());
        assertNotNull(db.getImage("http://photos.example/lake_n.jpg"));
        // A single photo hides the thumbnail strip.
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery).getVisibility());
    }

    private static Drawable shownImage(ImageSwitcher switcher) {
        // Returns the first child that has a drawable; child order decides, not which child is
        // shown.
        for (int i = 0; i < switcher.getChildCount(); i++) {
            if (((ImageView) switcher.getChildAt(i)).getDrawable() != null) {
                return ((ImageView) switcher.getChildAt(i)).getDrawable();
            }
        }
        return null;
    }

    @Test
    public void severalPhotosOpenInTheGallery() throws Exception {
        world(WORLD);
        // gallery_type 0 with a list of photos shows the strip, with one entry per URL.
        Intent intent = new Intent(app, WSPInternetImageGallery.class).putExtra("gallery_type", 0)
                .putStringArrayListExtra("photoList", new ArrayList<String>(Arrays.asList(LAKE, "http://photos.example/cave_s.jpg")));
        WSPInternetImageGallery gallery = Robolectric.buildActivity(WSPInternetImageGallery.class, intent).setup().get();
        android.widget.Gallery strip = (android.widget.Gallery) gallery.findViewById(R.id.gallery);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getAdapter().getCount());

        // Asking the strip's adapter for the second view starts that thumbnail's download, which
        // ends in the database cache.
        strip.getAdapter().getView(1, null, strip);
        waitFor(() -> db.getImage("http://photos.example/cave_s.jpg") != null);

        // a web listing (type other than 0) shows the selected photo as it is; an empty list opens empty
        intent.putExtra("gallery_type", 2);
        // The same intent object is reused, so its photo list still holds both URLs.
        gallery = Robolectric.buildActivity(WSPInternetImageGallery.class, intent).setup().get();
        ((android.widget.Gallery) gallery.findViewById(R.id.gallery)).setSelection(1);
        ImageSwitcher switcher = (ImageSwitcher) gallery.findViewById(R.id.switcher);
        waitFor(() -> shownImage(switcher) != null);
        // The tag is the URL exactly as listed.
        assertEquals("http://photos.example/cave_s.jpg", switcher.getTag());
        intent.putStringArrayListExtra("photoList", new ArrayList<String>());
        // Nothing is asserted: the screen only has to set up without throwing on an empty list.
        Robolectric.buildActivity(WSPInternetImageGallery.class, intent).setup();
    }

    @Test
    public void videoPlaysInThePlayerAndYouTubeOpensTheBrowser() throws Exception {
        storeAlexsFeeds("{\"description\": \"\", \"media\": [{\"type\": \"video\", \"src\": \"" + LAKE + "\","
                + " \"video\": {\"source_url\": \"" + VIDEO + "\", \"display_url\": \"" + VIDEO + "\"}}]}");
        LatestFeedList feed = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(true)).setup().get();
        waitFor(() -> shownPhoto(feed.getListView(), 1) != null);
        row(feed.getListView(), 1).findViewById(R.id.feedPhotoView).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VIDEO, intent.getStringExtra("video_path"));

        // Registering media info for VIDEO lets the MediaPlayer shadow accept it as a data source.
        // The arguments give a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The create listener collects the shadow of every MediaPlayer made, so the test can see
        // the one that surfaceCreated builds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
        // the device creates the surface
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // STARTED is reached only after prepareAsync completes and onPrepared calls start; exactly
        // one player must have been made.
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        String youTube = "http://www.youtube.com/v/abc";
        // Storing the same ids again updates the rows in place, replacing the post's attachment
        // with a YouTube video.
        storeAlexsFeeds("{\"description\": \"\", \"media\": [{\"type\": \"video\", \"src\": \"" + LAKE + "\","
                + " \"video\": {\"source_url\": \"" + youTube + "\", \"display_url\": \"http://www.youtube.com/watch?v=abc\"}}]}");
        LatestFeedList tube = Robolectric.buildActivity(LatestFeedList.class, feedsOfAlex(true)).setup().get();
        row(tube.getListView(), 1).findViewById(R.id.feedPhotoView).performClick();
        // A YouTube source is not played in the app: the intent is an implicit VIEW of the display
        // URL.
        Intent browse = shadowOf(tube).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.youtube.com/watch?v=abc", browse.getDataString());
        // A null component leaves the system to pick the app that handles the URL.
        assertTrue(browse.getComponent() == null);
    }
}
