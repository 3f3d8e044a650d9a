/*
 * Builds the share-target popup from select_share_layout and hands clicks on its three share items
 * to the caller's listener, which tells them apart by view id.
 */
package com.valnovio.mm.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.valnovio.mm.R;

/**
 * 分享平台选择的底部弹出框: Sina Weibo, WeChat Moments and QZone report to the given listener.
 */
public class SelectSharePopupWindow extends ChoicePopupWindow {

	public SelectSharePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context, R.layout.select_share_layout, R.id.options);
		mMenuView.findViewById(R.id.share_to_sina).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.share_to_friend_circle).setOnClickListener(itemsOnClick);
		mMenuView.findViewById(R.id.share_to_qqzone).setOnClickListener(itemsOnClick);
		// Translucent black background behind the popup content.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
