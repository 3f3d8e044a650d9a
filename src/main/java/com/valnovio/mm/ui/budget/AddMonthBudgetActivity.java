/*
 * Lets the user enter a monthly budget in yuan, shows the daily allowance that amount gives for
 * the rest of the current month, and saves it as the user's budget for this month. onCreate builds
 * the views and prefills a suggested amount. It then installs listeners that replace the system
 * keyboard with a KeyboardPopupWindow and recompute the daily figure on every edit. The popup is
 * constructed on the first window focus and shown when the field is touched. Saving converts the
 * text to integer cents, stores a budget spanning the whole month, and on success moves to
 * MainActivity.
 */
package com.valnovio.mm.ui.budget;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.BaseFragmentActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.KeyboardPopupWindow;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddMonthBudgetActivity extends BaseFragmentActivity implements OnClickListener {
    
    private EditText mAmountEditText;
    
    private KeyboardPopupWindow mKeyPopupWindow;
    
    /**
     * True until the first window-focus callback, so the keyboard popup is built only once.
     */
    private boolean isInit = true;
    
    private TextView mDayExpendTextView;
    
    private BudgetDataBaseHelper mBudgetDataBaseHelper;
    
    /**
     * Held so the anonymous listeners and the navigation helpers can reach this activity instance.
     */
    private AddMonthBudgetActivity mContext;
    
    /**
     * Returns {days left in this month including today, amount divided by those days}, using
     * integer division so the per-day value truncates. Example: on the 20th of a 31-day month,
     * lastDays is 31 - 20 + 1 = 12, and an amount of 120000 yields 10000. lastDays is at least 1
     * because today never exceeds the last day.
     */
    private int[] countDayExpend(int amount) {
        Calendar calendar = Calendar.getInstance();
        
        int today = calendar.get(Calendar.DATE);
        // 今天到这个月底还有几天
        calendar.set(Calendar.DATE, 1);
        // Starting from the 1st keeps the month addition from clamping a late day, so stepping
        // back one day always lands on this month's last day.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        int lastDays = calendar.get(Calendar.DATE) - today + 1;
        return new int[] {lastDays, amount / lastDays};
    }
    
    private void initView() {
        findViewById(R.id.sure).setOnClickListener(this);
        mAmountEditText = (EditText)findViewById(R.id.amount);
        mDayExpendTextView = (TextView)findViewById(R.id.day_expend);
        TextView titelText = (TextView)findViewById(R.id.budget_title);
        mBudgetDataBaseHelper = new BudgetDataBaseHelper(this);
        
        // Only the day count is needed here, so 0 is passed as the amount.
        int daysLeft = countDayExpend(0)[0];
        titelText.setText("本月还剩余" + daysLeft + "天，你打算用多少...");
        // The default suggestion is 100 yuan per remaining day, so 12 days left prefills 1200.00.
        // setDayExpend is called directly because onCreate attaches the text watcher only after
        // initView.
        mAmountEditText.setText((daysLeft * 100) + ".00");
        setDayExpend();
    }
    
    private void save() {
        String input = mAmountEditText.getText().toString();
        int ammount;
        if (TextUtils.isEmpty(input)) {
            showToastMsg("请输入月度预算");
        }
        else {
            try {
                // Amounts are stored as integer cents, rounded to the nearest cent, so 2499.95
                // (249994.99999999997 as a double) stays 249995. Anything below 0.005 becomes 0
                // and is rejected, and malformed text throws into the catch.
                ammount = (int)Math.round(Double.parseDouble(input) * 100);
                if (ammount == 0) {
                    showToastMsg("月度预算不能为0");
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                showToastMsg("输入金额格式有误");
                return;
            }
            
            Budget mBudget = new Budget();
            mBudget.amount = String.valueOf(ammount);
            
            SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
            // The id is the user id followed by the year and month, so saving again in the same
            // month targets the same id.
            mBudget.id = GlobalObject.user.userId
                + format.format(Calendar.getInstance().getTime());
            mBudget.name = "月度预算";
            mBudget.account = GlobalObject.user.userId;
            
            mBudget.type = 1;
            mBudget.planState = 1;
            mBudget.order = 1;
            // The range runs from midnight on the 1st to one second before the next month begins,
            // which is 23:59:59 on the last day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date beginTime = calendar.getTime();
            mBudget.startDate = beginTime;
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.SECOND, -1);
            Date endTime = calendar.getTime();
            mBudget.endDate = endTime;
            if (mBudgetDataBaseHelper.updateOrAddMonthBudget(mBudget)) {
                ActivityUtil.next(mContext, MainActivity.class, R.anim.fade_in,
                    R.anim.fade_out, true);
                // The notification receives the amount in cents as a double.
                GlobalObject.initNotification(this, 0, 0, Double.parseDouble(mBudget.amount));
            }
            else {
                showToastMsg("设置失败");
            }
        }
    }
    
    /**
     * 设置输入金额监听
     */
    private void setAmountEditTextListener() {
        
        // On API 10 and below, TYPE_NULL keeps the system keyboard from opening. On newer versions
        // the window keeps soft input hidden, and setShowSoftInputOnFocus(false) is invoked by
        // reflection; any failure there is only printed.
        if (Build.VERSION.SDK_INT <= 10) {
            mAmountEditText.setInputType(InputType.TYPE_NULL);
        }
        else {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus;
                setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(mAmountEditText, false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        mAmountEditText.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the custom popup at the bottom of the screen. Returning false lets the
                // EditText still handle the touch, so focus and cursor placement still happen.
                mKeyPopupWindow.showAtLocation(getWindow().getDecorView(),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return false;
            }
        });
        
        mAmountEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit reformats the field and then refreshes the daily figure from the new
                // text.
                Utils.formatInput(mAmountEditText);
                setDayExpend();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        mAmountEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Puts the cursor after the last character so keypad input appends.
                    mAmountEditText.setSelection(mAmountEditText.getText().length());
                }
            }
        });
    }
    
    /**
     * Empty or unparseable text shows 0.00. Otherwise the yuan value is converted to cents, and
     * the per-day cents from countDayExpend are formatted by Utils.formatMoney.
     */
    private void setDayExpend() {
        String input = mAmountEditText.getText().toString();
        double ammount;
        if (TextUtils.isEmpty(input)) {
            mDayExpendTextView.setText("折合日均可用：￥0.00");
        }
        else {
            try {
                ammount = Double.parseDouble(input);
                ammount *= 100;
            }
            catch (Exception e) {
                e.printStackTrace();
                mDayExpendTextView.setText("折合日均可用：￥0.00");
                return;
            }
            
            int[] cal = countDayExpend((int)Math.round(ammount));
            mDayExpendTextView.setText("折合日均可用：￥" + Utils.formatMoney(cal[1]));
        }
    }
    
    /**
     * 显示键盘
     */
    private void showKeyBoard() {
        // Builds a popup bound to the amount field only when none exists or the current one is
        // hidden. It does not display the popup, which happens in the touch listener. The click
        // callback does nothing.
        if (mKeyPopupWindow == null || !mKeyPopupWindow.isShowing()) {
            mKeyPopupWindow = new KeyboardPopupWindow(mContext, mAmountEditText, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus can arrive many times, so the flag limits popup construction to the first
        // time, when the window is attached.
        if (isInit) {
            isInit = false;
            showKeyBoard();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure:
                save();
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_month_budget_activity);
        mContext = this;
        initView();
        setAmountEditTextListener();
    }
    
    /* 监听Android系统的返回键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press (not an auto-repeat) exits the whole application through
        // MmApplication instead of returning to a previous screen, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            MmApplication.getInstance().exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
