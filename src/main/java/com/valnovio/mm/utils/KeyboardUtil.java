/*
 * Drives an on-screen keyboard that edits one EditText at its cursor, using the R.xml.symbols
 * layout in the activity's keyboard_view. The constructor sets how the toggle key looks from the
 * bill type. The action listener then inserts characters, deletes backwards, hides the view on the
 * done key, or flips the bill type between "1" and "2", swapping the key icon and calling the
 * caller's listener. The bill type is mutable state shared by the constructor and the key
 * handling.
 */
package com.valnovio.mm.utils;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.valnovio.mm.R;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.umeng.analytics.MobclickAgent;

public class KeyboardUtil {
	private KeyboardView keyboardView;
	private Keyboard keyboard;
	private EditText editText;
	private OnClickListener mListener;
	private String mBillType;
	private Context mContext;
	private Activity mActivity;

	private KeyboardView.OnKeyboardActionListener keyActionListener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeUp() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = editText.getText();
			// Every key works at the selection start, so typing and deleting happen at the cursor,
			// not at the end of the text.
			int start = editText.getSelectionStart();
			if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 完成
				if (mActivity instanceof BillEditActivity) {
					MobclickAgent.onEvent(mContext, "mm18");
				}
				hideKeyboard();
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
				if (editable != null && editable.length() > 0) {
					// Backspace removes the one character before the cursor, so at position 0
					// nothing is removed.
					if (start > 0) {
						editable.delete(start - 1, start);
					}
				}
			} else if ((primaryCode == 57419)) {// 收入/支出
				// Only the first key whose first code is 57419 is changed. Its icon shows the type
				// being switched to, so from "2" the type becomes "1" with the income icon. In
				// "common" mode the key clears the field instead.
				for (Key key : keyboard.getKeys()) {
					if (key.codes[0] == 57419) {
						if (mBillType.equals("2")) {
							key.icon = mContext.getResources().getDrawable(
									R.drawable.key_type_income_icon);
							mBillType = "1";
						} else if (mBillType.equals("1")) {
							mBillType = "2";
							key.icon = mContext.getResources().getDrawable(
									R.drawable.key_type_expenses_icon);
						} else if (mBillType.equals("common")) {
							editable.clear();
						}
						break;
					}
				}
				// Setting the keyboard again makes the view pick up the changed key icon.
				keyboardView.setKeyboard(keyboard);
				// This is called with a null view after every toggle, including in "common" mode,
				// so the listener must not rely on its argument.
				mListener.onClick(null);
			} else {// 输入
				// Any other code is taken as a character code, e.g. 49 inserts "1".
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}
	};

	public KeyboardUtil(Activity activity, Context context, EditText editText,
			String billType, OnClickListener listener) {
		this.editText = editText;
		mListener = listener;
		mBillType = billType;
		mContext = context;
		mActivity = activity;

		keyboard = new Keyboard(context, R.xml.symbols);
		// Type "2" shows the expenses icon, "1" shows the income icon, and "common" relabels the
		// key. Any other type leaves the key as the XML defines it.
		for (Key key : keyboard.getKeys()) {
			if (key.codes[0] == 57419) {
				if (mBillType.equals("2")) {
					key.icon = activity.getResources().getDrawable(
							R.drawable.key_type_expenses_icon);
				} else if (mBillType.equals("1")) {
					key.icon = activity.getResources().getDrawable(
							R.drawable.key_type_income_icon);
				} else if (mBillType.equals("common")) {
					key.label = "清空";
				}
				break;
			}
		}
		keyboardView = (KeyboardView) activity.findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(keyActionListener);
	}

	public void hideKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.VISIBLE) {
			keyboardView.setVisibility(View.GONE);
		}
	}

	public boolean isShowing() {
		return keyboardView.getVisibility() == View.VISIBLE;
	}

	public void showKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			keyboardView.setVisibility(View.VISIBLE);
		}
	}
}
