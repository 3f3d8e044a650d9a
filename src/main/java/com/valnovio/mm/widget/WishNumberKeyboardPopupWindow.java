/*
 * A full-screen popup number pad for typing an amount with at most two decimals, shown by
 * WishBudget for storing or taking out money. Each key edits a raw string, add applies the input
 * limits and setValue shows the string padded to two decimals. On confirm, the typed amount is
 * checked against the limit and passed to the caller's listener as the tag of the confirm button.
 * Touches outside the pad's panel close it.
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.mm.R;
import com.valnovio.mm.utils.Utils;

public class WishNumberKeyboardPopupWindow extends PopupWindow implements View.OnClickListener {

    private final View.OnClickListener listener;
    private TextView mTextView;
    /**
     * Raw typed text; it may be empty or end with a dot, and only setValue pads it for display.
     */
    private String amount = "";
    private View view;
    private final boolean isStore;
    /**
     * The limit is in the stored scale, meaning the typed value times 100, which matches the check
     * on confirm.
     */
    private final double max;
    private Context mContext;

    public WishNumberKeyboardPopupWindow(Context context, boolean isStore, double max, View.OnClickListener listener) {
        super(context);

        mContext = context;
        this.listener = listener;
        this.max = max;
        this.isStore = isStore;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.wish_keyboard_popup_layout, null);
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

        // 点击其他地方消失
        view.setOnTouchListener(new View.OnTouchListener() {

            // Compares only the vertical touch position with the pad panel's top and bottom; a
            // release above or below the panel dismisses the popup.
            public boolean onTouch(View v, MotionEvent event) {

                int top = view.findViewById(R.id.pop_layout).getTop();
                int bottom = view.findViewById(R.id.pop_layout).getBottom();
                int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top || y > bottom) {
                        dismiss();
                    }
                }
                // Consumes every touch, so nothing under the full-screen background reacts.
                return true;
            }
        });
        mTextView = (TextView) view.findViewById(R.id.tv_amount);
        TextView type = (TextView) view.findViewById(R.id.type);
        TextView maxTv = (TextView) view.findViewById(R.id.max);
        if (isStore) {
            type.setText("可存入");
        } else {
            type.setText("可取出");
        }
        // Shows the allowed range from zero to the limit, with two decimals.
        maxTv.setText("0~"+Utils.formatMoneyNoUnit(max,"#####0.00"));
        mTextView.setTextColor(Color.parseColor("#00cc63"));
        mTextView.setText("0.00");

        // 设置弹出窗体的View
        this.setContentView(view);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x6e000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:

                if (amount.length() > 0) {
                    if (amount.substring(amount.length() - 1, amount.length()).equals(".")) {
                        if (amount.length() > 1) {
                            amount = amount.substring(0, amount.length() - 2);
                        } else {
                            amount = amount.substring(0, amount.length() - 1);
                        }
                    } else {
                        amount = amount.substring(0, amount.length() - 1);
                    }
                }
                // Refreshes the display after a delete; an empty string shows as 0.00.
                setValue(amount);

                break;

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

            case R.id.btn_ensure:
                if (listener != null) {
                    // An empty entry is confirmed as "0.00", which passes the limit check and
                    // reaches the listener.
                    if (TextUtils.isEmpty(amount)) {
                        amount = "0.00";
                    }
                    // Example: "12.5" becomes 1250 and is compared with max; when it is over the
                    // limit, a toast is shown and the break skips dismiss.
                    if (Double.parseDouble(amount) * 100 > max) {
                        if (isStore) {
                            Toast.makeText(mContext, "超出最大存入金额", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, "超出最大取出金额", Toast.LENGTH_LONG).show();
                        }
                        // 超出上限时保持窗口打开
                        break;
                    } else {
                        // The listener reads the amount from the view's tag as a String.
                        v.setTag(amount);
                        listener.onClick(v);
                    }
                }
                // Reached after a successful confirm, or when there is no listener.
                dismiss();

                break;
        }
    }

    /**
     * Appends one key press to the amount while holding these limits: no leading zero, one dot, at
     * most nine digits before the dot, two after it, and twelve characters in total.
     */
    private void add(String num) {
        // A zero on an empty string is dropped, so amounts never start with 0 unless a dot
        // follows.
        if (amount.length() == 0 && num.equals("0")) {
            return;
        } else if (amount.contains(".")) {

            if (num.equals(".")) {
                return;
            } else {
                if (amount.length() == 12) {
                    return;
                }
                int index = amount.lastIndexOf(".");
                // The dot index plus three equals the length once two decimals are present, for
                // example "5.25" gives 4 - 1 == 3.
                if (amount.length() - index == 3) {
                    return;
                }
            }
        } else {
            // Digits stop after nine integer digits, but a dot is still accepted there.
            if (!num.equals(".") && amount.length() > 8) {
                return;
            }
        }
        // A leading dot becomes "0.", which displays as 0.00.
        if (amount.length() == 0 && num.equals(".")) {
            amount += "0";
        }
        amount += num;
        setValue(amount);
    }

    /**
     * Pads for display only, without changing amount: "12" shows 12.00, "12." shows 12.00, "12.5"
     * shows 12.50.
     */
    private void setValue(String value) {
        if (value.length() > 0) {
            if (!value.contains(".")) {
                value += ".00";
            } else {
                int index = value.lastIndexOf(".");
                if (value.length() - index == 1) {
                    value += "00";
                } else if (value.length() - index == 2) {
                    value += "0";
                }
            }
        } else {
            value += "0.00";
        }

        mTextView.setText(value);
    }


}
