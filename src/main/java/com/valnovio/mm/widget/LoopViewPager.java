package com.valnovio.mm.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that loops: the adapter given to setAdapter is repeated many times over, position p
 * showing page p % count, and the pager starts in the middle so it can be swiped either way.
 * Positions seen by the page change listener and getCurrentItem are these looped positions.
 */
public class LoopViewPager extends ViewPager {
	/** How many times the pages are repeated. */
	private static final int LOOPS = 1000;

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (adapter == null) {
			super.setAdapter(null);
			return;
		}
		super.setAdapter(new LoopAdapter(adapter));
		int count = adapter.getCount();
		if (count > 0) {
			setCurrentItem(count * (LOOPS / 2), false);
		}
	}

	private static class LoopAdapter extends PagerAdapter {
		private final PagerAdapter mAdapter;

		LoopAdapter(PagerAdapter adapter) {
			mAdapter = adapter;
		}

		private int realPosition(int position) {
			return position % mAdapter.getCount();
		}

		@Override
		public int getCount() {
			return mAdapter.getCount() * LOOPS;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			mAdapter.startUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return mAdapter.instantiateItem(container, realPosition(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mAdapter.destroyItem(container, realPosition(position), object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			mAdapter.setPrimaryItem(container, realPosition(position), object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			mAdapter.finishUpdate(container);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mAdapter.isViewFromObject(view, object);
		}
	}
}
