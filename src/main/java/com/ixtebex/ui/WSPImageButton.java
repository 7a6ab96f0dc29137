package com.ixtebex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.solvelia.android.R;

/**
 * Makes image buttons a little more responsive to presses.
 *
 */
public class WSPImageButton extends ImageButton implements View.OnTouchListener {

	public WSPImageButton(Context context) {
		super(context);
	}
	
	public WSPImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WSPImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Listens for touch events to make image buttons a little more responsive.
	 */
	public boolean onTouch(View v, MotionEvent motionEvent) {
	    // Only DOWN, UP and CANCEL change the tint, and every other action leaves it as it is.
	    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	        //the user has just touched down on the button, tint the image button
	        setColorFilter(Color.parseColor(getContext().getString(R.color.textColorGray)), PorterDuff.Mode.MULTIPLY);
	    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
	        //the user has just touched up on the button (or the touch was cancelled), clear the tint filter for the image button
	    	clearColorFilter();
	    }
	    // Always return false, so the View will be allowed to 
	    // handle its onClick() event.
	    return false;
	}
	
}
