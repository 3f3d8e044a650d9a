package com.valnovio.mm.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a category cell (layout bill_category_item): its background is a rounded
 * GradientDrawable of its own, which BillEditActivity colours per category.
 */
public class BillCategoryItemView extends LinearLayout {

	public BillCategoryItemView(Context context) {
		this(context, null);
	}

	public BillCategoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
		setBackgroundDrawable(background);
	}
}
