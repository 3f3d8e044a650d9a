package com.valnovio.mm.widget;

import android.app.Activity;
import android.view.View;

import com.valnovio.mm.R;

/**
 * 账单图片选择弹出框: take a photo or pick one from the gallery, both reported to the given
 * listener (btn_take_photo, btn_pick_photo).
 */
public class SelectPicPopupWindow extends ChoicePopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context, R.layout.select_pic_layout, R.id.pop_layout);
		mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
	}
}
