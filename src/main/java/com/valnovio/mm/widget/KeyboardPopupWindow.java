/*
 * Full-screen popup keypad that builds an amount string key by key and mirrors it, padded to two
 * decimals, into its own label and into the caller's TextView. onClick sends digits and the dot to
 * add, trims the buffer on delete and dismisses on confirm; add and the delete branch both finish
 * in setValue. The optional type button toggles mBillType between "1" and "2", recolours the label
 * and forwards the click to the listener.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
@Deprecated
public class KeyboardPopupWindow extends PopupWindow implements View.OnClickListener {

	private View view;
	private Context mContext;
	private TextView mEditText;
	private TextView mTextView;
	private String mBillType;
	private View.OnClickListener mListener;

	/**
	 * Raw typed amount without padding; it starts empty even when the target already shows a
	 * value, so the first key press starts a fresh amount rather than editing the old one.
	 */
	private String amount = "";

	public KeyboardPopupWindow(Context context) {
		super(context);
	}

	public KeyboardPopupWindow(Context context, final TextView editText, String billType, View.OnClickListener listener) {
		super(context);
		mContext = context;
		mBillType = billType;
		mEditText = editText;
		mListener = listener;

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

		// Every touch on the full-screen root is consumed; an ACTION_UP above or below the keypad
		// panel's vertical bounds dismisses the popup, so tapping the dimmed area closes it.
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
		mTextView.setText(editText.getText().toString().length() > 0 ? editText.getText().toString() : "0.00");
		
		// With no bill type the type button is hidden, so the btn_type branch of onClick cannot
		// run and mBillType is never dereferenced there; "1" selects the income label and colour,
		// any other value the expense ones.
		if(billType != null) {
			view.findViewById(R.id.btn_type).setOnClickListener(this);
			Button btnBillType = (Button)view.findViewById(R.id.btn_type);
			if(mBillType.equals("1")) {
				btnBillType.setText("收入");
				mTextView.setTextColor(Color.parseColor("#00cc63"));
				btnBillType.setTextColor(Color.parseColor("#00cc63"));
			} else {
				btnBillType.setText("支出");	
				mTextView.setTextColor(Color.parseColor("#FD4A48"));
				btnBillType.setTextColor(Color.parseColor("#FD4A48"));
			}
		} else {
			view.findViewById(R.id.btn_type).setVisibility(View.GONE);
		}

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x6E000000);
		setBackgroundDrawable(dw);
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
			// Deleting a trailing dot also drops the character before it, so "0." (a dot pressed
			// on an empty buffer) clears back to empty; otherwise one character is removed.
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
			dismiss();
			break;
		case R.id.btn_type:
			// Any value other than "2" switches to "2", so starting from "1" the type toggles 1 →
			// 2 → 1.
			if(mBillType.equals("2")) {
				mBillType = "1";
				((Button)v).setText("收入");
				((Button)v).setTextColor(Color.parseColor("#00cc63"));
				mTextView.setTextColor(Color.parseColor("#00cc63"));
			} else {
				mBillType = "2";
				((Button)v).setText("支出");
				((Button)v).setTextColor(Color.parseColor("#FD4A48"));
				mTextView.setTextColor(Color.parseColor("#FD4A48"));
			}
			if( mListener != null ) {
				mListener.onClick(v);
			}
			break;
		default:
			break;
		}
	}

	private void add(String num) {

		// A leading zero is ignored; "0." is still reachable because a dot on an empty buffer gets
		// a 0 prepended below.
		if (amount.length() == 0 && num.equals("0"))
			return;

		// With a dot present: a second dot is refused, the total is capped at 8 characters (e.g.
		// 12345.67), and length − lastIndex == 3 means two decimals already follow the dot.
		if (amount.contains(".")) {// 包括点，则后面的只能为2位数字
			if (num.equals("."))
				return;

			if (amount.length() == 8) {
				return;
			}

			int lastIndex = amount.lastIndexOf(".");
			if (amount.length() - lastIndex == 3) {
				return;
			}
		} else {

			// Without a dot, a digit is refused once five integer digits exist: "12345" + "6" is
			// rejected, but "12345" + "." is accepted.
			if (!num.equals(".") && amount.length() > 4)//整数部分最多5位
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
		// Pads for display only, leaving amount untouched: "12" → "12.00", "12." → "12.00", "12.5"
		// → "12.50", "" → "0.00".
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
		// The caller's TextView gets the same padded string after each accepted key or delete.
		mEditText.setText(value);
	}
}
