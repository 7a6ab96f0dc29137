/*
 * Shows a scrolling list of feed rows read from the database for the friends named in the starting
 * intent. onCreate reads the intent's parallel lists into three maps: friends holds the name and
 * photo for each Facebook id, and twitFriends and flickrFriends map each service id back to its
 * Facebook id. It also joins the ids into query strings, opens the feed cursor and attaches the
 * adapter. With SHOW_ALL_FEEDS false, a header shows the last friend in the list, and its button
 * opens FriendServiceActivity; when that screen returns, onActivityResult rereads the friend's
 * service ids and rebuilds the list. FeedCursorAdapter fills each row by feed type, using the
 * three maps for the name and photo, and it collects unread row ids that onPause passes to the
 * database.
 */
package com.solvelia.android.tunedin;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.feedItems.CommentActivity;
import com.solvelia.android.feedItems.FacebookCommentList;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;
import com.ixtebex.ui.MediaPlayerActivity;
import com.ixtebex.ui.WSPInternetImageGallery;
import com.ixtebex.utility.AsyncImageLoader;
import com.ixtebex.utility.AsyncImageLoader.ImageCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestFeedList extends ListActivity {
	
	/**
	 * Intent extra keys. The friend, name, thumbnail, Twitter and Flickr lists are parallel: index
	 * i of each one describes the same friend.
	 */
	public static final String TUNED_FRIEND_NAME = "tuned friend name";
	public static final String TUNED_FRIEND_THUMBURL = "tuned friend thumb";
	public static final String TUNED_FRIEND_LIST = "tuned friend list";
	public static final String TUNED_TWIT_LIST = "tuned twit list";
	public static final String TUNED_FLICKR_LIST = "tuned flickr list";
	public static final String SHOW_ALL_FEEDS = "show_all_feeds";
	/**
	 * Keys of each friend's map stored in friends.
	 */
	public static final String FRIEND_NAME = "name";
	public static final String FRIEND_PHOTO = "photo";
	/**
	 * Request code for starting FriendServiceActivity. onActivityResult acts only on this value.
	 */
	private static int FORCE_REFRESH = 0;
	
	private SolveliaDatabaseHelper db;
	private AsyncImageLoader imageManager;
	/**
	 * Facebook id, with single quotes removed, mapped to a map holding FRIEND_NAME and
	 * FRIEND_PHOTO. It stays null when the intent's friend list is empty.
	 */
	private HashMap<String, HashMap> friends = null;
	/**
	 * Twitter id, with quotes removed, mapped to the owning friend's Facebook id, so Twitter rows
	 * can look up the name and photo in friends. flickrFriends does the same for Flickr ids.
	 */
	private HashMap<String, String> twitFriends = null;
	private HashMap<String, String> flickrFriends = null;
	/**
	 * _id values of rows shown while unread. The contains check in bindView keeps each id in the
	 * list once.
	 */
	private ArrayList<Integer> readFeeds;
	private Cursor feedCursor = null;

	private boolean showAllFeeds;
	/**
	 * The first onResume follows onCreate, which has just opened the cursor, so only later resumes
	 * requery it.
	 */
	private boolean firstLoad = true;

	//IDS OF THE LAST TUNED FRIEND, HANDED TO THE SERVICE SCREEN
	private String finalFBUID = null;
	private String finalTwitUID = null;
	private String finalFlickrUID = null;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.latest_feed_view);
        db = SolveliaDatabaseHelper.getInstance(this);
        
        getListView().setSelector(R.color.transparentColor);
        getListView().setDividerHeight(0);
        imageManager = new AsyncImageLoader(db);
       
        final String friendString;

        readFeeds = new ArrayList<Integer>();
        
        // A missing extra defaults to the all-feeds layout.
        showAllFeeds = getIntent().getBooleanExtra(SHOW_ALL_FEEDS, true);
        ArrayList<String> friendList = getIntent().getStringArrayListExtra(TUNED_FRIEND_LIST);
        
        String twitString = null;
        String flickrString = null;
        String fbUID = null;
        String twitUID = null;
        String flickrUID = null;

        final WSPTwitterEngine twitterEngine = WSPTwitterEngine.getInstance(getApplicationContext());
        final WSPFlickrEngine flickrEngine = WSPFlickrEngine.getInstance(getApplicationContext());
        
        // friendList must be present. Every other parallel list that is indexed below must hold at
        // least as many entries as friendList.
        if(friendList.size() > 0){
        	ArrayList<String> nameArray = getIntent().getStringArrayListExtra(TUNED_FRIEND_NAME);
        	ArrayList<String> twitArray = getIntent().getStringArrayListExtra(TUNED_TWIT_LIST);
        	ArrayList<String> flickrArray = getIntent().getStringArrayListExtra(TUNED_FLICKR_LIST);
        	ArrayList<String> thumbURLArray = getIntent().getStringArrayListExtra(TUNED_FRIEND_THUMBURL);
        	
        	friends = new HashMap<String, HashMap>();
        	twitFriends = new HashMap<String, String>();
        	flickrFriends = new HashMap<String, String>();
        	
        	// The list's own toString is handed to the query unchanged. For example, entries 'f1'
        	// and 'f2' in quotes give the string ['f1', 'f2'] including the brackets.
        	friendString = friendList.toString();
        	for(int i=0; i < friendList.size(); i++){
        		HashMap<String, String> friend = new HashMap<String, String>();
        		friend.put(FRIEND_NAME, nameArray.get(i));
        		friend.put(FRIEND_PHOTO, thumbURLArray.get(i));
        		
        		// Quotes are stripped only for the map key. When the loop ends, fbUID holds the
        		// last friend's id, which the single-friend header uses.
        		fbUID = friendList.get(i).replace("'", "");
        		friends.put(fbUID, friend);
        		
        		// Ids are joined with their quotes kept, and empty ids are skipped. For example,
        		// Twitter entries 't1' in quotes, an empty string, and 't3' in quotes give the
        		// string 't1','t3' and map t1 and t3 to the first and third Facebook ids.
        		if (twitterEngine.isLoggedIn() && twitArray != null && twitArray.size() > 0) {
        			twitUID = twitArray.get(i);
        			
        			if (twitterEngine.isLoggedIn() && twitUID != null && twitUID.length() > 0) {
        				if(twitString == null) {
        					twitString = twitUID;
        				}else{
        					twitString += ","+twitUID;
        				}
        				
            			twitUID = twitUID.replace("'", "");
        				twitFriends.put(twitUID, fbUID);
        			}
        		}
        		
        		// Same join and map as for Twitter. After the loop, flickrUID holds the last
        		// friend's entry, which is quote-stripped only when it is not empty.
        		if (flickrEngine.isLoggedIn() && flickrArray != null && flickrArray.size() > 0) {
        			flickrUID = flickrArray.get(i);
        			if(flickrUID != null && flickrUID.length() > 0) {
        				if(flickrString == null) {
        					flickrString = flickrUID;
        				}else{
        					flickrString += ","+flickrUID;
        				}
        				
        				flickrUID = flickrUID.replace("'", "");
        				flickrFriends.put(flickrUID, fbUID);
        			}
        		}
        	}
        	
        }else{
        	friendString = null;
        }
        
        // All-feeds mode drops the header that shows a single friend.
        if(showAllFeeds){
        	findViewById(R.id.userSettingsPanel).setVisibility(View.GONE);
        	findViewById(R.id.photoFrame).setVisibility(View.GONE);
        	findViewById(R.id.userNameText).setVisibility(View.GONE);
        	findViewById(R.id.yellowDivider).setVisibility(View.GONE);
        }else{
        	findViewById(R.id.feedLogoView).setVisibility(View.GONE);
        	
        	ImageButton serviceButton = (ImageButton)findViewById(R.id.serviceButton);
        	
        	
        	// The Twitter box is hidden unless the user is logged in and at least one Twitter id
        	// was mapped. The Flickr box below follows the same rule.
        	if(!twitterEngine.isLoggedIn() || twitFriends == null || twitFriends.size() == 0){
        		findViewById(R.id.twitBox).setVisibility(View.GONE);
        		serviceButton.setImageResource(R.drawable.manage_button);
        	}
        	
        	if(!flickrEngine.isLoggedIn() || flickrFriends == null || flickrFriends.size() == 0){
        		findViewById(R.id.flickrBox).setVisibility(View.GONE);
        		serviceButton.setImageResource(R.drawable.manage_button);
        	}

        	//DARKEN THE BUTTON WHILE IT IS PRESSED
        	serviceButton.setOnTouchListener(new OnTouchListener(){
        		public boolean onTouch(View v, MotionEvent event) {
        			if (event.getAction() == MotionEvent.ACTION_DOWN) {
        				ImageButton view = (ImageButton)v;
        				view.setColorFilter(Color.parseColor(getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
        			} else if (event.getAction() == MotionEvent.ACTION_UP) {
        				ImageButton view = (ImageButton)v;
        				view.clearColorFilter();
        			}
        			return false;
        		}
        	});

        	// These ids come from the last entry of the friend list, so the header and the service
        	// screen describe that friend.
        	finalFBUID = fbUID;
        	// AN EMPTY ID IS NO ACCOUNT, SO IT IS KEPT AS NULL.
        	finalTwitUID = (twitUID == null || twitUID.length() == 0) ? null : twitUID;
        	finalFlickrUID = (flickrUID == null || flickrUID.length() == 0) ? null : flickrUID;
        	
        	// The key is the quote-stripped id, matching the put in the loop, so the entry exists
        	// for the last friend.
        	HashMap<String, String> friend = (HashMap<String, String>)friends.get(finalFBUID);
        	
        	final String thumbURL = friend.get(FRIEND_PHOTO);
        	final String friendName = friend.get(FRIEND_NAME);
        	
        	ImageView photoView = (ImageView)findViewById(R.id.selectedUserPhoto);
        	photoView.setTag(thumbURL);
        	
        	// The button image depends only on whether a Twitter id is known.
        	if (finalTwitUID == null) {
        		serviceButton.setImageResource(R.drawable.add_account_1_line);
        	} else {
        		serviceButton.setImageResource(R.drawable.manage_button);
        	}

        	// Null service ids are left out of the intent. The result comes back through
        	// onActivityResult with FORCE_REFRESH.
        	serviceButton.setOnClickListener(new OnClickListener(){
        		public void onClick(View v) {
        			Intent i = new Intent(LatestFeedList.this, FriendServiceActivity.class);
        			
        			i.putExtra("fbUID", finalFBUID);
        			if (finalTwitUID != null) {
        				i.putExtra("twitUID", finalTwitUID);
        			}
        			if (finalFlickrUID != null) {
        				i.putExtra("flickrUID", finalFlickrUID);
        			}
        			i.putExtra("name", friendName);
        			i.putExtra("thumbURL", thumbURL);

        			startActivityForResult(i, FORCE_REFRESH);
        		}
        	});

        	// Whatever loadDrawable returns right away is shown now. The callback sets the loaded
        	// image on the header photo when it arrives.
        	Drawable cachedImage = imageManager.loadDrawable(thumbURL, new ImageCallback() {
        		public void imageLoaded(Drawable imageDrawable, String imageUrl) {
        			ImageView selectedUserPhoto = (ImageView) findViewById(R.id.selectedUserPhoto);
        			if (selectedUserPhoto != null) {
        				selectedUserPhoto.setImageDrawable(imageDrawable);
        			}
        		}
        	});

        	photoView.setImageDrawable(cachedImage);

        	((TextView)findViewById(R.id.userNameText)).setText(friendName);
        }

        // With no friends there is no query and no adapter, so the list stays empty.
        if(friendString != null){
        	feedCursor = db.getAllFeeds(friendString, twitString, flickrString);
        	// The activity manages this cursor's lifecycle, so it is deactivated and requeried
        	// along with the activity.
        	startManagingCursor(feedCursor);

        	FeedCursorAdapter adapter = new FeedCursorAdapter(this, feedCursor, true);
        	setListAdapter(adapter);
        }
    }
    
    
    @Override
    public void onPause(){
    	super.onPause();
		// The whole accumulated list is passed on every pause; it is not cleared here.
		db.setReadFeedList(readFeeds);
    }
    
  
    @Override
    public void onResume(){	
    	if(firstLoad){
    		firstLoad = false;
    	}else if(feedCursor != null){
    		// Requerying refreshes rows after returning from another screen, including unread
    		// flags changed by setReadFeedList in onPause.
    		feedCursor.requery();
    	}
    	super.onResume();
    }
    
   
    //RELOAD THE FRIEND'S SERVICES AND FEEDS AFTER THE SERVICE SCREEN RETURNS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// resultCode and data are not checked. The friend is the first key of friends, and its
    	// services come from the first row of getFriendServices.
    	if(requestCode == FORCE_REFRESH){
    		String friendString = new ArrayList<String>(friends.keySet()).get(0);
    		Cursor services = db.getFriendServices(friendString);
    		services.moveToNext();
    		
    		int col = services.getColumnIndex("twitUID");
    		String currentTwitUID = null;
    		
    		WSPTwitterEngine twitterEngine = WSPTwitterEngine.getInstance(getApplicationContext());
    		// When the user is logged out, the id stays null and the box is hidden, even if an id
    		// is stored.
    		if(twitterEngine.isLoggedIn()){
    			currentTwitUID = services.getString(col);
    		}
    		
    		finalTwitUID = currentTwitUID;
    		// twitFriends is reset to this single friend. Its key may be null when no Twitter id
    		// is known.
    		twitFriends.clear();
    		twitFriends.put(finalTwitUID, friendString);
    		
    		if(finalTwitUID == null){
    			findViewById(R.id.twitBox).setVisibility(View.GONE);
    		}else{
    			findViewById(R.id.twitBox).setVisibility(View.VISIBLE);
    		}
    		
    		WSPFlickrEngine flickrEngine = WSPFlickrEngine.getInstance(getApplicationContext());
    		col = services.getColumnIndex("flickrUID");
    		String currentFlickrUID = null;
    		
    		if(flickrEngine.isLoggedIn()){
    			currentFlickrUID = services.getString(col);
    		}
    		
    		// The cursor is closed only after both service columns are read.
    		services.close();
    		
    		finalFlickrUID = currentFlickrUID;
    		flickrFriends.clear();
    		flickrFriends.put(currentFlickrUID, friendString);
    		if(currentFlickrUID == null){
    			findViewById(R.id.flickrBox).setVisibility(View.GONE);
    		}else{
    			findViewById(R.id.flickrBox).setVisibility(View.VISIBLE);
    		}
	    	
	    	// Ids are wrapped in single quotes for the query. For example, t1 becomes 't1' and
	    	// Facebook id f1 becomes 'f1', with no brackets, unlike the list string built in
	    	// onCreate.
	    	String flickrString = null;
	    	if(currentFlickrUID != null){
	    		flickrString = "'"+currentFlickrUID+"'";
	    	}
	    	
	    	String twitString = null;
	    	if(finalTwitUID != null){
	    		twitString = "'"+finalTwitUID+"'";
	    	}
	    	
	    	Cursor feeds = db.getAllFeeds("'"+friendString+"'", twitString, flickrString);
	    	startManagingCursor(feeds);

	    	// A new adapter over the new cursor replaces the old list contents.
	    	FeedCursorAdapter adapter = new FeedCursorAdapter(this, feeds, true);
	    	setListAdapter(adapter);
    	}
    }
    
    
    /**
     * Inflates feed_row in newView and fills it in bindView. Rows are recycled across feed types,
     * so each bind must set the visibility of every optional part again.
     */
    private class FeedCursorAdapter extends CursorAdapter {
    	private LayoutInflater mInflater;
    	
    	public FeedCursorAdapter(Context context, Cursor c, boolean autoRequery) {
    		super(context, c, autoRequery);
    		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
    		
    		Log.d("feed", "getview");
    		// Only logs, then relies on the base class to reuse or create a row and bind it.
    		return super.getView(position, convertView, parent);
	    }
    	
		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			Log.d("feed", "bindview");
			String status;
			String fbUID;
			String twitUID;
			String flickrUID;
			String feedID;
			String feedTypeString;
			String userNameString = null;
			String thumbURL = null;
			int feedType;
			
			int unread;
			Integer key;
			final String facebookName;
			final String timeString;
			
			final TextView statusView = (TextView)view.findViewById(R.id.statusTextView);
			TextView timeStampView = (TextView)view.findViewById(R.id.timeStampTextView);
			TextView feedTypeView = (TextView)view.findViewById(R.id.feedTypeTextView);
			ImageView userPhotoView = (ImageView)view.findViewById(R.id.userPhoto);
			final LinearLayout photoView = (LinearLayout)view.findViewById(R.id.feedPhotoFrame);
			RelativeLayout badgeView = (RelativeLayout)view.findViewById(R.id.badge);
			
			userPhotoView.setScaleType(ScaleType.CENTER_CROP);
			
			int col = cursor.getColumnIndex("status");
			// The status column must not be null, because its length is read below.
			status = cursor.getString(col);

			statusView.setAutoLinkMask(Linkify.ALL);
			statusView.setText(status);

			if(status.length() == 0){
				statusView.setVisibility(View.GONE);
			}else{
				statusView.setVisibility(View.VISIBLE);
			}
			
			col = cursor.getColumnIndex("unread");
			// An unread value of 1 marks a row not yet seen; the badge shows only for that value.
			unread = cursor.getInt(col);
			
			//REMEMBER UNREAD FEEDS SO THEY ARE MARKED AS READ ON PAUSE
			if(unread == 1){
				col = cursor.getColumnIndex("_id");
				key = cursor.getInt(col);
				
				if(!readFeeds.contains(key)){
					readFeeds.add(key);
				}
				
				badgeView.setVisibility(View.VISIBLE);
			}else{
				badgeView.setVisibility(View.INVISIBLE);
			}
			
			//POST DATE IS STORED IN SECONDS
			col = cursor.getColumnIndex("postDate");
			SimpleDateFormat formatter = new SimpleDateFormat("hh:mma MMM dd, yyyy");
			// Seconds are multiplied by 1000 to get milliseconds; for example, 1500 becomes
			// 1500000. The pattern prints a 12-hour time with an AM/PM marker, then the month
			// abbreviation, day and year, in the default locale and time zone.
			Long time = cursor.getLong(col) * 1000;
			timeString = formatter.format(new Date(time));
			timeStampView.setText(timeString);
			
			col = cursor.getColumnIndex("fbUID");
			fbUID = cursor.getString(col);
			
			col = cursor.getColumnIndex("twitUID");
			twitUID = cursor.getString(col);
			
			col = cursor.getColumnIndex("flickrUID");
			flickrUID = cursor.getString(col);
			
			col = cursor.getColumnIndex("feedID");
			feedID = cursor.getString(col);

			col = cursor.getColumnIndex("type");
			feedType = cursor.getInt(col);
			final Button commentButton = (Button)view.findViewById(R.id.commentButton);
			final Button retweetButton = (Button)view.findViewById(R.id.retweetButton);
			
			// The all-feeds row puts the service name on a second line under VIA; the
			// single-friend row keeps both on one line.
			if(showAllFeeds){
				feedTypeString = "VIA\n";
			}else{
				feedTypeString = "VIA ";
			}
			
			// ANY OTHER TYPE ADDS NO SERVICE NAME AND LEAVES THE NAME AND PHOTO URL NULL.
			switch (feedType){
			case SolveliaDatabaseHelper.FEEDTYPE_FB:
				//FACEBOOK
				feedTypeString += "FACEBOOK";
				
				// The row's fbUID must match a quote-stripped key in friends for the lookup to
				// find a name.
				HashMap<String, String> fbFriend = friends.get(fbUID);
				userNameString = fbFriend.get(FRIEND_NAME);
				thumbURL = fbFriend.get(FRIEND_PHOTO);

				photoView.setVisibility(View.VISIBLE);
				col = cursor.getColumnIndex("attachments");
				final String attach = cursor.getString(col);

				parseFacebookAttachment(view, photoView, attach);
				col = cursor.getColumnIndex("can_like");
				int can_like = cursor.getInt(col);

				int num_likes;
				int liked;
				// Posts that cannot be liked hide the comment button and pass zero likes to the
				// comment screen. Otherwise, for example, 3 comments and 0 likes give the text 3
				// Comments, two tabs, then No Likes.
				if(can_like == 0){
					commentButton.setVisibility(View.GONE);
					num_likes = 0;
					liked = 0;
				}else{
					commentButton.setVisibility(View.VISIBLE);
					col = cursor.getColumnIndex("num_comments");
					int num_comment = cursor.getInt(col);
					col = cursor.getColumnIndex("num_likes");
					num_likes = cursor.getInt(col);
					col = cursor.getColumnIndex("liked");
					liked = cursor.getInt(col);

					String commentString;
					
					if(num_comment > 0){
						commentString = String.valueOf(num_comment);
					}else{
						commentString = "No";
					}
					commentString = commentString+" Comments";
					
					String s;
					if(num_likes > 0){
						s = String.valueOf(num_likes);
					}else{
						s = "No";
					}
					String likeString = s+" Likes";
					
					commentButton.setText(commentString+"\t\t"+likeString);
				}

				facebookName = userNameString;
				// The listener captures this row's values, so a recycled row gets a new listener
				// on every bind.
				commentButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent i = new Intent(context, FacebookCommentList.class);

						i.putExtra("post_id", feedID);
						i.putExtra("poster_id", fbUID);
						i.putExtra("status", status);
						i.putExtra("poster_name", facebookName);
						i.putExtra("post_time", timeString);
						i.putExtra("num_likes", Integer.valueOf(num_likes));
						// The liked count is passed as a boolean, true for any value above zero.
						i.putExtra("liked", (liked > 0));
						i.putExtra("attach", attach);

						context.startActivity(i);
					}

				});

				retweetButton.setVisibility(View.GONE);
				break;
			case SolveliaDatabaseHelper.FEEDTYPE_TWIT:
				//TWITTER	
				feedTypeString += "TWITTER";
				// A Twitter row reaches its friend in two steps: the row's twitUID gives the
				// Facebook id through twitFriends, and that id gives the entry in friends.
				final String uid = twitFriends.get(twitUID);
				HashMap<String, String> twitFriend = (HashMap<String, String>)friends.get(uid);
				userNameString = twitFriend.get(FRIEND_NAME);
				thumbURL = twitFriend.get(FRIEND_PHOTO);

				TextView descTextView = (TextView) view.findViewById(R.id.descTextView);
				// Twitter rows have no description or photo, so both are hidden in case the
				// recycled row showed them.
				descTextView.setVisibility(View.GONE);

				photoView.setVisibility(View.GONE);

				// SHOWN AGAIN BECAUSE A RECYCLED FACEBOOK ROW MAY HAVE HIDDEN IT.
				commentButton.setVisibility(View.VISIBLE);
				commentButton.setText("Reply\t\t");
				commentButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent i = new Intent(context, CommentActivity.class);
						i.putExtra("comment_id", feedID);
						i.putExtra("comment_type", "twitUID");
						i.putExtra("comment_user", twitUID);
						context.startActivity(i);
					}
				});
				
				// Reply and Retweet open the same CommentActivity with the same id and user. Only
				// the comment_retweet extra tells them apart.
				retweetButton.setVisibility(View.VISIBLE);
				retweetButton.setText("Retweet\t");
				retweetButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent i = new Intent(context, CommentActivity.class);
						i.putExtra("comment_id", feedID);
						i.putExtra("comment_type", "twitUID");
						i.putExtra("comment_user", twitUID);
						i.putExtra("comment_retweet", true);
						context.startActivity(i);
					}
				});
				break;
			case SolveliaDatabaseHelper.FEEDTYPE_FLICKR:

				//FLICKR
				feedTypeString += "FLICKR";

				// Same two-step lookup as Twitter, going through flickrFriends.
				final String uid2 = flickrFriends.get(flickrUID);
				HashMap<String, String> flickrFriend = (HashMap<String, String>)friends.get(uid2);
				userNameString = flickrFriend.get(FRIEND_NAME);
				thumbURL = flickrFriend.get(FRIEND_PHOTO);

				col = cursor.getColumnIndex("attachments");
				TextView descTextView2 = (TextView) view.findViewById(R.id.descTextView);
				descTextView2.setVisibility(View.GONE);

				String attach2 = cursor.getString(col);
				
				// The photo frame is shown first. parseFlickrAttachment hides it again if the JSON
				// cannot be read.
				photoView.setVisibility(View.VISIBLE);
				parseFlickrAttachment(photoView, attach2);
				commentButton.setVisibility(View.VISIBLE);
				commentButton.setText("Comment");
				commentButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent i = new Intent(context, CommentActivity.class);
						i.putExtra("comment_id", feedID);
						i.putExtra("comment_type", "flickrUID");
						i.putExtra("comment_user", flickrUID);
						context.startActivity(i);
					}
				});
				retweetButton.setVisibility(View.GONE);

				break;
			// For any other type, thumbURL stays null, so the photo tag and image load below get
			// null.
			default:
				break;
			}

			//LOAD USER PHOTO
			userPhotoView.setTag(thumbURL);
			Drawable cachedImage = imageManager.loadDrawable(thumbURL, new ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) getListView().findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});

			userPhotoView.setImageDrawable(cachedImage);
			feedTypeView.setText(feedTypeString);
			
			// In single-friend mode the name view was hidden in newView, so it is only filled here
			// in all-feeds mode.
			if(showAllFeeds){
				TextView userNameView = (TextView) view.findViewById(R.id.userNameTextView);
				userNameView.setText(userNameString);
			}

		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The layout choice is made once per new row. This is safe because showAllFeeds is
			// fixed for the life of the activity.
			View view = mInflater.inflate(R.layout.feed_row, parent, false);
			if(!showAllFeeds){
				view.findViewById(R.id.userPhotoFrame).setVisibility(View.GONE);
				view.findViewById(R.id.userNameTextView).setVisibility(View.GONE);
				view.findViewById(R.id.timeStampTextView).setPadding(0, 5, 0, 0);
			}
			return view;
		}
		
		
		/**
		 * Fills the description and first media item from a Facebook attachment JSON. A null or
		 * empty string hides both. A missing description or media key, or any other parse error,
		 * lands in the catch, which hides both, even if the description was already set.
		 */
		private void parseFacebookAttachment(View view, LinearLayout photoView, String attach) {
			TextView descView = ((TextView) view.findViewById(R.id.descTextView));
			descView.setAutoLinkMask(Linkify.ALL);
			if(attach == null || attach.length() == 0){
				descView.setVisibility(View.GONE);
				photoView.setVisibility(View.GONE);
				return;
			}

			try {
				JSONObject attachObject = new JSONObject(attach);
				String description = attachObject.getString("description");

				descView.setVisibility(View.VISIBLE);

				//FALL BACK TO THE CAPTION WHEN THERE IS NO DESCRIPTION
				if(description.length() == 0){
					String caption = null;
					if(attachObject.has("caption")){
						caption = attachObject.getString("caption");
					}

					if(caption == null || caption.length() == 0){
						descView.setVisibility(View.GONE);
					}else{
						descView.setMovementMethod(LinkMovementMethod.getInstance());
						descView.setText(caption);
						descView.setLinkTextColor(0xffd33a34);
					}
				}else{
					descView.setMovementMethod(LinkMovementMethod.getInstance());
					descView.setText(description);
					descView.setLinkTextColor(0xffd33a34);
				}
				final JSONArray mediaArray = attachObject.getJSONArray("media");
				// Only the first media item decides what the frame shows. A type other than photo
				// or video hides the frame.
				if(mediaArray != null && mediaArray.length() != 0){
					JSONObject firstMedia = mediaArray.getJSONObject(0);
					final String type = firstMedia.getString("type");

					if(type.equals("photo")){
						firstMedia.getJSONObject("photo");
						String imageURL = firstMedia.getString("src");

						ImageButton photo = (ImageButton)photoView.findViewById(R.id.feedPhotoView);
						// Tagging the photo with its URL lets the load callback find the same
						// view, as for the user photo.
						photo.setTag(imageURL);
						Drawable cachedImage = imageManager.loadDrawable(imageURL, new ImageCallback(){
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageButton imageViewByTag = (ImageButton) getListView().findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});

						photo.setImageDrawable(cachedImage);
						photo.setOnTouchListener(new OnTouchListener(){
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) { 
									ImageButton view = (ImageButton)v;
									view.setColorFilter(Color.parseColor(getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									ImageButton view = (ImageButton)v;
									view.clearColorFilter();
								}
								return false;
							}
						});

						// The gallery gets the src of every media item, not just the first. An
						// item without src is skipped by its own catch. The gallery_type value is
						// passed as-is.
						photo.setOnClickListener(new OnClickListener(){
							public void onClick(View view){

								//START IMAGE GALLERY ACTIVITY PASSING LIST OF PHOTOS
								Intent intent = new Intent(LatestFeedList.this, WSPInternetImageGallery.class);
								ArrayList<String> photoList = new ArrayList<String>();
								for(int i=0; i < mediaArray.length(); i++){
									try {
										photoList.add(mediaArray.getJSONObject(i).getString("src"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								intent.putStringArrayListExtra("photoList", photoList);
								intent.putExtra("gallery_type", 0);
								startActivity(intent);
							}
						});
					}else if(type.equals("video")){
						JSONObject videoObject = firstMedia.getJSONObject("video");
						// The thumbnail comes from the media item's src, and the playable address
						// comes from the nested video object's source_url.
						String imageURL = firstMedia.getString("src");
						String videoURLString = videoObject.getString("source_url");

						ImageButton photo = (ImageButton)photoView.findViewById(R.id.feedPhotoView);
						photo.setOnTouchListener(new OnTouchListener(){
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									ImageButton view = (ImageButton)v;
									view.setColorFilter(Color.parseColor(getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									ImageButton view = (ImageButton)v;
									view.clearColorFilter();
								}
								return false;
							}
						});
						
						photo.setTag(imageURL);
						Drawable cachedImage = imageManager.loadDrawable(imageURL, new ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageButton imageViewByTag = (ImageButton)getListView().findViewWithTag(imageUrl);
								if(imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});

						photo.setImageDrawable(cachedImage);
						photo.setOnClickListener(new OnClickListener(){
							public void onClick(View v) {
								try {
									URL videoURL = new URL(videoURLString);
									Intent i;

									//YOUTUBE VIDEOS OPEN IN THE BROWSER, OTHERS IN THE BUILT-IN PLAYER
									if(videoURL.getHost().equals("www.youtube.com")){
										String sourceURL = videoObject.getString("display_url");
										i = new Intent(Intent.ACTION_VIEW,Uri.parse(sourceURL));
									}else{
										i = new Intent(LatestFeedList.this, MediaPlayerActivity.class);
										i.putExtra("video_path", videoURLString);
									}
									startActivity(i);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}	
						});
					}else{
						photoView.setVisibility(View.GONE);
					}
				}else{
					photoView.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				descView.setVisibility(View.GONE);
				photoView.setVisibility(View.GONE);
			}
		}


		/**
		 * Reads thumbURL and photoURL from a Flickr attachment JSON. The thumbnail is shown in the
		 * row, and a tap opens the full photo alone in the gallery. If either key is missing, the
		 * catch hides the whole frame.
		 */
		private void parseFlickrAttachment(LinearLayout currentView, String attach) {

			try {
				JSONObject attachObject = new JSONObject(attach);
				String thumbURL = attachObject.getString("thumbURL");
				final String photoURL = attachObject.getString("photoURL");

				ImageButton photo = (ImageButton)currentView.findViewById(R.id.feedPhotoView);

				photo.setTag(thumbURL);
				Drawable cachedImage = imageManager.loadDrawable(thumbURL, new ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageButton imageViewByTag = (ImageButton)getListView().findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});

				photo.setImageDrawable(cachedImage);
				photo.setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							ImageButton view = (ImageButton)v;
							view.setColorFilter(Color.parseColor(getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							ImageButton view = (ImageButton)v;
							view.clearColorFilter();
						}
						return false;
					}
				});

				photo.setOnClickListener(new OnClickListener(){
					public void onClick(View view){
						//START IMAGE GALLERY ACTIVITY PASSING LIST OF PHOTOS
						Intent intent = new Intent(LatestFeedList.this, WSPInternetImageGallery.class);
						ArrayList<String> photoList = new ArrayList<String>();
						photoList.add(photoURL);
						intent.putStringArrayListExtra("photoList", photoList);
						intent.putExtra("gallery_type", 2);
						startActivity(intent);
					}
				});
			} catch (JSONException e) {
				currentView.setVisibility(View.GONE);
			}
		}
		
    }
        
}
