/*
 * Polls Flickr in the background for updates from tuned-in friends and posts status notifications.
 * Each start of the service replaces a java.util.Timer, which runs FlickrUpdateTimerTask at once
 * and then every 30 minutes on the timer's own thread. The task reports through mHandler, and each
 * message builds a notification that opens LatestFeedList. When a run finds no tuned-in friends,
 * it sets stopDownloading and cancels itself. A later Flickr event seen by update() then schedules
 * a fresh task on the same timer.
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
public class FlickrServices extends Service implements Observer {

	// 30 minutes
	private static final long FLICKR_START_DELAY_MS = 0;
	/**
	 * 1,800,000 ms is 30 × 60 × 1000, the gap between runs after the first.
	 */
	private static final long FLICKR_UPDATE_PERIOD_MS = 1800000L;

	/**
	 * Static, so every instance shares it. onCreate sets it from the helper's getInstance and
	 * registers this service with the helper's Observable.
	 */
	private static SolveliaDatabaseHelper db = null;
	private Timer timer = null;

	private class FlickrUpdateTimerTask extends TimerTask {

		@Override
		public void run() {

			int count = db.countTunedInFlickrFriends();

			// START is sent before the count check. A run with no tuned-in friends still posts the
			// starting notification but never a finishing one.
			mHandler.sendEmptyMessage(START_FLICKR_UPDATE);
			Log.d("Flickr Service", "count: "+count);
			if (count == 0) {
				stopDownloading = true;
				// update() schedules a fresh task once a friend is tuned in; this one runs no more.
				cancel();
			} else {
				stopDownloading = false;
				WSPFlickrEngine flickrEngine = WSPFlickrEngine.getInstance(getApplicationContext());
				// notifyNewFeeds runs on the handler's thread, and only when downloadUpdates
				// returns true. It is queued before FINISH_FLICKR_UPDATE, so it runs first.
				if(flickrEngine.downloadUpdates()){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							db.notifyNewFeeds();							
						}
					});
				}
				mHandler.sendEmptyMessage(FINISH_FLICKR_UPDATE);
			}
		}
	}

	/**
	 * Message codes for mHandler. Any other what value shows the failure text.
	 */
	private final int START_FLICKR_UPDATE =0;
	private final int FINISH_FLICKR_UPDATE =1;

	/**
	 * Set by each run from the friend count. update() reschedules only while it is true, that is,
	 * after a run found no friends and cancelled itself.
	 */
	private boolean stopDownloading=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		db = SolveliaDatabaseHelper.getInstance(this);
		db.getObservable().addObserver(this);

	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		int retval = super.onStartCommand(i, flags, startId);

		// Cancelling the old timer first means repeated starts leave a single polling schedule,
		// whose first run has no delay.
		if (this.timer != null)
			this.timer.cancel();
		this.timer = new Timer();
		 this.timer.scheduleAtFixedRate(
				 new FlickrUpdateTimerTask(),
				 FLICKR_START_DELAY_MS,
				 FLICKR_UPDATE_PERIOD_MS);

		return retval;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deregistering stops update() from adding tasks. Cancelling the timer stops later runs,
		// although a run already executing finishes.
		db.getObservable().deleteObserver(this);

		if (this.timer != null)
			this.timer.cancel();
	}

	@Override
	public void update(Observable observable, Object data) {
		Integer event = (Integer) data;
		// signals a change of the tuned-in Flickr friends
		if (event==SolveliaDatabaseHelper.FEEDTYPE_FLICKR && stopDownloading){
			// purge drops cancelled tasks, such as the self-cancelled one, from the queue before
			// the new task is added with no delay.
			timer.purge();
			this.timer.scheduleAtFixedRate(
					 new FlickrUpdateTimerTask(),
					 FLICKR_START_DELAY_MS,
					 FLICKR_UPDATE_PERIOD_MS);
		}

	}


	@SuppressWarnings("rawtypes")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			String update="";
			switch (msg.what) {
			case START_FLICKR_UPDATE:
				update = "Starting to update Flickr";
				break;
			case FINISH_FLICKR_UPDATE:
				update = "Finish updating Flickr";
				break;
			default:
				update = "Failed to update Flickr";
				break;
			}

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.flickr_box;        
			CharSequence tickerText = update; 
			long when = System.currentTimeMillis();    

			Notification notification = new Notification(icon, tickerText, when);

			Context context = getApplicationContext();
			CharSequence contentTitle = "Flickr Notification";
			CharSequence contentText = update;

			Intent notificationIntent = new Intent(FlickrServices.this, LatestFeedList.class);

			// The five lists get one entry per cursor row, so an index refers to the same friend
			// in each list. The ids are wrapped in single quotes, and an empty or null Twitter or
			// Flickr id is stored as null, which keeps that alignment.
			ArrayList<String> fbUIDList = new ArrayList<String>();
			ArrayList<String> nameList = new ArrayList<String>();
			ArrayList<String> thumbURLList = new ArrayList<String>();
			ArrayList<String> twitUIDList = new ArrayList<String>();
			ArrayList<String> flickrUIDList = new ArrayList<String>();

			int col;
			String fbUID, name, thumbURL, twitUID, flickrUID;

			WSPTwitterEngine mTwitEngine = WSPTwitterEngine.getInstance(FlickrServices.this);

			// The first argument is the Twitter engine's login state and the second is always
			// true.
			Cursor mCursor = db.getTunedInFriends(mTwitEngine.isLoggedIn(), true);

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
			mCursor.close();

			// Extras take no part in matching an existing PendingIntent for LatestFeedList, so
			// FLAG_UPDATE_CURRENT puts this notification's lists into it.
			PendingIntent contentIntent = PendingIntent.getActivity(FlickrServices.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			// ID 2 keeps this notification apart from TwitterServices' ID 1. Each message replaces
			// the previous Flickr notification.
			final int NOTIFICATION_ID = 2;        
			mNotificationManager.notify(NOTIFICATION_ID, notification);

		}
	};

}
