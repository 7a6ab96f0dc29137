/*
 * Shows one friend's photo and name and lets the user link or unlink that friend's Twitter and
 * Flickr accounts. onCreate reads the friend's ids, name and photo URL from the launching intent.
 * For each service it puts the button in remove mode when the friend has an id for it and the user
 * is logged in to it; otherwise it hides that service's box and sets the button to add. Adding
 * runs through startActivityForResult: a login screen first if the user is not logged in, then the
 * service's friend list. onActivityResult moves a successful login on to the friend list and,
 * after a successful add, flips the button to remove mode. Adding and removing both set this
 * activity's result so the caller can tell whether links changed.
 */
package com.solvelia.android.tunedin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.setting.TwitterLoginActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;
import com.ixtebex.ui.WSPWebBrowser;
import com.ixtebex.utility.AsyncImageLoader;

public class FriendServiceActivity extends Activity {
	/**
	 * These values equal the "name" and "thumbURL" extra keys that onCreate reads.
	 */
	public static final String SERVICE_NAME = "name";
	public static final String SERVICE_THUMBURL = "thumbURL";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so each
	 * value must stay distinct.
	 */
	private static final int TWITTER_AUTHENTICATED = 0;
	private static final int TWITTER_ADDED = 1;
	private static final int FLICKR_ADDED = 2;
	private static final int FLICKR_AUTHENTICATED = 3;

	private ImageButton twitButton;
	private ImageButton flickrButton;

	private ImageView twitBox;
	private ImageView flickrBox;

	/**
	 * Filled from intent extras; null means the friend has no account id for that service.
	 */
	private String fbUID = null;
	private String twitUID = null;
	private String flickrUID = null;
	public String name;
	public String thumbURL;
	AsyncImageLoader imageManager;
	GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		setContentView(R.layout.service_view);
		imageManager = new AsyncImageLoader(SolveliaDatabaseHelper
				.getInstance(this));

		twitBox = (ImageView) findViewById(R.id.twitBox);

		flickrBox = (ImageView) findViewById(R.id.flickrBox);

		twitButton = (ImageButton) findViewById(R.id.twitterServiceButton);

		// Tints the button while it is pressed and clears the tint on release; returning false
		// lets the click listener still receive the tap.
		twitButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButton view = (ImageButton) v;
					view.setColorFilter(Color.parseColor(getString(R.color.textColorGray)),
							android.graphics.PorterDuff.Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButton view = (ImageButton) v;
					view.clearColorFilter();
				}
				return false;
			}
		});

		flickrButton = (ImageButton) findViewById(R.id.flickrServiceButton);

		// Check if the selected user has a twitter account
		fbUID = getIntent().getStringExtra("fbUID");
		twitUID = getIntent().getStringExtra("twitUID");
		flickrUID = getIntent().getStringExtra("flickrUID");

		Context appContext = getApplicationContext();

		// Remove mode needs both a Twitter id for the friend and a logged-in Twitter engine;
		// failing either gives add mode.
		if ((twitUID != null)
				&& (WSPTwitterEngine.getInstance(appContext).isLoggedIn())) {
			twitButton.setImageResource(R.drawable.remove_twitter);
			twitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleTwitterRemoveToAdd();
				}
			});
		} else {
			// twitter box should not be visible because there is no twitter to
			// display
			twitBox.setVisibility(View.GONE);
			twitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					addTwitterAccount();
				}
			});
		}

		if ((flickrUID != null)
				&& (WSPFlickrEngine.getInstance(appContext).isLoggedIn())) {
			flickrButton.setImageResource(R.drawable.remove_flickr);
			flickrButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleFlickrRemoveToAdd();
				}
			});
		} else {
			// flickr box should not be visible because there is no flickr to
			// display
			flickrBox.setVisibility(View.GONE);
			flickrButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					addFlickrAccount();
				}
			});
		}

		flickrButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageButton view = (ImageButton) v;
					view.setColorFilter(Color.parseColor(getString(R.color.textColorGray)),
							android.graphics.PorterDuff.Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageButton view = (ImageButton) v;
					view.clearColorFilter();
				}
				return false;
			}
		});

		// Kept in fields because the Twitter add flow forwards them to TwitFriendList.
		name = getIntent().getStringExtra("name");

		thumbURL = getIntent().getStringExtra("thumbURL");

		ImageView photoView = (ImageView) findViewById(R.id.selectedUserPhoto);
		photoView.setTag(thumbURL);
		Drawable cachedImage = imageManager.loadDrawable(thumbURL,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The callback looks up the photo view again by id instead of by tag.
						ImageView selectedUserPhoto = (ImageView) findViewById(R.id.selectedUserPhoto);
						if (selectedUserPhoto != null) {
							selectedUserPhoto.setImageDrawable(imageDrawable);
						}
					}
				});
		photoView.setImageDrawable(cachedImage);

		((TextView) findViewById(R.id.userNameText)).setText(name);
	}

	private void toggleTwitterRemoveToAdd() {
		tracker.trackEvent("twitter", "twitter_remove_account", null, -1);
		SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(this);
		// Deletes the stored link between this friend's Facebook id and Twitter id.
		db.tuneOutTwitFriend(fbUID, twitUID);

		twitButton = (ImageButton) findViewById(R.id.twitterServiceButton);
		twitButton.setImageResource(R.drawable.add_twitter);
		twitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addTwitterAccount();
			}
		});

		// twitUID is never updated in this activity, so after an add made here for a friend who
		// arrived without a Twitter id, a later removal sets RESULT_CANCELED over the OK set by
		// the add.
		if (twitUID != null) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		twitBox.setVisibility(View.GONE);

	}

	private void toggleFlickrRemoveToAdd() {
		SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(this);
		db.tuneOutFlickrFriend(fbUID, flickrUID);

		flickrButton = (ImageButton) findViewById(R.id.flickrServiceButton);
		flickrButton.setImageResource(R.drawable.add_flickr);
		flickrButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addFlickrAccount();
			}
		});

		if (flickrUID != null) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		flickrBox.setVisibility(View.GONE);

	}

	/**
	 * When the user is not logged in, the login screen runs first, and onActivityResult opens
	 * TwitFriendList once the login returns OK.
	 */
	private void addTwitterAccount() {

		if (!WSPTwitterEngine.getInstance(getApplicationContext())
				.isLoggedIn()) {
			Intent i = new Intent(this, TwitterLoginActivity.class);
			startActivityForResult(i, TWITTER_AUTHENTICATED);
		} else {
			Intent i = new Intent(this, TwitFriendList.class);
			i.putExtra("fbUID", fbUID);
			i.putExtra("thumbURL", this.thumbURL);
			i.putExtra("name", this.name);
			startActivityForResult(i, TWITTER_ADDED);
		}

	}

	/**
	 * Flickr login goes through the in-app browser; only fbUID is forwarded to FlickrFriendList,
	 * unlike the Twitter flow.
	 */
	private void addFlickrAccount() {
		if (!WSPFlickrEngine.getInstance(getApplicationContext()).isLoggedIn()) {
			Intent i = new Intent(this, WSPWebBrowser.class);
			startActivityForResult(i, FLICKR_AUTHENTICATED);
		} else {
			Intent i = new Intent(this, FlickrFriendList.class);
			i.putExtra("fbUID", fbUID);
			startActivityForResult(i, FLICKR_ADDED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Intent i;
		// Results other than OK are ignored, so a cancelled login or add leaves the buttons and
		// boxes as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == TWITTER_AUTHENTICATED) {
				i = new Intent(this, TwitFriendList.class);
				i.putExtra("fbUID", fbUID);
				i.putExtra("thumbURL", this.thumbURL);
				i.putExtra("name", this.name);
				startActivityForResult(i, TWITTER_ADDED);
			} else if (requestCode == TWITTER_ADDED) {
				// After a completed add, the box is shown again and the button switches to remove
				// mode, mirroring the logged-in branch in onCreate.
				twitBox.setVisibility(View.VISIBLE);
				setResult(RESULT_OK);
				twitButton.setImageResource(R.drawable.remove_twitter);
				twitButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						toggleTwitterRemoveToAdd();
					}
				});
			} else if (requestCode == FLICKR_AUTHENTICATED) {
				i = new Intent(this, FlickrFriendList.class);
				i.putExtra("fbUID", fbUID);
				startActivityForResult(i, FLICKR_ADDED);
			} else if (requestCode == FLICKR_ADDED) {
				flickrBox.setVisibility(View.VISIBLE);
				setResult(RESULT_OK);
				flickrButton.setImageResource(R.drawable.remove_flickr);
				flickrButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						toggleFlickrRemoveToAdd();
					}
				});
			}
		}
	}

}
