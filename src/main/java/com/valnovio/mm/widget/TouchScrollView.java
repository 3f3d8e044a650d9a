package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose touch interception can be switched off, so a horizontal pager inside it
 * (ScrollLayout) keeps the swipe while it is touched.
 */
public class TouchScrollView extends ScrollView {

	private boolean mInterceptTouchEvent = true;

	public TouchScrollView(Context context) {
		super(context);
	}

	public TouchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** false: touches go to the children untouched until it is set back to true */
	public void setInterceptTouchEvent(boolean intercept) {
		mInterceptTouchEvent = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mInterceptTouchEvent && super.onInterceptTouchEvent(ev);
	}
}
