/*
 * Shows the signed-in user's Facebook friends, stored in the local database, as a checkable list
 * so the user can mark which ones they are tuned in to. The full list is split into lettered
 * sections by populateListWithAllFriends, and any typed search query swaps in one flat,
 * unsectioned list instead. The in-memory list oldTunedInFriends is filled from the database once
 * in onCreate and then kept in step with every check or uncheck, and row binding reads its checked
 * state from that list. The first check of a session can start a background wall post, allowed at
 * most once per calendar day through a timestamp kept in shared preferences.
 */
package com.solvelia.android.tunedin;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * FBFriendList lets a logged-in user choose which of their Facebook friends they want to tune in to.
 */
public class FBFriendList extends ListActivity {
	private static final String PREFS_FB = "prefs_fb";
	private static final String PREFS_KEY_FBUID = "FBUID";
	private static final String PREFS_NOTIFICATION = "notification";
	/**
	 * Shared-preferences file holding both the notification on/off flag and the time of the last
	 * successful wall post.
	 */
	private static final String PREFS_FILE = "facebook_prefs";
	private static final String PREFS_LAST_NOTIFICATION = "last_notify";


	/**
	 * The user's first name is put in front of AUTO_MSG to form the post's "name" field, and
	 * AUTO_DESC becomes its caption.
	 */
	private static final String AUTO_MSG = "has decided to ignore all but a select group of friends on Tune Out.";
	private static final String AUTO_DESC = "Is the friendship you two share curiously strong?";

	// All possible letters for display sections in our alpha-sorted, segmented list.
	private static final char[] alphabet = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
			'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * Facebook UIDs currently checked. Row binding reads check state from here rather than from
	 * the cursor's tunedIn column, so every toggle must add or remove the UID to keep recycled
	 * rows correct.
	 */
	private ArrayList<String> oldTunedInFriends = new ArrayList<String>();
	private RelativeLayout searchBox;
	private SolveliaDatabaseHelper db;
	private EditText searchTextView;
	/**
	 * Last trimmed query applied to the list. Edits that only change surrounding whitespace then
	 * leave the current adapter in place.
	 */
	private String previousQuery = "";
	/**
	 * True while a wall post may still be sent. Starting the post task clears it, so further
	 * checks start no more tasks, and a failed post sets it back so a later check retries.
	 */
	private boolean postNotification = false;
	private Facebook mFacebook = new Facebook();
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore existing session, if any.
		SessionStore.restore(mFacebook, this);

		// Setup view
		setContentView(R.layout.friend_list);
		tracker = GoogleAnalyticsTracker.getInstance();

		// Wire up UI listeners (search button, list item selection, etc.)
		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
		
		// Tints the button gray while pressed and clears the tint on release. Returning false
		// leaves the event unconsumed, so the click listener still fires.
		searchButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButton button = (ImageButton) v;
					button.setColorFilter(Color.parseColor(FBFriendList.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButton button = (ImageButton) v;
					button.clearColorFilter();
				}
				return false;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchBox();

			}
		});
		
		ImageButton cancelButton = (ImageButton)findViewById(R.id.cancelButton);
		
		cancelButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButton button = (ImageButton) v;
					button.setColorFilter(Color.parseColor(FBFriendList.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButton button = (ImageButton) v;
					button.clearColorFilter();
				}
				return false;
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				hideSearchBox();
			}
		});


		searchTextView = (EditText)findViewById(R.id.searchText);
		searchTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {

			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { 
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				String query = arg0.toString();
				query = query.trim();
				// An empty query rebuilds the sectioned list. Any other query shows one flat list
				// with no letter headers.
				if (!query.equals(previousQuery)) {
					// Update list with all friends matching the search string
					if (query.length() == 0) {
						populateListWithAllFriends();
					}
					else {
						Cursor mCursor = db.getFBFriendByQuery(query);
						startManagingCursor(mCursor);
						FBFriendCursorAdapter friendAdapter = new FBFriendCursorAdapter(FBFriendList.this, mCursor, true);
						setListAdapter(friendAdapter);
					}
					previousQuery = query;
				}
			}
		});

		searchBox = (RelativeLayout)findViewById(R.id.searchBox);
		searchTextView = (EditText)findViewById(R.id.searchText);

		// Populate list initially with all Facebook friends from the database, marking those the current user is
		// tuned in to.
		db = SolveliaDatabaseHelper.getInstance(getApplicationContext());

		// Build our array of 'tuned-in' IDs
		Cursor mTunedInCursor = db.getTunedInFBFriend();
		// Reads the "_id" column of every tuned-in friend so that newly bound rows start checked.
		while (mTunedInCursor.moveToNext()) {
			int col = mTunedInCursor.getColumnIndex("_id");
			String fbUID = mTunedInCursor.getString(col);
			oldTunedInFriends.add(fbUID);
		}
		mTunedInCursor.close();
		// Update the display list
		populateListWithAllFriends();

		// Get the notification settings from the shared preferences
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		postNotification = pref.getBoolean(PREFS_NOTIFICATION, true);

		// Even when posting is enabled, it is switched off for this session if a post already
		// succeeded today. A stored value of -1 (no post yet) or 0 skips the check.
		if (postNotification) {
			// see if we've already posted today
			Long time = pref.getLong(PREFS_LAST_NOTIFICATION, -1);

			if (time > 0) {
				Date notificationDate = new Date(time);
				GregorianCalendar cal = new GregorianCalendar();

				// Same day means both day-of-year and year match. For example, a post stored on
				// day 45 blocks posting when today is also day 45 of that year, while day 45 of
				// last year does not.
				int today_day = cal.get(Calendar.DAY_OF_YEAR);
				int today_year = cal.get(Calendar.YEAR);

				cal.setTime(notificationDate);
				int notify_day = cal.get(Calendar.DAY_OF_YEAR);
				int notify_year = cal.get(Calendar.YEAR);

				if ((today_year == notify_year) && (today_day == notify_day))
					postNotification = false;
			}
		}
	}
	
	private void showSearchBox() {
		findViewById(R.id.topView).setVisibility(View.GONE);
		findViewById(R.id.searchBox).setVisibility(View.VISIBLE);
		EditText input = (EditText)findViewById(R.id.searchText);
		input.requestFocus();
		InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open for the search field that was just focused.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void hideSearchBox() {
		findViewById(R.id.topView).setVisibility(View.VISIBLE);
		findViewById(R.id.searchBox).setVisibility(View.GONE);
		InputMethodManager mgr =  (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
		// Clearing the text fires onTextChanged. If a query was active, the trimmed "" then
		// differs from previousQuery and the full sectioned list is rebuilt.
		searchTextView.setText("");
	}

	/**
	 * Private helper to populate our friend list with all of this user's Facebook friends, split into one section
	 * per starting letter and one for the rest.
	 */
	private void populateListWithAllFriends() {
		SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(FBFriendList.this);

		// Runs one database query per letter, 26 in all. Each non-empty result becomes a section
		// headed by the upper-case letter.
		for (char letter : alphabet) {
			// Each segment of the list starts with a letter and contains friend names starting with that same letter
			String startLetter = String.valueOf(letter).toUpperCase();
			Cursor mCursor = db.getFBFriendsStartingWith(startLetter);
			// An empty cursor is closed here because it is never handed to startManagingCursor.
			if (mCursor.getCount() == 0) {
				mCursor.close();
				continue;
			}

			// Create a cursor adapter for this section
			startManagingCursor(mCursor);
			FBFriendCursorAdapter friendAdapter = new FBFriendCursorAdapter(this, mCursor, true);
			sectionAdapter.addSection(startLetter, friendAdapter);
		}
		// Friends whose names start with no letter a-z come last, under "#".
		Cursor others = SeparatedListAdapter.rowsStartingWithNone(alphabet, db.getFBFriendByQuery(""));
		// The "#" section is added only when some rows fall outside a-z, so no empty header
		// appears.
		if (others.getCount() > 0) {
			startManagingCursor(others);
			sectionAdapter.addSection("#", new FBFriendCursorAdapter(this, others, true));
		}
		setListAdapter(sectionAdapter);
	}

	/**
	 * We override the search request event to display a search bar to the user.
	 */
	public boolean onSearchRequested() {
		showSearchBox();
		return false;  // don't launch the system search dialog
	}

	/* @see android.app.Activity#onDestroy() */
	@Override
	public void onDestroy() {
		// Notify about newly tuned-in Facebook friends
		db.notifyNewFBFriendsAdded();
		super.onDestroy();
	}
	
	/**
	 * Binds one friend row: its position-based background, the check box, the name button and the
	 * per-friend services button.
	 */
	class FBFriendCursorAdapter extends CursorAdapter {
		private LayoutInflater mInflater; // to create new views

		public FBFriendCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public FBFriendCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {			
			
			// Row views are recycled, so the divider is made visible again before the cases below
			// hide it for single and last rows.
			view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
			// Background is chosen by position within this section's cursor: a lone row is fully
			// rounded, the first row is rounded on top, the last row on the bottom, and the others
			// are square. The tag stores the matching gray pressed variant that RowOnTouchListener
			// swaps in.
			if (cursor.getCount() == 1) {
				view.setBackgroundResource(R.drawable.rounded_rect);
				view.findViewById(R.id.divider).setVisibility(View.GONE);
				view.setTag(R.drawable.rounded_rect_gray);
			}
			else if (cursor.isFirst()) {
				view.setBackgroundResource(R.layout.list_top_rounded_rect);
				view.setTag(R.layout.list_top_rounded_rect_gray);
			}
			else if (cursor.isLast()) {
				view.setBackgroundResource(R.layout.list_btm_rounded_rect);
				view.findViewById(R.id.divider).setVisibility(View.GONE);
				view.setTag(R.layout.list_btm_rounded_rect_gray);
			}
			else {
				view.setBackgroundResource(R.layout.list_middle_rect);
				view.setTag(R.layout.list_middle_rect_gray);
			}
			
			int col = cursor.getColumnIndex("_id");
			final String fbUID = cursor.getString(col);
			col = cursor.getColumnIndex("name");
			final String name = cursor.getString(col);
			col = cursor.getColumnIndex("tunedIn");
			int tunedIn = cursor.getInt(col);
			Log.d("bindView", fbUID + " " + name + " " + tunedIn);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			// Check state comes from oldTunedInFriends, so a toggle made under one query still
			// shows after the list is rebuilt.
			checkBox.setChecked(oldTunedInFriends.contains(fbUID));
			final ImageButton serviceButton = (ImageButton)view.findViewById(R.id.serviceButton);
			final Button textBox = (Button)view.findViewById(R.id.checkTextBox);
			if (checkBox.isChecked())
				textBox.setTextColor(getResources().getColor(R.color.textRed));
			else
				textBox.setTextColor(getResources().getColor(R.color.textDarkGray));
			
			textBox.setText(name);

			// Tapping the name flips the check box by hand, because the box's own click listener
			// does not run in that case. The steps that follow repeat the check box's handling.
			textBox.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
					db.setTunedFriend(fbUID, checkBox.isChecked());
					if (checkBox.isChecked()) {
						textBox.setTextColor(getResources().getColor(R.color.textRed));

						// Only the first check made while posting is allowed starts the task. The
						// flag is cleared before the task runs.
						if (postNotification) {
							postNotification = false;
							new FacebookPostNotificationTask().execute();
						}
						
						oldTunedInFriends.add(fbUID);
						serviceButton.setEnabled(true);
						tracker.trackEvent("facebook", "facebook_fav_added", null, -1);
					}
					else {
						textBox.setTextColor(getResources().getColor(R.color.textDarkGray));
						oldTunedInFriends.remove(fbUID);
						serviceButton.setEnabled(false);
						tracker.trackEvent("facebook", "facebook_fav_removed", null, -1);
					}
				}
			});
			textBox.setOnTouchListener(new RowOnTouchListener());
			checkBox.setOnTouchListener(new RowOnTouchListener());
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The widget has already flipped its own state when onClick runs, so this path
					// only reads the new state.
					// Update the local database with the check state
					db.setTunedFriend(fbUID, checkBox.isChecked());
					if (checkBox.isChecked()) {
						tracker.trackEvent("facebook", "facebook_fav_added", null, -1);
						textBox.setTextColor(getResources().getColor(R.color.textRed));
						
						if (postNotification) {
							postNotification = false;
							new FacebookPostNotificationTask().execute();
						}
						
						oldTunedInFriends.add(fbUID);
						serviceButton.setEnabled(true);
					}
					else {
						tracker.trackEvent("facebook", "facebook_fav_removed", null, -1);
						textBox.setTextColor(getResources().getColor(R.color.textDarkGray));
						oldTunedInFriends.remove(fbUID);
						serviceButton.setEnabled(false);
					}
				}
			});
			
			// The services button is usable only for tuned-in friends and is re-enabled or
			// disabled whenever the row is toggled.
			serviceButton.setEnabled(oldTunedInFriends.contains(fbUID));
			serviceButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ImageButton button = (ImageButton) v;
						button.setColorFilter(Color.parseColor(FBFriendList.this.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						ImageButton button = (ImageButton) v;
						button.clearColorFilter();
					}
					return false;
				}
			});
			serviceButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					tracker.trackPageView("/profile/add_remove_account");
					Intent i = new Intent(FBFriendList.this, FriendServiceActivity.class);
					i.putExtra("fbUID", fbUID);
					
					String twitUID = null;
					String flickrUID = null;
					String name = null;
					String thumbURL = null;
					
					// Only the first row of the services lookup is read. Name and thumbnail are
					// always passed, while Twitter and Flickr IDs are added only when non-null, so
					// the receiving activity can test for their presence.
					Cursor c = db.getFriendServices(fbUID);
					c.moveToNext();
					int col = c.getColumnIndex("twitUID");
					twitUID = c.getString(col);
					col = c.getColumnIndex("flickrUID");
					flickrUID = c.getString(col);
					col = c.getColumnIndex("name");
					name = c.getString(col);
					col = c.getColumnIndex("thumbURL");
					thumbURL = c.getString(col);
					
					i.putExtra("name", name);
					i.putExtra("thumbURL", thumbURL);
					
					c.close();
					
					if (twitUID != null)
						i.putExtra("twitUID", twitUID);
					if (flickrUID != null)
						i.putExtra("flickrUID", flickrUID);
					
					startActivity(i);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.friend_row, parent, false);

			return view;
		}
		/**
		 * Gives pressed feedback to the whole row while the name or check box is touched. The row
		 * is taken to be the touched view's grandparent, so the friend_row layout nesting must
		 * keep that depth.
		 */
		private class RowOnTouchListener implements View.OnTouchListener {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View parent = (View)v.getParent().getParent();
				Integer tag = (Integer)parent.getTag();
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (tag == R.layout.list_top_rounded_rect_gray)
						;
					else if (tag == R.layout.list_middle_rect_gray)
						;
					else if (tag == R.layout.list_btm_rounded_rect_gray)
						;
					// Shows the gray pressed background that bindView stored in the row's tag.
					parent.setBackgroundResource(tag);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Release or cancel maps each gray tag back to its normal background. A tag
					// that matches none of the three cases falls back to the fully rounded
					// single-row background.
					int newTag = R.drawable.rounded_rect;

					if (tag == R.layout.list_top_rounded_rect_gray)
						newTag = R.layout.list_top_rounded_rect;
					else if (tag == R.layout.list_middle_rect_gray)
						newTag = R.layout.list_middle_rect;
					else if (tag == R.layout.list_btm_rounded_rect_gray)
						newTag = R.layout.list_btm_rounded_rect;
					
					parent.setBackgroundResource(newTag);

				}
				return false;
			}
		}
		
		/**
		 * Posts a wall message off the UI thread and records the outcome in postNotification, the
		 * preferences and analytics.
		 */
		private class FacebookPostNotificationTask extends AsyncTask<Void, Void, Void> {
			protected Void doInBackground(Void... args) {
				try {
					// check if we can access the user's name before initiating the request
					String response = mFacebook.request("me");
					// The "me" response must contain first_name. Otherwise getString throws, and
					// the catch below marks the post for retry without posting.
					JSONObject json = new JSONObject(response);
					String name = json.getString("first_name");
					Bundle parameters = new Bundle();
					parameters.putString("message", "");
					parameters.putString("name", name + " " + AUTO_MSG);
					parameters.putString("link", "http://social.example/facebook/status");
					parameters.putString("caption", AUTO_DESC);
					parameters.putString("description", "You should be so lucky.");
					parameters.putString("picture", "http://social.example/fb/FB_icons_75x75.jpg");
					response = mFacebook.request("/me/feed/", parameters, "POST");
					JSONObject data = new JSONObject(response);
					// An "error" key in the feed response leaves posting enabled so a later check
					// tries again. No timestamp is saved in that case.
					if (data.has("error")) {
						// we have to wait; try again next time
						postNotification = true;
					}
					else {
						// we're good
						postNotification = false;
						
						// set the time we posted the notification
						SharedPreferences pref = getApplicationContext().getSharedPreferences(
								PREFS_FILE, Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = pref.edit();
						// This timestamp is what onCreate compares against today to allow at most
						// one post per day.
						editor.putLong(PREFS_LAST_NOTIFICATION, System.currentTimeMillis());
						editor.commit();
						
					}
					
				} catch (Exception e) {
					// Any exception, whether network or JSON, counts as not sent and re-enables
					// posting for a later check.
					tracker.trackEvent("notification", "notification_not_sent", null, -1);
					postNotification = true;
					return null;
				}
				tracker.trackEvent("notification", "notification_sent", null, -1);
				return null;
			}
		}

	};
}
