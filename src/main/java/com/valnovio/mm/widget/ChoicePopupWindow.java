/*
 * Inflates the given layout into a screen-filling popup and keeps the inflated root in mMenuView
 * for subclasses to find their buttons in. The layout must hold a view with id btn_cancel, since
 * the constructor wires it without checking.
 */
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
 * 底部选择弹出框: a full-screen, half-transparent popup with a panel of choices; its btn_cancel,
 * or a touch above the panel, closes it. Subclasses wire the choices.
 */
public class ChoicePopupWindow extends PopupWindow {

	protected final View mMenuView;

	public ChoicePopupWindow(Activity context, int layoutId, final int panelId) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(layoutId, null);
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
				// getTop is relative to the panel's parent while getY is relative to mMenuView, so
				// panelId should be a direct child of the root. Returning true consumes every
				// touch on the backdrop.
				int top = mMenuView.findViewById(panelId).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				return true;
			}
		});
	}
}
