/*
 * Shows a row of dot images that marks the current page. addView rebuilds count ImageViews with
 * 3dp side margins and highlights the first one. setSelection sets each dot to the selected or
 * unselected drawable. setCount replaces every dot, so the selection goes back to index 0.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnovio.mm.R;
import com.valnovio.mm.utils.UiUtils;

/**
 * 页面指示器类
 */
public class FlowIndicator extends LinearLayout {

	private int count = 2;
	
	private Context context;

	public FlowIndicator(Context context) {
		super(context);
		this.context = context;
		addView();
	}

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addView();
	}

	public FlowIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		addView();
	}

	private void addView() {
		removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.rightMargin = lp.leftMargin = UiUtils.dp2px(context, 3);
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(context);
			addView(imageView, lp);
		}
		setSelection(0);
	}

	public void setSelection(int index) {
		// An out-of-range index leaves the dots unchanged. With count 0 there are no children, so
		// every index is out of range.
		if (index >= 0 && index < getChildCount()) {
			for (int i = 0; i < getChildCount(); i++) {
				ImageView iv = (ImageView) getChildAt(i);
				if (i != index) {
					iv.setImageResource(R.drawable.home_indicator);
				} else {
					iv.setImageResource(R.drawable.home_indicator_);
				}
			}
		}
	}

	/**
	 * 设置指示个数
	 */
	public void setCount(int count) {
		this.count = count;
		addView();

	}

}
