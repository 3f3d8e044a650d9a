/*
 * Builds the picture-choice popup from select_budget_pic_layout and sends clicks on its
 * take-photo, pick-photo and default-picture items to one listener, choosing the callback by view
 * id.
 */
package com.valnovio.mm.widget;

import android.app.Activity;
import android.view.View;

import com.valnovio.mm.R;

/**
 * 梦想图片选择弹窗：拍照、从相册选择或使用默认图片
 */
public class SelectBudgetPicPopupWindow extends ChoicePopupWindow implements View.OnClickListener {

	/**
	 * Must be non-null, because onClick calls it without a check.
	 */
	private final OnClickPopupWindowListener mListener;

	public SelectBudgetPicPopupWindow(Activity context, OnClickPopupWindowListener listener) {
		super(context, R.layout.select_budget_pic_layout, R.id.pop_layout);
		mListener = listener;
		mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(this);
		mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		mMenuView.findViewById(R.id.default_pic).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the three ids registered in the constructor reach here; any other id is ignored.
		switch (v.getId()) {
		case R.id.btn_take_photo:
			mListener.onClickTake();
			break;
		case R.id.btn_pick_photo:
			mListener.onClickPick();
			break;
		case R.id.default_pic:
			mListener.onClickDefault();
			break;
		default:
			break;
		}
	}

	public interface OnClickPopupWindowListener {
		/** 拍照 **/
		void onClickTake();

		/** 从相册选择 **/
		void onClickPick();

		/** 默认图片 **/
		void onClickDefault();
	}
}
