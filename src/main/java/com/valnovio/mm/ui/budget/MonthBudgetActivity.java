/*
 * Edits the current month's budget for the signed-in user. initView loads the stored month budget,
 * or builds a fresh one covering the whole month if none exists, and prefills the field only for a
 * stored budget. The same custom-keyboard setup as the add screen replaces the system keyboard.
 * save writes the amount in cents back into that same Budget object, persists it, returns on
 * success and then starts a data upload. The click handler refreshes the global budget afterwards,
 * and the Umeng analytics session follows the activity's pause and resume.
 */
package com.valnovio.mm.ui.budget;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.BaseFragmentActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.KeyboardPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.Calendar;

public class MonthBudgetActivity extends BaseFragmentActivity implements OnClickListener {
    
    private EditText mAmountEditText;
    
    private KeyboardPopupWindow mKeyPopupWindow;
    
    /**
     * True when no stored budget was found for this month, which is why the field is left empty.
     */
    private boolean isAdd = false;
    
    private boolean isInit = true;
    
    /**
     * Loaded or created in initView and changed by save, so an existing budget keeps its id and
     * dates when it is rewritten.
     */
    private Budget mBudget;
    
    private BudgetDataBaseHelper mBudgetDataBaseHelper;
    
    private MonthBudgetActivity mContext;
    
    private void initView() {
        setHeader("设置预算", MonthBudgetActivity.this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        mAmountEditText = (EditText)findViewById(R.id.amount);
        mBudgetDataBaseHelper = new BudgetDataBaseHelper(this);
        // Looks up the budget covering the current moment for this user. Null means none has been
        // set yet.
        mBudget = mBudgetDataBaseHelper.getMonthBudget(Calendar.getInstance().getTime(),
            UserManager.getUserId());
        
        if (mBudget == null) {
            isAdd = true;
            // Same scheme as the add screen.
            mBudget = BudgetUtil.newMonthBudget();
        }
        if (!isAdd) {
            // The stored amount is formatted for display and its thousands separators are removed,
            // so the text parses as a plain number on save.
            String ammount = Utils.formatMoneyNoUnit(mBudget.amount).replace(",", "");
            mAmountEditText.setText(ammount);
            mAmountEditText.setSelection(mAmountEditText.getText().length());
        }
    }
    
    private void save() {
        String input = mAmountEditText.getText().toString();
        int ammount;
        try {
            // Converted to integer cents, rounded to the nearest cent. Empty text also throws here
            // and gets the format message, because there is no separate empty check.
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
        
        // syncState is set to 1 on every save, for both new and existing budgets.
        mBudget.syncState = 1;
        mBudget.amount = String.valueOf(ammount);
        if (mBudgetDataBaseHelper.updateOrAddMonthBudget(mBudget)) {
            // 3: budget changed, so the home and life screens refresh
            DataChangeManager.getInstance().sendDataChangedMessage(3);
            ActivityUtil.goBack(this);
        }
        else {
            showToastMsg("设置失败");
        }
        // The upload starts whether or not the write succeeded.
        DataSync.getInstance().startSendData(UserManager.getUserId());
    }
    
    /**
     * 设置输入金额监听
     */
    private void setAmountEditTextListener() {
        
        // Same keyboard suppression as the add screen: TYPE_NULL on API 10 and below, otherwise
        // hidden soft input plus a reflective setShowSoftInputOnFocus(false) whose failure is only
        // printed.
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
                // The popup may not exist yet if the touch comes before the first window-focus
                // callback, so it is built on demand before being shown.
                if (mKeyPopupWindow == null) {
                    showKeyBoard();
                }
                mKeyPopupWindow.showAtLocation(getWindow().getDecorView(),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return false;
            }
        });
        
        mAmountEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only reformats, since this screen has no daily-allowance label to refresh.
                Utils.formatInput(mAmountEditText);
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
                    mAmountEditText.setSelection(mAmountEditText.getText().length());
                }
            }
        });
    }
    
    /**
     * 显示键盘
     */
    private void showKeyBoard() {
        // Builds a popup only when none exists or the current one is hidden. Showing it is left to
        // the touch listener.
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
        // Limits popup construction to the first window focus.
        if (isInit) {
            isInit = false;
            showKeyBoard();
        }
    }
    
    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped, so one quick double tap cannot save twice.
        if (!UiUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.btn_save:
                    save();
                    // Runs after every save click, including clicks rejected by validation and
                    // those followed by goBack.
                    GlobalObject.showBudgetNotification(this);
                    break;
                case R.id.btn_left:
                    ActivityUtil.goBack(this);
                    break;
                
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.month_budget_activity);
        mContext = this;
        initView();
        setAmountEditTextListener();
    }
    
    /* 监听Android系统的返回键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press takes the same return path as the header's left button and is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ActivityUtil.goBack(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Keeps the Umeng analytics session aligned with this activity's pause and resume.
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
