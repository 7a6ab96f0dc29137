/*
 * Shows an about screen where three image buttons swap HTML text in a TextSwitcher between about,
 * legal and privacy content, logging an analytics page view for each. onCreate wires up the
 * buttons and the switcher, and makeView supplies the TextViews the switcher displays. After the
 * first layout the scroll view is measured: if it is taller than 200 density-independent pixels,
 * scrolling is switched off for good through the shared stopScrolling flag; otherwise onClick
 * toggles scrolling per page. The clicked button shows its active drawable while the others
 * revert.
 */
package com.solvelia.android.about;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solvelia.android.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AboutActivity extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener
{	
	private TextSwitcher mSwitcher;
	private ImageButton aboutButton;
	private ImageButton legalButton;
	private ImageButton privacyButton;
	private GoogleAnalyticsTracker tracker; 
	/**
	 * Set only by the post-layout height check; once true, onClick leaves the scroll view's
	 * scrolling state and position alone.
	 */
	private Boolean stopScrolling = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_view);
		 
		// Get the tracker singleton.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackPageView("/about/about");
		
		//buttons
		aboutButton = (ImageButton) findViewById(R.id.aboutButton);
		legalButton = (ImageButton) findViewById(R.id.legalButton);
		privacyButton = (ImageButton) findViewById(R.id.privacyButton);
		
		//content
		mSwitcher = (TextSwitcher) findViewById(R.id.switcher);
		// setFactory has to precede setText, because the switcher builds its child views through
		// makeView.
		mSwitcher.setFactory(this);
		
		//set listeners for buttons
		aboutButton.setOnClickListener(this);
		privacyButton.setOnClickListener(this);
		legalButton.setOnClickListener(this);
		
		mSwitcher.setText(Html.fromHtml("<p>You know what you like. Tune Out the rest. That’s what Mintwell has been doing for over 200 years.</p>" +
				"<p align='center'>Keep up with your favorite – and only your favorite – people on Facebook. No unwanted updates, no grade school classmates yelling for your attention. Just the friends you really want to hear from, streamlined. Reply to posts and comments directly from Tune Out.</p><p align='center'>Give your true friends the attention they deserve. Ignore the noise.</p>"));
		
		final AboutScrollView scrollView = (AboutScrollView) findViewById(R.id.scrollView);
		float density = getResources().getDisplayMetrics().density;
		// Threshold in pixels is 200 dp times density, e.g. at density 1.5 it is 300 px, so a 320
		// px tall view gets scrolling disabled.
		final float aLittleBitOfHeight = 200 * density;
		// The height is known only once the view has been laid out, so the check runs after that.
		scrollView.post(new Runnable() {
			public void run() {
				if (scrollView.getHeight() > aLittleBitOfHeight) {
					// With stopScrolling now true, no later click re-enables scrolling.
					scrollView.disableScroll();
					stopScrolling = true;
				} else {
					scrollView.enableScroll();
				}
			}
		});
	}
	
	// react to clicks in the three buttons
	public void onClick(View v) {
		
		//default resources for buttons
		int aboutResource = R.drawable.about_button2;
		int legalResource = R.drawable.legal_button;
		int privacyResource = R.drawable.privacy_button;
		
		AboutScrollView scrollView = (AboutScrollView) findViewById(R.id.scrollView);
		// Scrolling is switched off before each page swap and only the about branch turns it back
		// on, so the legal and privacy pages stay unscrollable.
		if (!stopScrolling) scrollView.disableScroll();
		
		// Any view that is neither aboutButton nor legalButton falls through to the privacy
		// branch.
		if (v.equals(aboutButton)) {
			mSwitcher.setText(Html.fromHtml("<p>You know what you like. Tune Out the rest. That’s what Mintwell has been doing for over 200 years.</p>" +
					"<p align='center'>Keep up with your favorite – and only your favorite – people on Facebook. No unwanted updates, no grade school classmates yelling for your attention. Just the friends you really want to hear from, streamlined. Reply to posts and comments directly from Tune Out.</p><p align='center'>Give your true friends the attention they deserve. Ignore the noise.</p>"));
			aboutResource = R.drawable.about_button2_active;
			tracker.trackPageView("/about/about");
			if (!stopScrolling) scrollView.enableScroll();
		}
		else if (v.equals(legalButton)) {
			tracker.trackPageView("/about/legal");
			mSwitcher.setText(Html.fromHtml("Don’t tune out…have a look at our <br>"
			+ "<a href='http://tuneout.mintwell.example/legal/legal-terms' style='color:#d33a34;'>Legal Terms</a>.</p></div>"));
			legalResource = R.drawable.legal_button_active;
		}
		else
		{
			tracker.trackPageView("/about/privacy");
			mSwitcher.setText(Html.fromHtml("Don’t tune out…have a look at our <br>"
			+ "<a href='http://tuneout.mintwell.example/legal/privacy-statement' style='color:#d33a34;'>Privacy Policy</a>.</p></div>"));
			privacyResource = R.drawable.privacy_button_active;
		}
		
		// Jumps back to the top so the new text is not shown at the previous page's scroll offset.
		if (!stopScrolling) scrollView.scrollTo(0, 0);
		// change button images
		aboutButton.setImageResource(aboutResource);
		legalButton.setImageResource(legalResource);
		privacyButton.setImageResource(privacyResource);
	}

	// creates the text views shown by the TextSwitcher
	public View makeView() {
		TextView t = new TextView(this);
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		t.setTextSize(13);
		// Without this movement method the anchor tags in the legal and privacy text would render
		// but not respond to taps.
		t.setMovementMethod(LinkMovementMethod.getInstance());
		t.setTextColor(0xFF5c5d5d);
		t.setLinkTextColor(0xFFd33a34);
		return t;
	}
}
