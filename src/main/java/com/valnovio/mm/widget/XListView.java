/*
 * Adds a header row and a footer row to a ListView and stretches them by drag: at the top a
 * downward pull grows the header's height, and at the bottom an upward pull grows the footer
 * content's bottom margin. On release, onTouchEvent starts a refresh or a load when the stretch
 * passed its threshold. resetHeaderHeight or resetFooterHeight then animates the stretch back
 * through one shared Scroller, which computeScroll applies. Callers get onRefresh and onLoadMore
 * through IXListViewListener and must call stopRefresh or stopLoadMore when done, which clears the
 * busy flags that block repeat starts.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.valnovio.mm.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉(或点击底部)加载更多的 ListView。头部占列表第 0 行。
 */
public class XListView extends ListView {
	/**
	 * Display states shared by header and footer: pulled but below the threshold, pulled past it,
	 * and busy.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private static final int SCROLL_BACK_HEADER = 0;
	private static final int SCROLL_BACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	/** 手指移动距离与头部、底部拉伸距离之比 **/
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Last raw y of the finger; -1 means no gesture is in progress, so the first event seeds it.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Picks which one computeScroll drives with the Scroller's y: the header height or the footer
	 * margin.
	 */
	private int mScrollBack;
	private IXListViewListener mListener;

	/** 头部:外层高度即可见高度 **/
	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * 60 dp in pixels, e.g. 120 px at density 2. It is both the height the header holds while
	 * refreshing and the height a pull must pass to trigger a refresh.
	 */
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	/** 底部 **/
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	/**
	 * 50 dp of footer bottom margin; a release beyond this loads more.
	 */
	private int mPullLoadDelta;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderHeight = (int) (60 * density);
		mPullLoadDelta = (int) (50 * density);
		mScroller = new Scroller(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		// The header starts at height 0, so it stays hidden until pulled.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		addHeaderView(mHeaderView);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer content stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		addFooterView(mFooterView);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** 是否可以下拉刷新 **/
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/** 是否可以加载更多 **/
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			if (!mPullLoading) {
				setFooterState(STATE_NORMAL);
			}
			// Tapping the footer also loads more and goes through the same busy check as a pull.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		}
	}

	/** 显示刷新中的头部并开始刷新 **/
	public void startRefresh() {
		// Ignored while disabled or already refreshing, so onRefresh fires once per refresh.
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		// Opens the header to its full height at once, whether the refresh comes from a release or
		// from a caller.
		setVisibleHeight(mHeaderHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// Stamps the current time in month-day hour:minute form, then collapses the header;
			// nothing happens if no refresh is running.
			mHeaderTime.setText("上次更新时间：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (mListener != null) {
			mListener.onClickItem(position);
		}
		return super.performItemClick(view, position, id);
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
			// Finger travel is divided by OFFSET_RADIO: a 90 px move grows the header or the
			// footer by 50 px.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Stretches only while the list is at its top and either the header is already open or
			// the finger moves down, so moving up can also push an open header closed.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉:拉伸头部
				setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					// With a 120 px header, the state becomes READY once more than 120 px shows;
					// during a refresh the hint stays on loading.
					setHeaderState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				// Keeps the list pinned to row 0 while the header grows, so the pull shows as a
				// stretch rather than a scroll.
				setSelection(0);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 在底部上拉:拉伸底部
				setFooterBottomMargin((int) (getFooterBottomMargin() - deltaY / OFFSET_RADIO));
				if (!mPullLoading) {
					setFooterState(getFooterBottomMargin() > mPullLoadDelta ? STATE_READY : STATE_NORMAL);
				}
			}
			break;
		default:
			// Any other action, such as up or cancel, ends the gesture and settles both ends.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// startRefresh sets the header straight to its full height, so the reset after it
				// finds nothing to animate. Without a refresh, the reset shrinks the header to 0.
				if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			// getCount() counts the header and footer rows, so this holds when the footer row is
			// visible.
			if (getLastVisiblePosition() == getCount() - 1) {
				if (getFooterBottomMargin() > mPullLoadDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still gets every event, so normal scrolling and clicks work alongside the
		// stretching.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// One Scroller serves both ends; mScrollBack, set by the reset method that started the
			// scroll, picks which end its y moves.
			if (mScrollBack == SCROLL_BACK_HEADER) {
				setVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	/** 头部回弹:刷新中停在头部高度,否则收起 **/
	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		// No animation is needed when the header is already closed, or when a refresh is running
		// and the header is not above its full height.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		mScrollBack = SCROLL_BACK_HEADER;
		// Animates y from the current height to the target over 400 ms, e.g. from 200 px to 120 px
		// while refreshing, a change of -80.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			mScrollBack = SCROLL_BACK_FOOTER;
			// Animates the margin from its current value down to 0.
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private int getVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Negative heights are clamped to 0, so pushing up past closed leaves the header closed.
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(margin, 0);
		mFooterContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Skips a repeated state, so each move event does not restart the arrow animation.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			// clearAnimation resets the arrow to 0 degrees, so a later change out of LOADING
			// starts from there.
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText("正在加载...");
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			// 箭头:松开可刷新时朝上
			float from = mHeaderState == STATE_READY ? 180 : 0;
			float to = state == STATE_READY ? 180 : 0;
			RotateAnimation rotate = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(180);
			rotate.setFillAfter(true);
			mHeaderArrow.startAnimation(rotate);
			mHeaderHint.setText(state == STATE_READY ? "松开刷新数据" : "下拉刷新");
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		// Unlike the header, the footer skips no repeated state and redoes the update on every
		// call.
		if (state == STATE_LOADING) {
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setVisibility(View.INVISIBLE);
		} else {
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterHint.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
		}
	}

	/** 列表事件回调 **/
	public interface IXListViewListener {
		/** 下拉刷新 **/
		void onRefresh();

		/** 加载更多 **/
		void onLoadMore();

		/** 点击列表项,position 含头部 **/
		void onClickItem(int position);
	}
}
