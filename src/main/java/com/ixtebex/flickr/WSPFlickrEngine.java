/*
 * Wraps one Flickr API client per process, keeping its auth token and user id in private shared
 * preferences and copying contacts and friends' photo feeds into the local database. On
 * construction it restores a stored token and accepts it only if it grants more than read
 * permission, in which case it also starts the background Flickr service. Logging in takes two
 * steps: generateLoginURL gets a frob and a write-permission URL, and loginToFlickr then trades
 * that frob for a token. downloadUpdates fetches the JSON friends feeds and passes their items to
 * saveUpdatesToDB, which skips entries it already has and entries older than a week.
 */
package com.ixtebex.flickr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.contacts.Contact;
import com.solvelia.android.database.SolveliaDatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

//singleton of engine
public class WSPFlickrEngine
{
	/**
	 * Created on the first getInstance call; the Context passed then is kept for the life of the
	 * process.
	 */
	private static WSPFlickrEngine sInstance = null;

	private static final String API_KEY = "YOUR_FLICKR_API_KEY";
	private static final String API_SECRET = "YOUR_FLICKR_API_SECRET";
	private Flickr flickrClient = null;
	private Context applicationCtx = null;
	/**
	 * Only cleared here, when a different user logs in; other code reads it through
	 * getHasAlreadyUpdatedFriends.
	 */
	public boolean hasAlreadyUpdatedFriends = false;
	/**
	 * Taken from the authenticated user; while it is null, downloadUpdates returns false without
	 * any network call.
	 */
	private String uid = null;
	/**
	 * Makes the plain friends feed load once per instance, on top of the display-all feed; cleared
	 * when the user changes.
	 */
	private boolean hasDownloadedOldFeeds = false;
	private SolveliaDatabaseHelper db;
	/**
	 * One shared formatter; its Z letter needs a numeric offset, which is why saveUpdatesToDB
	 * rewrites a trailing "Z" before parsing.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");


	private static final String FEED_URL = "http://api.flickr.com/services/feeds/photos_friends.gne?format=json&user_id=";
	private static final String SHOW_ALL_FEED_URL = "http://api.flickr.com/services/feeds/photos_friends.gne?format=json&display_all=1&user_id=";
	/**
	 * The feeds come back wrapped as a JSONP call, so downloadUpdates strips this prefix's 15
	 * characters from the front and one closing parenthesis from the end.
	 */
	private static final String jsonPrefix = "jsonFlickrFeed(";
	/**
	 * Marks where the width and height attribute values start in a feed item's HTML description.
	 */
	private static final String WIDTH_MATCH = "width=\"";
	private static final String HEIGHT_MATCH = "height=\"";
	
	protected static final String PREFS_AUTHTOKEN = "flickr_authToken";
	protected static final String PREFS_UID = "flickr_uid";
	protected static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";

	
	private SharedPreferences preferences;
	private Auth auth = null;
	private static final String PREFS_NAME = "flickrPrefs";
	
	/**
	 * Protected so that instances are made through getInstance; a stored token is checked against
	 * the server before it is used.
	 */
	protected WSPFlickrEngine(Context ctx)
	{
		applicationCtx = ctx;
		db = SolveliaDatabaseHelper.getInstance(ctx);
		preferences = applicationCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String authToken = preferences.getString(PREFS_AUTHTOKEN, null);
		
		try
		{
			flickrClient = new Flickr(API_KEY, API_SECRET, new REST());
			if (authToken != null)
			{
				// A network call; if it throws, the catch leaves auth null but keeps the stored
				// token, so the next construction tries it again.
				auth = flickrClient.getAuthInterface().checkToken(authToken);
				if (auth != null)
				{
					Permission perm = auth.getPermission();
					// only accept tokens with more than read permission
					if (perm.getType() != Permission.READ_TYPE && perm.getType() != Permission.NONE_TYPE)
					{
						flickrClient.setAuth(auth);
                        uid = auth.getUser().getId();

                        //save the uid for next init()
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(PREFS_UID, uid);
                        editor.commit();

                        // this flickr client has been initialized with a valid auth,
                        // launch the background Flickr service to get the content
                        // associated with this client
                        Intent service = new Intent(applicationCtx,
                                com.solvelia.android.services.FlickrServices.class);
                        applicationCtx.startService(service);
					}
					else
					{
						logout();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure leaves isLoggedIn false, and the background service is not started.
			auth = null;
		}
	}
	
	public static WSPFlickrEngine getInstance(Context ctx)
	{
		if (sInstance == null)
		{
			sInstance = new WSPFlickrEngine(ctx);
		}
		
		return sInstance;
	}
	
	public boolean getHasAlreadyUpdatedFriends()
	{
		return hasAlreadyUpdatedFriends;
	}
	
	public boolean postComment(String feedID, String comment)
	{
		boolean posted = false;
		try
		{
			// Auth is put on the request context that signs the call; with a null auth the call
			// fails and false is returned.
			RequestContext.getRequestContext().setAuth(auth);
			String response = flickrClient.getCommentsInterface().addComment(feedID, comment);
			posted = (response != null);
		}
		catch (Exception e)
		{
		}
		return posted;
	}
	
	public void downloadContacts()
	{
		try
		{
			RequestContext.getRequestContext().setAuth(auth);
			// Unchecked cast, because the contacts interface returns a raw collection.
			List<Contact> contactList = (List<Contact>) flickrClient.getContactsInterface().getList();
			Iterator<Contact> iterator = contactList.iterator();
			while (iterator.hasNext())
			{
				Contact contact = iterator.next();
				String flickrUID = contact.getId();
				String flickrUsername = contact.getUsername();
				String name = contact.getRealName();
				db.insertFlickrFriend(flickrUID, flickrUsername, name);
			}
		}
		catch (Exception e)
		{
			Log.d("blah", "blah");
			logout();  //problem downloading, we should force a logout
		}
	}
	
	/**
	 * The frob must be the one embedded in the URL from generateLoginURL, after the user has
	 * approved it; if getToken throws, nothing is written to preferences.
	 */
	public void loginToFlickr(String frob) throws IOException, SAXException, FlickrException
	{
		AuthInterface authInterface = flickrClient.getAuthInterface();
		auth = authInterface.getToken(frob);
		String token = auth.getToken();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFS_AUTHTOKEN, token);
		uid = auth.getUser().getId();

        String oldUID = preferences.getString(PREFS_UID, null);
        // only if we are loging in as a different user, we need to clean up and force
        // a download of all content for that user
        if ((oldUID != null) && (!oldUID.equals(uid)))
        {
            db.deleteAllFlickrFriends();
            hasAlreadyUpdatedFriends = false;
            hasDownloadedOldFeeds = false;
        }

		editor.putString(PREFS_UID, uid);
		editor.commit();

        // this flickr client has been initialized with a valid auth,
        // launch the background Flickr service to get the content
        // associated with this client
        Intent service = new Intent(applicationCtx,
                com.solvelia.android.services.FlickrServices.class);
        applicationCtx.startService(service);

		// auth is already set at 174, so isLoggedIn is true from then on; setAuth attaches it to
		// the client as well.
		flickrClient.setAuth(auth);				
	}

	/**
	 * The frob exists only inside the returned URL, and loginToFlickr needs that same frob later.
	 */
	public String generateLoginURL() throws IOException, SAXException, FlickrException
	{
		AuthInterface authInterface = flickrClient.getAuthInterface();
		String frob = authInterface.getFrob();
		URL url = authInterface.buildAuthenticationUrl(Permission.WRITE, frob);
		return url.toString();
	}

	public boolean isLoggedIn()
	{
		return auth != null;
	}
	   
	public Flickr getFlickrClient()
	{
	       return flickrClient;
	}
	
	/**
	 * Keeps PREFS_UID on purpose, so the next loginToFlickr can tell whether a different user is
	 * logging in.
	 */
	public void logout()
	{
		flickrClient.setAuth(null);
		auth = null;
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(PREFS_AUTHTOKEN);
		editor.commit();
		uid = null;
	}

	/**
	 * Returns true only if at least one row was inserted. Unparseable URLs, descriptions or dates
	 * throw out of the loop, and rows inserted before the failure remain.
	 */
	public boolean saveUpdatesToDB(JSONArray items) throws JSONException, MalformedURLException, ParseException
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.WEEK_OF_YEAR, -1);
		Date oneWeekEarlier = cal.getTime();
		boolean hasInsertedNewFeed = false;
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject feed = items.getJSONObject(i);
			String author_id = feed.getString("author_id");
			String link = feed.getString("link");
			// split drops trailing empty strings, so a link ending in ".../photos/123@N00/4567/"
			// yields "4567" as the feed id.
			String[] linkSplit = link.split("/");
			String feedID = linkSplit[linkSplit.length-1];

			Cursor feedCursor = db.getFlickrFeed(author_id, feedID);
			int count = feedCursor.getCount();
			feedCursor.close();

			if (count <= 0)
			{
				String status = feed.getString("title");
				JSONObject mediaObject = feed.getJSONObject("media");
				Iterator<String> iterator = mediaObject.keys();
				// Only the first media key is used, and it is treated as the size suffix in the
				// file name.
				String key = iterator.next();
				String photoURL = mediaObject.getString(key);

				// Build the photo URL
				int index = photoURL.lastIndexOf("/");
				String full_filename = photoURL.substring(index+1);
				String url_path = photoURL.substring(0, index+1);
				index = full_filename.lastIndexOf(".");

				// A file name with no dot gives an index of -1 here, which makes substring throw.
				String filename = full_filename.substring(0, index);
				String ext = full_filename.substring(index, full_filename.length());

				String thumbURL;
				String fullURL;
				String predicted_suffix = "_" + key;

				// Example: with key "m" and ".../server/4567_abc_m.jpg", filename is "4567_abc_m"
				// and ext ".jpg", so the thumbnail becomes "4567_abc_t.jpg" and the full image
				// "4567_abc.jpg".
				if (filename.endsWith(predicted_suffix))
				{
					// Format looks like http://farmN.static.flickr.com/<server>/<id>_<key>.jpg
					String thumbName = filename.replace(key, "t");

					thumbName += ext;
					thumbURL = url_path + thumbName;

					String fullName = filename.replace(predicted_suffix, "");
					fullName += ext;
					fullURL = url_path + fullName;
				}
				else
				{
					// Format looks like http://farmN.static.flickr.com/<server>/<id>.jpg
					String thumbName = filename + "_t";
					thumbName += ext;
					thumbURL = url_path + thumbName;
					fullURL = photoURL;
				}

				String desc = feed.getString("description");
				// For a description containing width="240" height="180", the two substrings start
				// just after the opening quotes and are cut at the next quote, giving 240 and 180.
				int startWidthIndex = desc.indexOf(WIDTH_MATCH);
				startWidthIndex += WIDTH_MATCH.length();
				String widthString = desc.substring(startWidthIndex);
				int startHeightIndex = desc.indexOf(HEIGHT_MATCH);
				startHeightIndex += HEIGHT_MATCH.length();
				String heightString = desc.substring(startHeightIndex);

				int quotes = widthString.indexOf("\"");
				widthString = widthString.substring(0, quotes);
				quotes = heightString.indexOf("\"");
				heightString = heightString.substring(0, quotes);
				Integer width = Integer.parseInt(widthString);
				Integer height = Integer.parseInt(heightString);

				String dateString = feed.getString("published");
				// A UTC time such as ...T10:00:00Z becomes ...T10:00:00-0000, which matches the
				// formatter's pattern.
				dateString = dateString.replace("Z", "-0000");
				Date date = df.parse(dateString);
				
				// Skip entries older than one week
				if (oneWeekEarlier.after(date))
				{
					// This check runs only after the URL, size and date have all been parsed, so a
					// malformed old entry still throws.
					continue;
				}
				
				// Unix seconds; for example, 1500 ms becomes 1.
				Long time = date.getTime()/1000;

				JSONObject attachment = new JSONObject();
				attachment.put("thumbURL", thumbURL);
				attachment.put("photoURL", fullURL);
				attachment.put("width", width);
				attachment.put("height", height);

				// Thumbnail URL, full URL and dimensions are stored together as one JSON string.
				db.insertFlickrFeed(feedID, status, time, author_id, attachment.toString());
				hasInsertedNewFeed = true;
			}
		}
		return hasInsertedNewFeed;
	}
	
	/**
	 * Returns true if either feed inserted something; any exception, including one after the first
	 * feed inserted rows, returns false.
	 */
	public boolean downloadUpdates()
	{
		boolean hasInsertedNewFeed = false;
		try
		{
			if (uid == null)
			{
				return false;
			}
			
			if (!hasDownloadedOldFeeds)
			{
				URL url = new URL(FEED_URL + uid);  //first time also load the regular friends feed
				InputStream input = url.openStream();
				String jsonString = WSPFlickrEngine.inputStreamAsString(input);
				input.close();
				jsonString = jsonString.substring(jsonPrefix.length(), jsonString.length()-1);
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONArray items = jsonObject.getJSONArray("items");
				hasInsertedNewFeed = saveUpdatesToDB(items);
				// Set only after a successful save, so a failure earlier in this block makes the
				// next call fetch the plain feed again.
				hasDownloadedOldFeeds = true;
			}
			
			URL url = new URL(SHOW_ALL_FEED_URL + uid);
			InputStream input = url.openStream();
			String jsonString = WSPFlickrEngine.inputStreamAsString(input);
			input.close();
			jsonString = jsonString.substring(jsonPrefix.length(), jsonString.length()-1);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray items = jsonObject.getJSONArray("items");
			
			// The show-all items are always saved; the flag is set if either feed inserted new items
			if (saveUpdatesToDB(items) || hasInsertedNewFeed)
			{
				hasInsertedNewFeed = true;
			}
			else
			{
				hasInsertedNewFeed = false;
			}
		}
		catch (Exception e)
		{
			hasInsertedNewFeed = false;
		}
		
		return hasInsertedNewFeed;
	}
	
	/**
	 * Reads line by line and joins the lines without separators, so newlines are dropped; the
	 * stream is decoded with the platform default charset and closed here.
	 */
	public static String inputStreamAsString(InputStream stream) throws IOException 
	{
	    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    String line = null;
	    StringBuilder sb = new StringBuilder();

	    try
	    {
	        while((line=br.readLine())!=null) 
	        {
	            sb.append(line);
	        }
	    }
	    finally
	    {
	        br.close();
	    }
	    return sb.toString();        
	}
}
