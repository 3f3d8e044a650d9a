/*
 * Lays its children side by side, each as wide as the layout, and shows one page at a time by
 * scrolling horizontally. onInterceptTouchEvent decides when a horizontal swipe belongs to the
 * pager. onTouchEvent then drags the scroll position and, on release, picks a page by fling speed
 * or by the nearest page. scrollToScreen animates the move through the shared Scroller, and
 * computeScroll applies each frame of it. mCurScreen holds the page index, and its changes are
 * reported through notifyViewChange.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child fills one screen (the layout's own width), a swipe moves to the
 * next or previous child and snaps there. Page changes go to OnViewChangeListener (the page dots),
 * touch start and end to onViewTouchListener (so an outer scroll view can stop intercepting).
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Fling speed in pixels per second, matching the 1000 ms unit passed to
	 * computeCurrentVelocity; slower releases snap to the nearest page instead.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Page index; whenever no animation runs, the layout keeps the scroll position at mCurScreen *
	 * width.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private float mDownY;
	/**
	 * True once this view owns the gesture; it is returned from onInterceptTouchEvent so later
	 * events go to onTouchEvent.
	 */
	private boolean mDragging;

	private OnViewChangeListener mOnViewChangeListener;
	private onViewTouchListener mOnViewTouchListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// When the height is not fixed, children are first measured with no height limit to
			// find the tallest, e.g. pages of 300 and 500 px give 500.
			if (heightMode == MeasureSpec.EXACTLY) {
				child.measure(childWidthSpec, heightMeasureSpec);
			} else {
				child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
		if (heightMode != MeasureSpec.EXACTLY) {
			// 子页统一为最高页的高度
			int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each visible child gets x = (visible pages before it) * width; GONE children take no
		// slot, so later pages move left.
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		// 页数减少后当前页可能越界
		if (getChildCount() > 0 && mCurScreen > getChildCount() - 1) {
			mCurScreen = getChildCount() - 1;
			notifyViewChange();
		}
		// The scroll is realigned only when no snap is running, so a layout pass during an
		// animation does not cut it short; after a size change this puts the current page back in
		// view.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	public int getCurrentScreenIndex() {
		return mCurScreen;
	}

	/** Jumps to the page at once. */
	public void setCurrentScreenIndex(int index) {
		// Stops any running snap first, or computeScroll would keep moving the view away from the
		// new page. Before the first layout getWidth() is 0, and onLayout later scrolls to
		// mCurScreen * width. The listener is notified even when the index is unchanged.
		mScroller.forceFinished(true);
		mCurScreen = Math.max(0, index);
		scrollTo(mCurScreen * getWidth(), 0);
		notifyViewChange();
	}

	/** Scrolls smoothly to the page. */
	public void scrollToScreen(int index) {
		// Clamped to [0, childCount - 1], which gives 0 when there are no children. The duration
		// is 2 ms per pixel: from scrollX 1700 to page 2 at width 1080, delta is 460 and the
		// animation lasts 920 ms.
		index = Math.max(0, Math.min(index, getChildCount() - 1));
		int delta = index * getWidth() - getScrollX();
		if (delta != 0) {
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		}
		// mCurScreen changes at once, before the animation ends, so the listener hears of the new
		// page as the snap starts.
		boolean changed = mCurScreen != index;
		mCurScreen = index;
		invalidate();
		if (changed) {
			notifyViewChange();
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the nearest page: width 1080 and scrollX 1700 give (1700 + 540) / 1080 =
			// 2.
			scrollToScreen((getScrollX() + width / 2) / width);
		}
	}

	@Override
	public void computeScroll() {
		// Runs during each draw; while the Scroller still moves, postInvalidate asks for another
		// frame, so the animation advances frame by frame until it finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	private void notifyViewChange() {
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reports touch start and end before children or interception see the event, so the
		// listener hears of every gesture, even one a child consumes.
		if (mOnViewTouchListener != null) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				mOnViewTouchListener.onViewTouch(true);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mOnViewTouchListener.onViewTouch(false);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastMotionX = mDownX;
			// A touch that lands while a snap still runs is taken at once, so the user can catch
			// the moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向移动超过阈值时由本控件接管，点击仍交给子页
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dx > mTouchSlop && dx > dy) {
				mDragging = true;
				// Drags start from this point rather than from the down point, so the page does
				// not jump by the slop distance on the first move.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Stops the snap where it is, so the drag continues from the visible position.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left makes deltaX positive and scrolls toward later pages. The
			// result is kept between 0 and the last page's offset, e.g. 3 pages of 1080 px give at
			// most 2160.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the pager goes back one page. A
			// fast fling changes at most one page, and at the first or last page it falls through
			// to the nearest-page snap.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				scrollToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				scrollToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			recycleVelocityTracker();
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			recycleVelocityTracker();
			mDragging = false;
			break;
		}
		// Always returns true so the pager keeps getting the rest of the gesture.
		return true;
	}

	/**
	 * Returns the tracker to the system pool; the next touch obtains a new one.
	 */
	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public void setOnViewTouchListener(onViewTouchListener listener) {
		mOnViewTouchListener = listener;
	}

	/** 页面切换 */
	public interface OnViewChangeListener {
		void OnViewChange(int currentIndex);
	}

	/** 触摸开始(true)与结束(false) */
	public interface onViewTouchListener {
		void onViewTouch(boolean touch);
	}
}
