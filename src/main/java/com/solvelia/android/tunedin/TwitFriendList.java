/*
 * Lets the user pick one Twitter friend, stored in the local database, to link to the account id
 * passed in the intent. The list comes from the database, either split into A to Z sections plus a
 * "#" section, or filtered by the text typed into a search box that replaces the header. On the
 * first resume with a network, a background task downloads or refreshes friends from the Twitter
 * engine, then rebuilds the list. Tapping a row writes the link, returns RESULT_OK and closes the
 * activity. Leaving any other way returns RESULT_CANCELED.
 */
package com.solvelia.android.tunedin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtebex.twitter.WSPTwitterEngine;
import com.ixtebex.utility.AsyncImageLoader;

import java.util.ArrayList;

/**
 * Started for a result. The caller supplies "fbUID", FRIEND_NAME and FRIEND_THUMBURL extras for
 * the user shown at the top.
 */
public class TwitFriendList extends ListActivity
{
    public static final String FRIEND_NAME = "name";
    public static final String FRIEND_THUMBURL = "thumbURL";
    /**
     * Kept lower case: each letter is upper-cased before use, and the raw array is also handed to
     * rowsStartingWithNone to pick out the "#" rows.
     */
    private final static char[] alphabet = new char[]{'a', 'b', 'c', 'd', 'e',
        'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z'};
    
    /**
     * Overwritten by checkTwitterFriends with the database's stored friend ids; a null result
     * there means nothing is stored yet.
     */
    private ArrayList<String> previouslyAvailableFriendUIDs = new ArrayList<String>();
    private SolveliaDatabaseHelper db;
    /**
     * Used only when a row is tapped, to record the account-add event.
     */
    GoogleAnalyticsTracker tracker;
    
    @Override
    public boolean onSearchRequested()
    {
        // never launch the system search
        return false;
    }
    
    /**
     * Shown by showSearchBox in place of the top view and hidden again by hideSearchBox.
     */
    private RelativeLayout searchBox;
    private EditText searchTextView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_list);
        
        // Google Analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        
        // The image loader shares the database helper singleton, here built from the activity
        // context rather than the application context used below.
        imageManager = new AsyncImageLoader(SolveliaDatabaseHelper.getInstance(this));

        // Set first so that back or any exit other than a row tap reports cancellation; only the
        // row click handler switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        
        db = SolveliaDatabaseHelper.getInstance(getApplicationContext());
        
        // Null if the caller sent no such extra; it is passed unchanged to tuneIntoTwitFriend when
        // a row is tapped.
        fbUID = getIntent().getStringExtra("fbUID");
        
        ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
        findViewById(R.id.FriendTitleTop).setVisibility(View.VISIBLE);
        findViewById(R.id.yellowDivider).setVisibility(View.VISIBLE);
        findViewById(R.id.feedLogoView).setVisibility(View.GONE);
        // Tints the button gray while pressed and clears the tint on release, as a pressed state.
        searchButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ImageButton button = (ImageButton)v;
                    button.setColorFilter(Color.parseColor(TwitFriendList.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ImageButton button = (ImageButton)v;
                    button.clearColorFilter();
                }
                // Returning false leaves the event unconsumed, so the click listener set below
                // still fires.
                return false;
            }
        });
        
        searchButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showSearchBox();
            }
            
        });
        
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ImageButton button = (ImageButton)v;
                    button.setColorFilter(Color.parseColor(TwitFriendList.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ImageButton button = (ImageButton)v;
                    button.clearColorFilter();
                }
                return false;
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                hideSearchBox();
                
            }
            
        });
        
        searchTextView = (EditText) findViewById(R.id.searchText);
        searchTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Remembered per watcher so that edits which leave the trimmed text unchanged skip the
            // database query; for example, typing "ab " after "ab" gives the same query "ab".
            String previousQuery = "";
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String query = s.toString();
                query = query.trim();
                
                // Only process if the query has changed
                if (!query.equals(previousQuery))
                {
                    // Clearing the box brings back the full sectioned list instead of a flat
                    // filtered one.
                    if (query.length() == 0)
                    {
                        populateListWithAllFriends();
                    }
                    else
                    {
                        // Each new query builds a fresh managed cursor and adapter that replace
                        // the list adapter.
                        Cursor mCursor = db.getAvailableTwitterFriendsByQuery(query);
                        startManagingCursor(mCursor);
                        TwitFriendCursorAdapter friendAdapter = new TwitFriendCursorAdapter(TwitFriendList.this, mCursor, true);
                        setListAdapter(friendAdapter);
                    }
                    
                    previousQuery = query;
                }
            }
        });
        
        searchBox = (RelativeLayout) findViewById(R.id.searchBox);
        searchTextView = (EditText) findViewById(R.id.searchText);
        
        WSPTwitterEngine twitEngine = WSPTwitterEngine.getInstance(getApplicationContext());

        // If the engine has already fetched friends, the list is filled now, and clearing
        // firstLoad stops onResume from fetching again.
        if (twitEngine.getHasAlreadyUpdatedFriends())
        {
            populateListWithAllFriends();
            firstLoad = false;
        }
        
        // Both extras may be null if the caller omitted them; they feed the photo and name at the
        // top.
        String thumbURL = getIntent().getStringExtra(FRIEND_THUMBURL);
        String name = getIntent().getStringExtra(FRIEND_NAME);
        
        ImageView photoView = (ImageView) findViewById(R.id.selectedUserPhoto);
        // The tag records which URL the view was asked to show.
        photoView.setTag(thumbURL);
        // The returned drawable is set straight away. The callback later looks the view up again
        // by id and applies the loaded image only if the view is still found.
        Drawable cachedImage = imageManager.loadDrawable(thumbURL, new AsyncImageLoader.ImageCallback()
        {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl)
            {
                ImageView selectedUserPhoto = (ImageView) findViewById(R.id.selectedUserPhoto);
                if (selectedUserPhoto != null)
                {
                    selectedUserPhoto.setImageDrawable(imageDrawable);
                }
            }
        });
        
        photoView.setImageDrawable(cachedImage);
        
        TextView nameView = (TextView) findViewById(R.id.userNameText);
        nameView.setText(name);
    }
    
    /**
     * Swaps the top view for the search box, focuses the text field and forces the soft keyboard
     * open.
     */
    private void showSearchBox()
    {
        findViewById(R.id.topView).setVisibility(View.GONE);
        findViewById(R.id.searchBox).setVisibility(View.VISIBLE);
        
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchTextView.requestFocus();
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Restores the top view and closes the keyboard using the search field's window token. The
     * typed text, and any filter it applied, is left as it was.
     */
    private void hideSearchBox()
    {
        findViewById(R.id.topView).setVisibility(View.VISIBLE);
        findViewById(R.id.searchBox).setVisibility(View.GONE);
        
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
    }
    
    /*
     * this flag gets cleared whenever the activity calls
     * checkTwitterFriends. Starts out as true so that the
     * operation occurs the first time onResume is called.
     */
    private boolean firstLoad = true;
    private String fbUID = null;
    
    @Override
    public void onResume()
    {
        super.onResume();

        // checkInternetConnection runs first, so with no network the alert appears even when
        // firstLoad is already false.
        if (checkInternetConnection() && firstLoad)
        {
            checkTwitterFriends();
        }
    }
    
    /**
     * Returns true if Wi-Fi or mobile data is connected or connecting. Otherwise it shows an alert
     * whose button kills the whole process, and returns false.
     */
    private boolean checkInternetConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean wifiConnected = false;
        // A null NetworkInfo, for a device without that network type, counts as not connected.
        if (wifi != null)
        {
            wifiConnected = wifi.isConnectedOrConnecting();
        }

        boolean mobileConnected = false;
        if (mobile != null)
        {
            mobileConnected = mobile.isConnectedOrConnecting();
        }
        
        boolean ret = true;
        
        if (!wifiConnected && !mobileConnected)
        {
            new AlertDialog.Builder(this)
            .setTitle("Tune Out")
            .setMessage("Sorry, Tune Out requires an internet connection. Please check your network settings")
            .setPositiveButton("Okay", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Ends the app's process outright rather than just this activity.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            })
            .show();
            
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * Shared between checkTwitterFriends, which shows it, and onPostExecute, which dismisses it.
     */
    ProgressDialog progressDialog;
    private void checkTwitterFriends()
    {
        // Cleared before the connectivity check, so an offline first resume does not retry the
        // fetch on later resumes.
        firstLoad = false;
        if (checkInternetConnection())
        {
            Context ctx = getApplicationContext();
            
            // This local variable shadows the db field; both come from the same getInstance call.
            SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(ctx);
    
            /* see if we have any Twitter friends in the database; if not,
             * download them, otherwise update the existing ones.
             */
            previouslyAvailableFriendUIDs = db.getTwitUIDList();
            // With no stored friends, the task gets true and runs downloadFriends; otherwise it
            // gets false and runs updateFriends. The dialog message differs to match.
            if (previouslyAvailableFriendUIDs == null)
            {
                progressDialog = ProgressDialog.show(this, "Tune Out", "Importing new Twitter friends");
                new UpdateFriendsOperation().execute(true);
            }
            else
            {
                progressDialog = ProgressDialog.show(this, "Tune Out", "Updating Twitter friends");
                new UpdateFriendsOperation().execute(false);
            }
        }
    }
    
    /**
     * Each call builds a new sectioned adapter from fresh cursors and replaces whatever list
     * adapter was set, including a search result.
     */
    private void populateListWithAllFriends()
    {
        SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(this);
        // Builds one section per letter A to Z, with the upper-case letter as the header and as
        // the query prefix, and one for the rest.
        for (char letter : alphabet)
        {
            String startLetter = String.valueOf(letter).toUpperCase();
            Cursor mCursor = db.getAvailableTwitterFriendsStartingWith(startLetter);
            // An empty cursor is closed at once and adds no section, so a letter with no friends
            // gets no header. For example, with no names starting with "Q", no "Q" header appears.
            if (mCursor.getCount() == 0)
            {
                mCursor.close();
            }
            else
            {
                startManagingCursor(mCursor);
                TwitFriendCursorAdapter friendAdapter = new TwitFriendCursorAdapter(this, mCursor, true);
                sectionAdapter.addSection(startLetter, friendAdapter);
            }
        }
        // Friends whose names start with no letter a-z come last, under "#".
        Cursor others = SeparatedListAdapter.rowsStartingWithNone(alphabet, db.getAvailableTwitterFriendsByQuery(""));
        // The "#" section is added only when it has rows, like the letter sections.
        if (others.getCount() > 0)
        {
            startManagingCursor(others);
            sectionAdapter.addSection("#", new TwitFriendCursorAdapter(this, others, true));
        }
        
        setListAdapter(sectionAdapter);
    }
    
    AsyncImageLoader imageManager;
    /**
     * Binds one friend row. The background depends on where the row falls in its cursor, and the
     * pressed-state resource is stored in the view's tag for the touch handler.
     */
    class TwitFriendCursorAdapter extends CursorAdapter
    {
        public TwitFriendCursorAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public TwitFriendCursorAdapter(Context context, Cursor c)
        {
            super(context, c);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * With a 3-row cursor, row 0 gets the top rounded background and a divider, row 1 the
         * middle one and a divider, and row 2 the bottom one without a divider. A 1-row cursor
         * takes the first branch: a fully rounded background and no divider.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Checked before isFirst, since a single row is both first and last.
            if (cursor.getCount() == 1)
            {
                view.setBackgroundResource(R.drawable.rounded_rect);
                view.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                view.setTag(R.drawable.rounded_rect_gray);
            }
            else if (cursor.isFirst())
            {
                view.setBackgroundResource(R.layout.list_top_rounded_rect);
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                view.setTag(R.layout.list_top_rounded_rect_gray);
            }
            else if (cursor.isLast())
            {
                view.setBackgroundResource(R.layout.list_btm_rounded_rect);
                view.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                view.setTag(R.layout.list_btm_rounded_rect_gray);
            }
            else
            {
                view.setBackgroundResource(R.layout.list_middle_rect);
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                view.setTag(R.layout.list_middle_rect_gray);
            }
            // Looks columns up by name, so the cursor must supply "name" and "_id".
            int col = cursor.getColumnIndex("name");
            String name = cursor.getString(col);
            
            TextView nameView = (TextView) view.findViewById(R.id.nameText);
            nameView.setText(name);
            
            // The row's "_id" value is used as the friend's Twitter id when linking.
            col = cursor.getColumnIndex("_id");
            final String twitUID = cursor.getString(col);
            
            // Listeners are set again on every bind, because recycled views may have been bound to
            // another friend.
            view.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                	tracker.trackEvent("twitter", "twitter_add_account", null, -1);
                    db.tuneIntoTwitFriend(fbUID, twitUID);
                    
                    // The result is set before finish so that the caller receives RESULT_OK.
                    TwitFriendList.this.setResult(RESULT_OK);
                    db.notifyNewTwitterFriendsAdded();
             
                    TwitFriendList.this.finish();
                }
                
            });
            
            // While pressed, the row shows the gray resource stored in its tag. On release or
            // cancel, it maps that gray id back to its normal one.
            view.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // The tag is always set in bindView before this listener is attached, so it
                    // holds one of the four gray resource ids.
                    Integer tag = (Integer)v.getTag();
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setBackgroundResource(tag);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        // Used when the tag matches none of the listed gray ids, which is the
                        // single-row rounded_rect_gray case.
                        int newTag = R.drawable.rounded_rect;
                        if (tag == R.layout.list_top_rounded_rect_gray)
                        {
                            newTag = R.layout.list_top_rounded_rect;
                        }
                        else if (tag == R.layout.list_middle_rect_gray)
                        {
                            newTag = R.layout.list_middle_rect;
                        }
                        else if (tag == R.layout.list_btm_rounded_rect_gray)
                        {
                            newTag = R.layout.list_btm_rounded_rect;
                        }
                        v.setBackgroundResource(newTag);
                    }
                    // Returning false leaves the event unconsumed, so the row's click listener
                    // still runs.
                    return false;
                }
                
            });
        }

        /**
         * Only inflates the layout; all per-row content and listeners are applied in bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = mInflater.inflate(R.layout.twit_friend_row, parent, false);
            return view;
        }

        private LayoutInflater mInflater;
    };
    
    /**
     * Runs the Twitter engine's friend fetch off the UI thread, then rebuilds the list on it.
     */
    public class UpdateFriendsOperation extends AsyncTask<Boolean, Void, Void>
    {
        @Override
        protected Void doInBackground(Boolean... params)
        {
            // true means a first full download; false means an update of friends already stored.
            Boolean newUpdate = params[0];
            WSPTwitterEngine twitEngine = WSPTwitterEngine.getInstance(TwitFriendList.this.getApplicationContext());
            if (newUpdate)
            {
                twitEngine.downloadFriends();
            }
            else
            {
                twitEngine.updateFriends();
            }
            
            return null;
        }
        /**
         * Runs on the UI thread after the fetch. It relies on progressDialog having been shown by
         * checkTwitterFriends before execute was called.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            TwitFriendList.this.populateListWithAllFriends();
            progressDialog.dismiss();
            // Checks the network again so that a lost connection during the fetch brings up the
            // alert. The result is ignored.
            TwitFriendList.this.checkInternetConnection();
        }
    }
}
