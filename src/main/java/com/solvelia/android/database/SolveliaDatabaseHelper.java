/*
 * Keeps the app's local SQLite store of friends from three social services, their posts and
 * downloaded images, behind one shared helper whose single writable handle every method uses.
 * Twitter and Flickr friends live in their own tables and are linked to a Facebook friend by
 * storing their id in that friend's twitUID or flickrUID column. All posts share one feeds table
 * and are told apart by which of fbUID, twitUID or flickrUID is set. Deleting friends also clears
 * those links and removes their posts. The notify methods are separate from the writes and pass a
 * service code or FEED_UPDATE to observers registered on the observable.
 */
package com.solvelia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class SolveliaDatabaseHelper extends SQLiteOpenHelper {

	public static final String KEY_FEEDID = "feedID";
	public static final String KEY_FEEDTYPE = "type";
	public static final String KEY_FEEDSTATUS = "status";
	public static final String KEY_FEEDPOSTDATE = "postDate";
	public static final String KEY_FEEDUNREAD = "unread";
	public static final String KEY_FEED_CAN_LIKE = "can_like";
	public static final String KEY_FEED_OBJ_ID = "fb_object_id";
	public static final String KEY_FEED_LIKED = "liked";
	public static final String KEY_FEED_NUM_OF_COMMENTS= "num_comments";
	public static final String KEY_FEED_NUM_OF_LIKES= "num_likes";
	/**
	 * Primary key column of every table: it holds the service user id in the three friend tables,
	 * the image URL in imageCache, and an autoincrement integer row id in feeds.
	 */
	public static final String KEY_BASE = "_id";
	public static final String KEY_FBATTACHMENTS = "attachments";
	public static final String KEY_FBUID = "fbUID";
	public static final String KEY_TWITUID = "twitUID";
	public static final String KEY_FLICKRUID = "flickrUID";
	public static final String KEY_FLICKRUSRNAME = "flickUsername";
	public static final String KEY_SINCE_ID = "since_id";

	public static final String KEY_TWITUSRNAME = "twitUsername";

	public static final String KEY_PHOTOURL = "photoURL";
	public static final String KEY_THUMBURL = "thumbURL";
	public static final String KEY_TUNEDIN = "tunedIn";
	public static final String KEY_TUNEDINDATE = "dateTunedIn";
	public static final String KEY_NAME = "name";

	public static final String KEY_IMAGEDATA = "data";
	public static final String KEY_LAST_ACCESS = "lastAccessed";

	/**
	 * Service codes stored in feeds.type and sent to observers of new friends; rows written by
	 * insertFBFeed get 0 from the column default, since that method never sets the type.
	 */
	public static final int FEEDTYPE_FB = 0;
	public static final int FEEDTYPE_TWIT = 1;
	public static final int FEEDTYPE_FLICKR = 2;
	
	/**
	 * Kept distinct from the service codes 0 to 2 so an observer can tell a feed refresh apart
	 * from a new-friends notice.
	 */
	public static final int FEED_UPDATE = -1;	// code to describe that the observer notification is due to updating of feeds
	
	/**
	 * The unique constraints on twitUID and flickrUID mean a Twitter or Flickr id can be linked to
	 * at most one Facebook friend; tunedIn holds 0 or 1 and dateTunedIn holds the millisecond time
	 * written by setTunedFriend.
	 */
	private static final String DATABASE_FB_FRIENDS_CREATE = "create table fb_friends (_id text not null primary key, "+
															"twitUID text null default null unique, "+
															"flickrUID text null default null unique, "+
															"name text null default null, "+
															"photoURL text null default null, "+
															"thumbURL text null default null, "+
															"tunedIn integer not null default " + 0 + " , "+
															"dateTunedIn long null default null" +
															");";

	/**
	 * unread starts at 1, so a new post counts as unread in getTunedInFriends until
	 * setReadFeedList sets it to 0.
	 */
	private static final String DATABASE_FEEDS_CREATE = "create table feeds (_id integer primary key autoincrement, "+
														"feedID text not null, "+
														"type integer not null default "+FEEDTYPE_FB+", "+ 
														"status text null, "+
														"postDate integer not null, "+
														"unread integer not null default " + 1 + ", "+
														"can_like integer not null default " + 0 + ", "+
														"fb_object_id text null, "+
														"liked integer not null default " + 0 + ", "+
														"num_comments integer not null default " + 0 + ", "+
														"num_likes integer not null default " + 0 + ", "+														
														"attachments attachments text null, "+														
														"fbUID text null default null, "+
														"flickrUID text null default null, "+
														"twitUID text null default null"+
														");";
	
	/**
	 * The fbUID column here is only written by deleteFBFriends, which sets it to null.
	 */
	private static final String DATABASE_TWIT_FRIENDS_CREATE = "create table twit_friends (_id text "
			+ "primary key, twitUsername text not null, name text null, fbUID text null"
			+ ");";

	private static final String DATABASE_FLICKR_FRIENDS_CREATE = "create table flick_friends (_id text "
			+ "primary key, flickUsername text not null, name text null, flickrUID text null unique"
			+ ");";

	/**
	 * Cached image bytes keyed by URL; lastAccessed is in milliseconds and is refreshed by
	 * getImage, so cleanUp only drops images unread for two weeks.
	 */
	private static final String DATABASE_IMAGE_CREATE = "create table imageCache (_id text "
			+ "primary key, data blob not null, lastAccessed long null"
			+ ");";

	private static final String DB_NAME = "solvelia.db";

	private static final String DB_FB_FRIENDS_TABLE = "fb_friends";
	private static final String DB_TWIT_FRIENDS_TABLE = "twit_friends";
	private static final String DB_FLICKR_FRIENDS_TABLE = "flick_friends";
	private static final String DB_FEEDS_TABLE = "feeds";

	private static final String DB_IMAGE_TABLE = "imageCache";
	/**
	 * Any change to this number makes onUpgrade drop and recreate every table, discarding all
	 * stored data.
	 */
	private static final int DB_VERSION = 2;
	
	ConnectivityManager conMgr;
	private static SolveliaDatabaseHelper sInstance;
	private SolveliaDbObservable observable;
	/**
	 * Opened once in the constructor and shared by all methods and the transaction wrappers.
	 */
	protected final SQLiteDatabase db;
	
	// Factory method for creating a singleton instance
	public static void init(Context context){
    	synchronized (SolveliaDatabaseHelper.class) {
	    	sInstance = new SolveliaDatabaseHelper(context);
    	}
	}

	/**
	 * The context is used only when no instance exists yet; later calls return the same helper
	 * until init is called again.
	 */
	public static SolveliaDatabaseHelper getInstance(Context ctx) {
		if(sInstance==null){
			init(ctx);
		}
		return sInstance;
	}

	/**
	 * getWritableDatabase creates or upgrades the file here, running onCreate or onUpgrade, so
	 * construction does disk work before any method can be used.
	 */
	public SolveliaDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		observable = new SolveliaDbObservable();
		db = getWritableDatabase();
	}
	
	/**
	 * Returns the observable that notifies all its observers of any
	 * changes made to the database. Only those added to it as
	 * observers receive those notifications
	 * @return The observable held by this instance
	 */
	public SolveliaDbObservable getObservable(){
		return observable;
	}

	/**
	 * Observable that notifies its observers of newly added
	 * friends and of updated feeds.
	 */
	public class SolveliaDbObservable extends Observable{
		
		
		/**
		 * This method notifies observers of any newly added 
		 * friends. The integer specified is the identification for the
		 * service that uses this notification. This value can be one of the
		 * following
		 * 0 (FEEDTYPE_FB) - For Facebook
		 * 1 (FEEDTYPE_TWIT) - For Twitter
		 * 2 (FEEDTYPE_FLICKR) - For Flickr
		 * @param friendtype an integer identification denoting the service responding to the notification
		 */
		public void notifyObserversOfNewFriends(int friendtype){
			// java.util.Observable ignores notifyObservers unless the changed flag is set, and it
			// clears the flag again after notifying.
			setChanged();
			notifyObservers(new Integer(friendtype));
		}
		
		/**
		 * Observers receive the Integer FEED_UPDATE, -1, as the argument.
		 */
		public void notifyObserversOfNewFeeds(){
			setChanged();
			notifyObservers(new Integer(SolveliaDatabaseHelper.FEED_UPDATE));
		}
	}
	
	/**
	 * Each wrapper forwards the matching service code, so observers get 0, 1 or 2.
	 */
	public void notifyNewFBFriendsAdded(){
		observable.notifyObserversOfNewFriends(SolveliaDatabaseHelper.FEEDTYPE_FB);
	}

	public void notifyNewTwitterFriendsAdded(){
		observable.notifyObserversOfNewFriends(SolveliaDatabaseHelper.FEEDTYPE_TWIT);
	}

	public void notifyNewFlickrFriendsAdded(){
		observable.notifyObserversOfNewFriends(SolveliaDatabaseHelper.FEEDTYPE_FLICKR);
	}
	
	public void notifyNewFeeds(){
		observable.notifyObserversOfNewFeeds();
	}
	
	/**
	 * The cutoff is two weeks before now. Posts are compared in seconds and images in
	 * milliseconds; for example, if now is 1,700,000,000,000 ms, the cutoff becomes
	 * 1,698,790,400,000 ms for images and 1,698,790,400 s for posts.
	 */
	public void cleanUp(){
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.WEEK_OF_YEAR,-2);
		Long timeInMS = cal.getTimeInMillis();
		Long timeInSec = timeInMS/1000;
		db.delete(DB_FEEDS_TABLE, KEY_FEEDPOSTDATE+"<"+timeInSec, null);
		db.delete(DB_IMAGE_TABLE, KEY_LAST_ACCESS+"<"+timeInMS, null);
	}
	/**
	 * Works as an upsert: insertOrThrow fails when the _id already exists, and the catch then
	 * updates name and picture URLs only. The tunedIn, date and link columns are not in the
	 * values, so an existing friend keeps them.
	 */
	public void insertFBFriend(String fbUID, String name, String photoURL, String thumbURL) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BASE, fbUID);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_PHOTOURL, photoURL);
		initialValues.put(KEY_THUMBURL, thumbURL);
		try{
			db.insertOrThrow(DB_FB_FRIENDS_TABLE, null, initialValues);
		}catch(SQLException e){
			// The key is taken out of the values so the update rewrites only the other columns of
			// the matched row.
			initialValues.remove(KEY_BASE);
			db.update(DB_FB_FRIENDS_TABLE, initialValues,KEY_BASE+"=?",new String[]{String.valueOf(fbUID)});
		}
	}


	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing when the URL key already exists, so a
	 * URL that is already cached keeps its old bytes.
	 */
	public void insertNewImage(String url, byte[] data){
		ContentValues values = new ContentValues();
		values.put(KEY_BASE,url);
		values.put(KEY_IMAGEDATA, data);
		values.put(KEY_LAST_ACCESS, System.currentTimeMillis());
		db.insert(DB_IMAGE_TABLE, null, values);
	}
	
	/**
	 * Returns null when the URL is not cached. Otherwise it returns an open cursor over the data
	 * column, positioned before the first row, that the caller must close. A hit also refreshes
	 * lastAccessed, which keeps the image out of cleanUp.
	 */
	public Cursor getImage(String url){
		Cursor c = db.query(DB_IMAGE_TABLE,new String[]{KEY_IMAGEDATA},KEY_BASE+"=?",new String[]{String.valueOf(url)},null,null,null);
		if(c.getCount()==0){
			c.close();
			c = null;
		}else{
			ContentValues values = new ContentValues();
			values.put(KEY_LAST_ACCESS, System.currentTimeMillis());
			db.update(DB_IMAGE_TABLE, values, KEY_BASE+"=?", new String[]{String.valueOf(url)});
		}
		return c;
	}
// <--------------------------------------- FACEBOOK ------------------------------------>

// ---------------------------------- FACEBOOK FRIENDS ----------------------------------
	public void deleteFBFriends(ArrayList<String> friendList) {
		// ArrayList.toString yields "[x, y]", so after quoting and stripping the brackets, the ids
		// a and o'b become 'a', 'o''b'.
		ArrayList<String> deletedList = new ArrayList<String>();
		// each id is quoted and escaped so the list can be used in an IN clause
		for (String friend : friendList) {
			deletedList.add("'"+String.valueOf(friend).replace("'", "''")+"'");
		}
		String args = deletedList.toString().replace("[", "").replace("]",
				"");
		
		// These values are used only by the final update, which unlinks Twitter friends that
		// pointed at the deleted Facebook friends.
		ContentValues values = new ContentValues();
		values.putNull(KEY_FBUID);
		db.delete(DB_FB_FRIENDS_TABLE,
				KEY_BASE + " in (" + args + ")",
				null);
		
		// Removes every post stored under the deleted Facebook ids.
		db.delete(DB_FEEDS_TABLE,
				KEY_FBUID + " in (" + args + ")",
				null);
		
		db.update(DB_TWIT_FRIENDS_TABLE, values, KEY_FBUID + " in (" + args + ")", null);
	}

	/**
	 * Prefix match on name, ordered by name; SQLite LIKE ignores case for ASCII letters by
	 * default.
	 */
	public Cursor getFBFriendsStartingWith(String letter){
		return db.query(DB_FB_FRIENDS_TABLE,
				new String[] { KEY_BASE, KEY_NAME,
						KEY_TUNEDIN }, KEY_NAME + " LIKE ?",
				new String[] { letter + "%" }, null, null,
				KEY_NAME);
	}
	/**
	 * Same as the prefix search, but the query may match anywhere in the name.
	 */
	public Cursor getFBFriendByQuery(String query){
		return db.query(DB_FB_FRIENDS_TABLE,
				new String[] { KEY_BASE, KEY_NAME,
						KEY_TUNEDIN }, KEY_NAME + " LIKE ?",
				new String[] { "%" + query + "%" }, null, null,
				KEY_NAME);
	}
	
	/**
	 * This method allows the fetching of the services that
	 * the particular FB user has
	 * 
	 * @param fbUID is the required FB user ID
	 * @return The cursor containing the name, thumbnail, and service IDs of the FB user
	 */
	public Cursor getFriendServices(String fbUID){
		// KEY_TWITUID and KEY_FLICKRUID come back null for services that are not linked to this
		// friend.
		return db.query(DB_FB_FRIENDS_TABLE,new String[]{KEY_NAME,KEY_THUMBURL,KEY_TWITUID,KEY_FLICKRUID},
				KEY_BASE+"=?",
				new String[]{String.valueOf(fbUID)}, null, null, null);
	}

// ---------------------------------- FACEBOOK NEWS FEEDS ----------------------------------
	/**
	 * 
	 * @param post_id 	The id of the post
	 * @param like 		Whether the user liked or unliked a post
	 * @param num_likes The number of current users who have liked this post
	 */
	public void postFacebookLike(String post_id, Boolean like, int num_likes){
		// A negative count is stored as 0, so -1 becomes 0. Only Facebook-type rows with this
		// feedID are changed; the Boolean like is stored as 1 or 0.
		int i = (num_likes < 0 ? 0 : num_likes);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FEED_LIKED, like);
		initialValues.put(KEY_FEED_NUM_OF_LIKES, i);
		db.update(DB_FEEDS_TABLE, initialValues, KEY_FEEDTYPE+"="+FEEDTYPE_FB+" AND "+ KEY_FEEDID+"=?", new String[]{String.valueOf(post_id)}); 	
	}

	/**
	 * 
	 * @param post_id		The Facebook Wall Post ID
	 * @param num_comments	The number of comments
	 */
	public void updateFacebookNumberOfComments(String post_id, int num_comments){
		// Changes only Facebook-type rows with this post id; the count is stored as given.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FEED_NUM_OF_COMMENTS, num_comments);
		db.update(DB_FEEDS_TABLE, initialValues, KEY_FEEDTYPE+"="+FEEDTYPE_FB+" AND "+ KEY_FEEDID+"=?", new String[]{String.valueOf(post_id)}); 	
	}
	
	/**
	 * To insert/update entry into Facebook News Feed database
	 * 
	 * A value of false in return value only indicates the feed already exists in db and an
	 * update is carried out. 
	 * 
	 * @param feed 		JSONObject containing the entire feed
	 * @return <code>true</code> if this is a new feed that has been inserted
	 * @return <code>false</code> if this feed already exists and is being updated
	 * @throws JSONException 
	 */
	public boolean insertFBFeed(JSONObject feed) throws JSONException{
		// The keys post_id, message, source_id, created_time, attachment, likes.can_like and
		// comments.count are required, and a missing one throws JSONException before anything is
		// written. An existing row is found by source id and post id through getFBFeed.
		ContentValues initialValues = new ContentValues();
		String post_id = feed.getString("post_id");
		String status = feed.getString("message");
		Object source_id = feed.get("source_id");
		Object created_time = feed.get("created_time");
		JSONObject attach = feed.getJSONObject("attachment");
		String attachString = attach.toString();
		JSONObject likeObject = feed.getJSONObject("likes");
		Boolean can_like = likeObject.getBoolean("can_like");			
		Object fb_object_id = null;
		
		// fb_object_id is optional; when it is absent the column is left null on insert and
		// unchanged on update.
		if(attach.has("fb_object_id")){
			fb_object_id = attach.get("fb_object_id");
		}
		
		JSONObject comments = feed.getJSONObject("comments");
		
		Object commentCount = comments.get("count");	
		initialValues.put(KEY_FEED_CAN_LIKE, can_like);
		// The count is parsed from its text form, so a number or a numeric string both work; other
		// text throws NumberFormatException.
		initialValues.put(KEY_FEED_NUM_OF_COMMENTS, Integer.valueOf(commentCount.toString()));
		
				
		if(fb_object_id != null){
			initialValues.put(KEY_FEED_OBJ_ID, fb_object_id.toString());
		}	
		
		// user_likes and the like count are read only when the post can be liked; otherwise liked
		// and num_likes keep their defaults of 0 on insert and are left unchanged on update.
		if(can_like == true) {
			Object user_likes = likeObject.get("user_likes");
			Object num_likes = likeObject.get("count");
			initialValues.put(KEY_FEED_LIKED, Boolean.valueOf(user_likes.toString()));
			initialValues.put(KEY_FEED_NUM_OF_LIKES, Integer.valueOf(num_likes.toString()));		
		}
		
		// created_time is stored as given, and cleanUp treats postDate as seconds since the epoch.
		Long date = Long.parseLong(created_time.toString());
		Cursor feedCursor = getFBFeed(source_id.toString(), post_id);
		boolean inserted = false;
		initialValues.put(KEY_FEEDSTATUS, status);
		initialValues.put(KEY_FEEDPOSTDATE, date);
		initialValues.put(KEY_FBATTACHMENTS, attachString);
		
		// feedID and fbUID are set only on insert, because on update the lookup has already
		// matched both.
		if (feedCursor.getCount() == 0) {
			initialValues.put(KEY_FEEDID, post_id);			
			initialValues.put(KEY_FBUID, source_id.toString());
			db.insert(DB_FEEDS_TABLE, null, initialValues);
			feedCursor.close();
			inserted = true;
		} else {
			// If several rows match, only the first one returned is updated.
			feedCursor.moveToNext();
			int col = feedCursor.getColumnIndex(KEY_BASE);
			Integer id = feedCursor.getInt(col);
			db.update(DB_FEEDS_TABLE, initialValues, KEY_BASE
					+ "=" + id, null);
			feedCursor.close();
		}		
		return inserted;
		
	}

// <--------------------------------------- TWITTER -------------------------------------->
	public boolean insertTwitFeed(String feedID, String status, Object postDate,
			String poster) {
		Log.d("database", "feedID: " + feedID + " userID: " + poster);
		Long date = Long.parseLong(postDate.toString());
		Cursor feedCursor = getTwitFeed(poster, feedID);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FEEDSTATUS, status);
		initialValues.put(KEY_FEEDPOSTDATE, date);
		initialValues.put(KEY_FEEDTYPE, FEEDTYPE_TWIT);
		boolean inserted = false;
		int count = feedCursor.getCount();
		
		if (count == 0) {
			initialValues.put(KEY_FEEDID, feedID);
			initialValues.put(KEY_TWITUID, poster);
			try {
				db.insertOrThrow(DB_FEEDS_TABLE, null, initialValues);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			feedCursor.close();
			inserted = true;
		} else {
			feedCursor.moveToNext();
			int col = feedCursor.getColumnIndex(KEY_BASE);
			Integer id = feedCursor.getInt(col);
			feedCursor.close();
			db.update(DB_FEEDS_TABLE, initialValues, KEY_BASE
					+ "=" + id, null);
		}
		return inserted;
	}


// <--------------------------------------- FLICKR ---------------------------------------->
	public void insertFlickrFeed(String feedID, String status, Object postDate,
			String poster, String attachment) {
		// Unlike the Facebook and Twitter inserts, this does no lookup and returns nothing; feeds
		// has no unique constraint on feedID, so every call adds a row.
		Long date = Long.parseLong(postDate.toString());
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FEEDSTATUS, status);
		initialValues.put(KEY_FEEDPOSTDATE, date);
		initialValues.put(KEY_FEEDTYPE, FEEDTYPE_FLICKR);
		initialValues.put(KEY_FEEDID, feedID);
		initialValues.put(KEY_FLICKRUID, poster);
		initialValues.put(KEY_FBATTACHMENTS, attachment);
		db.insert(DB_FEEDS_TABLE, null, initialValues);
	}

	/**
	 * Returns the feedID of the Twitter post or posts with the greatest postDate; ties give
	 * several rows. With no Twitter posts, MAX is NULL, the comparison matches nothing, and the
	 * cursor is empty.
	 */
	public Cursor getLatestTwitterFeed() {
		String sql = "SELECT " + KEY_FEEDID + " FROM " + DB_FEEDS_TABLE
				+ " WHERE " + KEY_TWITUID + " IS NOT NULL AND " + KEY_FEEDPOSTDATE + " = (SELECT MAX("
				+ KEY_FEEDPOSTDATE + ") FROM " + DB_FEEDS_TABLE + " WHERE "
				+ KEY_TWITUID + " IS NOT NULL)";
		return db.rawQuery(sql, null);
	}

	/**
	 * Returns only the row id, which insertFBFeed reads as its update key.
	 */
	public Cursor getFBFeed(String fbUID, String feedID) {
		return db.query(DB_FEEDS_TABLE, new String[] { KEY_BASE },
				KEY_FBUID + "=? AND " + KEY_FEEDID + "=?",
				new String[] { String.valueOf(fbUID), String.valueOf(feedID) }, null, null, null);
	}

	/**
	 * Returns the row id used by insertTwitFeed, plus the stored status text.
	 */
	public Cursor getTwitFeed(String twitUID, String feedID) {
		return db.query(DB_FEEDS_TABLE,
				new String[] { KEY_BASE, KEY_FEEDSTATUS }, KEY_TWITUID + "=? AND "
						+ KEY_FEEDID + "=?",
				new String[] { String.valueOf(twitUID), String.valueOf(feedID) }, null, null, null);
	}

	public Cursor getFlickrFeed(String flickrUID, String feedID) {
		return db.query(DB_FEEDS_TABLE, new String[] { KEY_BASE },
				KEY_FLICKRUID + "=? AND " + KEY_FEEDID + "=?",
				new String[] { String.valueOf(flickrUID), String.valueOf(feedID) }, null, null, null);
	}

	/**
	 * The Facebook clause is always present, and a null Twitter or Flickr id drops that clause.
	 * For example, ids ("1", null, "f") build "fbUID=? OR flickrUID=?" with arguments ["1", "f"].
	 * The rows come back unordered.
	 */
	public Cursor getSelectedFriendFeed(String fbUID, String twitUID,
			String flickrUID) {
		ArrayList<String> args = new ArrayList<String>();
		String where = "fbUID=?";
		args.add(String.valueOf(fbUID));
		if (twitUID != null) {
			where += " OR twitUID=?";
			args.add(twitUID);
		}
		if (flickrUID != null) {
			where += " OR flickrUID=?";
			args.add(flickrUID);
		}
		String sql = "SELECT * FROM " + DB_FEEDS_TABLE + " WHERE " + where;
		return db.rawQuery(sql, args.toArray(new String[args.size()]));
	}



	/**
	 * Upsert like insertFBFriend: a duplicate id falls through to updating the name and username,
	 * and the fbUID column is left as it was.
	 */
	public void insertTwitFriend(String twitUID, String twitUsername, String name) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BASE, twitUID);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_TWITUSRNAME, twitUsername);
		try{
			db.insertOrThrow(DB_TWIT_FRIENDS_TABLE, null, initialValues);
		}catch(SQLException e){
			initialValues.remove(KEY_BASE);
			db.update(DB_TWIT_FRIENDS_TABLE, initialValues,KEY_BASE+"=?",new String[]{String.valueOf(twitUID)});
		}
		
	}

	/**
	 * Upsert like insertTwitFriend, keyed on the Flickr id.
	 */
	public void insertFlickrFriend(String flickrUID, String flickrUsername,
			String name) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BASE, flickrUID);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_FLICKRUSRNAME, flickrUsername);
		try{
			db.insertOrThrow(DB_FLICKR_FRIENDS_TABLE, null, initialValues);
		}catch(SQLException e){
			initialValues.remove(KEY_BASE);
			db.update(DB_FLICKR_FRIENDS_TABLE, initialValues,KEY_BASE+"=?",new String[]{String.valueOf(flickrUID)});
		}
		
	}


	public void deleteTwitFriends(ArrayList<String> friendList) {
		ArrayList<String> deleteFriendList = new ArrayList<String>();
		// each id is quoted and escaped so the list can be used in an IN clause
		for (String twitUID : friendList) {
			deleteFriendList.add("'"+String.valueOf(twitUID).replace("'", "''")+"'");
		}
		// Same quoting as deleteFBFriends; the statements below remove the friends, clear any
		// Facebook friend's link to them, and delete their posts.
		String args = deleteFriendList.toString().replace("[", "").replace(
				"]", "");
		ContentValues initialValues = new ContentValues();
		initialValues.putNull(KEY_TWITUID);
		db.delete(DB_TWIT_FRIENDS_TABLE, KEY_BASE + " in (" + args + ")",
				null);
		db.update(DB_FB_FRIENDS_TABLE, initialValues, KEY_TWITUID + " in (" + args + ")", null);
		
		db.delete(DB_FEEDS_TABLE, KEY_TWITUID + " in (" + args + ")",
				null);
	}

	public void deleteFlickrFriend(ArrayList<String> friendList) {
		ArrayList<String> deleteList = new ArrayList<String>();
		// each id is quoted and escaped so the list can be used in an IN clause
		for (String flickrUID : friendList) {
			deleteList.add("'"+String.valueOf(flickrUID).replace("'", "''")+"'");
		}
		// Same quoting as deleteTwitFriends; the three statements below remove the rows, unlink
		// them and delete their posts.
		String args = deleteList.toString().replace("[", "").replace("]", "");
		ContentValues initialValues = new ContentValues();
		initialValues.putNull(KEY_FLICKRUID);
		db.delete(DB_FLICKR_FRIENDS_TABLE, KEY_BASE + " in (" + args + ")",
				null);
		db.update(DB_FB_FRIENDS_TABLE, initialValues, KEY_FLICKRUID + " in (" + args + ")", null);
		db.delete(DB_FEEDS_TABLE, KEY_FLICKRUID + " in (" + args + ")",
				null);
	}

	
	/**
	 * Dropping and recreating the table empties it in one step. The links in fb_friends and all
	 * Twitter posts are then cleared, so no reference to a removed friend remains.
	 */
	public void deleteAllTwitFriends(){
		db.execSQL("DROP TABLE IF EXISTS " +  DB_TWIT_FRIENDS_TABLE);
		db.execSQL(DATABASE_TWIT_FRIENDS_CREATE);
		ContentValues values = new ContentValues();
		values.putNull(KEY_TWITUID);
		db.update(DB_FB_FRIENDS_TABLE, values, KEY_TWITUID+" IS NOT NULL",null);
		db.delete(DB_FEEDS_TABLE, KEY_TWITUID+" IS NOT NULL", null);
	}
	
	public void deleteTwitterFeeds(){
		
	}
	
	/**
	 * Same as deleteAllTwitFriends, but for the Flickr table, links and posts.
	 */
	public void deleteAllFlickrFriends(){
		db.execSQL("DROP TABLE IF EXISTS " +  DB_FLICKR_FRIENDS_TABLE);
		db.execSQL(DATABASE_FLICKR_FRIENDS_CREATE);
		ContentValues values = new ContentValues();
		values.putNull(KEY_FLICKRUID);
		db.update(DB_FB_FRIENDS_TABLE, values, KEY_FLICKRUID+" IS NOT NULL",null);
		db.delete(DB_FEEDS_TABLE, KEY_FLICKRUID+" IS NOT NULL", null);
	}
	
	/**
	 * Lists Twitter friends whose lowercased name starts with the letter, leaving out those
	 * already linked to a tuned-in Facebook friend. A friend linked to a Facebook friend who is
	 * not tuned in still appears.
	 */
	public Cursor getAvailableTwitterFriendsStartingWith(String letter) {
		String sql = "SELECT " + KEY_BASE + ", " + KEY_NAME + " FROM "
			+ DB_TWIT_FRIENDS_TABLE + " WHERE lower(" + KEY_NAME + ") LIKE ? AND " + KEY_BASE
					+ " NOT IN (SELECT " + KEY_TWITUID + " FROM "
					+ DB_FB_FRIENDS_TABLE + " WHERE " + KEY_TUNEDIN + " = 1 AND "
					+ KEY_TWITUID + " NOT NULL) ORDER BY lower(" + KEY_NAME
					+ ")";
		return db.rawQuery(sql, new String[] { letter.toLowerCase() + "%" });
	}
	
	/**
	 * Same exclusion rule as the Twitter version, but the results are ordered by name as stored
	 * rather than lowercased.
	 */
	public Cursor getAvailableFlickrFriendsStartingWith(String letter) {
		String sql = "SELECT " + KEY_BASE + ", " + KEY_NAME + " FROM "
				+ DB_FLICKR_FRIENDS_TABLE + " WHERE lower(" + KEY_NAME
				+ ") LIKE ? AND " + KEY_BASE
				+ " NOT IN (SELECT " + KEY_FLICKRUID + " FROM "
				+ DB_FB_FRIENDS_TABLE + " WHERE " + KEY_TUNEDIN + " = 1 AND "
				+ KEY_FLICKRUID + " NOT NULL) ORDER BY "
				+ KEY_NAME;
		return db.rawQuery(sql, new String[] { letter.toLowerCase() + "%" });
	}

	
	/**
	 * Substring match without lowercasing; SQLite LIKE still ignores ASCII case.
	 */
	public Cursor getAvailableFlickrFriendsByQuery(String query){
		String sql = "SELECT " + KEY_BASE + ", " + KEY_NAME + " FROM "
				+ DB_FLICKR_FRIENDS_TABLE + " WHERE " + KEY_NAME
				+ " LIKE ? AND " + KEY_BASE
				+ " NOT IN (SELECT " + KEY_FLICKRUID + " FROM "
				+ DB_FB_FRIENDS_TABLE + " WHERE " + KEY_TUNEDIN + " = 1 AND "
				+ KEY_FLICKRUID + " NOT NULL) ORDER BY "
				+ KEY_NAME;
		return db.rawQuery(sql, new String[] { "%" + query + "%" });
	}
	
	/**
	 * Substring version of the Twitter prefix search, with the same exclusion and lowercase
	 * ordering.
	 */
	public Cursor getAvailableTwitterFriendsByQuery(String query){
		String sql = "SELECT " + KEY_BASE + ", " + KEY_NAME + " FROM "
				+ DB_TWIT_FRIENDS_TABLE + " WHERE lower(" + KEY_NAME
				+ ") LIKE ? AND " + KEY_BASE
				+ " NOT IN (SELECT " + KEY_TWITUID + " FROM "
				+ DB_FB_FRIENDS_TABLE + " WHERE " + KEY_TWITUID
				+ " NOT NULL AND " + KEY_TUNEDIN + " = 1) "
				+ "ORDER BY lower(" + KEY_NAME + ")";
		return db.rawQuery(sql, new String[] { "%" + query.toLowerCase() + "%" });
	}
	
	/**
	 * The id must exist in twit_friends; with no row, moveToNext returns false and reading column
	 * 0 throws.
	 */
	public String getTwitterUsername(String twitUID){
		Cursor c = db.query(DB_TWIT_FRIENDS_TABLE, new String[]{
				KEY_TWITUSRNAME
		}, KEY_BASE+"=?", new String[]{String.valueOf(twitUID)}, null,
				null, null);
		c.moveToNext();
		String username = c.getString(0);
		c.close();
		return username;
	}
	
	/**
	 * Same precondition as getTwitterUsername: the Flickr id must be present.
	 */
	public String getFlickrUsername(String flickrUID){
		Cursor c = db.query(DB_FLICKR_FRIENDS_TABLE, new String[]{
				KEY_FLICKRUSRNAME
		}, KEY_BASE+"=?", new String[]{String.valueOf(flickrUID)}, null,
				null, null);
		c.moveToNext();
		String username = c.getString(0);
		c.close();
		return username;
	}
	
// ---------------------------------- TUNING-IN OPTIONS ----------------------------------
	public Cursor getTunedInFriends(boolean loggedIntoTwitter, boolean loggedIntoFlickr){
		// Gives one row per tuned-in Facebook friend with a count of unread posts, matched by
		// Facebook id and, when the flags are set, by linked Twitter or Flickr id. The unread test
		// sits in the ON clause, so friends with no unread posts still appear with a count of 0.
		// For example, 2 unread Facebook posts and 1 read tweet give unread = 2.
		String query = ("SELECT friend."+KEY_BASE+" AS "+KEY_BASE+",friend."+KEY_TWITUID+" AS "+KEY_TWITUID+", "+
				"friend."+KEY_FLICKRUID+" AS "+KEY_FLICKRUID +", friend."+KEY_NAME+" AS "+KEY_NAME +", "+
				"friend."+KEY_PHOTOURL+" AS "+KEY_PHOTOURL + ", friend."+KEY_THUMBURL+" AS "+KEY_THUMBURL+", "+
				"COUNT(feed."+KEY_FEEDUNREAD+") AS "+KEY_FEEDUNREAD+" "+
				"FROM "+DB_FB_FRIENDS_TABLE+" friend " +
				"LEFT OUTER JOIN "+DB_FEEDS_TABLE+" feed ON (friend."+KEY_BASE+"= feed."+KEY_FBUID);
		if(loggedIntoTwitter){
			query+=" OR (friend."+KEY_TWITUID+" IS NOT NULL AND friend."+KEY_TWITUID+"=feed."+KEY_TWITUID+")";
		}
		if(loggedIntoFlickr){
			query+=" OR (friend."+KEY_FLICKRUID+" IS NOT NULL AND friend."+KEY_FLICKRUID+"=feed."+KEY_FLICKRUID+")";
		}
		// This closing parenthesis ends the OR group opened in the ON clause, so the unread test
		// applies to all of the alternatives.
		query+=") AND feed." + KEY_FEEDUNREAD + "=1 "+
				"WHERE friend."+KEY_TUNEDIN+"=1 "+
				"GROUP BY friend."+KEY_BASE+" "+
				"ORDER BY friend."+KEY_TUNEDINDATE;
		return db.rawQuery(query, null);
	}
	
	public Cursor getTunedInFBFriend(){
		// Ids of tuned-in friends, ordered by the time they were tuned in.
		return db.query(DB_FB_FRIENDS_TABLE,new String[]{KEY_BASE},KEY_TUNEDIN+"=1",null,null,null,KEY_TUNEDINDATE);
	}
	
	/**
	 * Accepts an id that is bare or wrapped in single quotes. dateTunedIn is rewritten both when
	 * tuning in and when tuning out.
	 */
	public void setTunedFriend(String fbUID, boolean isTunedIn){
		String s = unquote(fbUID);
		ContentValues values = new ContentValues();
		values.put(KEY_TUNEDIN, isTunedIn);
		values.put(KEY_TUNEDINDATE, System.currentTimeMillis());
		db.update(DB_FB_FRIENDS_TABLE, values, KEY_BASE+"=?", new String[]{s});
	}

	/**
	 * Strips one pair of surrounding quotes and undoes the doubling; for example, 'o''b' becomes
	 * o'b, while a lone ' is returned unchanged.
	 */
	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	/**
	 * Turns a list such as "['a', 'b']" into "?,?" and appends a and b, unquoted, to args. Empty
	 * items are skipped, and the arguments are added in the same order the placeholders appear in
	 * the SQL.
	 */
	private static String bindList(String list, ArrayList<String> args) {
		StringBuilder sb = new StringBuilder();
		for (String item : list.replace("[", "").replace("]", "").split(",")) {
			String s = item.trim();
			if (s.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("?");
			args.add(unquote(s));
		}
		return sb.toString();
	}
	/**
	 * COUNT(*) always returns exactly one row, so moving to it and reading column 0 cannot fail.
	 */
	public int countTunedInTwitterFriends(){
		String sql = "SELECT COUNT(*) FROM " + DB_FB_FRIENDS_TABLE + " WHERE "
						+ KEY_TUNEDIN + "=1 AND " + KEY_TWITUID
						+ " IS NOT NULL";
				Cursor c = db.rawQuery(sql, null);
				c.moveToNext();
				int count = c.getInt(0);
				c.close();
				return count;
	}
	
	public int countTunedInFlickrFriends(){
		String sql = "SELECT COUNT(*) FROM " + DB_FB_FRIENDS_TABLE + " WHERE "
				+ KEY_TUNEDIN + "=1 AND " + KEY_FLICKRUID
				+ " IS NOT NULL";
		Cursor c = db.rawQuery(sql, null);
		c.moveToNext();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	/**
	 * Because twitUID is unique in fb_friends, the database rejects linking the same Twitter id to
	 * a second Facebook friend.
	 */
	public void tuneIntoTwitFriend(String fbUID, String twitUID){
		String s = unquote(fbUID);
		ContentValues values = new ContentValues();
		values.put(KEY_TWITUID, twitUID);
		db.update(DB_FB_FRIENDS_TABLE,values,KEY_BASE+"=?",new String[]{s});
	}
	
	/**
	 * Links a Flickr id to the Facebook friend; as with Twitter, a Flickr id can be linked to only
	 * one Facebook friend.
	 */
	public void tuneIntoFlickrFriend(String fbUID, String flickrUID){
		String s = unquote(fbUID);
		ContentValues values = new ContentValues();
		values.put(KEY_FLICKRUID, flickrUID);
		db.update(DB_FB_FRIENDS_TABLE,values,KEY_BASE+"=?",new String[]{s});
	}
	
	/**
	 * Clears the friend's Twitter link, leaving the friend row and its tuned-in state as they
	 * were.
	 */
	public void tuneOutTwitFriend(String fbUID, String twitUID){
		String s = unquote(fbUID);
		ContentValues values = new ContentValues();
		values.putNull(KEY_TWITUID);
		db.update(DB_FB_FRIENDS_TABLE, values,KEY_BASE+"=?",new String[]{s});
	}
	
	/**
	 * Clears the friend's Flickr link in the same way.
	 */
	public void tuneOutFlickrFriend(String fbUID, String flickrUID){
		String s = unquote(fbUID);
		ContentValues values = new ContentValues();
		values.putNull(KEY_FLICKRUID);
		db.update(DB_FB_FRIENDS_TABLE, values,KEY_BASE+"=?",new String[]{s});
	}

// ---------------------------------- USING THE DATA ----------------------------------
	public Cursor getAllFeeds(String fbList, String twitList, String flickrList) {
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT * FROM " + DB_FEEDS_TABLE + " WHERE " + KEY_FBUID
				+ "  IN (" + bindList(fbList, args) + ")";
		if(twitList != null){
			String s = bindList(twitList, args);
			sql += " OR " + KEY_TWITUID + " IN ("+s+")";
		}

		if(flickrList != null){
			String s = bindList(flickrList, args);
			sql += " OR " + KEY_FLICKRUID + " IN ("+s+")";
		}
		
		sql += " ORDER BY "+ KEY_FEEDPOSTDATE +" DESC";
		return db.rawQuery(sql, args.toArray(new String[args.size()]));
	}
	
	/**
	 * An empty list is skipped; the row ids are integers, so [3, 7] becomes the literal list 3, 7
	 * in the IN clause.
	 */
	public void setReadFeedList(ArrayList<Integer> feedList){
		if(feedList.size() >0){
			ContentValues values = new ContentValues();
			values.put(KEY_FEEDUNREAD, 0);
			String feedString = feedList.toString().replace("[", "").replace("]", "");
			db.update(DB_FEEDS_TABLE, values, KEY_BASE+" IN ("+feedString+")", null);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no Facebook friends.
	 */
	public ArrayList<String> getFBUIDList(){
		Cursor cursor = db.query(true, DB_FB_FRIENDS_TABLE,
				new String[] { KEY_BASE }, null, null, null, null, null, null);
		if (cursor.getCount() != 0) {
			ArrayList<String> fbList = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String fbUID = cursor.getString(0);
				fbList.add(fbUID);
			}
			cursor.close();
			return fbList;
		}
		cursor.close();
		return null;
	}

	/**
	 * Same as getFBUIDList: null when the Twitter table is empty.
	 */
	public ArrayList<String> getTwitUIDList() {
		Cursor c = db.query(true, DB_TWIT_FRIENDS_TABLE,
				new String[] { KEY_BASE }, null, null, null, null, null, null);
		if (c.getCount() != 0) {
			ArrayList<String> twitList = new ArrayList<String>();
			while (c.moveToNext()) {
				String twitUID = c.getString(0);
				twitList.add(twitUID);
			}
			c.close();
			return twitList;
		}
		c.close();
		return null;
	}



// <--------------------------------------- DATABASE ORGANISATION ---------------------------------------->
	@Override
	public void onCreate(SQLiteDatabase _db) {
		
		// SQLiteOpenHelper runs this only when the database file has no tables yet, during the
		// first getWritableDatabase call.
		_db.execSQL(DATABASE_FB_FRIENDS_CREATE);
		_db.execSQL(DATABASE_FEEDS_CREATE);
		_db.execSQL(DATABASE_TWIT_FRIENDS_CREATE);
		_db.execSQL(DATABASE_FLICKR_FRIENDS_CREATE);
		_db.execSQL(DATABASE_IMAGE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		// Any version change wipes every table instead of migrating the data.
		if(oldVersion != newVersion)
			resetDatabase(_db);
	}

	/**
	 * Drops all five tables, then calls onCreate so the schema exists again before any further
	 * query.
	 */
	public void resetDatabase(SQLiteDatabase _db) {
		_db.execSQL("DROP TABLE IF EXISTS " + DB_FB_FRIENDS_TABLE);
		_db.execSQL("DROP TABLE IF EXISTS " + DB_FEEDS_TABLE);
		_db.execSQL("DROP TABLE IF EXISTS " + DB_TWIT_FRIENDS_TABLE);
		_db.execSQL("DROP TABLE IF EXISTS " + DB_FLICKR_FRIENDS_TABLE);
		_db.execSQL("DROP TABLE IF EXISTS "+ DB_IMAGE_TABLE);
		onCreate(_db);
	}

	/**
	 * Wipes every friend, post and cached image through the helper's shared handle.
	 */
	public void resetDatabase() {
		resetDatabase(db);
	}

	/**
	 * Use the usual order: begin, then setTransactionSuccessful after the writes, then
	 * endTransaction in a finally block; ending without marking the transaction successful rolls
	 * back every write since begin.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	
}
