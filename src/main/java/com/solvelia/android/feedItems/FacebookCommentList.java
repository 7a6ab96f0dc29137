/*
 * Shows one Facebook post with its comments and lets the user like or unlike the post or open a
 * screen to add a comment. onCreate reads the post from intent extras and wires the buttons. Each
 * onResume first checks connectivity, then runs FacebookGetCommentAsyncTask, which fetches the
 * comments and then one name query for the distinct commenters. It fills commentList and
 * useridList, and its onPostExecute calls loadTable to build a header and attach the adapter.
 * FacebookLikePostAsyncTask toggles the like remotely, then updates liked, numOfLikes, the
 * database and whichever header exists. The progress dialog is a shared field that each task
 * replaces in onPreExecute and that a later step dismisses.
 */
package com.solvelia.android.feedItems;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.ixtebex.ui.MediaPlayerActivity;
import com.ixtebex.ui.WSPInternetImageGallery;
import com.ixtebex.utility.AsyncImageLoader;
import com.ixtebex.utility.AsyncImageLoader.ImageCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommentList extends ListActivity {
	/**
	 * Intent extra keys that callers use to hand a post to this screen; onCreate and
	 * loadHeaderView read them back.
	 */
	public static final String COMMENT_LIKED = "liked";
	public static final String COMMENT_POST_ID = "post_id";
	public static final String COMMENT_POST_TIME = "post_time";
	public static final String COMMENT_POSTER_NAME = "poster_name";
	public static final String COMMENT_NUM_OF_LIKES = "num_likes";
	public static final String COMMENT_POSTER_ID = "poster_id";
	public static final String COMMENT_STATUS = "status";
	public static final String COMMENT_ATTACHMENT = "attach";
	
	/**
	 * Keys inside each comment object of the comments response; the time value is taken as seconds
	 * since the epoch, since getView multiplies it by 1000.
	 */
	private static final String COMMENT_KEY_USER_ID = "fromid";
	private static final String COMMENT_KEY_TIME = "time";
	private static final String COMMENT_KEY_TEXT = "text";
	
	/**
	 * Starts from the intent extra and moves by exactly one on each successful like toggle; the
	 * header text is built from it.
	 */
	private int numOfLikes = 0;
	/**
	 * Shared by both tasks: each onPreExecute replaces it, and loadTable, showErrorAlert or the
	 * like task's success path dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private String post_id, poster_id, poster_name, attach;
	private AsyncImageLoader imageManager;
	
	/**
	 * Stays null until a fetch returns a non-empty response; loadTable and the adapter read null
	 * as "no comments".
	 */
	private JSONArray commentList;
	private ImageButton likeButton;
	/**
	 * Created with the activity on the main thread, so runnables posted by showErrorAlert run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Maps a commenter uid, as a string, to "first last"; entries are kept across reloads and only
	 * added or overwritten.
	 */
	private HashMap<String, String> useridList = new HashMap<String, String>();
	/**
	 * Toggled only after the server confirms a like change; it picks both the button icon and
	 * which remote method the like task calls.
	 */
	private Boolean liked;
	
	/**
	 * emptyView is the header inflated from the layout's ViewStub while there are no comments;
	 * headerView is the list header once comments exist. Each is built at most once.
	 */
	private View emptyView = null;
	private View headerView = null;
	
	private com.facebook.android.Facebook mFacebook = new Facebook();
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// The session must be restored before either task calls request on this client.
		SessionStore.restore(mFacebook, this);
		imageManager = new AsyncImageLoader(SolveliaDatabaseHelper.getInstance(getApplicationContext()));
		setContentView(R.layout.fb_comment_view);
		
		// Missing extras give 0 likes and not liked. The poster name and status have no fallback:
		// loadHeaderView splits and trims them, so callers must supply both.
		numOfLikes = getIntent().getIntExtra(FacebookCommentList.COMMENT_NUM_OF_LIKES, 0);
		post_id = getIntent().getStringExtra(FacebookCommentList.COMMENT_POST_ID);
		poster_id = getIntent().getStringExtra(FacebookCommentList.COMMENT_POSTER_ID);
		poster_name = getIntent().getStringExtra(FacebookCommentList.COMMENT_POSTER_NAME);
		attach = getIntent().getStringExtra(FacebookCommentList.COMMENT_ATTACHMENT);
		liked = getIntent().getBooleanExtra(FacebookCommentList.COMMENT_LIKED, false);
		
		likeButton = (ImageButton)findViewById(R.id.likeButton);
		// Tints the button on press and clears the tint on release; returning false lets the click
		// listener still fire.
		likeButton.setOnTouchListener(new OnTouchListener(){
	    	public boolean onTouch(View v, MotionEvent event) {
				ImageButton button = (ImageButton)v;
				// re produce the clickable color highlighting
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					button.setColorFilter(Color.parseColor(v.getContext().getString(R.color.colorLightGray)), PorterDuff.Mode.MULTIPLY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP){
					button.clearColorFilter();
				}
				return false;
			}});
		// Each click starts a new task, which reads liked to choose between adding and removing
		// the like.
		likeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new FacebookLikePostAsyncTask().execute();
			}
		});
		
		ImageButton commentButton = (ImageButton)findViewById(R.id.comment_button);
		commentButton.setOnTouchListener(new OnTouchListener(){
	    	public boolean onTouch(View v, MotionEvent event) {
				ImageButton button = (ImageButton)v;
				// re produce the clickable color highlighting
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					button.setColorFilter(Color.parseColor(v.getContext().getString(R.color.colorLightGray)), PorterDuff.Mode.MULTIPLY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP){
					button.clearColorFilter();
				}
				return false;
			}});
		// The comment screen gets the post id as comment_id and the poster's id and name; comments
		// added there appear after the refetch in onResume.
		commentButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(FacebookCommentList.this, CommentActivity.class);
				i.putExtra("comment_id", post_id);
				i.putExtra("comment_type", "fbUID");
				i.putExtra("comment_user", poster_id);
				i.putExtra("comment_user_name", poster_name);
				startActivity(i);
			}
		});
		
		// The selector and list dividers are hidden because each row draws its own rounded panel
		// and divider.
		getListView().setSelector(R.color.transparentColor);
		getListView().setDividerHeight(0);
		
		// Shows the icon for the liked extra before any network call.
		reloadLikeButton();
	}
	
	/**
	 * Returns false only when neither the mobile nor the wifi network is connected or connecting.
	 * In that case it also shows an alert whose button kills the whole process.
	 */
	private boolean checkInternetConnection(){
		boolean connectionGood = true;
		ConnectivityManager cm = (ConnectivityManager) 
			 getSystemService(Context.CONNECTIVITY_SERVICE); 

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        
		boolean isWifiConn = false;
		if (wifi != null)
			isWifiConn = wifi.isConnectedOrConnecting();
		   
		boolean isMobileConn = false;
		if (mobile != null)
			isMobileConn = mobile.isConnectedOrConnecting();
		
		if (!isWifiConn && !isMobileConn){ 
			connectionGood = false;
			(new AlertDialog.Builder(this))
			.setTitle("Tune Out")
			.setMessage("Sorry, Tune Out requires an internet connection. Please check your network settings")	
			.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}})
			.show();
		}
		
		return connectionGood;
	}

	/**
	 * A liked post shows the unlike icon, and the reverse.
	 */
	private void reloadLikeButton() {
		if (liked)
			likeButton.setImageResource(R.drawable.unlike_btn);
		else
			likeButton.setImageResource(R.drawable.like_btn);
	}
	
	/**
	 * Comments are refetched on every resume, including the return from the comment screen, and
	 * never while offline.
	 */
	public void onResume(){
		super.onResume();
		if (checkInternetConnection() == true){
			String[] params = new String[1];
			params[0] = post_id;
			new FacebookGetCommentAsyncTask().execute(params);
		}
	}
	
	/**
	 * Adds or removes the current user's like on the post, based on liked when the task runs.
	 */
	private class FacebookLikePostAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			String msg;
			if (liked)
				msg = "Unliking post...";
			else
				msg = "Liking post...";
			mProgressDialog = ProgressDialog.show(FacebookCommentList.this, "Tune Out", msg);
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// The request uses the legacy REST method parameter rather than a Graph path.
			Bundle parameters = new Bundle();
			
			String query;
			if (liked)
				query = "stream.removeLike";
			else
				query = "stream.addLike";
			parameters.putString("method", query);
			parameters.putString("post_id", post_id);
			
			Boolean b;
			try {
				// Success only when the body is exactly "true". Any exception counts as failure,
				// including a null body, which throws on equals.
				b = mFacebook.request(parameters).equals("true");
			} catch (Exception e){
				b = false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Flips state and adjusts the count by one; for example 3 likes while not liked
				// becomes liked with 4, which is also written to the database.
				liked = !liked;
				// update the number of likes
				SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(getApplicationContext());
				int num_likes = numOfLikes;
				if (liked)
					num_likes += 1;
				else
					num_likes -= 1;
				numOfLikes = num_likes;
				db.postFacebookLike(post_id, liked, num_likes);
				
				mProgressDialog.dismiss();
				reloadLikeButton(); 	

				// update the display of likes in header view
				TextView likeView;
				// headerView is checked first because it takes over from emptyView once comments
				// load. loadTable builds one of the two after the first fetch.
				if (headerView != null)
					likeView = (TextView)headerView.findViewById(R.id.likeText);
				else
					likeView = (TextView)emptyView.findViewById(R.id.likeText);
				// Zero reads "No Likes" and 7 reads "7 Likes"; loadHeaderView uses the same rule.
				String s = (numOfLikes == 0) ? "No" : String.valueOf(numOfLikes);
				String likeString = s + " Likes";
				likeView.setText(likeString);
			} else {
				// liked is unchanged on failure, so a not-liked post gives "Sorry, we could not
				// like the post"; showErrorAlert dismisses the progress dialog.
				String msg = "Sorry, we could not ";
				if (liked)
					msg += "unlike ";
				else
					msg += "like ";
				msg += "the post";
				
				// Offline, the connectivity alert replaces the error alert.
				if (checkInternetConnection())
					showErrorAlert(msg);
			}
				
		}
	}
	
	/**
	 * Loads the comments for the post id in args[0], then resolves commenter names with a second
	 * request.
	 */
	private class FacebookGetCommentAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(FacebookCommentList.this, "Tune Out", "Loading comments...");
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			Bundle parameters = new Bundle();
			parameters.putString("method", "facebook.Stream.getComments");
			parameters.putString("post_id", args[0]);
					
			try {
				String response = mFacebook.request(parameters);
				// A null or two-character body, such as an empty JSON array, counts as success
				// with no comments, and commentList keeps its earlier value.
				if (response == null || response.length() == 2)
					return true;
				
				commentList = new JSONArray(response);
				
				// Collects each distinct commenter id in first-seen order, so every user appears
				// once in the name query.
				ArrayList<String> commenter = new ArrayList<String>();
				for (int i = 0; i < commentList.length(); i++){
					JSONObject comment = commentList.getJSONObject(i);
					Object from_id = comment.get(COMMENT_KEY_USER_ID);
					if (!commenter.contains(from_id.toString())){
						commenter.add(from_id.toString());
					}
				}
				
				// update number of comments in database
				SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(FacebookCommentList.this);
				db.updateFacebookNumberOfComments(post_id, commentList.length());
				
				if (commenter.size() > 0) {
					// Joins the ids with commas; for ids 12 and 34 the IN list is "12,34".
					String query_set = "";
					for (String user_id : commenter){
						if (query_set.length() > 0)
							query_set += ",";
						query_set += user_id;
					}
					
					String query = "SELECT uid, first_name, last_name FROM user WHERE uid IN (" + query_set + ")";
					
				    Bundle parameters1 = new Bundle();
				    parameters1.putString("method", "fql.query");
				    // The query is URL-encoded with the single-argument encode, which uses the
				    // platform default charset.
				    parameters1.putString("query", URLEncoder.encode(query));
	        
				    response = mFacebook.request(parameters1);
	        
				    JSONArray jsonArray = new JSONArray(response);
				    // Each result row adds uid to "first last", so a commenter missing from the
				    // result keeps no entry.
				    for (int j = 0; j < jsonArray.length(); j++) {
				    	JSONObject commentor = jsonArray.getJSONObject(j);
				    	String firstName = commentor.getString("first_name");
				    	String lastName = commentor.getString("last_name");
				    	
				    	Object from_id = commentor.get("uid");
				    	useridList.put(from_id.toString(), firstName + " " + lastName);
				    }
				}
			} catch (Exception e) {
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the views are rebuilt; on failure the error alert, whose button closes
			// the screen, appears only while online.
			if (result) {
				loadTable();
			} else if (checkInternetConnection() == true) {
				showErrorAlert("Sorry, we could not retrieve comments.");
			}
		}
			
	}
	
	/**
	 * Posted through the handler, so the dialog work runs on the UI thread. Choosing Okay closes
	 * the activity.
	 */
	private void showErrorAlert(final String msg){
		mHandler.post(new Runnable(){
			public void run(){
				mProgressDialog.dismiss();
				
				(new AlertDialog.Builder(FacebookCommentList.this))
				.setTitle("Tune Out")
				.setMessage(msg)
				.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}})
				.show();
			}
		});
	}
	
	/**
	 * Dismisses the loading dialog, then builds the fitting header once and attaches a fresh
	 * adapter over commentList.
	 */
	private void loadTable(){
		mProgressDialog.dismiss();
		
		if (commentList == null){
			if (emptyView == null){
				// Inflating the stub replaces it in the layout, so this runs only while emptyView
				// is null; the top arrow is hidden here.
				emptyView = ((ViewStub)findViewById(R.id.comment_header)).inflate();
				emptyView.findViewById(R.id.arrowTop).setVisibility(View.GONE);
				loadHeaderView(emptyView);
			}
		} else {
			if (headerView == null){
				LayoutInflater lf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				headerView = lf.inflate(R.layout.fb_comment_header, null);
				loadHeaderView(headerView);
				
				// Clearing the adapter first lets addHeaderView run after an earlier load set an
				// adapter, which older ListView versions reject.
				getListView().setAdapter(null);
				getListView().addHeaderView(headerView);
				// The header shown while there were no comments gives way to the list's header.
				if (emptyView != null)
					emptyView.setVisibility(View.GONE);
			}
		}
		
		// A new adapter on each load; it reads commentList directly rather than holding items of
		// its own.
		JSONAdapter adapter = new JSONAdapter(this);
		
		getListView().setAdapter(adapter);	
		reloadLikeButton();
	}
	
	/**
	 * Fills a header view from the intent extras and fields; emptyView and headerView both use it,
	 * so the two layouts share these view ids.
	 */
	private void loadHeaderView(View v){
		String status = getIntent().getStringExtra(COMMENT_STATUS);
		String timeString = getIntent().getStringExtra(COMMENT_POST_TIME);
		TextView userName = (TextView)v.findViewById(R.id.userNameTextView);
        // Shows only the first word of the poster name, in capitals; "a b" shows "A".
        userName.setText(poster_name.split(" ")[0].toUpperCase());
        
        TextView statusView = ((TextView)v.findViewById(R.id.statusTextView));
        // A status that is blank after trimming hides its view instead of showing empty text.
        status = status.trim();
        if (status.length() > 0)
        	statusView.setText(status);
        else
        	statusView.setVisibility(View.GONE);
        	
        TextView timeView = (TextView)v.findViewById(R.id.timeStampTextView);
        timeView.setText(timeString);
        
        TextView likeView = (TextView)v.findViewById(R.id.likeText);
		String s = (numOfLikes == 0) ? "No" : String.valueOf(numOfLikes);
		String likeString = s + " Likes";
		likeView.setText(likeString);
    
		LinearLayout photoView = (LinearLayout)v.findViewById(R.id.feedPhotoFrame);
		parseFacebookAttachment(v, photoView, attach);
	}
	
	/**
	 * Parses the attachment JSON into a linked description or caption, plus a photo or video
	 * preview taken from the first media entry.
	 */
	private void parseFacebookAttachment(View view, final LinearLayout photoView, String attach){
		TextView descView = (TextView)view.findViewById(R.id.descTextView);
        // Links in whatever text is set later become clickable through Linkify.
        descView.setAutoLinkMask(Linkify.ALL);
        
        // No attachment hides both the description and the media frame.
        if (attach == null || attach.length() == 0){
        	descView.setVisibility(View.GONE);
        	photoView.setVisibility(View.GONE);
        	return;
        }
        
        try {
        	JSONObject attachObject = new JSONObject(attach);
        	
    		// getString throws when description is absent, and the catch at the end then hides
    		// both views.
    		String description = attachObject.getString("description");	
			descView.setVisibility(View.VISIBLE);
    		// An empty description falls back to the caption; with neither present the text view
    		// is hidden.
    		if (description.length() == 0) {
    			String caption = null;	
    			if (attachObject.has("caption"))
    				caption = attachObject.getString("caption");
    			
    			if (caption != null && caption.length() != 0) {
       				descView.setMovementMethod(LinkMovementMethod.getInstance());
					descView.setText(caption);
    				// Opaque ARGB red for links.
    				descView.setLinkTextColor(0xffd33a34); //#d33a34
    			} else {
    				descView.setVisibility(View.GONE);
    			}
    		} else {
    			descView.setMovementMethod(LinkMovementMethod.getInstance());
    			descView.setText(description);
    			descView.setLinkTextColor(0xffd33a34); //#d33a34
    		}    		
    		
    		final JSONArray mediaArray;
    		// getJSONArray throws rather than returning null when media is absent, so that case
    		// also lands in the catch.
    		mediaArray = attachObject.getJSONArray("media");
    		
			if (mediaArray == null || mediaArray.length() == 0) {
				photoView.setVisibility(View.GONE);
			} else {
    			// Only the first entry's type decides between photo preview, video preview or
    			// hiding the frame.
    			JSONObject firstMedia = mediaArray.getJSONObject(0);
    			String type = firstMedia.getString("type");
    			if (type.equals("photo")) {
    				// throws if the photo entry is missing
    				firstMedia.getJSONObject("photo");
    				String imageURL = firstMedia.getString("src");
    				final ImageButton photo = (ImageButton)photoView.findViewById(R.id.feedPhotoView);
    				
	    				// The URL is set as the tag before loading, so the callback can find this
	    				// view by its URL.
	    				photo.setTag(imageURL);
	    				Drawable cachedImage = imageManager.loadDrawable(imageURL, new ImageCallback() {
	        				public void imageLoaded(Drawable imageDrawable, String imageUrl){
	        					// The loader calls back later, and only the view carrying the image
	        					// URL as its tag is updated. It is looked up in this header, which
	        					// is outside the list while there are no comments.
	        					ImageButton imageViewByTag = (ImageButton)photoView.findViewWithTag(imageUrl);
	        					
	        					if (imageViewByTag != null)
	        						imageViewByTag.setImageDrawable(imageDrawable);
	        				}});
	        			// The drawable returned at once is shown now; the callback replaces it
	        			// when the load finishes.
	        			photo.setImageDrawable(cachedImage);
    				    				
    				photo.setOnTouchListener(new OnTouchListener(){
    	    	    	public boolean onTouch(View v, MotionEvent event) {
    	    				if(event.getAction() == MotionEvent.ACTION_DOWN){
    	    					ImageButton button = (ImageButton)v;
    	    					button.setColorFilter(Color.parseColor(getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
    	    				}
    	    				else if (event.getAction() == MotionEvent.ACTION_UP){
    	    					ImageButton button = (ImageButton)v;
    	    					button.clearColorFilter();
    	    				}
    	    				return false;
    	    			}});
    				// The gallery gets the src of every media entry, not only the first; entries
    				// that fail to read are skipped.
    				photo.setOnClickListener(new OnClickListener(){
						public void onClick(View view) {
							Intent intent = new Intent(FacebookCommentList.this, WSPInternetImageGallery.class);
							ArrayList<String> photoList = new ArrayList<String>();
							for (int i = 0; i < mediaArray.length(); i++) {
								try {
									photoList.add(mediaArray.getJSONObject(i).getString("src"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							intent.putStringArrayListExtra("photoList", photoList);
							intent.putExtra("gallery_type", 0);
							startActivity(intent);

						}});
    			} else if (type.equals("video")){
    				// The thumbnail comes from the entry's src and the playable address from the
    				// video's source_url; a missing video object hides everything through the
    				// catch.
    				final JSONObject videoObject = firstMedia.getJSONObject("video");
    				String imageURL = firstMedia.getString("src");
    				final String videoURLString = videoObject.getString("source_url");
    				    				
    				final ImageButton photo = (ImageButton)photoView.findViewById(R.id.feedPhotoView);
    				
    				photo.setOnTouchListener(new OnTouchListener(){
    	    	    	public boolean onTouch(View v, MotionEvent event) {
    	    				if(event.getAction() == MotionEvent.ACTION_DOWN){
    	    					ImageButton button = (ImageButton)v;
    	    					button.setColorFilter(Color.parseColor(getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
    	    				}
    	    				else if (event.getAction() == MotionEvent.ACTION_UP){
    	    					ImageButton button = (ImageButton)v;
    	    					button.clearColorFilter();
    	    				}
    	    				return false;
    	    			}});  
    				
    				// Same tag-then-load order as the photo case.
    				photo.setTag(imageURL);
    				Drawable cachedImage = imageManager.loadDrawable(imageURL, new ImageCallback() {
	            		public void imageLoaded(Drawable imageDrawable, String imageUrl){
	            			ImageButton imageViewByTag = (ImageButton)photoView.findViewWithTag(imageUrl);
	            					
	            			if (imageViewByTag != null)
	            				imageViewByTag.setImageDrawable(imageDrawable);
	            			}});
	        		photo.setImageDrawable(cachedImage);
    				
    				photo.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							try {
								URL videoURL = new URL(videoURLString);
								Intent i;
								if (videoURL.getHost().equals("www.youtube.com")) {
									String sourceURL = videoObject.getString("display_url");
									i = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceURL));
								} else {
									i = new Intent(FacebookCommentList.this, MediaPlayerActivity.class);	
									i.putExtra("video_path", videoURLString);
								}
								startActivity(i);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}});       			
    			} else {
    				photoView.setVisibility(View.GONE);
    			}
			}
		} catch (JSONException e1) {
			// A malformed attachment hides both views rather than showing partial content.
			descView.setVisibility(View.GONE);
			photoView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds no items of its own: the count and each row come straight from commentList, and the
	 * layout id 0 is never used, since getView inflates the row itself.
	 */
	private class JSONAdapter extends ArrayAdapter<JSONObject> {	
		public JSONAdapter(Context context) {        	        
			super(context, 0);
		}
		
		@Override
		public int getCount() {
			// A null list yields zero rows, so only the header shows.
			return (commentList == null) ? 0 : commentList.length();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when given one; every field below is set again, so old content
			// does not leak through.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.fb_comment_row, null);
			}

			try {
				JSONObject comment = commentList.getJSONObject(position);
				
				String fromId = comment.getString(COMMENT_KEY_USER_ID);
				String text = comment.getString(COMMENT_KEY_TEXT);
				String timeText = comment.getString(COMMENT_KEY_TIME);
				
				// Seconds are turned into milliseconds, then the age is taken back in seconds; abs
				// makes a future time read the same as a past one.
				Long timeLong = Long.valueOf(timeText) * 1000;
				Long timediff = (System.currentTimeMillis() - timeLong)/1000; 
				
				timediff = Math.abs(timediff);
				String time;
				// Picks the largest fitting unit, rounded down; 5400 seconds gives "1 hours ago".
				// From 604800 seconds, which is seven days, a full date is shown.
				if (timediff < 60){
					int diff = (int)Math.floor(timediff);
					time = diff + " secs ago";
				}
				else if (timediff < 3600){
					int diff = (int)Math.floor((double)timediff/60);
					time = diff + " mins ago";
				}
				else if (timediff < 86400){
					int diff = (int)Math.floor((double)timediff/3600);
					time = diff + " hours ago";
				}
				else if (timediff < 604800){
					int diff = (int)Math.floor((double)timediff/86400);
					time = diff + " days ago";
				}
				else{
					// Formats as hour, minute, AM/PM marker, then month, day and year, in the
					// default locale and time zone.
					SimpleDateFormat formatter = new SimpleDateFormat("hh:mma MMM dd, yyyy");
					time = formatter.format(new Date(timeLong));
				}
				
				
				// The name comes from the second query; a commenter missing from it yields null
				// here, and the row shows no name.
				String name= useridList.get(fromId);
			
				View panel = v.findViewById(R.id.Panel);
				TextView userNameView = (TextView)v.findViewById(R.id.userNameTextView);
				TextView commentTextView = (TextView)v.findViewById(R.id.statusTextView);
				TextView timeView = (TextView)v.findViewById(R.id.timeStampTextView);
				
				// A missing name shows empty text rather than "null".
				userNameView.setText((name == null) ? "" : name.toUpperCase());
				commentTextView.setText(text);
				timeView.setText(time.toUpperCase());
				
				// The divider is made visible first because a recycled row may have had it hidden.
				v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				// A single comment gets a fully rounded panel with no divider. Otherwise the first
				// row is rounded on top, the last on the bottom, and the rest are square.
				if (commentList.length() == 1){
					panel.setBackgroundResource(R.drawable.rounded_rect);
					v.findViewById(R.id.divider).setVisibility(View.GONE);
				} else
				if (position == 0){
					panel.setBackgroundResource(R.layout.list_top_rounded_rect);
				} else if (position == (commentList.length() - 1)){
					panel.setBackgroundResource(R.layout.list_btm_rounded_rect);
					v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
				} else {
					panel.setBackgroundResource(R.layout.list_middle_rect);
				}
			} catch (JSONException e) {
				// On a JSON error the row keeps whatever the inflated or recycled view already
				// showed.
				e.printStackTrace();
			}

			return v;
		}
	}
	
}
