/*
 * Keeps one Twitter OAuth session per process, storing the token, secret and numeric user id in
 * private preferences, and copies friends and the home timeline into the local database. The
 * constructor restores a stored token, checks it with a getId call and starts the background
 * Twitter service; loginToTwitter does the same for a new token and clears stored friends when the
 * user changes. Most network methods build a fresh client from validAccessToken instead of keeping
 * one. downloadFriends and updateFriends sync friend rows page by page with cursors, and
 * downloadStatusUpdates pages through the home timeline and posts database notifications through a
 * Handler.
 */
package com.ixtebex.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solvelia.android.database.SolveliaDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Observable;

import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.http.AccessToken;

public class WSPTwitterEngine extends Observable
{
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
    private static final String PREFS_NAME = "twitterPrefs";
    private static final String PREFS_TOKEN = "token";
    private static final String PREFS_TOKEN_SECRET = "token_secret";
    private static final String PREFS_USERNAME = "twitter_username";
    private static final String PREFS_PWD = "twitter_pwd";
    /**
     * At most 5 pages of 100 statuses, so no more than 500 statuses per downloadStatusUpdates
     * call.
     */
    private static final int MAX_PAGE = 5;
    protected static final String PREFS_UID = "twit_uid";
    
    private SharedPreferences preferences;
	private static WSPTwitterEngine sInstance = null;
	/**
	 * Set true after a successful friend sync; set false after a failure or a new login.
	 */
	public boolean hasAlreadyUpdatedFriends = false;
	/**
	 * Null means logged out; isLoggedIn reads it, and every client built in this class uses it.
	 */
	private AccessToken validAccessToken = null;
	private Context applicationCtx = null;

	/**
	 * Protected so that instances are made through getInstance; a stored token counts only if a
	 * server call succeeds with it.
	 */
	protected WSPTwitterEngine(Context ctx)
	{
		applicationCtx = ctx;
		
		preferences = applicationCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		String token = preferences.getString(PREFS_TOKEN, null);
		String token_secret = preferences.getString(PREFS_TOKEN_SECRET, null);
		
		Twitter twitter = new TwitterFactory().getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET);
		
		if (token != null && token_secret != null)
		{
			AccessToken accessToken = new AccessToken(token, token_secret);
			twitter = new TwitterFactory().getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET, accessToken);
			// These are process-wide system properties, set the same way before every request this
			// class makes.
			System.setProperty("twitter4j.http.useSSL", "false");
			System.setProperty("http.keepAlive", "false");
			try
			{
				// A network call; if it throws, execution jumps to the catch before
				// validAccessToken is set.
				int uid = twitter.getId();
				validAccessToken = accessToken;

				//save uid for next init
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(PREFS_UID, uid);
				editor.commit();

				// this twitter client has been initialized with a valid auth,
		        // launch the background Twitter service to get the content
		        // associated with this client
		        Intent twit = new Intent(applicationCtx,
		                com.solvelia.android.services.TwitterServices.class);
		        applicationCtx.startService(twit);
			}
			catch (TwitterException e)
			{
				//token is refused (401), so remove; after a network error it is kept for the next start
				if (e.getStatusCode() == 401)
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove(PREFS_TOKEN);
					editor.remove(PREFS_TOKEN_SECRET);
					editor.commit();
				}
				// Only TwitterException is caught; any other runtime exception propagates out of
				// getInstance.
				validAccessToken = null;
			}
		}
	}
	
	// singleton shared across the application
	public static WSPTwitterEngine getInstance(Context ctx) 
	{
		if (sInstance == null)
		{
			sInstance = new WSPTwitterEngine(ctx);
		}
        
		return sInstance;
	}
	
	public boolean isLoggedIn()
	{
		return (validAccessToken != null);
	}
		
	public boolean getHasAlreadyUpdatedFriends()
	{
		return hasAlreadyUpdatedFriends;
	}
	
	/**
	 * Returns a new client on every call; when logged out the token is null and requests fail with
	 * TwitterException, which the callers catch.
	 */
	public Twitter getTwitterClient()
	{
		Twitter twitter = new TwitterFactory().getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET, validAccessToken);
		System.setProperty("twitter4j.http.useSSL", "false");
		System.setProperty("http.keepAlive", "false");
		return twitter;
	}
	
	/**
	 * Inserts the first page and then follows cursors until the next cursor is not positive. A
	 * failure partway through keeps the rows already inserted and clears the flag.
	 */
	public void downloadFriends()
	{
		SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(applicationCtx);

		try
		{		
			Twitter twitter = this.getTwitterClient();
			PagableResponseList<User> friendList = twitter.getFriendsStatuses();
			Iterator<User> userIterator = friendList.iterator();
			while (userIterator.hasNext())
			{
				User friend = userIterator.next();
				String twitUID = String.valueOf(friend.getId());
				String twitUsername = friend.getScreenName();
				String name = friend.getName();
				db.insertTwitFriend(twitUID, twitUsername, name);
			}

			long nextCursor = friendList.getNextCursor();
			while (nextCursor > 0)
			{
				friendList = twitter.getFriendsStatuses(nextCursor);
				userIterator = friendList.iterator();
				while (userIterator.hasNext())
				{
					User friend = userIterator.next();
					String twitUID = String.valueOf(friend.getId());
					String twitUsername = friend.getScreenName();
					String name = friend.getName();
					db.insertTwitFriend(twitUID, twitUsername, name);
				}				
				nextCursor = friendList.getNextCursor();
			}
			hasAlreadyUpdatedFriends = true;
		}
		catch (TwitterException e)
		{
			hasAlreadyUpdatedFriends = false;			
		}
	}
	
	/**
	 * Compares stored ids with the server's. For example, stored [1,2,3] against server [2,3,4]
	 * deletes 1 and, because 4 is new, downloads the whole friend list again.
	 */
	public void updateFriends()
	{
		SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(applicationCtx);
		ArrayList<String> oldFriends = db.getTwitUIDList();
		ArrayList<String> newFriendsString = new ArrayList<String>();
		
		try
		{		
			Twitter twitter = this.getTwitterClient();
			IDs friendIDs = twitter.getFriendsIDs();
			int[] friendIDList = friendIDs.getIDs();
			for (int i = 0; i < friendIDList.length; i++)
			{
				newFriendsString.add(String.valueOf(friendIDList[i]));
			}
			long nextCursor = friendIDs.getNextCursor();
			while (nextCursor > 0)
			{
				friendIDs = twitter.getFriendsIDs(nextCursor);
				friendIDList = friendIDs.getIDs();
				for (int i = 0; i < friendIDList.length; i++)
				{
					newFriendsString.add(String.valueOf(friendIDList[i]));
				}
				nextCursor = friendIDs.getNextCursor();
			}
			ArrayList<String> deletedFriends = new ArrayList<String>(oldFriends);
			deletedFriends.removeAll(newFriendsString);
			if (!deletedFriends.isEmpty())
			{
				db.deleteTwitFriends(deletedFriends);
			}
			newFriendsString.removeAll(oldFriends);
			if (!newFriendsString.isEmpty())
			{
				// download friends is an idempotent operation, wiping out redundancies here
				downloadFriends();
			}
			// Reached only when every page of ids was fetched without an exception.
			hasAlreadyUpdatedFriends = true;
		}
		catch (TwitterException e)
		{
			hasAlreadyUpdatedFriends = false;
		}
	}
	
	/**
	 * Returns true only after the token has passed two server calls. On any exception the session
	 * is cleared, and stored preferences stay as they were.
	 */
	public boolean loginToTwitter(AccessToken accessToken)
	{
		boolean isAuthenticated = false;
		Twitter twitter = new TwitterFactory().getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET, accessToken);
		System.setProperty("twitter4j.http.useSSL", "false");
		System.setProperty("http.keepAlive", "false");
		try
		{
			// Its result is discarded; the call only confirms the token.
			twitter.getFriendsStatuses();  //if user has not given access, then EXCEPTION
			int uid = twitter.getId();
			validAccessToken = accessToken;

			int oldUID = preferences.getInt(PREFS_UID, 0);
			// only if we are loging in as a different user, we need to clean up and force
			// a download of all content for that user
			if ((oldUID>0) && (uid != oldUID))
			{
				SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(applicationCtx);
				db.deleteAllTwitFriends();
			}
			
			//unlike flickr, if you are here, you have a good validAccessToken
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFS_TOKEN, accessToken.getToken());
			editor.putString(PREFS_TOKEN_SECRET, accessToken.getTokenSecret());
			editor.putInt(PREFS_UID, uid);
			editor.commit();

			// Makes the service resync friends for the newly logged-in account.
			hasAlreadyUpdatedFriends = false;

			// this twitter client has been initialized with a valid auth,
	        // launch the background Twitter service to get the content
	        // associated with this client
	        Intent twit = new Intent(applicationCtx,
	                com.solvelia.android.services.TwitterServices.class);
	        applicationCtx.startService(twit);
			
			isAuthenticated = true;
		}
		catch (Exception e)
		{
			validAccessToken = null;
			isAuthenticated = false;
		}

		return isAuthenticated;
	}
	
	/**
	 * Posts comment as a reply to feedID; an id that isn't a number or a failed request returns
	 * false.
	 */
	public boolean postComment(String feedID, String comment)
	{
		boolean posted = false;
		try
		{
			Twitter twitter = new TwitterFactory().getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET, validAccessToken);
			System.setProperty("twitter4j.http.useSSL", "false");
			System.setProperty("http.keepAlive", "false");
			Status response = twitter.updateStatus(comment, Long.parseLong(feedID));
			posted = (response != null);
		}
		catch (Exception e)
		{
		}
		return posted;
	}

	/**
	 * A negative sinceId means a full fetch that stops once a page reaches statuses older than a
	 * week; otherwise only statuses newer than sinceId are fetched. All errors are silently
	 * swallowed, and a null sinceId fails on unboxing.
	 */
	public void downloadStatusUpdates(Long sinceId, final Handler mHandler)
	{
		final SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(applicationCtx);
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		Date oneWeekEarlier = cal.getTime();

		try
		{
			Twitter twitter = new TwitterFactory().getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET, validAccessToken);
			System.setProperty("twitter4j.http.useSSL", "false");
			System.setProperty("http.keepAlive", "false");

			int page = 1;
            while (page <= MAX_PAGE)
            {
            	Paging paging;
            	
            	if (sinceId < 0) //no lower bound on the status id
            	{
            		paging = new Paging(page, 100);
            	}
            	else
            	{
            		paging = new Paging(page, 100, sinceId);
            	}
            	
                ResponseList<Status> statusList = twitter.getHomeTimeline(paging);
                boolean hasInsertedNewFeed = false;
                
                for (Status status : statusList)
                {
					String feedID = String.valueOf(status.getId());
					Long postTime = status.getCreatedAt().getTime()/1000;  //need unix time
					Long userID = Long.valueOf(status.getUser().getId());
					
					// The flag tracks whether this page added at least one row.
					if (db.insertTwitFeed(feedID, status.getText(), postTime, userID.toString()))
					{
						hasInsertedNewFeed = true;
					}
                }

                // notify about the new feeds on the handler's thread
                if( hasInsertedNewFeed ) {
                    // Runs on the Handler's thread, once per page that inserted rows; db is final
                    // so the Runnable can use it.
                    mHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            db.notifyNewFeeds();
                        }

                    });
                }

                // break out of downloading feeds if the value is less than the max number of results
                // return from twitter
            	if (statusList.size() < 100)
            	{
            		break;
            	}

            	// if we are getting all the feed (sinceId < 0) then stop at 1 week of items
            	if (sinceId < 0)
            	{
            		// The home timeline comes newest first, so the last status is the oldest on
            		// the page; if it is eight days old, paging stops.
            		Date latestStatus = statusList.get(statusList.size()-1).getCreatedAt();
            		if (latestStatus.after(oneWeekEarlier))
            		{
            			page++;
            		}
            		else
            		{
            			break;
            		}
            	}
            	else
            	{
            		page++;
            	}
            }
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Does nothing when already logged out. PREFS_UID is kept so the next loginToTwitter can
	 * detect a user change.
	 */
	public void logout()
	{
		if (validAccessToken != null)
		{
	        Intent twit = new Intent(applicationCtx,
	                com.solvelia.android.services.TwitterServices.class);
			applicationCtx.stopService(twit);
			
			// get rid of the auth token from storage
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(PREFS_TOKEN);
			editor.remove(PREFS_TOKEN_SECRET);
			editor.commit();
			
			validAccessToken = null;
		}
	}
	
	public Boolean retweet(String feedID)
	{
		Boolean retweeted;
		// Parsed outside the try, so an id that isn't a number throws NumberFormatException to the
		// caller instead of returning false.
		Long post_id = Long.parseLong(feedID);
		Twitter twitter = this.getTwitterClient();

		try
		{
			Status status = twitter.retweetStatus(post_id);
			if (status == null)
			{
				retweeted = false;
			}
			else
			{
				retweeted = true;
			}
		}
		catch (TwitterException e)
		{
			retweeted = false;
		}
		return retweeted;
	}
}
