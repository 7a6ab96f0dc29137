/*
 * Shows the friends stored in the local database as a grid, opens a feed for one friend or for all
 * of them, and keeps the stored friend list in step with Facebook. onCreate builds a cursor-backed
 * grid and wires the buttons. The first onResume starts a worker thread that imports or reconciles
 * friends. Later resumes requery or rebuild the cursor when the Twitter or Flickr login state
 * changed. Worker threads report back through handler, which dismisses the progress dialog and
 * refreshes the grid, and then a posted runnable starts the Facebook service and records the login
 * flags. The database observable is watched only between onResume and onPause.
 */
package com.solvelia.android.tunedin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.services.FacebookServices;
import com.solvelia.android.services.FlickrServices;
import com.solvelia.android.services.TwitterServices;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Observer so that notifications from the database helper's observable reach update()
 * while the activity is in the foreground.
 */
public class TunedInActivity extends Activity implements Observer {
	
	private static final String 	LOG = "TunedInActivity";
	private static final String 	PREFS_FB = "prefs_fb";
    private static final String 	PREFS_KEY_FBUID = "FBUID";
	
	private	GridView 				gridview;
	private Cursor					mCursor;
	/**
	 * Set to true in checkFacebookFriends just before a sync thread starts, so only the first
	 * connected onResume syncs and later ones only refresh the grid.
	 */
	private boolean 				loadedNewFriends = false;
	/**
	 * Login states that mCursor was last built for. onResume and handler compare them with the
	 * engines' current state to choose between requery and a full cursor rebuild.
	 */
	private boolean 				twitterWasLoggedIn = false;
	private boolean 				flickrWasLoggedIn = false;
	/**
	 * Facebook UIDs stored before the sync. Null means none are stored yet and selects a full
	 * import. downloadFriendList removes deleted friends from this list in place.
	 */
	private ArrayList<String>   	oldFriends;
	/**
	 * The session is restored in onCreate and later used from worker threads for the Graph and FQL
	 * requests.
	 */
	private Facebook 				mFacebook = new Facebook();
	private GoogleAnalyticsTracker 	tracker;
	private int						numOfEmptyView = 0;
	/**
	 * Shown in checkFacebookFriends and dismissed either by handler or by FacebookError, both of
	 * which run on the main thread.
	 */
	private ProgressDialog 			progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.friend_grid);
    
	    gridview = (GridView) findViewById(R.id.gridview);

	    tracker = GoogleAnalyticsTracker.getInstance();
	    
	    SessionStore.restore(mFacebook, this);
	    
	    final Context 			  ctx = this.getApplicationContext();
	    SolveliaDatabaseHelper  	  db = SolveliaDatabaseHelper.getInstance(ctx);         

	    ImageButton latestButton = (ImageButton) findViewById(R.id.latestButton);
	    
	    // Built with both login flags false, matching the field defaults, so handler's first
	    // comparison after a sync rebuilds the cursor if either service is already logged in.
	    mCursor = db.getTunedInFriends(false, false);
	    // Lets the activity deactivate and requery this cursor with its own lifecycle. Any
	    // replacement cursor must be swapped in through stop/startManagingCursor, as done in
	    // onResume and handler.
	    startManagingCursor(mCursor);
	    
	    final RelativeLayout emptyGridView = (RelativeLayout) findViewById(R.id.emptyGridView);

	    // With no stored friends, the placeholder is shown and latestButton is disabled.
	    // GridDataSetObserver toggles both again whenever the adapter's data changes.
	    if (mCursor.getCount() == 0) {
	    	
			emptyGridView.setVisibility(View.VISIBLE);
			
			ImageButton pickButton = (ImageButton) findViewById(R.id.pickButton);
			
			// Press feedback: a multiply tint on ACTION_DOWN, cleared on ACTION_UP. Returning
			// false leaves the event unconsumed, so click handling still runs.
			pickButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton button = (ImageButton)v;
					
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						button.setColorFilter(Color.parseColor(v.getContext().getString(R.color.colorLightGray)), PorterDuff.Mode.MULTIPLY);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP) {				
						button.clearColorFilter();
					}
					
					return false;
				}
			});
						
			
			latestButton.setEnabled(false);
		}
		
	    ImageButton pickButton = (ImageButton) findViewById(R.id.pickButton);
	    
        pickButton.setOnTouchListener(new View.OnTouchListener() {
    		
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			ImageButton button = (ImageButton)v;
    			
    			if(event.getAction() == MotionEvent.ACTION_DOWN) {
    				button.setColorFilter(Color.parseColor(v.getContext().getString(R.color.colorLightGray)), PorterDuff.Mode.MULTIPLY);
    			}
    			else if(event.getAction() == MotionEvent.ACTION_UP) {				
    				button.clearColorFilter();
    			}
    			
    			return false;
    		}
    	});
        // Opens the friend picker. When it returns, onResume runs with loadedNewFriends already
        // true.
        pickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFriendsList(v);
			}
		});
	    
	    FriendImageAdapter adapter = new FriendImageAdapter(this, mCursor, false);
	    // GridDataSetObserver reads the activity's current mCursor rather than the adapter's, so
	    // it stays correct after a cursor swap.
	    adapter.registerDataSetObserver(new GridDataSetObserver());

	    this.gridview.setAdapter(adapter);
	    
	    // A tap builds one-element lists from the tapped row, in the same list format the latest
	    // button builds for all rows.
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	
	            	FriendImageAdapter adapter = (FriendImageAdapter)parent.getAdapter();
	            	Cursor friend = (Cursor) adapter.getItem(position);
	            	
					Intent i = new Intent(TunedInActivity.this, LatestFeedList.class);
				
					ArrayList <String> fbUIDList = new ArrayList<String>();
					ArrayList <String> nameList = new ArrayList<String>();
					ArrayList <String> thumbURLList = new ArrayList<String>();
					ArrayList <String> twitUIDList = new ArrayList<String>();
					ArrayList <String> flickrUIDList = new ArrayList<String>();
					
					int col = friend.getColumnIndex("_id");
					// Each UID is wrapped in single quotes, e.g. 12345 becomes '12345'.
					String fbUID = "'"+friend.getString(col)+"'";
					fbUIDList.add(fbUID);
					
					col = friend.getColumnIndex("twitUID");
					String twitUID = friend.getString(col);
					
					// A null or empty Twitter UID is stored as a null entry rather than skipped,
					// so every list keeps one entry per friend and index 0 refers to the same
					// friend in all five.
					if (twitUID != null && twitUID.length() != 0) {
						twitUID = "'"+twitUID+"'";
					}
					else {
						twitUID = null;
					}
					twitUIDList.add(twitUID);
					
					col = friend.getColumnIndex("flickrUID");
					String flickrUID = friend.getString(col);
					if (flickrUID != null && flickrUID.length() != 0) {
						flickrUID = "'"+flickrUID+"'";
					}
					else {
						flickrUID = null;
					}
					flickrUIDList.add(flickrUID);
					
					col = friend.getColumnIndex("name");
					String name = friend.getString(col);
					nameList.add(name);
					
					col = friend.getColumnIndex("thumbURL");
					String thumbURL = friend.getString(col);
					thumbURLList.add(thumbURL);
					
					// False marks a single-friend feed, while the latest button sends true with
					// every row. Both paths use the same extra keys.
					i.putExtra("show_all_feeds", false);
					i.putStringArrayListExtra("tuned friend list", fbUIDList);
					i.putStringArrayListExtra("tuned friend name", nameList);
					i.putStringArrayListExtra("tuned friend thumb", thumbURLList);
					i.putStringArrayListExtra("tuned twit list", twitUIDList);
					i.putStringArrayListExtra("tuned flickr list", flickrUIDList);
					
					TunedInActivity.this.startActivity(i);
	            }
	    });

		final ImageButton editButton = (ImageButton) findViewById(R.id.EditButton);
		
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				openFriendsList(view);
				
			}
		});
		
		editButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButton button = (ImageButton) v;
					button.setColorFilter(Color.parseColor(TunedInActivity.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButton button = (ImageButton) v;
					button.clearColorFilter();
				}
				
				return false;
			}
		});
		
		latestButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButton button = (ImageButton) v;
					button.setColorFilter(Color.parseColor(TunedInActivity.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButton button = (ImageButton) v;
					button.clearColorFilter();
				}
				
				return false;
			}
		});
		
	    latestButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				
				// Records an analytics event. The -1 is passed as the event value.
				tracker.trackEvent("click", "latest_feed", null, -1);
								
				Intent i = new Intent(TunedInActivity.this, LatestFeedList.class);
				ArrayList <String> fbUIDList = new ArrayList<String>();
				ArrayList <String> nameList = new ArrayList<String>();
				ArrayList <String> thumbURLList = new ArrayList<String>();
				ArrayList <String> twitUIDList = new ArrayList<String>();
				ArrayList <String> flickrUIDList = new ArrayList<String>();
				
				// The requery picks up rows changed since the last refresh. moveToPosition(-1) is
				// needed because the adapter may have left the cursor anywhere, and the first
				// moveToNext must land on row 0.
				TunedInActivity.this.mCursor.requery();
				TunedInActivity.this.mCursor.moveToPosition(-1);
				
				// Each row appends exactly one entry to each of the five lists, so entry k of
				// every list describes row k. For example, with three friends each list holds
				// three entries, with nulls where a friend lacks a Twitter or Flickr UID.
				while (TunedInActivity.this.mCursor.moveToNext()) {
					
					int col = TunedInActivity.this.mCursor.getColumnIndex("_id");
					String fbUID = "'"+TunedInActivity.this.mCursor.getString(col)+"'";
					
					fbUIDList.add(fbUID);
					
					col = TunedInActivity.this.mCursor.getColumnIndex("twitUID");
					String twitUID = TunedInActivity.this.mCursor.getString(col);
					
					if (twitUID != null && twitUID.length() != 0) {
						twitUID = "'"+twitUID+"'";
					}
					else {
						twitUID = null;
					}
					twitUIDList.add(twitUID);
					
					col = TunedInActivity.this.mCursor.getColumnIndex("flickrUID");
					String flickrUID = TunedInActivity.this.mCursor.getString(col);
					
					if (flickrUID != null && flickrUID.length() != 0) {
						flickrUID = "'"+flickrUID+"'";
					}
					else {
						flickrUID = null;
					}
					flickrUIDList.add(flickrUID);
					
					col = TunedInActivity.this.mCursor.getColumnIndex("name");
					String name = TunedInActivity.this.mCursor.getString(col);
					nameList.add(name);
					
					col = TunedInActivity.this.mCursor.getColumnIndex("thumbURL");
					String thumbURL = TunedInActivity.this.mCursor.getString(col);
					thumbURLList.add(thumbURL);
				}
				
				i.putExtra("show_all_feeds", true);
				i.putStringArrayListExtra("tuned friend list", fbUIDList);
				i.putStringArrayListExtra("tuned friend name", nameList);
				i.putStringArrayListExtra("tuned friend thumb", thumbURLList);
				i.putStringArrayListExtra("tuned twit list", twitUIDList);
				i.putStringArrayListExtra("tuned flickr list", flickrUIDList);
				
				TunedInActivity.this.startActivity(i);
			}
	    });		
	}
		
	/**
	 * Public with a View parameter so it can serve directly as a click target. The view itself is
	 * not used.
	 */
	public void openFriendsList(View view) {
		Intent i = new Intent(this, FBFriendList.class);
		this.startActivity(i);
	}
	
	@Override
	public void onDestroy() 
	{
		// Stops all three services through the application context, which is also the context
		// runBackgroundUpdateServices starts the Facebook service with.
		super.onDestroy();
		
		/*
		 * stop analytics
		 */
		tracker.stop();
		/*
		 * We are done.  Stop the pollers.
		 */
		Intent fb = new Intent(getApplicationContext(), FacebookServices.class);
		getApplicationContext().stopService(fb);

		Intent twit = new Intent(getApplicationContext(), TwitterServices.class);
		getApplicationContext().stopService(twit);

		Intent flickr = new Intent(getApplicationContext(), FlickrServices.class);
		getApplicationContext().stopService(flickr);		
	}
	
    @Override
    public void onResume() {
            super.onResume();
            
            /*
             * first time coming here
             */
            if (!this.loadedNewFriends) {
            	this.checkFacebookFriends();
            }
            /*
             * coming back from friend picker
             * check if twitter or flickr has logged in or out
             */
            else {
            	// Without a connection an alert is shown whose button finishes the activity.
            	// Returning here also skips registering the observer.
            	if (!this.checkInternetConnection())
        			return;
            	
            	WSPTwitterEngine twitter = WSPTwitterEngine.getInstance(this);
        		WSPFlickrEngine flickr = WSPFlickrEngine.getInstance(this);
            	// If neither login state changed, a requery is enough. Otherwise the query itself
            	// depends on the flags and must be rebuilt.
            	if (this.twitterWasLoggedIn == twitter.isLoggedIn() && this.flickrWasLoggedIn == flickr.isLoggedIn()) {
            		this.mCursor.requery();
            	}
            	else {
            		/*
            		 * app has just logged in or out of twitter or flickr, re-query the db and update grid view
            		 */
            		this.twitterWasLoggedIn = twitter.isLoggedIn();
    				this.flickrWasLoggedIn = flickr.isLoggedIn();
    				// The activity manages the new cursor in place of the old one, which the adapter
    				// closes.
    				this.stopManagingCursor(this.mCursor);
    				// The new login flags select which friends and columns the query returns, as
    				// in handler.
    				this.mCursor = SolveliaDatabaseHelper.getInstance(this).getTunedInFriends(this.twitterWasLoggedIn, this.flickrWasLoggedIn);
    				this.startManagingCursor(this.mCursor);
    				FriendImageAdapter adapter = (FriendImageAdapter)TunedInActivity.this.gridview.getAdapter();
    				adapter.changeCursor(this.mCursor);
            	}
            }
            
            // Registered on every resume and removed in onPause. java.util.Observable ignores a
            // second add of the same observer, so repeated resumes do not cause duplicate calls.
            final SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(this.getApplicationContext());
            db.getObservable().addObserver(this);
    }
    
    @Override
        public void onPause() {
            super.onPause();

            final SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(this.getApplicationContext());
            db.getObservable().deleteObserver(this);
    }
	
	private void checkFacebookFriends() 
	{
		
		// Without a connection nothing starts and loadedNewFriends stays false, so the next
		// onResume tries again.
		if (this.checkInternetConnection()) {
			
			final Context ctx = this.getApplicationContext();
	        final SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(ctx);
	        // Reading the stored UIDs first decides between the full import, when the list is
	        // null, and the reconcile path.
	        this.oldFriends = db.getFBUIDList();
	        // Set before the thread starts so that a resume during the sync does not start a
	        // second one.
	        this.loadedNewFriends = true;
	        /*
	         * user hasn't picked friend yet, get all friends
	         */
	        if (this.oldFriends == null) {
	        	// The dialog stays up until the worker thread's completion message or a
	        	// FacebookError is handled on the main thread.
	        	this.progressDialog = ProgressDialog.show(this, "Tune Out", "Importing new Facebook friends");
	        	ImportFriendsOperation importThread = new ImportFriendsOperation();
	        	importThread.start();
	        }
	        /*
	         * update friend list
	         */
	        else {
	        	this.progressDialog = ProgressDialog.show(this, "Tune Out", "Updating Facebook friends");
	        	UpdateFriendsOperation updateThread = new UpdateFriendsOperation();
	        	updateThread.start();
	        }
		}
    }
		
	/**
	 * Returns true if Wi-Fi or mobile data is connected or connecting. Otherwise it shows an alert
	 * whose button finishes the activity and returns false at once, without waiting for the alert.
	 */
	private boolean checkInternetConnection()
	{

		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// getNetworkInfo returns null for network types the device lacks, hence the null checks
		// before each call.
		boolean wifiConnected = wifi!=null && wifi.isConnectedOrConnecting();
		boolean mobileConnected = mobile!=null && mobile.isConnectedOrConnecting();
		boolean connected = true;
		
		if (!wifiConnected && !mobileConnected) {
				
			new AlertDialog.Builder(this)
		            .setTitle("Tune Out")
		            .setMessage("Sorry, Tune Out requires an internet connection. Please check your network settings")
		            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {						                	
		            	@Override																		
		                public void onClick(DialogInterface dialog, int which) {
		                    finish();
		                }
		            }).show();	
			
			connected = false;
		}
		
		return connected;
	}
    
    /**
     * Runs on UpdateFriendsOperation's thread. It fetches the current friend IDs, deletes stored
     * friends no longer present, then either downloads all profiles if any new ID appears or
     * signals completion. Example: stored [a,b,c] and fetched [b,c,d] give deleted [a] and
     * oldFriends [b,c]. Since d is missing, downloadAllFriends runs.
     */
    private void downloadFriendList()
    {
    	try {
    		
	    	String response = this.mFacebook.request("/me/friends/");
			JSONObject obj = new JSONObject(response);
			JSONArray jsonArray = obj.getJSONArray("data");
	    	ArrayList<String> friendList = new ArrayList<String>();
	    	
	    	for (int i=0; i<jsonArray.length(); i++)
			{
	    		JSONObject jsonObj = jsonArray.getJSONObject(i);
	    		// The id is read as Object and converted with toString so it works whether the
	    		// JSON holds it as a number or a string.
	    		Object uid = jsonObj.get("id");
	    		String uidStr = uid.toString();
	    		friendList.add(uidStr);
			}
	    	
	    	/*
	    	 * delete friends that are no longer friends
	    	 */
	    	ArrayList<String> deletedFriends = new ArrayList<String>();
	    	deletedFriends.addAll(this.oldFriends);
	    	deletedFriends.removeAll(friendList);
	    	
	    	if (deletedFriends.size() > 0) {
	    		final Context ctx = this.getApplicationContext();
		        SolveliaDatabaseHelper.getInstance(ctx).deleteFBFriends(deletedFriends);
		        // oldFriends is trimmed to match the database, so the following containsAll checks
		        // only for friends that are new.
		        this.oldFriends.removeAll(deletedFriends);
	    	}
	    	
	    	/*
	    	 * Populate friend list with any new friends	    	
	    	 */
	    	if (!this.oldFriends.containsAll(friendList)) {
	    		this.downloadAllFriends();
	    	}
	    	/*
	    	 * no new friend, we are done with friend list, 
	    	 * start the Facebook poller
	    	 */
	    	else {
	    		// The message and the runnable go to the main thread's queue in this order, so
	    		// handler compares and refreshes the cursor before runBackgroundUpdateServices
	    		// overwrites the login flags.
	    		handler.sendEmptyMessage(0);
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				runBackgroundUpdateServices();
	    			}
	    		});
	    	}
	    			
    	} catch (Exception e) {
    		// Any failure, whether a request error, malformed JSON or a missing key, is reported
    		// on the main thread. No completion message is sent in that case.
    		handler.post(new FacebookError());
    	}
    }
    
    /**
     * Runs on the main thread through a posted runnable. It starts the Facebook service and
     * records the current login states, which later resumes compare against.
     */
    private void runBackgroundUpdateServices()
    {
    	final Context appContext = this.getApplicationContext();
		Intent fb = new Intent(appContext, FacebookServices.class);
		appContext.startService(fb);
	
		WSPTwitterEngine twitEngine = WSPTwitterEngine.getInstance(appContext);
        this.twitterWasLoggedIn = twitEngine.isLoggedIn();
        WSPFlickrEngine flickrEngine = WSPFlickrEngine.getInstance(appContext);
        this.flickrWasLoggedIn = flickrEngine.isLoggedIn();
    }
    
    /**
     * Runs on a worker thread, either ImportFriendsOperation or downloadFriendList. It queries the
     * profiles of the stored user's friends and inserts one row per returned friend, including
     * friends already stored.
     */
    private void downloadAllFriends()
    {
        Bundle parameters = new Bundle();
        
        final SharedPreferences preferences = getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE);
		// If the key is absent, 0 is put into the query as the user ID.
		Long lastFBUID = preferences.getLong(PREFS_KEY_FBUID, 0);
		
		String fql = "SELECT id, name, pic, pic_square FROM profile WHERE id in (SELECT uid2 from friend where uid1 == "+
									 	lastFBUID+")";
		
		// The query text is URL-encoded before being added to the request parameters.
		fql = URLEncoder.encode(fql);
		parameters.putString("method", "fql.query");
		parameters.putString("query", fql);
		
		try {
			
			String response = this.mFacebook.request(parameters);
			JSONArray jsonArray = new JSONArray(response);
			
			for (int i=0; i<jsonArray.length(); i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);
				Object fbUID = obj.get("id");
				String name = obj.getString("name");
				String pic = obj.getString("pic");
				String pic_square = obj.getString("pic_square");
				
				final SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(this.getApplicationContext());
				db.insertFBFriend(fbUID.toString(), name, pic, pic_square);
			}
			
			// Signals completion exactly as downloadFriendList does: a message first, so the grid
			// is refreshed, then the posted service start.
			handler.sendEmptyMessage(0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					runBackgroundUpdateServices();
				}
			});
			
		} catch (Exception e) {
			handler.post(new FacebookError());
		}
	}
    
    /**
     * java.util.Observable calls observers synchronously, so this runs on whichever thread the
     * database helper notified from.
     */
    @Override
	public void update(Observable observable, Object data)
	{
		// Expects an Integer from the observable. Only FEED_UPDATE triggers a re-query, and all
		// other values are ignored.
		Integer updateType = (Integer) data;		
		if (updateType.intValue() == SolveliaDatabaseHelper.FEED_UPDATE){
			this.mCursor.requery();
		}
	}
		
	/**
	 * Created by the no-arg constructor while the activity is being constructed, so it is bound to
	 * the main thread's looper. Posted runnables and messages run there. Any message, whatever its
	 * contents, means a sync finished.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage (Message msg) {
			
			/*
			 * dismiss waiting screen
			 */
			TunedInActivity.this.progressDialog.dismiss();
			
			// The engines are read here on the main thread, after the sync, so a login made during
			// the sync is also detected.
			final WSPTwitterEngine twitter = WSPTwitterEngine.getInstance(TunedInActivity.this);
        	final WSPFlickrEngine flickr = WSPFlickrEngine.getInstance(TunedInActivity.this);
        	
        	// Rebuilds the cursor if a login state changed since the flags were last
        	// recorded; otherwise re-queries it, as the update may have deleted friends.
        	if (TunedInActivity.this.twitterWasLoggedIn != twitter.isLoggedIn() || TunedInActivity.this.flickrWasLoggedIn != flickr.isLoggedIn()) {
        		
        		TunedInActivity.this.twitterWasLoggedIn = twitter.isLoggedIn();
        		TunedInActivity.this.flickrWasLoggedIn = flickr.isLoggedIn();
        		/*
        		 * twitter/flickr logged in status changed, requery db and update grid view
        		 */
        		TunedInActivity.this.stopManagingCursor(TunedInActivity.this.mCursor);
        		// Same swap as in onResume: the old cursor is released from activity management,
        		// then the new one is managed and given to the adapter.
        		TunedInActivity.this.mCursor = SolveliaDatabaseHelper.getInstance(TunedInActivity.this).getTunedInFriends(TunedInActivity.this.twitterWasLoggedIn, TunedInActivity.this.flickrWasLoggedIn);
        		TunedInActivity.this.startManagingCursor(TunedInActivity.this.mCursor);
				FriendImageAdapter adapter = (FriendImageAdapter)TunedInActivity.this.gridview.getAdapter();
				adapter.changeCursor(TunedInActivity.this.mCursor);
        	}
        	else {
        		TunedInActivity.this.mCursor.requery();
        	}
		}
	};
	
	/**
	 * Called on each adapter data change. It toggles between the empty placeholder with a disabled
	 * latest button and the normal grid, based on the activity's current cursor count.
	 */
	private class GridDataSetObserver extends DataSetObserver {
		
	    private LayoutInflater	mInflater;

	    private GridDataSetObserver() {
	    	mInflater =
	            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }	
	    	    
		@Override
		public void onChanged() {
			/*
			 * grid view is empty, show pick friend view
			 */
			final ImageButton latestButton = (ImageButton) findViewById(R.id.latestButton);
			final RelativeLayout emptyGridView = (RelativeLayout) findViewById(R.id.emptyGridView);

			// Uses mCursor from the activity, so after a cursor swap the count comes from the new
			// query.
			int count = TunedInActivity.this.mCursor.getCount();
			
		    if (count == 0) {			   
		    	latestButton.setEnabled(false);
		    	emptyGridView.setVisibility(View.VISIBLE);
		    }
			/*
			 * grid view has valid friends, show tuned in view
			 */
		    else {
			    latestButton.setEnabled(true);
			    int layout = R.layout.friend_grid_tuned_view;
		    	mInflater.inflate(layout, null);
		    	  
		    	emptyGridView.setVisibility(View.INVISIBLE);
		    	// Clears any press tint the touch listener left on the button, for example when a
		    	// touch ended without ACTION_UP.
		    	latestButton.clearColorFilter();
		    }
		}
        
	}
	
	/**
	 * Posted from worker threads on any sync failure and run on the main thread. It picks the
	 * message from the network state at that moment, and the alert's button always finishes the
	 * activity.
	 */
	private class FacebookError implements Runnable {
		
		@Override
		public void run() {
			
			TunedInActivity.this.progressDialog.dismiss();
			
			String msg = "Sorry, we could not connect to facebook. Please try again later.";
			
			// A missing connection gets the more specific message. Otherwise the generic Facebook
			// message stands.
			ConnectivityManager cm = (ConnectivityManager) TunedInActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			boolean wifiConnected = wifi!=null && wifi.isConnectedOrConnecting();
			boolean mobileConnected = mobile!=null && mobile.isConnectedOrConnecting();
			
			/*
			 * if not connected to a wifi/mobile network, prompt user
			 */
			if(!wifiConnected && !mobileConnected)
				msg = "Sorry, Tune Out requires an internet connection. Please check your network settings.";
			
			new AlertDialog.Builder(TunedInActivity.this)
	            .setTitle("Tune Out")
	            .setMessage(msg)
	            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {						                	
	            	@Override																		
	                public void onClick(DialogInterface dialog, int which) {
	                    finish();
	                }
	            }).show();	
		}
	}
	
	/**
	 * Worker for the first import, used when no friend UIDs are stored yet.
	 */
	public class ImportFriendsOperation extends Thread{
        public ImportFriendsOperation(){}
        public void run(){
       		TunedInActivity.this.downloadAllFriends();
        }
	}
	
	/**
	 * Worker for reconciling stored friends against the current friend list.
	 */
	public class UpdateFriendsOperation extends Thread{
        public UpdateFriendsOperation(){}
        public void run(){
        	TunedInActivity.this.downloadFriendList();
        }
	}
}
