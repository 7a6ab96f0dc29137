/*
 * Robolectric tests for the friend screens. The Facebook picker ticks friends as tuned in and
 * posts one wall notice, and leaving it back-fills a week of posts. The service screen links a
 * Facebook friend to Twitter and Flickr accounts, and the Twitter and Flickr pickers store the
 * chosen link. Each test loads the WORLD fixture through world(...) and seeds the database with
 * addFriends or direct db calls. It then clicks views and checks database rows, the server's world
 * JSON, notifications or started intents. Background work is awaited with waitFor, waitForProgress
 * or short sleeps before the checks.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtebex.ui.WSPWebBrowser;
import com.solvelia.android.services.FacebookServices;
import com.solvelia.android.services.FlickrServices;
import com.solvelia.android.services.TwitterServices;
import com.solvelia.android.setting.TwitterLoginActivity;
import com.solvelia.android.tunedin.FBFriendList;
import com.solvelia.android.tunedin.FlickrFriendList;
import com.solvelia.android.tunedin.FriendServiceActivity;
import com.solvelia.android.tunedin.SeparatedListAdapter;
import com.solvelia.android.tunedin.TwitFriendList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Picking the friends, and linking them to Twitter and Flickr accounts. */
public class PickTest extends AppTestCase {

    /**
     * The "ago" values are seconds, so 3600 is one hour and 777600 is 9 × 86400, nine days, which
     * puts one of friend 101's posts outside a one-week back-fill. The Twitter and Flickr people
     * include the signed-in accounts themselves (500, 77@N00), which the expected picker lists
     * leave out. The accented names show up under the "#" section.
     */
    private static final String WORLD = """
            {"facebook": {"me": "100", "people": {"100": {"first_name": "Dana", "last_name": "Reed"}},
              "posts": [{"post_id": "101_1", "source_id": "101", "message": "Back from the lake", "ago": 3600},
                        {"post_id": "101_2", "source_id": "101", "message": "Nine days ago", "ago": 777600},
                        {"post_id": "103_1", "source_id": "103", "message": "Hello from Bea", "ago": 600}]},
             "twitter": {"apps": {"YOUR_TWITTER_CONSUMER_KEY": "YOUR_TWITTER_CONSUMER_SECRET"}, "account": 500,
              "people": {"500": {"screen_name": "danareed", "name": "Dana Reed", "password": "secret"},
                         "501": {"screen_name": "alexarcher", "name": "Alex Archer"},
                         "502": {"screen_name": "beabrown", "name": "Bea Brown"}, "503": {"screen_name": "oli", "name": "Ólafur Arnalds"}},
              "friends": [501, 502, 503]},
             "flickr": {"account": "77@N00",
              "people": {"77@N00": {"username": "danareed", "realname": "Dana Reed"},
                         "78@N00": {"username": "alexsnaps", "realname": "Alex Archer"},
                         "79@N00": {"username": "chrisc", "realname": "Chris Cole"}, "80@N00": {"username": "oyvind", "realname": "Øyvind Berg"}},
              "contacts": [{"nsid": "78@N00"}, {"nsid": "79@N00"}, {"nsid": "80@N00"}]}}
            """;

    /** The texts of the list's rows as a user sees them: headers, then each row's name. */
    private static List<String> rows(ListView list, int nameId) {
        // Header rows have no view with nameId, so findViewById returns null and the item's
        // toString ("A", "#") is used instead. Each row's view is built fresh with a null
        // convertView.
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = (TextView) adapter.getView(i, null, list).findViewById(nameId);
            texts.add(row != null ? row.getText().toString() : adapter.getItem(i).toString());
        }
        return texts;
    }

    /**
     * Four Facebook friends with null extra fields. They fill sections A (Alex, Ann), B (Bea) and,
     * judging by the expected lists, "#" for Émile.
     */
    private void addFriends() {
        db.insertFBFriend("101", "Alex Archer", null, null);
        db.insertFBFriend("102", "Ann Ames", null, null);
        db.insertFBFriend("103", "Bea Brown", null, null);
        db.insertFBFriend("104", "Émile Roy", null, null);
    }

    @Test
    public void pickingFriendsWritesTunedInAndPostsTheNoticeOnce() throws Exception {
        world(WORLD);
        signInToFacebook();
        addFriends();
        FBFriendList picker = Robolectric.buildActivity(FBFriendList.class).setup().get();
        ListView list = picker.getListView();
        assertTrue(list.getAdapter() instanceof SeparatedListAdapter);
        // With this layout, position 1 is Alex (101) and position 4 is Bea (103), the two rows
        // ticked next.
        assertEquals(Arrays.asList("A", "Alex Archer", "Ann Ames", "B", "Bea Brown", "#", "Émile Roy"), rows(list, R.id.checkTextBox));

        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).performClick();
        ((CheckBox) list.getAdapter().getView(4, null, list).findViewById(R.id.checkBox)).performClick();
        // Waits until the notice appears on the fake wall. The extra sleep gives a second post
        // time to arrive, so the length check below would catch a duplicate.
        waitFor(() -> server.world().getJSONObject("facebook").has("wall"));
        Thread.sleep(200);

        assertEquals(Arrays.asList("101", "103"), column(db.getTunedInFBFriend(), "_id"));
        JSONArray wall = server.world().getJSONObject("facebook").optJSONArray("wall");
        assertEquals(1, wall.length());
        // The name part comes from first_name of the signed-in person "100" in the fixture.
        assertEquals("Dana has decided to ignore all but a select group of friends on Tune Out.",
                wall.getJSONObject(0).getString("name"));

        EditText search = (EditText) picker.findViewById(R.id.searchText);
        // The lowercase query still matches "Bea Brown", and the section headers drop out of the
        // filtered list.
        search.setText("bea");
        assertEquals(Arrays.asList("Bea Brown"), rows(list, R.id.checkTextBox));
    }

    @Test
    public void noticeIsNotPostedWhenTurnedOffOrAlreadyPostedToday() throws Exception {
        world(WORLD);
        signInToFacebook();
        addFriends();
        Context context = app;
        // With the notification preference off, ticking position 1 (Alex, 101) must post nothing.
        context.getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE).edit().putBoolean("notification", false).commit();
        FBFriendList off = Robolectric.buildActivity(FBFriendList.class).setup().get();
        ((CheckBox) off.getListView().getAdapter().getView(1, null, off.getListView()).findViewById(R.id.checkBox)).performClick();

        // The preference is back on, but last_notify is now, so this counts as posted today. The
        // tick at position 2 is Ann (102).
        context.getSharedPreferences("facebook_prefs", Context.MODE_PRIVATE).edit().putBoolean("notification", true)
                .putLong("last_notify", System.currentTimeMillis()).commit();
        FBFriendList postedToday = Robolectric.buildActivity(FBFriendList.class).setup().get();
        ((CheckBox) postedToday.getListView().getAdapter().getView(2, null, postedToday.getListView())
                .findViewById(R.id.checkBox)).performClick();
        // Nothing signals the absence of a post, so a fixed sleep gives any stray post time to
        // reach the server before the checks.
        Thread.sleep(300);
        waitFor(() -> true);

        // Both ticks are still stored even though neither one posted a notice.
        assertEquals(Arrays.asList("101", "102"), column(db.getTunedInFBFriend(), "_id"));
        assertTrue(server.world().getJSONObject("facebook").isNull("wall"));
    }

    @Test
    public void leavingThePickerBackFillsAWeekForNewlyTunedInFriends() throws Exception {
        world(WORLD);
        signInToFacebook();
        addFriends();
        // The poller service is created, but never started, before the picker opens. Its presence
        // decides whether leaving the picker back-fills.
        ServiceController<FacebookServices> poller = Robolectric.buildService(FacebookServices.class).create();
        ActivityController<FBFriendList> picker = Robolectric.buildActivity(FBFriendList.class).setup();
        ListView list = picker.get().getListView();
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).performClick();

        // Running the picker through pause, stop and destroy is the leave that starts the
        // back-fill for Alex, who was just ticked.
        picker.pause().stop().destroy();
        // the back-fill's one notice comes when it is done
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The back-fill signals that it is done with notification id 0, so this wait ends only
        // after its posts are stored.
        waitFor(() -> shadowOf(notices).getNotification(0) != null);
        // Destroying the poller here sets up the second half, where a newly ticked friend must get
        // no back-fill.
        poller.destroy();

        // a week back, and no further
        assertEquals(Arrays.asList("Back from the lake"), column(db.getAllFeeds("'101'", null, null), "status"));
        // the mark of the regular runs is not the back-fill's
        assertEquals(0, app.getSharedPreferences("facebookPrefs", Context.MODE_PRIVATE).getLong("lastUpdate", 0));

        // the stopped poller back-fills no more
        ActivityController<FBFriendList> again = Robolectric.buildActivity(FBFriendList.class).setup();
        // Position 4 is Bea (103), whose ten-minute-old post would be stored if a back-fill still
        // ran.
        list = again.get().getListView();
        ((CheckBox) list.getAdapter().getView(4, null, list).findViewById(R.id.checkBox)).performClick();
        again.pause().stop().destroy();
        // A fixed sleep stands in for a completion signal that never comes, since no back-fill
        // should run.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(0, db.getAllFeeds("'103'", null, null).getCount());
    }

    /**
     * Always opens the screen for Facebook friend 101, Alex Archer. A null twitUID or flickrUID
     * leaves that extra out, which the tests use as "no linked account", so the button adds one.
     */
    private FriendServiceActivity services(String twitUID, String flickrUID) {
        Intent intent = new Intent(app, FriendServiceActivity.class).putExtra("fbUID", "101").putExtra("name", "Alex Archer");
        if (twitUID != null) {
            intent.putExtra("twitUID", twitUID);
        }
        if (flickrUID != null) {
            intent.putExtra("flickrUID", flickrUID);
        }
        return Robolectric.buildActivity(FriendServiceActivity.class, intent).setup().get();
    }

    @Test
    public void addingAnAccountSignsInFirstThenOpensThePicker() throws Exception {
        world(WORLD);
        addFriends();
        // Neither service is signed in here, so each button has to log in before its picker opens.
        FriendServiceActivity screen = services(null, null);

        // The first started activity is the Twitter login. Only after RESULT_OK comes back does
        // the screen start TwitFriendList, carrying the friend's fbUID and name.
        screen.findViewById(R.id.twitterServiceButton).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
        Intent twitPicker = shadowOf(screen).getNextStartedActivity();
        assertEquals(TwitFriendList.class.getName(), twitPicker.getComponent().getClassName());
        assertEquals("101", twitPicker.getStringExtra("fbUID"));
        assertEquals("Alex Archer", twitPicker.getStringExtra("name"));

        // Flickr sign-in goes through WSPWebBrowser instead of a login activity, and a RESULT_OK
        // from it likewise opens FlickrFriendList.
        screen.findViewById(R.id.flickrServiceButton).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(WSPWebBrowser.class.getName(), browser.getComponent().getClassName());
        shadowOf(screen).receiveResult(browser, Activity.RESULT_OK, null);
        Intent flickrPicker = shadowOf(screen).getNextStartedActivity();
        assertEquals(FlickrFriendList.class.getName(), flickrPicker.getComponent().getClassName());
        assertEquals("101", flickrPicker.getStringExtra("fbUID"));
    }

    @Test
    public void removingAnAccountClearsTheStoredLink() throws Exception {
        world(WORLD);
        addFriends();
        // Both services are signed in and both links are stored, so each button click here removes
        // a link rather than adding one.
        signInToTwitter("danareed", "secret");
        signInToFlickr();
        db.tuneIntoTwitFriend("101", "501");
        db.tuneIntoFlickrFriend("101", "78@N00");
        FriendServiceActivity screen = services("501", "78@N00");

        screen.findViewById(R.id.twitterServiceButton).performClick();
        screen.findViewById(R.id.flickrServiceButton).performClick();

        // Alex's service row is expected to still exist after both clicks, with both link columns
        // null.
        Cursor links = db.getFriendServices("101");
        links.moveToNext();
        assertNull(links.getString(links.getColumnIndex("twitUID")));
        assertNull(links.getString(links.getColumnIndex("flickrUID")));
        links.close();
        // Once the Flickr link is gone, the button's icon goes back to the add_flickr drawable.
        assertEquals(R.drawable.add_flickr, shadowOf(((ImageButton) screen.findViewById(R.id.flickrServiceButton))
                .getDrawable()).getCreatedFromResId());
    }

    /** Opens a picker as the service screen does for Alex, and waits for its download. */
    private <T extends Activity> T openPicker(Class<T> picker) throws Exception {
        // Only fbUID is passed, and the picker downloads its friend list on open, so
        // waitForProgress has to finish before the rows are read.
        T screen = Robolectric.buildActivity(picker, new Intent(app, picker).putExtra("fbUID", "101")).setup().get();
        waitForProgress();
        return screen;
    }

    /** A poller whose first run found no linked friend, stopped since: linking must not reach it. */
    private <T extends Service> void stoppedPollerWithNoLinkedFriend(Class<T> service) throws Exception {
        // startCommand(0, 1) runs one start with flags 0 and start id 1. The 300 ms sleep lets
        // that first run happen before destroy.
        ServiceController<T> poller = Robolectric.buildService(service).create().startCommand(0, 1);
        Thread.sleep(300);
        poller.destroy();
    }

    @Test
    public void pickingATwitterFriendLinksItToTheFacebookFriend() throws Exception {
        world(WORLD);
        addFriends();
        signInToTwitter("danareed", "secret");
        stoppedPollerWithNoLinkedFriend(TwitterServices.class);
        TwitFriendList picker = openPicker(TwitFriendList.class);
        ListView list = picker.getListView();
        // The list holds friends 501 to 503 from the fixture, without the signed-in account 500.
        assertEquals(Arrays.asList("A", "Alex Archer", "B", "Bea Brown", "#", "Ólafur Arnalds"), rows(list, R.id.nameText));

        ((EditText) picker.findViewById(R.id.searchText)).setText("alex");
        assertEquals(Arrays.asList("Alex Archer"), rows(list, R.id.nameText));
        // The filter leaves one row, so clicking position 0 picks Alex Archer (501). The picker
        // finishes with RESULT_OK and stores twitUID 501 for Facebook friend 101.
        list.getAdapter().getView(0, null, list).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList("501"), column(db.getFriendServices("101"), "twitUID"));
    }

    @Test
    public void twitterFriendUpdateDropsGoneFriendsAndAddsNewOnes() throws Exception {
        world(WORLD);
        signInToTwitter("danareed", "secret");
        db.insertTwitFriend("501", "alexarcher", "Alex Archer");
        // 509 is not among the fixture's friends, so the update drops it, keeps 501 and adds 502
        // and 503, as getTwitUIDList shows.
        db.insertTwitFriend("509", "gone", "Gone Friend");
        TwitFriendList picker = openPicker(TwitFriendList.class);

        assertEquals(Arrays.asList("501", "502", "503"), db.getTwitUIDList());
        assertEquals(Arrays.asList("A", "Alex Archer", "B", "Bea Brown", "#", "Ólafur Arnalds"), rows(picker.getListView(), R.id.nameText));
    }

    @Test
    public void pickingAFlickrContactLinksItWhileTunedInFriendsHaveNoFlickrLink() throws Exception {
        world(WORLD);
        addFriends();
        // Friends 102 and 103 are tuned in, and 103 already has a Twitter link but no Flickr link,
        // before the Flickr picker opens.
        db.setTunedFriend("102", true);
        db.setTunedFriend("103", true);
        db.tuneIntoTwitFriend("103", "502");
        signInToFlickr();
        stoppedPollerWithNoLinkedFriend(FlickrServices.class);
        FlickrFriendList picker = openPicker(FlickrFriendList.class);
        ListView list = picker.getListView();
        // The list holds contacts 78 to 80 from the fixture, without the signed-in account 77@N00.
        assertEquals(Arrays.asList("A", "Alex Archer", "C", "Chris Cole", "#", "Øyvind Berg"), rows(list, R.id.nameText));

        ((EditText) picker.findViewById(R.id.searchText)).setText("chris");
        assertEquals(Arrays.asList("Chris Cole"), rows(list, R.id.nameText));
        list.getAdapter().getView(0, null, list).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // "chris" filters down to Chris Cole, so the click at position 0 stores 79@N00 as Alex's
        // flickrUID.
        assertEquals(Arrays.asList("79@N00"), column(db.getFriendServices("101"), "flickrUID"));
    }
}
