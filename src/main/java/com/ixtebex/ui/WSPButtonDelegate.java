package com.ixtebex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;

import com.solvelia.android.R;

/**
 * Makes image buttons a little more responsive to presses.
 *
 */
public class WSPButtonDelegate extends TouchDelegate {
	
	private ImageButton button;
	
	/**
	 * Constructor that just saves original target for this delegate.
	 * @param delegateView The ImageButton that this delegate is for
	 */
	public WSPButtonDelegate(View delegateView) {
		// The width and height are read now. Before layout both are 0, which gives an empty touch
		// area.
		super(new Rect(0,0,delegateView.getWidth(),delegateView.getHeight()), delegateView);
		button = (ImageButton)delegateView;
 }
	
	/**
	 * Tint goes on at press and comes off at release or cancel. Returning false leaves the click
	 * to the button.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
	    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	        //the user has just touched down on the delegate area, tint the image button
	    	Context c = button.getContext();
	        // MULTIPLY darkens the image by the gray, so white pixels take the gray and black
	        // stays black.
	        button.setColorFilter(Color.parseColor(c.getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
	    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
	        //the user has just touched up on the delegate area (or the touch was cancelled), clear the tint filter for the image button
	    	button.clearColorFilter();
	    }
	    // Always return false, so the View will be allowed to 
	    // handle its onClick() event.
	    return false;
	}
	
}
