/*
 * Places two children, a handle and the content under it, at one vertical position, the handle's
 * top, which ranges from topOffset when open to near the bottom when closed. That position is the
 * resting one for mExpanded unless mMovingTop holds a drag or animation value, and layoutChildren
 * reads it through currentTop. Touches are intercepted only once a press on the handle moves past
 * the touch slop, and moveTo follows the finger. On release animateTo runs a ValueAnimator whose
 * end calls settle, which fixes mExpanded, clears mMovingTop and fires the open or close listener.
 */
package com.valnovio.mm.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.valnovio.mm.R;

/**
 * Drawer that slides up from the bottom, like android's SlidingDrawer: the handle (attribute
 * handle) rests at the bottom, and opening pulls it up to topOffset with the content (attribute
 * content) below it. A tap on the handle toggles it (allowSingleTap), animated if animateOnClick;
 * dragging the handle moves it and on release it settles open or closed, whichever is nearer.
 * bottomOffset is how far the closed handle sits below the bottom edge.
 */
public class HomeDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private static final int ANIMATION_DURATION = 250;

	private final int mHandleId;
	private final int mContentId;
	private final int mBottomOffset;
	private final int mTopOffset;
	private final boolean mAllowSingleTap;
	private final boolean mAnimateOnClick;
	private final int mTouchSlop;

	private View mHandle;
	private View mContent;
	private boolean mExpanded = false;
	/** Top of the handle while it is dragged or animated; -1 when it rests. */
	private int mMovingTop = -1;
	private boolean mTracking = false;
	private float mDownY;
	private int mDownTop;
	private ValueAnimator mAnimator;

	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	public HomeDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HomeDrawer, defStyle, 0);
		mHandleId = a.getResourceId(R.styleable.HomeDrawer_handle, 0);
		mContentId = a.getResourceId(R.styleable.HomeDrawer_content, 0);
		mBottomOffset = (int) a.getDimension(R.styleable.HomeDrawer_bottomOffset, 0);
		mTopOffset = (int) a.getDimension(R.styleable.HomeDrawer_topOffset, 0);
		mAllowSingleTap = a.getBoolean(R.styleable.HomeDrawer_allowSingleTap, true);
		mAnimateOnClick = a.getBoolean(R.styleable.HomeDrawer_animateOnClick, true);
		a.recycle();
		// Both ids are needed; without them onFinishInflate could not find the children.
		if (mHandleId == 0 || mContentId == 0) {
			throw new IllegalArgumentException("HomeDrawer needs the handle and content attributes");
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		if (mHandle == null || mContent == null) {
			throw new IllegalArgumentException("HomeDrawer's handle and content must be its children");
		}
		mHandle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With allowSingleTap off, a tap on the handle does nothing; dragging still works.
				if (mAllowSingleTap) {
					if (mAnimateOnClick) {
						animateToggle();
					} else {
						toggle();
					}
				}
			}
		});
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		mOnDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mOnDrawerCloseListener = listener;
	}

	/**
	 * Snaps without animation; it is used by a handle tap when animateOnClick is false.
	 */
	private void toggle() {
		if (mExpanded) {
			close();
		} else {
			open();
		}
	}

	private void animateToggle() {
		if (mExpanded) {
			animateTo(false);
		} else {
			animateTo(true);
		}
	}

	private void open() {
		settle(true);
	}

	private void close() {
		settle(false);
	}

	private int openedTop() {
		return mTopOffset;
	}

	/**
	 * This is the handle's resting top when closed: with height 800, a 60 px handle and
	 * bottomOffset 20 it is 760, so 20 px of the handle hang below the edge.
	 */
	private int closedTop() {
		return getHeight() - mHandle.getMeasuredHeight() + mBottomOffset;
	}

	private int restingTop() {
		return mExpanded ? openedTop() : closedTop();
	}

	private int currentTop() {
		return mMovingTop >= 0 ? mMovingTop : restingTop();
	}

	/**
	 * Cancels any running animation first so its end cannot settle again. A listener fires only
	 * when the state really changed, so settling twice to the same side stays silent.
	 */
	private void settle(boolean open) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		boolean changed = mExpanded != open;
		mExpanded = open;
		mMovingTop = -1;
		requestLayout();
		invalidate();
		if (changed) {
			if (open && mOnDrawerOpenListener != null) {
				mOnDrawerOpenListener.onDrawerOpened();
			} else if (!open && mOnDrawerCloseListener != null) {
				mOnDrawerCloseListener.onDrawerClosed();
			}
		}
	}

	private void animateTo(final boolean open) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		int from = currentTop();
		int to = open ? openedTop() : closedTop();
		// Starts from currentTop, so an animation that interrupts a drag or another animation
		// continues from where the handle is.
		mAnimator = ValueAnimator.ofInt(from, to);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				moveTo((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				// cancel still calls onAnimationEnd; this flag stops a replaced animation from
				// settling to its old target.
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled) {
					mAnimator = null;
					settle(open);
				}
			}
		});
		mAnimator.start();
	}

	private void moveTo(int top) {
		// Clamped between the open and closed tops, so a drag past either end stops there.
		// Children are placed directly, without a new measure pass.
		top = Math.max(openedTop(), Math.min(closedTop(), top));
		mMovingTop = top;
		layoutChildren();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = false;
			mDownY = ev.getY();
			// Remembers where the press and the handle were, so later moves are measured from
			// them.
			mDownTop = currentTop();
			break;
		case MotionEvent.ACTION_MOVE:
			// a drag that starts on the handle moves the drawer; a tap stays the handle's click
			if (!mTracking && mDownY >= mDownTop && mDownY <= mDownTop + mHandle.getHeight()
					&& Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mTracking = true;
				if (mAnimator != null) {
					mAnimator.cancel();
					mAnimator = null;
				}
			}
			break;
		default:
			break;
		}
		// Until tracking starts, events go on to the children, so a tap still reaches the handle's
		// click listener.
		return mTracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// touches on the open content stay in the drawer; elsewhere they reach the views below
			return mExpanded && ev.getY() >= currentTop();
		case MotionEvent.ACTION_MOVE:
			if (mTracking) {
				moveTo(mDownTop + (int) (ev.getY() - mDownY));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTracking) {
				mTracking = false;
				// Goes to whichever end is nearer: with tops 100 and 760 the midpoint is 430, so a
				// release at 400 opens and one at 500 closes.
				animateTo(currentTop() < (openedTop() + closedTop()) / 2);
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
		// The content fills the space below the open handle: height 800, a 60 px handle and
		// topOffset 100 give 640, and it is never below 0.
		int contentHeight = Math.max(0, height - mHandle.getMeasuredHeight() - mTopOffset);
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		int top = currentTop();
		int width = getWidth();
		int handleWidth = mHandle.getMeasuredWidth();
		int handleHeight = mHandle.getMeasuredHeight();
		// The handle is centred horizontally and the content sits directly under it, so both move
		// together.
		int handleLeft = (width - handleWidth) / 2;
		mHandle.layout(handleLeft, top, handleLeft + handleWidth, top + handleHeight);
		mContent.layout(0, top + handleHeight, mContent.getMeasuredWidth(),
				top + handleHeight + mContent.getMeasuredHeight());
	}
}
