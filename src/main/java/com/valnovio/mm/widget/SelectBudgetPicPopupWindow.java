package com.valnovio.mm.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valnovio.mm.R;

/**
 * 梦想图片选择弹窗：拍照、从相册选择或使用默认图片
 */
public class SelectBudgetPicPopupWindow extends PopupWindow implements View.OnClickListener {

	private final OnClickPopupWindowListener mListener;
	private View mMenuView;

	public SelectBudgetPicPopupWindow(Activity context, OnClickPopupWindowListener listener) {
		super(context);
		mListener = listener;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_budget_pic_layout, null);
		mMenuView.findViewById(R.id.btn_take_photo).setOnClickListener(this);
		mMenuView.findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		mMenuView.findViewById(R.id.default_pic).setOnClickListener(this);
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(this);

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

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		// 半透明背景
		this.setBackgroundDrawable(new ColorDrawable(0x6e000000));
	}

	@Override
	public void onClick(View v) {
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
		case R.id.btn_cancel:
			dismiss();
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
