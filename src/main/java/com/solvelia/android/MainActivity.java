/*
 * Decides at launch whether the user must sign in. If SessionStore can restore a Facebook session,
 * the user goes straight to TunedInActivity. Otherwise the login button runs FacebookLoginTask,
 * which authorizes and fetches the user's profile off the UI thread. The task records the numeric
 * id in the prefs_fb preferences and then saves the session. Only if every step succeeds does it
 * open the grid; any failure shows an alert and leaves the button for another try.
 */
package com.solvelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.solvelia.android.tunedin.TunedInActivity;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import org.json.JSONObject;

/**
 * The start: signs the user in to Facebook, unless a session is saved, and opens the tuned-in
 * grid.
 */
public class MainActivity extends Activity {
	
	private static final String PREFS_FB = "prefs_fb";
	private static final String PREFS_KEY_FBUID = "FBUID";
	
	private Facebook mFacebook = new Facebook();
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// purge feeds and cached images older than two weeks, once per launch
		SolveliaDatabaseHelper.getInstance(getApplicationContext()).cleanUp();
		
		if (SessionStore.restore(mFacebook, this)) {
			openTunedIn();
			// Returning here skips wiring the login button, since openTunedIn has already finished
			// this screen.
			return;
		}
		
		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new FacebookLoginTask().execute();
			}
		});
	}
	
	private void openTunedIn() {
		startActivity(new Intent(this, TunedInActivity.class));
		// Finishing takes the start screen off the back stack, so Back from the grid leaves the
		// app instead of returning to sign-in.
		finish();
	}
	
	/**
	 * Signs in, stores the user's id where TunedInActivity reads it, then saves the session.
	 */
	private class FacebookLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// The dialog is kept in the activity's field so that onPostExecute can dismiss it on
			// either outcome.
			progressDialog = ProgressDialog.show(MainActivity.this, "Tune Out", "Connecting to Facebook");
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				mFacebook.authorize();
				JSONObject me = new JSONObject(mFacebook.request("me"));
				SharedPreferences.Editor editor = getSharedPreferences(PREFS_FB, Context.MODE_PRIVATE).edit();
				editor.putLong(PREFS_KEY_FBUID, me.getLong("id"));
				editor.commit();
				// The id is committed before the session is saved, so a failed save returns false
				// but can still leave the id stored.
				return SessionStore.save(mFacebook, MainActivity.this);
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				openTunedIn();
			} else {
				new AlertDialog.Builder(MainActivity.this)
					.setTitle("Tune Out")
					.setMessage("Sorry, we could not connect to facebook. Please try again later.")
					.setPositiveButton("Okay", null)
					.show();
			}
		}
	}
}
