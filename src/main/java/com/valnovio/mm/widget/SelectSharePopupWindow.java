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
 * 分享平台选择的底部弹出框: Sina Weibo, WeChat Moments and QZone report to the given listener;
 * cancel or a touch above the options closes it.
 */
public class SelectSharePopupWindow extends PopupWindow {

	private View mMenuView;

	public SelectSharePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_share_layout, null);

		mMenuView.findViewById(R.id.share_to_sina).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.share_to_friend_circle).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.share_to_qqzone).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));

		// A release above the options dismisses the popup.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int top = mMenuView.findViewById(R.id.options).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				return true;
			}
		});
	}
}
