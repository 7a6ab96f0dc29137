/*
 * A ScrollView whose scrolling can be switched off: while the flag is set, onTouchEvent consumes
 * each touch without scrolling and onInterceptTouchEvent returns false, so child views still
 * receive touches.
 */
package com.solvelia.android.about;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class AboutScrollView extends ScrollView {

	public AboutScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private Boolean disableScrolling = false;
	
	public void disableScroll() {
		disableScrolling = true;
	}
	
	public void enableScroll() {
		disableScrolling = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (disableScrolling) {
			return disableScrolling;
		} else
			return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
		if (disableScrolling) {
			return !disableScrolling;
		} else
			return super.onInterceptTouchEvent(ev);
	}

}
