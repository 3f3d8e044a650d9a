package com.valnovio.mm.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valnovio.mm.R;

/**
 * 账单图片选择弹出框: take a photo or pick one from the gallery, both reported to the given
 * listener (btn_take_photo, btn_pick_photo); cancel or a touch above the buttons closes it.
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_pic_layout, null);

		mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		// 半透明背景
		setBackgroundDrawable(new ColorDrawable(0x6e000000));

		// 点击弹出框以外的地方消失
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				return true;
			}
		});
	}
}
