package com.solvelia.android.tunedin;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.ixtebex.flickr.WSPFlickrEngine;

public class FlickrFriendList extends ListActivity { 
	// All possible letters for display sections in our alpha-sorted, segmented list.
	private static final char[] alphabet = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
		'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

	private SolveliaDatabaseHelper db;
	private RelativeLayout searchBox;
	private EditText searchTextView;
	private String previousQuery = "";
	ProgressDialog progressDialog;
	private boolean firstLoad = true;
	private String fbUID = null;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.friend_list);
        // Leaving without picking a contact reports a cancel. Only a row click sets RESULT_OK.
        setResult(RESULT_CANCELED);
        
        db = SolveliaDatabaseHelper.getInstance(getApplicationContext());
        
		// Look for Facebook userID
		fbUID = getIntent().getStringExtra("fbUID");
		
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
				// Whitespace-only changes do not re-query. An empty query restores the sectioned
				// list.
				if (!query.equals(previousQuery)) {
					// Update list with all friends matching the search string
					if (query.length() == 0) {
						populateListWithAllFriends();
					}
					else {
						Cursor mCursor = db.getAvailableFlickrFriendsByQuery(query);
						startManagingCursor(mCursor);
						FlickrFriendCursorAdapter friendAdapter = new FlickrFriendCursorAdapter(FlickrFriendList.this, mCursor, true);
						setListAdapter(friendAdapter);
					}
					previousQuery = query;
				}
			}
		});

		searchBox = (RelativeLayout)findViewById(R.id.searchBox);
		searchTextView = (EditText)findViewById(R.id.searchText);

		// Show the list right away only if the Flickr friends have already been updated; otherwise onResume
		// downloads them first.
		WSPFlickrEngine flickrEngine = WSPFlickrEngine.getInstance(getApplicationContext());
		// If the contacts have not been updated yet, firstLoad stays true and onResume downloads
		// them before showing the list.
		if (flickrEngine.getHasAlreadyUpdatedFriends()) {
			populateListWithAllFriends();
			firstLoad = false;
		}
    }
	
	public void onResume() {
		super.onResume();
		if (firstLoad)
			checkFlickrFriends();
	}
	
	/**
	 * Private helper that downloads the Flickr contacts in the background, showing a progress dialog, and then
	 * presents the list.
	 */
	private void checkFlickrFriends() {
		// This is cleared before the download starts, so a later onResume does not start a second
		// one.
		firstLoad = false;
    	progressDialog = ProgressDialog.show(this, "Tune Out", "Importing Flickr friends");
		new UpdateFriendsOperation().execute();
	}
	
	/**
	 * Private helper to populate our friend list with all possible contacts relevant to this user.
	 */
	private void populateListWithAllFriends() {
		SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(FlickrFriendList.this);

		for (char letter : alphabet) {  
			String startLetter = String.valueOf(letter).toUpperCase();
			
			Cursor mCursor = db.getAvailableFlickrFriendsStartingWith(startLetter);
			// Letters with no contacts are closed and skipped, so they get no section header.
			if (mCursor.getCount() == 0) {
				mCursor.close();
				continue;
			}

			startManagingCursor(mCursor);
			FlickrFriendCursorAdapter friendAdapter = new FlickrFriendCursorAdapter(this, mCursor, true);
			sectionAdapter.addSection(startLetter, friendAdapter);
		}
		// Contacts whose names start with no letter a-z come last, under "#".
		Cursor others = SeparatedListAdapter.rowsStartingWithNone(alphabet, db.getAvailableFlickrFriendsByQuery(""));
		if (others.getCount() > 0) {
			startManagingCursor(others);
			sectionAdapter.addSection("#", new FlickrFriendCursorAdapter(this, others, true));
		}
		setListAdapter(sectionAdapter);
	}
	
	public boolean onSearchRequested() {
		// Unlike the Facebook list, no search box is shown and the system search dialog stays
		// closed.
		return false;  // don't go ahead and show the search box
	}
	
	// Our display adapter for Flickr contacts
	class FlickrFriendCursorAdapter extends CursorAdapter {
		private LayoutInflater mInflater; // to create new views

		public FlickrFriendCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public FlickrFriendCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {			
			// style the cells
			if (cursor.getCount() == 1)
				view.setBackgroundResource(R.drawable.rounded_rect);
			else if (cursor.isFirst())
				view.setBackgroundResource(R.layout.list_top_rounded_rect);
			else if (cursor.isLast())
				view.setBackgroundResource(R.layout.list_btm_rounded_rect);
			else
				view.setBackgroundResource(R.layout.list_middle_rect);
			
			// add their data
			int col = cursor.getColumnIndex("name");
			String name = cursor.getString(col);
			TextView nameView = (TextView) view.findViewById(R.id.nameText);
			nameView.setText(name);
			
			col = cursor.getColumnIndex("_id"); // flickr id
			final String flickrUID = cursor.getString(col);
			// Tapping anywhere on the row stores this Flickr contact against the Facebook id from
			// the launching intent, then returns to the caller.
			view.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					// Mark them in our database as the Flickr contact to which we are tuned in
					db.tuneIntoFlickrFriend(fbUID, flickrUID);
					setResult(RESULT_OK);
					db.notifyNewFlickrFriendsAdded();
					finish();
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.twit_friend_row, parent, false);
			return view;
		}
	};

	/**
	 * Task that downloads the Flickr contacts and then shows the friend list.
	 */
	public class UpdateFriendsOperation extends AsyncTask<Void, Void, Void> {

		/**
		 * This runs off the UI thread. onPostExecute runs back on the UI thread, where it
		 * dismisses the dialog and builds the list.
		 */
		protected Void doInBackground(Void... params) {
			WSPFlickrEngine flickrEngine = WSPFlickrEngine.getInstance(getApplicationContext());
			// Get data from web services 
			flickrEngine.downloadContacts();
			return null;
		}

		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			populateListWithAllFriends();
		}
	}
}
