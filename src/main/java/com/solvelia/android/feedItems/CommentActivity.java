/*
 * Lets the user comment on a feed item from Facebook, reply to or retweet a Twitter item, or
 * comment on a Flickr photo. The launching intent's type extra picks the network. onCreate reads
 * the intent extras and sets the title and input rules for that network. It then binds the send
 * button to one of three AsyncTasks, each given a two-element array of feed id and text. Each task
 * shows the shared progress dialog, posts on a background thread and dismisses the dialog. On
 * success it closes the screen through onBackPressed; on failure it checks connectivity before
 * showing an error.
 */
package com.solvelia.android.feedItems;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtebex.flickr.WSPFlickrEngine;
import com.ixtebex.twitter.WSPTwitterEngine;

import org.json.JSONObject;

public class CommentActivity extends Activity {
	/**
	 * Intent extra keys read in onCreate; COMMENT_TYPE chooses the branch ("fbUID", "twitUID",
	 * anything else means Flickr), and COMMENT_RETWEET falls back to false when absent.
	 */
	public static final String COMMENT_FEED_ID = "comment_id";
	public static final String COMMENT_TYPE = "comment_type";
	public static final String COMMENT_USER_ID = "comment_user";
	public static final String COMMENT_USER_NAME = "comment_user_name";
	public static final String COMMENT_RETWEET = "comment_retweet";

	/**
	 * Session is restored from SessionStore in onCreate, before any FacebookPostAsyncTask can call
	 * request on it.
	 */
	private Facebook mFacebook = new Facebook();
	Handler mHandler = new Handler();

	/**
	 * Shared by the three post tasks: each onPreExecute assigns a new dialog here and its
	 * onPostExecute dismisses it.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Only assigned in the Twitter branch, where the reply TextWatcher writes the remaining
	 * character count into it.
	 */
	private TextView characterView;
	private String type;
	/**
	 * Read on the UI thread to build the title and text, and again inside
	 * TwitterPostAsyncTask.doInBackground to choose retweet over reply.
	 */
	private Boolean retweetEnabled;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		tracker = GoogleAnalyticsTracker.getInstance();

		setContentView(R.layout.comment_view);
		SessionStore.restore(mFacebook, this);
		
		ImageButton sendButton = (ImageButton) findViewById(R.id.sendButton);
		// Tints the button gray while pressed and clears the tint on release.
		sendButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Change to gray
					ImageButton v2 = (ImageButton) v;
					v2.setColorFilter(Color.parseColor(getString(R.color.textColorGray)),
							  PorterDuff.Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Clear
					ImageButton v2 = (ImageButton) v;
					v2.clearColorFilter();
				}
				
				// Returning false leaves the event unconsumed, so the click listener set below
				// still fires.
				return false;
			}
		});

		final String feed_id = getIntent().getStringExtra(COMMENT_FEED_ID);
		type = getIntent().getStringExtra(COMMENT_TYPE);
		final String user_id = getIntent().getStringExtra(COMMENT_USER_ID);
		retweetEnabled = getIntent().getBooleanExtra(COMMENT_RETWEET, false);
		
		SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(getApplicationContext());
		
		TextView commentTextView = (TextView) findViewById(R.id.commentTitleTextView);
		final EditText commentEditTextView = (EditText) findViewById(R.id.commentText);
		
	
		if (type.equals("fbUID")) {
			findViewById(R.id.characterView).setVisibility(View.GONE);

			String name = getIntent().getStringExtra(CommentActivity.COMMENT_USER_NAME);
			// just get the first name
			int space = name.indexOf(" ");
			if (space > 0) {
				name = name.substring(0, space);
			}
			String titleText = "Comment on " + name + "'s post";
			commentTextView.setText(titleText.toUpperCase());
			
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String commentText = commentEditTextView.getText().toString();
					// Blank check uses the trimmed length, but the text sent on the next line is
					// the untrimmed original.
					int length = commentText.trim().length();
					if (length > 0) {
						String [] params = {feed_id, commentEditTextView.getText().toString()};
						tracker.trackEvent("facebook", "facebook_reply", null, -1);
						new FacebookPostAsyncTask().execute(params);
					} else {
						showAlertMessage("Sorry, we cannot post blank comments.");
					}
				}
			});
		}
		else if (type.equals("twitUID")) {
			String username = db.getTwitterUsername(user_id);
			String titleText = "Reply on ";
			if (retweetEnabled) {
				titleText = "Retweet ";
			}
			titleText += username + "'s comment";
			characterView = (TextView) findViewById(R.id.characterNumText);

			commentTextView.setText(titleText.toUpperCase());
			if (retweetEnabled) {
				// Retweet path loads the stored tweet for this user and feed id and reads the
				// first row.
				Cursor c = db.getTwitFeed(user_id, feed_id);
				c.moveToNext();
				// column 1 holds the tweet text
				String text = c.getString(1);
				c.close();
				// Prefilled retweet text is shown but locked: disabled, not focusable, keyboard
				// hidden and guarded by the filter below.
				commentEditTextView.setText("RT @" + username + ": " + text );
				commentEditTextView.setEnabled(false);
				commentEditTextView.setFocusable(false);
				
				// We do not allow keyboard for this case
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
				// Do not allow change
				commentEditTextView.setFilters(new InputFilter[] {new InputFilter() {
					
					@Override
					public CharSequence filter(CharSequence src, int start,
							int end, Spanned dst, int dstart, int dend) {
						// A deletion (empty source) returns the existing destination slice,
						// undoing it; any insertion is replaced by "", so the text cannot change.
						return (src.length() < 1) ? dst.subSequence(dstart, dend) : "";
					}
				}});
				findViewById(R.id.characterView).setVisibility(View.GONE);
				
			} else {
				// Reply text must start with "@username " so the tweet is addressed to the author.
				final String replyText =  "@" + username + " ";
				commentEditTextView.setText(replyText);
				// Remaining count for a 140-character tweet, e.g. username "bob" gives "@bob " of
				// length 5 and 135 left.
				Integer remain = 140 - replyText.length();
				characterView.setText(remain.toString());
				commentEditTextView.addTextChangedListener(new TextWatcher() {				
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
	
					}
					
					@Override
					public void afterTextChanged(Editable edit) {
						String newText = edit.toString();
						// Recomputed from the full text after every edit; because the LengthFilter
						// below caps length at 140, typed text never takes this below 0.
						Integer remain = 140 - newText.length();
						characterView.setText(remain.toString());				
					}
				});
				
				
				// keep the "@user " prefix from being edited
				commentEditTextView.getEditableText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(140), new InputFilter(){
					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						// Any edit starting inside the prefix (dstart below 5 for "@bob ") returns
						// the replaced text unchanged, so the whole edit is rejected; edits at or
						// after the prefix pass through.
						if (dstart < replyText.length()) {
							return dest.subSequence(dstart, dend);
			            }
			            else {
			            	return source;
			            }
					}                
					}});
			}

			// No blank check here; in retweet mode the text is passed along but the task posts
			// only the feed id.
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tell tracker since this is the final click.
					if (retweetEnabled) {
						tracker.trackEvent("twitter", "twitter_retweet", null, -1);						
					} else {
						tracker.trackEvent("twitter", "twitter_reply", null, -1);						
					}
					
					String [] params = {feed_id, commentEditTextView.getText().toString()};
					TwitterPostAsyncTask task = new TwitterPostAsyncTask();
					
					task.execute(params);
				}
			});
		}
		else {

			// Flickr branch trims the comment and sends the trimmed text, unlike the Facebook
			// branch.
			String username = db.getFlickrUsername(user_id);
			findViewById(R.id.characterView).setVisibility(View.GONE);
			commentTextView.setText(("Comment on " + username + "'s photo").toUpperCase());
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String commentText = commentEditTextView.getText().toString();
					commentText = commentText.trim();
					int length = commentText.length();
					if (length > 0) {
						String [] params = {feed_id, commentText};
						new FlickrPostAsyncTask().execute(params);
					} else {
						showAlertMessage("Sorry, we cannot post blank comments.");
					}
				}
			});
		}
	}
	
	/**
	 * Returns true when Wi-Fi or mobile data is connected or connecting; otherwise it shows a
	 * dialog whose Okay button kills the app's process and returns false. The post tasks call this
	 * after a failure and show their own error only when it returns true, so the user sees one
	 * dialog, not two.
	 */
	private boolean checkInternetConnection() {
		ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = wifi != null && wifi.isConnectedOrConnecting();
		boolean isMobileConn = mobile != null && mobile.isConnectedOrConnecting();
		if (!isWifiConn && !isMobileConn) {
			android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(this);
			errorDialog.setTitle("Tune Out");
			errorDialog.setMessage(
			    "Sorry, Tune Out requires an internet connection. Please check your network settings"
			);
			errorDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			errorDialog.show();
			return false;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void animateClose() {
	}
	
	/**
	 * Shows a single-button message dialog with the app title; used for blank-comment warnings.
	 */
	private void showAlertMessage(String msg) {
		  android.app.AlertDialog.Builder msgDialog = new android.app.AlertDialog.Builder(this);
		  msgDialog.setTitle("Tune Out");
		  msgDialog.setMessage(msg);
		  msgDialog.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
				  dialog.dismiss();
			  }
		  });

		  msgDialog.show();		
	}
	
	
	/**
	 * Posts a Facebook comment; args[0] is the feed id and args[1] the message.
	 */
	private class FacebookPostAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(CommentActivity.this, "Tune Out",
				"Posting your Facebook comment");
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			Bundle parameters = new Bundle();
			parameters.putString("message", args[1]);
			try {
				// Posts to the Graph path "/<feed id>/comments/" with a message parameter; success
				// means the JSON response has no "error" key, and any exception, including a
				// non-JSON response, counts as failure.
				String response = mFacebook.request("/" + args[0] + "/comments/", parameters, "POST");
				JSONObject joErr = new JSONObject(response);
				return !joErr.has("error");
			} catch (Exception e) {
				return false;
			}
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			// On success, onBackPressed finishes the screen; on failure the activity stays open so
			// the user can retry.
			if (result) {
				mProgressDialog.dismiss();
				onBackPressed();
			}
			else {
				mProgressDialog.dismiss();
				if (checkInternetConnection()) {
					android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(CommentActivity.this);
					errorDialog.setTitle("Tune Out");
					errorDialog.setMessage("Sorry, we could not post your comment.");
					errorDialog.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					errorDialog.show();
				}
			}
		}
	}
	
	/**
	 * Posts a Flickr comment through the engine singleton; params hold the feed id and trimmed
	 * text.
	 */
	private class FlickrPostAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(CommentActivity.this, "Tune Out",
				"Posting your flickr comment...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String feed_id = params[0];
			String comment = params[1];
			WSPFlickrEngine flickr = WSPFlickrEngine.getInstance(getApplicationContext());
			return flickr.postComment(feed_id, comment);
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			// Same result handling as the Facebook task: close on success, otherwise error dialog
			// only if the network looks available.
			if (result) {
				onBackPressed();
			} else {
				if (checkInternetConnection()) {
					android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(CommentActivity.this);
					errorDialog.setTitle("Tune Out");
					errorDialog.setMessage("Sorry, we could not post your comment.");
					errorDialog.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					errorDialog.show();
				}
			}
		}
	}
	
	/**
	 * Posts either a retweet or a reply, depending on retweetEnabled.
	 */
	private class TwitterPostAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(CommentActivity.this, "Tune Out",
				"Posting your twitter reply...");
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
			String feed_id = params[0];
			String comment = params[1];
			WSPTwitterEngine twitter = WSPTwitterEngine.getInstance(getApplicationContext());
			// The retweet call uses only the feed id; the comment text matters only for replies.
			return (retweetEnabled) ? twitter.retweet(feed_id) : Boolean.valueOf(twitter.postComment(feed_id, comment));
			
		}
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			if (result) {
				onBackPressed();
			} else {
				// Failure dialog is skipped when there is no connection, since
				// checkInternetConnection has already shown its own dialog.
				if (checkInternetConnection()) {
					android.app.AlertDialog.Builder errorDialog = new android.app.AlertDialog.Builder(CommentActivity.this);
					errorDialog.setTitle("Tune Out");
					errorDialog.setMessage("Sorry, we could not tweet your reply.");
					errorDialog.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					errorDialog.show();
				}
			}
		}
	}
}
