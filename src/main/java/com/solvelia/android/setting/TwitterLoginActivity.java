/*
 * Trades a Twitter user name and password for an OAuth access token and hands the token to
 * WSPTwitterEngine. The sign-in button reads both fields at click time and passes them to
 * TwitterLoginTask. The task shows a progress dialog and does the exchange off the UI thread. On
 * success it returns RESULT_OK to the caller and closes; on failure it shows an alert and keeps
 * the screen open for another attempt.
 */
package com.solvelia.android.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solvelia.android.R;
import com.ixtebex.twitter.WSPTwitterEngine;

import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 * Signs in to Twitter with a user name and password and reports RESULT_OK once
 * WSPTwitterEngine holds the access token.
 */
public class TwitterLoginActivity extends Activity {
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		
		final EditText usernameText = (EditText) findViewById(R.id.usernameText);
		final EditText pwdText = (EditText) findViewById(R.id.pwdText);
		
		findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new TwitterLoginTask().execute(usernameText.getText().toString(), pwdText.getText().toString());
			}
		});
	}
	
	private class TwitterLoginTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TwitterLoginActivity.this, "Tune Out", "Signing in to Twitter");
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// The consumer key and secret come from WSPTwitterEngine. args[0] and args[1] are
				// the user name and password, in the order the click listener passes them.
				AccessToken token = new TwitterFactory().getOAuthAuthorizedInstance(WSPTwitterEngine.CONSUMER_KEY,
						WSPTwitterEngine.CONSUMER_SECRET).getOAuthAccessToken(args[0], args[1]);
				// The result is whatever loginToTwitter reports. An exception anywhere in the
				// exchange, including a wrong password, becomes false below.
				return WSPTwitterEngine.getInstance(getApplicationContext()).loginToTwitter(token);
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				setResult(RESULT_OK);
				finish();
			} else {
				new AlertDialog.Builder(TwitterLoginActivity.this)
					.setTitle("Tune Out")
					.setMessage("Sorry, we could not sign you in to Twitter. Please check your user name and password.")
					.setPositiveButton("Okay", null)
					.show();
			}
		}
	}
}
