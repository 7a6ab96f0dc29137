/*
 * Runs a background service that pulls Facebook stream posts for the friends marked as tuned in,
 * stores them through the shared database helper and posts a status notification. onStartCommand
 * schedules a repeating timer task, and update, called by the helper's observable, starts a
 * one-off task that back-fills a week of posts for newly tuned-in friends. Each task queries
 * visible and then hidden posts, pages backwards, and inserts rows in parseStreamResponse. Regular
 * runs keep the newest post time in shared preferences as the next run's cutoff. The updating flag
 * and tunedInFriends are shared between tasks.
 */
package com.solvelia.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.tunedin.LatestFeedList;
import com.codecarpet.fbconnect.FBRequest;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookServices extends Service implements Observer{
	
	//instruction signals to UI thread
	private final int START_FACEBOOK_UPDATE = 0;
	private final int FINISH_FACEBOOK_UPDATE = 1;
	private final int NO_PEOPLE = 3;
	private final int FAIL_FACEBOOK_UPDATE = 4;
	
	/**
	 * Zero delay makes the first run start as soon as the timer is scheduled.
	 */
	private static final long FACEBOOK_START_DELAY_MS = 0;
    private static final long FACEBOOK_UPDATE_PERIOD_MS = 60 * 1000 * 1; // 60 * 1000 == 1 minute
    /**
     * Used both as the query LIMIT and as the size that marks a page as full, so more pages may
     * exist.
     */
    private static final int FACEBOOK_POST_LIMIT = 200;
    /**
     * Caps the pages each pass processes; one further page past the cap can still be fetched and
     * inserted.
     */
    private static final int FACEBOOK_MAX_PAGE_LIMIT = 5;

	
    /**
     * Static and set in onCreate, so it must not be used before the service is created.
     */
    private static SolveliaDatabaseHelper db;
	
	private Timer timer = null;
	/**
	 * Set by each regular run to the friends it fetched; update subtracts it to find newcomers,
	 * and while it is null every tuned-in friend counts as new.
	 */
	private ArrayList<String> tunedInFriends = null;
	private Facebook mFacebook = new Facebook();
    /**
     * Shared by all tasks: raised when a run starts and cleared when it ends, whatever the
     * outcome.
     */
    private Boolean updating = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // The observer is registered here so update can react to database changes for the whole
        // life of the service.
        db = SolveliaDatabaseHelper.getInstance(this);
        db.getObservable().addObserver(this);
        SessionStore.restore(mFacebook, this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		int result = super.onStartCommand(intent, flags,  startId);
		// A further start replaces the running Timer, so its runs stop.
		if (timer != null)
			timer.cancel();
		// At a fixed rate, a run that takes longer than a minute makes the missed runs follow back
		// to back on the same timer thread.
		timer = new Timer();
        timer.scheduleAtFixedRate(new FacebookUpdateTimerTask(), FACEBOOK_START_DELAY_MS, FACEBOOK_UPDATE_PERIOD_MS);
		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The observer is removed so the helper no longer calls into a destroyed service;
		// back-fill timers from update are not kept in a field and are not cancelled here.
		db.getObservable().deleteObserver(this);
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Created when the service is constructed, so messages are handled on the main thread; both
	 * FAIL_FACEBOOK_UPDATE and any unknown code fall to the default text.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    
	    	CharSequence notificationText = null;
	    	switch(msg.what) {
	    	case START_FACEBOOK_UPDATE:
	    		notificationText = "Starting to update Facebook";
	    		break;
	    	case FINISH_FACEBOOK_UPDATE:
	    		notificationText = "Finish updating Facebook";
	    		break;
	    	case NO_PEOPLE:
	    		notificationText = "No tuned in friends";
	    		break;
    		default:
    			notificationText = "Failed to update Facebook";
    			break;
	    	}
	    	String ns = Context.NOTIFICATION_SERVICE;
	    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	    	
	    	int icon = R.drawable.fb_box;
	    	long when = System.currentTimeMillis();

	    	Notification notification = new Notification(icon, notificationText, when);

	    	Context context = getApplicationContext();
	    	CharSequence contentTitle = "Facebook Notification";
	    	Intent notificationIntent = new Intent(FacebookServices.this, LatestFeedList.class);
	    	ArrayList<String> fbUIDList = new ArrayList<String>();
	    	ArrayList<String> nameList = new ArrayList<String>();
	    	ArrayList<String> thumbURLList = new ArrayList<String>();
	    	ArrayList<String> twitUIDList = new ArrayList<String>();
	    	ArrayList<String> flickrUIDList = new ArrayList<String>();
	    	
	    	WSPTwitterEngine twitter = WSPTwitterEngine.getInstance(getApplicationContext());
	    	WSPFlickrEngine flickr = WSPFlickrEngine.getInstance(getApplicationContext());
			// The friend list is read again for each message, so the notification opens the feed
			// list with the tuned-in friends as they are at that moment.
			Cursor mCursor = db.getTunedInFriends(twitter.isLoggedIn(), flickr.isLoggedIn());
	    	while(mCursor.moveToNext()){
	    		int colIdx = mCursor.getColumnIndex("_id");
	    		// Each Facebook id is wrapped in single quotes, so 123 becomes '123'; Twitter and
	    		// Flickr ids below get the same quoting.
	    		String fbUID = "\'" + mCursor.getString(colIdx) + "\'";
	    		fbUIDList.add(fbUID);
	    		
	    		colIdx = mCursor.getColumnIndex("twitUID");
	    		String twitUID = mCursor.getString(colIdx);
	    		// Empty ids are stored as null rather than skipped, so all five lists keep the
	    		// same length and index i refers to the same friend in each.
	    		if (twitUID == null || twitUID.length() == 0)
	    			twitUID = null;
	    		else
	    			twitUID = "\'" + twitUID + "\'";
	    		twitUIDList.add(twitUID);
	    		
	    		colIdx = mCursor.getColumnIndex("flickrUID");
	    		String flickrUID = mCursor.getString(colIdx);
	    		if (flickrUID == null || flickrUID.length() == 0)
	    			flickrUID = null;
	    		else
	    			flickrUID = "\'" + flickrUID + "\'";
	    		
	    		flickrUIDList.add(flickrUID);
	    		
	    		colIdx = mCursor.getColumnIndex("name");
	    		String name = mCursor.getString(colIdx);
	    		nameList.add(name);
	    		
	    		colIdx = mCursor.getColumnIndex("thumbURL");
	    		String thumbURL = mCursor.getString(colIdx);
	    		thumbURLList.add(thumbURL);
	    	}
	    	
	    	notificationIntent.putExtra("show_all_feeds", true);
	        notificationIntent.putStringArrayListExtra("tuned friend list", fbUIDList);
	        notificationIntent.putStringArrayListExtra("tuned friend name", nameList);
	        notificationIntent.putStringArrayListExtra("tuned friend thumb", thumbURLList);
	        notificationIntent.putStringArrayListExtra("tuned twit list", twitUIDList);
	        notificationIntent.putStringArrayListExtra("tuned flickr list", flickrUIDList);
	    	
	    	mCursor.close();
	    	
	    	// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
	    	// extras, so a tap always carries the latest lists.
	    	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	notification.setLatestEventInfo(context, contentTitle, notificationText, contentIntent);

	    	// Using id 0 for every status replaces the previous notification, so only one is shown
	    	// at a time.
	    	mNotificationManager.notify(0, notification);
	    }
	};
	
	@Override
	public void update(Observable observable, Object data) {
		
		Integer tableID = (Integer) data;
		
		// Only changes of the tuned-in Facebook friends are handled. data must be an Integer, or
		// the cast throws.
		if (tableID != SolveliaDatabaseHelper.FEEDTYPE_FB)
			return;
		
		// Collects the ids of all Facebook friends now tuned in.
		Cursor mCursor = db.getTunedInFBFriend();
		// nothing to do if no one is tuned in
		if(mCursor.getCount() == 0) {
			mCursor.close();
			return;
		}
		
		ArrayList<String> newFriends = new ArrayList<String>();
		while (mCursor.moveToNext()){
			int colIdx = mCursor.getColumnIndex("_id");
			String fbUID = mCursor.getString(colIdx);
			newFriends.add(fbUID);
		}
		
		mCursor.close();
		if(tunedInFriends != null)
			// remove already tuned friends so that there are only new friends to be updated
			newFriends.removeAll(tunedInFriends);
			
		// exist new friends
		if (newFriends.size() != 0){
			// A separate one-shot Timer runs the back-fill at once instead of waiting behind the
			// repeating task; with tunedInFriends [A, B] and the cursor giving [A, B, C], only C
			// is back-filled.
			Timer newUpdateTimer = new Timer();
			newUpdateTimer.schedule(new FacebookUpdateTimerTask(newFriends), FACEBOOK_START_DELAY_MS);
			
		}
	}
	
	/**
	 * One instance serves either the repeating regular update or a single one-week back-fill; its
	 * fields hold the state of one run.
	 */
	class FacebookUpdateTimerTask extends TimerTask{

		private static final String PREFS_NAME = "facebookPrefs";
        private static final String PREFS_LAST_UPDATE = "lastUpdate";
        /**
         * Counts outstanding asynchronous requests in the delegate; the delegate treats zero as
         * the end of a run.
         */
        private int expectedResponse = 0;
        private FBRequest hiddenRequest = null, visibleRequest = null;
        private int hiddenPage = 0, visiblePage = 0;
        /**
         * Cutoff in seconds, compared with the created_time values the queries return;
         * parseStreamResponse raises it as it inserts rows.
         */
        private Long lastUpdate = 0L;
        private boolean updateToOneWeek = false, receivedHiddenPage, receivedVisiblePage;
        private Long originalLastUpdate = 0L;
        private ArrayList<String> downloadingFriends = null; 
        
        /**
         * Back-fill for the given friends, always reaching back exactly one week.
         */
        FacebookUpdateTimerTask(ArrayList<String> friendList) {
            updateToOneWeek = true;
            downloadingFriends = friendList;
        }
        
        FacebookUpdateTimerTask() {
            this.updateToOneWeek = false;
        }

		@Override
		public void run() {
			
            // A run goes ahead when no other run is flagged, or when this task already has a
            // friend list: back-fill tasks always do, and a regular task does after its first run.
            if (!updating || (downloadingFriends != null)) {
	            updating = true;
	            expectedResponse = 0;
	            
	            // regular update: collect all tuned in friends
	            if (!updateToOneWeek) {
        			// Regular runs read the friend list afresh each time, so friends tuned out
        			// since the last run are dropped.
        			Cursor mCursor = db.getTunedInFBFriend();
        			downloadingFriends = new ArrayList<String>();
        			while(mCursor.moveToNext()){
        				int colIdx = mCursor.getColumnIndex("_id");
        				downloadingFriends.add(mCursor.getString(colIdx));
        			}
        			
        			mCursor.close();
	            }

                if (downloadingFriends.size() > 0) {
                	GregorianCalendar cal = new GregorianCalendar();
                	cal.add(Calendar.WEEK_OF_YEAR, -1);
                	// Divided by 1000 to get seconds, the unit of created_time.
                	Long oneWeekAgo = cal.getTimeInMillis() / 1000;
                	
                	
                	if (!updateToOneWeek) {
	        			// Only regular runs show the start notice and record tunedInFriends, so
	        			// back-fills do not change who update treats as already covered.
	        			mHandler.sendEmptyMessage(START_FACEBOOK_UPDATE);
	        			tunedInFriends = downloadingFriends;
	        			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        		    lastUpdate = prefs.getLong(PREFS_LAST_UPDATE, 0L);
	        		    // A stored mark of 0 on the first run, or one older than a week, is
	        		    // clamped, so a run never reaches back more than seven days.
	        		    if (lastUpdate < oneWeekAgo)
	        		    	lastUpdate = oneWeekAgo;
                	}
                	else
                		lastUpdate = oneWeekAgo;
                    
                	// Kept apart because parseStreamResponse raises lastUpdate as it inserts rows,
                	// while paging must stop at the starting cutoff, and the hidden pass starts
                	// from it too.
                	originalLastUpdate = lastUpdate;
        			// The list's text form "[1, 2]" becomes "1, 2", which fits the IN clause.
        			String source_ids = downloadingFriends.toString().replace("[", "" ).replace("]", "");
        			// Picks visible posts newer than the cutoff that friends posted on their own
        			// walls, since actor_id must equal source_id.
        			String fql = "SELECT comments, likes, post_id, message, source_id, created_time, attachment FROM stream WHERE source_id in ("+ source_ids +") AND " +
        					"is_hidden=0 AND created_time > " + lastUpdate + " AND actor_id = source_id LIMIT " + FACEBOOK_POST_LIMIT;
        			Bundle parameters = new Bundle();
                    parameters.putString("method", "fql.query");
                    // The single-argument encode uses the platform default charset.
                    parameters.putString("query", URLEncoder.encode(fql));
                    
                	try {
						// The request blocks the timer thread; any exception here or in paging
						// ends in the catch below.
						String response = mFacebook.request(parameters);
						Long oldestPostDate = -1L;
						// Returns null for an empty reply, which ends the paging loop below. An
						// error object or another reply that is no array fails the run.
						JSONArray result = parseStreamResponse(response);
						int pageCount = 0;
						// Starts at the cutoff, so the stored mark can only move forward.
						Long mostRecentPostDate = lastUpdate;
						Long latestPostDate = -1L;
						
						// try to get older posts (capped by 5)
						while (result != null && pageCount<FACEBOOK_MAX_PAGE_LIMIT ) {
							pageCount++;
							// The code treats the last row as the oldest post and the first as the
							// newest.
							JSONObject jo = result.getJSONObject(result.length() - 1);
							Object created_time = jo.get("created_time");
							oldestPostDate = Long.parseLong(created_time.toString());
							
							jo = result.getJSONObject(0);
							latestPostDate = Long.parseLong(jo.get("created_time").toString());
							
							// to see if we need to update the lastUpdate at the end
            				mostRecentPostDate = (mostRecentPostDate < latestPostDate) ? latestPostDate : mostRecentPostDate; 
            			
							// Only a full page can have older posts left to fetch. Once a page
							// is not full or reaches past the cutoff, -1 stops further requests.
							oldestPostDate = (result.length() >= FACEBOOK_POST_LIMIT && oldestPostDate >= originalLastUpdate) ? oldestPostDate : -1;
							if (oldestPostDate > 0) {
								// The paging query has no lower bound, so a page may reach past
								// the cutoff; the check above then ends paging.
								fql = "SELECT comments, likes, post_id, message, source_id, created_time, attachment FROM stream WHERE source_id in ("+ source_ids +") AND " +
		    							"is_hidden=0 AND created_time < " + oldestPostDate + " AND actor_id = source_id LIMIT " + FACEBOOK_POST_LIMIT;
								parameters.putString("query", URLEncoder.encode(fql));
								response = mFacebook.request(parameters);
								result = parseStreamResponse(response);
							}
						}
						
						// repeat for hidden posts
						oldestPostDate = -1L;
        				// Uses originalLastUpdate because lastUpdate has been raised by the
        				// visible pass's inserts, which would skip older hidden posts.
        				fql = "SELECT comments, likes, post_id, message, source_id, created_time, attachment FROM stream WHERE source_id in ("+ source_ids +") AND " +
        							"is_hidden=1 AND created_time > " + originalLastUpdate + " AND actor_id = source_id LIMIT " + FACEBOOK_POST_LIMIT;
        				parameters.putString("query", URLEncoder.encode(fql));
						response = mFacebook.request(parameters);
						result = parseStreamResponse(response);
						// The hidden pass gets its own page budget.
						pageCount = 0;
						while (result != null && pageCount<FACEBOOK_MAX_PAGE_LIMIT ) {
							pageCount++;
							JSONObject jo = result.getJSONObject(result.length() - 1);
							Object created_time = jo.get("created_time");
							oldestPostDate = Long.parseLong(created_time.toString());
							
							jo = result.getJSONObject(0);
                            latestPostDate = Long.parseLong(jo.get("created_time").toString());
                            
                            // to see if we need to update the lastUpdate at the end
            				mostRecentPostDate = (mostRecentPostDate < latestPostDate) ? latestPostDate : mostRecentPostDate; 
                            
							oldestPostDate = (result.length() >= FACEBOOK_POST_LIMIT && oldestPostDate >= originalLastUpdate) ? oldestPostDate : -1;
							if (oldestPostDate > 0) {
								fql = "SELECT comments, likes, post_id, message, source_id, created_time, attachment FROM stream WHERE source_id in ("+ source_ids +") AND " +
	        							"is_hidden=1 AND created_time < " + oldestPostDate + " AND actor_id = source_id LIMIT " + FACEBOOK_POST_LIMIT;
								parameters.putString("query", URLEncoder.encode(fql));
								response = mFacebook.request(parameters);
								result = parseStreamResponse(response);
							}
						}
						
						// This also runs for one-week back-fills, but they store no mark: their
						// newest post says nothing of the other friends' posts.
						mHandler.sendEmptyMessage(FINISH_FACEBOOK_UPDATE);
        				// lastUpdate is updated here
        				lastUpdate = mostRecentPostDate;
						
						// The mark is stored only after both passes of a regular run succeed. A
						// failed run leaves the old mark, so the next run covers the same span again.
						if (!updateToOneWeek) {
							// commit writes synchronously, so the mark is on disk before updating
							// is cleared.
							SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						    SharedPreferences.Editor editor = prefs.edit();
						    editor.putLong(PREFS_LAST_UPDATE, lastUpdate);
						    editor.commit();
						}
					} catch (Exception e) {
						
						// Catches JSON and number errors as well as the RuntimeException from
						// parseStreamResponse; back-fills get this notice too, and no mark is
						// stored.
						mHandler.sendEmptyMessage(FAIL_FACEBOOK_UPDATE);
					}
                } else {
                	mHandler.sendEmptyMessage(NO_PEOPLE);
                }
				// Reached after success, failure or no friends, so the next run is never blocked
				// by this one.
				updating = false;
            }
		}
		
		/**
		 * Parses a reply, inserts every row, raises lastUpdate from the first row and returns the
		 * array, or null when it is empty.
		 */
		public JSONArray parseStreamResponse(String response) {
			
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(response);
				if (jsonArray.length() != 0) {	// if there is new stream
					boolean needNotify = false;
					
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						
						// The insert comes first in the expression so it runs for every row even
						// after needNotify is true.
						needNotify = db.insertFBFeed(jo) || needNotify;
						
						Object created_time = jo.get("created_time");
						if (i==0) {
							Long lastPostTime = Long.parseLong(created_time.toString());
	            			lastUpdate = (lastPostTime>lastUpdate) ? lastPostTime : lastUpdate; 
						}
					}
					
					// notify the observers of new feeds
					if (needNotify == true) {
						// Posted to the handler so observers are told once per page, on the main
						// thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								db.notifyNewFeeds();
							}
						});
					}
				}
				else
					return null;
			} catch (Exception e) {
				// An error object or a malformed reply is a failed request, not an empty page.
				throw new RuntimeException(e);
			}
			
			return jsonArray;
		}
		
		/**
		 * Asynchronous counterpart of run: each reply inserts rows, may request the next older
		 * page and decrements expectedResponse; when the count reaches zero it clears updating and
		 * reports the result.
		 */
		class FBRequestStreamUpdatesDelegate extends FBRequest.FBRequestDelegate {

			
			@Override
			public void requestDidFailWithError(FBRequest request, Throwable error) {
				super.requestDidFailWithError(request, error);
				// A failed reply still counts as answered, so the run can end.
				expectedResponse--;
				Log.d("facebookupdateTimerTask", "failed to update");
                if (expectedResponse == 0) {
                    updating = false;
                    if (!updateToOneWeek) {
                    	mHandler.sendEmptyMessage(FAIL_FACEBOOK_UPDATE);
                    }
                }
			}

			@Override
			public void requestDidLoad(FBRequest request, Object result) {
				super.requestDidLoad(request, result);
				
				String source_ids = downloadingFriends.toString().replace("[", "" ).replace("]", "");
				boolean needNotify = false;
                Long oldestPostDate = -1L;
				expectedResponse--;
				
				// A reply that is not an array inserts nothing and only counts as answered.
				if (result instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) result;
                    try {
                    	for (int i=0; i<jsonArray.length(); i++) {
            				JSONObject jo = jsonArray.getJSONObject(i);
            				needNotify = db.insertFBFeed(jo) || needNotify;
                            
                            Object created_time = jo.get("created_time");
                            if (i==0) {
                                Long lastPostTime = Long.parseLong(created_time.toString());
                                lastUpdate = (lastPostTime>lastUpdate) ? lastPostTime : lastUpdate; 
                            }
            			}
                    	
                        // notify the observers of new feeds
                        if (needNotify == true) {
                        	mHandler.post(new Runnable() {
            					@Override
            					public void run() {
            						db.notifyNewFeeds();
            					}
            				});
                        }
                        
                        if (jsonArray.length() >= FACEBOOK_POST_LIMIT) {
                        	JSONObject jo = jsonArray.getJSONObject(jsonArray.length() - 1);
                            oldestPostDate = Long.parseLong(jo.get("created_time").toString());
                            // Same rule as in run: a full page still newer than the cutoff gives a
                            // date to page from, otherwise -1.
                            oldestPostDate = (oldestPostDate >= originalLastUpdate) ? oldestPostDate : -1;
                        }
                        
                        // Only the latest visible request matches; every other reply is handled as
                        // hidden.
                        if (request.equals(visibleRequest)) {
                        	receivedVisiblePage = receivedVisiblePage || (visiblePage == 0);
                            // The mark is stored once the first pages of both passes have arrived,
                            // by whichever of them comes second.
                            if (!updateToOneWeek && visiblePage == 0 && receivedHiddenPage) {
                            	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        					    SharedPreferences.Editor editor = prefs.edit();
        					    editor.putLong(PREFS_LAST_UPDATE, lastUpdate);
        					    editor.commit();
                            }
                            if ((oldestPostDate > 0) && (visiblePage < FACEBOOK_MAX_PAGE_LIMIT)) {
                                // The count is raised before the request is sent, so it cannot
                                // reach zero while a page is still pending.
                                expectedResponse++;
                                visiblePage++;
                                String fql = "SELECT comments, likes, post_id, message, source_id, created_time, attachment FROM stream WHERE source_id in ("+ source_ids +") AND " +
    							"is_hidden=0 AND created_time < " + oldestPostDate + " AND actor_id = source_id LIMIT " + FACEBOOK_POST_LIMIT;
                                Map<String, String> fbParams = Collections.singletonMap("query", fql);
                                visibleRequest = FBRequest.requestWithDelegate(new FBRequestStreamUpdatesDelegate());
                                visibleRequest.call("facebook.fql.query", fbParams);
                            }
                        } else {
                        	receivedHiddenPage = receivedHiddenPage || (hiddenPage == 0);
                            if (!updateToOneWeek && hiddenPage == 0 && receivedVisiblePage) {
                            	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            				    SharedPreferences.Editor editor = prefs.edit();
            				    editor.putLong(PREFS_LAST_UPDATE, lastUpdate);
            				    editor.commit();
                            }
                            if ((oldestPostDate > 0) && (hiddenPage < FACEBOOK_MAX_PAGE_LIMIT)) {
                                expectedResponse++;
                                hiddenPage++;
                                String fql = "SELECT comments, likes, post_id, message, source_id, created_time, attachment FROM stream WHERE source_id in ("+ source_ids +") AND " +
    							"is_hidden=1 AND created_time < " + oldestPostDate + " AND actor_id = source_id LIMIT " + FACEBOOK_POST_LIMIT;
                                Map<String, String> fbParams = Collections.singletonMap("query", fql);
                                hiddenRequest = FBRequest.requestWithDelegate(new FBRequestStreamUpdatesDelegate());
                                hiddenRequest.call("facebook.fql.query", fbParams);
                            }
                        }
                        
                        if (expectedResponse == 0) {
                            updating = false;
                            if (!updateToOneWeek) {
                            	mHandler.sendEmptyMessage(FINISH_FACEBOOK_UPDATE);
                            }
                        }
                        
                        Log.d("facebookupdateTimerTask", "finish updating");
                    } catch (JSONException e) {
                        Log.d("facebookupdateTimerTask", "failed to parse updates");
                        // On a parse error, no next page is requested; the run ends only when no
                        // other request is pending.
                        if (expectedResponse == 0) {
                            updating = false;
                            if (!updateToOneWeek)
                            	mHandler.sendEmptyMessage(FAIL_FACEBOOK_UPDATE);
                        }
                    }
                }else {
                	if (expectedResponse == 0) {
                        updating = false;
                        if (!updateToOneWeek)
                        	mHandler.sendEmptyMessage(FINISH_FACEBOOK_UPDATE);
                    }
                }
			}
	    }
    }
}
