/*
 * Polls Twitter in the background for status updates from tuned-in friends and posts status
 * notifications. Each start replaces a java.util.Timer, which runs TwitterUpdateTimerTask at once
 * and then every 3 minutes. A run reads the newest stored Twitter feed id and asks the Twitter
 * engine for statuses from that point. Start and finish are reported through mHandler, which
 * builds a notification opening LatestFeedList. When a run finds no tuned-in friends, it sets
 * stopDownloading. A later Twitter event seen by update() then adds another task to the same
 * timer.
 */
package com.solvelia.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.tunedin.LatestFeedList;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class TwitterServices extends Service implements Observer {

	// 3 minutes
	private static final long TWITTER_DELAY_MS = 0;
	/**
	 * 180,000 ms is 3 × 60 × 1000, the gap between runs after the immediate first one.
	 */
	private static final long TWITTER_UPDATE_PERIOD_MS = 180000L;

	/**
	 * Static and shared by every instance. onCreate sets it from the application context.
	 */
	private static SolveliaDatabaseHelper db = null;
	private Timer timer = null;

	private class TwitterUpdateTimerTask extends TimerTask {

		/**
		 * Belongs to one task instance. A run that finds it set does nothing. The no-friends
		 * branch never clears it, so every later run of that task is skipped, and only a task
		 * added by update() polls again.
		 */
		private boolean updating=false;

		@Override
		public void run() {
			if (!updating){
				updating=true;
				Log.d("Twitter Service", " begin timer");

				int count = db.countTunedInTwitterFriends();

				Log.d("Twitter Service", "count: "+count);
				if (count == 0) {
					stopDownloading = true;
				} else {
					stopDownloading = false;
					Log.d("Twitter Service"," has friends");

					// Column 0 holds the newest stored Twitter feed id. moveToNext puts the cursor
					// on the first row when one exists.
					Cursor fid = db.getLatestTwitterFeed();
					fid.moveToNext();

					WSPTwitterEngine twitEngine = WSPTwitterEngine.getInstance(TwitterServices.this.getApplicationContext());

					mHandler.sendEmptyMessage(START_TWITTER_UPDATE);
					// With no stored feed, -1L is passed. Otherwise the id string is parsed, so
					// "12345" becomes 12345L, and a non-numeric value would throw
					// NumberFormatException.
					if (fid.getCount()==0){
						Log.d("Twitter Services","downloading");
						// mHandler is passed to the engine as well. handleMessage shows the
						// failure text for any what other than 0 or 1.
						twitEngine.downloadStatusUpdates(-1L, mHandler);
					}
					else{
						String id = fid.getString(0);
						twitEngine.downloadStatusUpdates(Long.parseLong(id),mHandler);
					}
					fid.close();
					// FINISH is sent only after downloadStatusUpdates has returned and the cursor
					// is closed.
					mHandler.sendEmptyMessage(FINISH_TWITTER_UPDATE);

					updating=false;
				}
			}
		}
	}

	private final int START_TWITTER_UPDATE =0;
	private final int FINISH_TWITTER_UPDATE =1;

	/**
	 * Written by each run from the friend count. update() schedules a new task only while it is
	 * true.
	 */
	private boolean stopDownloading=false;

	@Override
	public void onCreate() {
		super.onCreate();

		db = SolveliaDatabaseHelper.getInstance(getApplicationContext());
		db.getObservable().addObserver(this);
	}

	/**
	 * Each start replaces the Timer with a new one whose first run is immediate; the runs of the
	 * one it replaces stop.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (this.timer != null)
			this.timer.cancel();
		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(
			new TwitterUpdateTimerTask(),
			TWITTER_DELAY_MS,
			TWITTER_UPDATE_PERIOD_MS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deregistering first keeps update() from adding tasks to a timer that is being cancelled.
		// A run already executing still finishes.
		db.getObservable().deleteObserver(this);

		if (this.timer != null)
			this.timer.cancel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void update(Observable observable, Object data) {
		Integer event = (Integer) data;
		// signals a change of the tuned-in Twitter friends
		if (event==SolveliaDatabaseHelper.FEEDTYPE_TWIT && stopDownloading){
			// purge removes cancelled tasks from the queue, and the new task runs at once. The
			// earlier task is not cancelled and stays on the timer.
			timer.purge();
			this.timer.scheduleAtFixedRate(
					 new TwitterUpdateTimerTask(),
					 TWITTER_DELAY_MS,
					 TWITTER_UPDATE_PERIOD_MS);
		}

	}

	@SuppressWarnings("rawtypes")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			String update="";
			switch (msg.what) {
			case START_TWITTER_UPDATE:
				update = "Starting to update Twitter";
				break;
			case FINISH_TWITTER_UPDATE:
				update = "Finish updating Twitter";
				break;
			default:
				update = "Failed to update Twitter";
				break;
			}

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.twitter_box;        
			CharSequence tickerText = update; 
			long when = System.currentTimeMillis();    

			Notification notification = new Notification(icon, tickerText, when);

			Context context = getApplicationContext();
			CharSequence contentTitle = "Twitter Notification";
			CharSequence contentText = update;

			Intent notificationIntent = new Intent(TwitterServices.this, LatestFeedList.class);

			// Each cursor row adds one entry to all five lists, so an index means the same friend
			// in each. The ids get single quotes, and an empty or null Twitter or Flickr id
			// becomes null so the lists stay aligned.
			ArrayList<String> fbUIDList = new ArrayList<String>();
			ArrayList<String> nameList = new ArrayList<String>();
			ArrayList<String> thumbURLList = new ArrayList<String>();
			ArrayList<String> twitUIDList = new ArrayList<String>();
			ArrayList<String> flickrUIDList = new ArrayList<String>();

			int col;
			String fbUID, twitUID, flickrUID, name, thumbURL;

			WSPFlickrEngine flckEngine = WSPFlickrEngine.getInstance(TwitterServices.this);

			// The first argument is always true here, and the second is the Flickr engine's login
			// state. FlickrServices passes them the other way round.
			Cursor mCursor = db.getTunedInFriends(true, flckEngine.isLoggedIn());

			while (mCursor.moveToNext()){
				col = mCursor.getColumnIndex("_id");
				fbUID = "'"+mCursor.getString(col)+"'";
				fbUIDList.add(fbUID);

				col = mCursor.getColumnIndex("twitUID");
				twitUID=mCursor.getString(col);
				if (twitUID!=null && twitUID.length()!=0) twitUID="'"+twitUID+"'";
				else twitUID=null;
				twitUIDList.add(twitUID);

				col = mCursor.getColumnIndex("flickrUID");
				flickrUID=mCursor.getString(col);
				if (flickrUID!=null && flickrUID.length()!=0) flickrUID="'"+flickrUID+"'";
				else flickrUID=null;
				flickrUIDList.add(flickrUID);

				col = mCursor.getColumnIndex("name");
				name = mCursor.getString(col);
				nameList.add(name);

				col = mCursor.getColumnIndex("thumbURL");
				thumbURL = mCursor.getString(col);
				thumbURLList.add(thumbURL);
			}

			notificationIntent.putExtra("show_all_feeds",true);
			notificationIntent.putStringArrayListExtra("tuned friend list",fbUIDList);
			notificationIntent.putStringArrayListExtra("tuned friend name",nameList);
			notificationIntent.putStringArrayListExtra("tuned friend thumb",thumbURLList);
			notificationIntent.putStringArrayListExtra("tuned twit list",twitUIDList);
			notificationIntent.putStringArrayListExtra("tuned flickr list",flickrUIDList);

			// The cursor is closed only after its rows are copied into the intent's lists.
			mCursor.close();

			// Extras take no part in matching an existing PendingIntent for LatestFeedList, so
			// FLAG_UPDATE_CURRENT puts this notification's lists into it.
			PendingIntent contentIntent = PendingIntent.getActivity(TwitterServices.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			// ID 1 keeps this notification apart from FlickrServices' ID 2. Each message replaces
			// the previous Twitter notification.
			final int NOTIFICATION_ID = 1;        
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	};

}
