/*
 * Full-screen numeric keypad popup that builds an amount string, shows it padded to two decimals
 * and reports it with a sign when confirmed. onClick routes digits and the dot to add, trims on
 * delete, and on confirm dismisses and hands the raw amount to the listener as the tag of the
 * confirm button, prefixed with "-" when the sign toggle is on the debt side. The toggle changes
 * only isPositive, the button label and the colours; the displayed digits never carry a sign.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnovio.mm.R;

/**
 * 记账时用的底部虚拟弹出键盘
 *
 */
public class NumberKeyboardPopupWindow extends PopupWindow implements View.OnClickListener {

	private View view;
	private Context mContext;
	private final View.OnClickListener listener;
	private TextView mTextView;

	private String amount = "";
	/**
	 * True for the surplus (盈余) side, false for debt (负债); it affects only the tag set on confirm
	 * and the colours.
	 */
	private boolean isPositive;

	public NumberKeyboardPopupWindow(Context context, boolean hasNegative, View.OnClickListener listener) {
		super(context);
		mContext = context;
		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.keyboard_popup_layout, null);

		view.findViewById(R.id.btn_ensure).setOnClickListener(this);
		view.findViewById(R.id.btn_number_0).setOnClickListener(this);
		view.findViewById(R.id.btn_number_1).setOnClickListener(this);
		view.findViewById(R.id.btn_number_2).setOnClickListener(this);
		view.findViewById(R.id.btn_number_3).setOnClickListener(this);
		view.findViewById(R.id.btn_number_4).setOnClickListener(this);
		view.findViewById(R.id.btn_number_5).setOnClickListener(this);
		view.findViewById(R.id.btn_number_6).setOnClickListener(this);
		view.findViewById(R.id.btn_number_7).setOnClickListener(this);
		view.findViewById(R.id.btn_number_8).setOnClickListener(this);
		view.findViewById(R.id.btn_number_9).setOnClickListener(this);
		view.findViewById(R.id.btn_dot).setOnClickListener(this);
		view.findViewById(R.id.btn_delete).setOnClickListener(this);

		// An ACTION_UP outside the keypad panel's vertical bounds dismisses the popup; all touches
		// on the full-screen root are consumed.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int top = view.findViewById(R.id.pop_layout).getTop();
				int bottom = view.findViewById(R.id.pop_layout).getBottom();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom) {

						dismiss();
					}
				}
				return true;
			}
		});
		
		mTextView = (TextView)view.findViewById(R.id.tv_amount);

		View type = view.findViewById(R.id.btn_type);
		// hasNegative decides whether the sign toggle is visible and clickable; when it is hidden,
		// isPositive stays true so every confirmed amount is unsigned.
		if (hasNegative) {
			type.setVisibility(View.VISIBLE);
			type.setOnClickListener(this);
		} else {
			type.setVisibility(View.GONE);
		}

		Button btnBillType = (Button) view.findViewById(R.id.btn_type);
		isPositive = true;
		btnBillType.setText("盈余");
		mTextView.setTextColor(Color.parseColor("#00cc63"));
		mTextView.setText("0.00");
		btnBillType.setTextColor(Color.parseColor("#00cc63"));

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x6E000000);
		setBackgroundDrawable(dw);
	}

	/**
	 * Convenience constructor with the sign toggle shown.
	 */
	public NumberKeyboardPopupWindow(Context context, View.OnClickListener listener) {
		this(context, true, listener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_number_1:
			add(String.valueOf(1));
			break;
		case R.id.btn_number_2:
			add(String.valueOf(2));
			break;
		case R.id.btn_number_3:
			add(String.valueOf(3));
			break;
		case R.id.btn_number_4:
			add(String.valueOf(4));
			break;
		case R.id.btn_number_5:
			add(String.valueOf(5));
			break;
		case R.id.btn_number_6:
			add(String.valueOf(6));
			break;
		case R.id.btn_number_7:
			add(String.valueOf(7));
			break;
		case R.id.btn_number_8:
			add(String.valueOf(8));
			break;
		case R.id.btn_number_9:
			add(String.valueOf(9));
			break;
		case R.id.btn_dot:
			add(".");
			break;
		case R.id.btn_number_0:
			add(String.valueOf(0));
			break;
		case R.id.btn_delete:
			// Deleting a trailing dot removes the character before it too, so "0." typed from an
			// empty buffer clears to empty.
			if (amount.length() > 0) {
				if (amount.substring(amount.length() - 1, amount.length())
						.equals(".")) {//删除点
					if (amount.length() > 1) {//.前面还有数字
						amount = amount.substring(0, amount.length() - 2);
					} else {
						amount = amount.substring(0, amount.length() - 1);
					}
				} else {
					amount = amount.substring(0, amount.length() - 1);
				}
			}
			setValue(amount);
			break;
		case R.id.btn_ensure:
			// Dismissal happens before the callback; nothing is reported when listener is null.
			dismiss();
			if (listener != null) {
				// The tag is the unpadded buffer: "12.5" confirmed as debt is reported as "-12.5",
				// while an empty buffer becomes "0.00" and stays unsigned.
				if (TextUtils.isEmpty(amount)) {
					amount = "0.00";
				}
				if (amount.equals("0.00") || isPositive) {//零或盈余时直接返回
					v.setTag(amount);
				} else {
					v.setTag("-" + amount);
				}
				listener.onClick(v);
			}
			break;
		case R.id.btn_type:
			if(!isPositive) {
				isPositive = !isPositive;
				((Button)v).setText("盈余");
				((Button)v).setTextColor(Color.parseColor("#00cc63"));
				mTextView.setTextColor(Color.parseColor("#00cc63"));
			} else {
				isPositive = !isPositive;
				((Button)v).setText("负债");
				((Button)v).setTextColor(Color.parseColor("#FD4A48"));
				mTextView.setTextColor(Color.parseColor("#FD4A48"));
			}
			// Redraws the same digits; only the colour has changed.
			setValue(amount);
			break;
		default:
			break;
		}
	}

	private void add(String num) {

		// A leading zero is ignored; a dot on an empty buffer becomes "0." below.
		if (amount.length() == 0 && num.equals("0"))
			return;

		// With a dot: no second dot, at most 12 characters (e.g. 123456789.12), and at most two
		// decimals, since length − lastIndex == 3 means two digits already follow the dot.
		if (amount.contains(".")) {// 包括点，则后面的只能为2位数字
			if (num.equals("."))
				return;

			if (amount.length() == 12) {
				return;
			}

			int lastIndex = amount.lastIndexOf(".");
			if (amount.length() - lastIndex == 3) {
				return;
			}
		} else {

			// Without a dot, digits stop at nine integer digits; "123456789" + "0" is rejected,
			// while "." is still accepted.
			if (!num.equals(".") && amount.length() > 8)//整数部分最多9位
				return;
		}

		if (amount.length() == 0 && num.equals("."))
			amount += "0";
		amount += num;

		setValue(amount);
	}

	/**
	 * 显示并设置默认值
	 * 
	 * @param value
	 */
	private void setValue(String value) {
		// Display padding only: "7" → "7.00", "7." → "7.00", "7.5" → "7.50", "" → "0.00"; amount
		// itself is not changed.
		if (value.length() > 0) {
			if (!value.contains(".")) {
				value += ".00";
			} else {
				int lastIndex = value.lastIndexOf(".");
				if (value.length() - lastIndex == 1)
					value += "00";
				else if (value.length() - lastIndex == 2)
					value += "0";
			}
		} else {
			value += "0.00";//输入为空时，显示0.00
		}
		mTextView.setText(value);
	}
}
