/*
 * A ListView that treats the first child of its header as a stretchable strip. Dragging down while
 * the list is at the top grows the strip by the finger's movement, and dragging up shrinks it but
 * not below 0. On release, a Scroller animates it either to 0 or to a 70dp resting height.
 * computeScroll feeds each animated height back through setHeaderHeight, which notifies the
 * OnMyScrollListener and triggers a new layout. Touch handling relies on addHeaderView having been
 * called with a ViewGroup whose first child has FrameLayout.LayoutParams. The view registers
 * itself as its own scroll listener and forwards callbacks to whatever listener
 * setOnScrollListener stored.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.valnovio.mm.utils.UiUtils;

public class HomeListView extends ListView implements AbsListView.OnScrollListener {

	private Context context;
	private Scroller mScroller;
	private AbsListView.OnScrollListener mScrollListener;
	private OnMyScrollListener mMyScrollListener;

	private View mHeaderView;
	private View mHeaderContentView;
	private int mHeaderViewHeight;

	/**
	 * -1 means no gesture is in progress. It is reset on up and cancel so the next gesture starts
	 * from its own first position.
	 */
	private float mLastY = -1;

	private FrameLayout.LayoutParams mHeaderContentViewLayoutParams;

	/**
	 * -1 differs from every real height, so the setHeaderHeight(0) call in addHeaderView always
	 * takes effect.
	 */
	private int mHeight = -1;

	private static final int SCROLL_DURATION = 400;

	public HomeListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public HomeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public HomeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		this.context = context;
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// Calls super directly because this class's override only stores the outside listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		mHeaderView = v;
		mHeaderViewHeight = UiUtils.dp2px(context, 70);
		mHeaderContentView = ((ViewGroup) mHeaderView).getChildAt(0);
		mHeaderContentViewLayoutParams = (FrameLayout.LayoutParams) mHeaderContentView.getLayoutParams();
		setHeaderHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// For example, with the list at the top, a 20 px strip and the finger moving 15 px
			// down, the strip becomes 35 px. Moving 30 px up from 20 px clamps it to 0. The
			// onScrollDown and onScrollUp callbacks fire for any move of at least one pixel, even
			// when the list is not at the top.
			if (deltaY > 0) {
				if (getFirstVisiblePosition() == 0) {
					setHeaderHeight((int) deltaY + getHeaderHeight());
				}
				if (mMyScrollListener != null && deltaY >= 1) {
					mMyScrollListener.onScrollDown();
				}
			} else {
				if (getFirstVisiblePosition() == 0) {
					int height = ((int) deltaY + getHeaderHeight() )>= 0 ? ((int) deltaY + getHeaderHeight()):0;
					setHeaderHeight( height);
				}
				if (mMyScrollListener != null && deltaY <= -1) {
					mMyScrollListener.onScrollUp();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			resetHeaderHeight();

			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}
	
	private void setHeaderHeight(int height) {
		if (mMyScrollListener != null && height != mHeight) {
			mMyScrollListener.onHeaderChange(height);
		}
		if (height != mHeight) {
			mHeight = height;
			mHeaderContentViewLayoutParams.height = height;
			mHeaderContentView.requestLayout();
			// Jumping to row 0 keeps the list pinned to its top while the strip resizes.
			setSelection(0);
		}
	}

	public int getHeaderHeight() {
		return mHeight;
	}

	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		if (height == 0) {
			return;
		}
		if (height == mHeaderViewHeight) {
			return;
		}

		// Below the resting height the strip collapses to 0; above it, the strip springs back to
		// 70dp. For example, if 70dp is 140 px, releasing at 100 px scrolls by -100 to 0, and
		// releasing at 180 px scrolls by -40 to 140.
		if (height < mHeaderViewHeight) {
			mScroller.startScroll(0, height, 0, -height, SCROLL_DURATION);
		} else {
			mScroller.startScroll(0, height, 0, mHeaderViewHeight - height, SCROLL_DURATION);
		}

		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller is running, each frame applies its current y as the strip height and
		// asks for another frame, until the animation ends.
		if (mScroller.computeScrollOffset()) {
			setHeaderHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * Because this only stores the listener, callers can never replace the view's own internal
	 * scroll listener.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void setOnMyScrollListener(OnMyScrollListener l) {
		mMyScrollListener = l;
	}

	public interface OnMyScrollListener {
		public void onScrollDown();

		public void onScrollUp();

		public void onHeaderChange(int height);
	}
}
