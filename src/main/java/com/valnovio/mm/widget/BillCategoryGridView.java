package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * One page of the category (or wish tag) pager in ScrollLayout (layout bill_edit_category_gridview).
 */
public class BillCategoryGridView extends GridView {

	public BillCategoryGridView(Context context) {
		super(context);
	}

	public BillCategoryGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BillCategoryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
