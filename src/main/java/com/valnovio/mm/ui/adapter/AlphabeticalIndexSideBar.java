/*
 * Draws a vertical strip of category labels, each in a 60 px slot. Touching or dragging over a
 * slot scrolls the bound ListView to the first row of that category. setLable supplies the labels
 * and redraws; setListView binds the list and its BillCategoryAdapter, whose getPositionForSection
 * turns a label into a row.
 */
package com.valnovio.mm.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valnovio.mm.type.BillCategory;

import java.util.ArrayList;

public class AlphabeticalIndexSideBar extends View {

	private ArrayList<BillCategory> mList;
	private ListView mListView;
	private BillCategoryAdapter sectionIndexter = null;
	/**
	 * Slot height in pixels, shared by drawing and touch hit-testing.
	 */
	private final int ITEM_HEIGHT = 60;

	public AlphabeticalIndexSideBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AlphabeticalIndexSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphabeticalIndexSideBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		setBackgroundColor(0x4466efcd);
	}

	public void setLable(ArrayList<BillCategory> lable) {
		mList = lable;
		invalidate();
	}

	public void setListView(ListView _list) {
		mListView = _list;
		// The list's adapter must be a BillCategoryAdapter, or this cast throws
		// ClassCastException.
		sectionIndexter = (BillCategoryAdapter) _list.getAdapter();
	}

	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int y = (int) event.getY();
		// Touch y maps to an entry index. For example, y=130 gives 130/60 = 2. Out-of-range values
		// are clamped to the first or last entry; with no entries there is nothing to scroll to.
		if (mList.isEmpty()) {
			return true;
		}
		int idx = y / ITEM_HEIGHT;
		if (idx >= mList.size()) {
			idx = mList.size() - 1;
		} else if (idx < 0) {
			idx = 0;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			
			// Fetches the adapter lazily in case the list had none when setListView ran.
			if (sectionIndexter == null) {
				sectionIndexter = (BillCategoryAdapter) mListView.getAdapter();
			}
			// The label's id is matched against the rows' parent ids.
			int position = sectionIndexter.getPositionForSection(mList
					.get(idx).getId());
			
			// -1 means no row belongs to that category, so the list is left where it is.
			if (position == -1) {
				return true;
			}
			mListView.setSelection(position);
		}
		return true;
	}

	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(0xffa6a9aa);
		paint.setTextSize(20f);
		paint.setTextAlign(Paint.Align.CENTER);
		float widthCenter = getMeasuredWidth() / 2;
		for (int i = 0; i < mList.size(); i++) {
			// Names longer than two characters are cut to their first two.
			if(mList.get(i).getName().length()>2){
				// Baseline at the bottom of slot i: i=0 draws at y=60, i=1 at y=120.
				canvas.drawText(mList.get(i).getName().substring(0, 2), widthCenter, ITEM_HEIGHT * i + ITEM_HEIGHT, paint);
			}else{
				canvas.drawText(mList.get(i).getName(), widthCenter, ITEM_HEIGHT * i + ITEM_HEIGHT, paint);
			}
		}
		super.onDraw(canvas);
	}
}
