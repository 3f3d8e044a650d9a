/*
 * Lets the user set a total property and a monthly budget during the guide, shows how much is left
 * to give to wishes, and lets them store money into those wishes. All amounts are kept as doubles
 * in cents (分). Each seek bar maps its amount in yuan onto a piecewise 0–100 scale, and the "edit"
 * keyboards set an exact amount. After every change, countDivisible recomputes mDivisible, which
 * also caps how much a wish popup may store. The "next" button saves property and budget before
 * moving to MainActivity.
 */
package com.valnovio.mm.ui.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.db.WishAmountRecordDatabaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.listener.OnListViewClickListener;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.ui.budget.BudgetUtil;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.GuidePropertyWishAdapter;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.property.PropertyUtil;
import com.valnovio.mm.ui.wish.WishUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.NumberKeyboardPopupWindow;
import com.valnovio.mm.widget.WishNumberKeyboardPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

/**
 * 添加月度预算界面
 * 
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnListViewClickListener {
    /**
     * Defaults in cents, used in fillView when no saved row exists: 20,000 yuan of property and
     * 3,000 yuan of monthly budget.
     */
    private static final double INIT_PROPERTY = 2E06;
    private static final double INIT_BUDGET = 300000.0;

    /**
     * Ends of the seek-bar ranges in cents, returned by getAmountByProgress at progress 0 and past
     * 100: property 1,000 to 1,000,000 yuan, budget 100 to 50,000 yuan.
     */
    private static final double MAX_PROPERTY = 1E08;
    private static final double MIN_PROPERTY = 100000.0;
    private static final double MAX_BUDGET = 5E06;
    private static final double MIN_BUDGET = 10000.0;

    private ListView mListView;
    private BaseAdapter mWishAdapter;
    private ArrayList<Wish> mList = new ArrayList<Wish>();
    private TextView mPropertyTextView;
    private TextView mBudgetTextView;
    private TextView mDivisibleTextView;
    private SeekBar mPropertySeekBar;
    private SeekBar mBudgetSeekBar;

    private double mPropertyAmount;
    private double mBudgetAmount;
    /**
     * Cached result of the last countDivisible call; onListViewClick reads it as the ceiling for a
     * wish deposit.
     */
    private double mDivisible;
    private WishDataBaseHelper mWishDataBaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_month_budget_activity);
        mWishDataBaseHelper = new WishDataBaseHelper(this);

        // initView must run first because fillView writes into the header views it finds, and
        // countDivisible needs both amounts that fillView sets.
        initView();
        fillView();
        // 计算可分配给梦想的金额
        countDivisible();
    }

    private void initView() {
        this.findViewById(R.id.btn_left).setOnClickListener(this);

        this.findViewById(R.id.btn_right).setOnClickListener(this);
        // 梦想
        mListView = (ListView) this.findViewById(R.id.list_add_budget);

        WishDataBaseHelper wishDataBaseHelper = new WishDataBaseHelper(this);
        // Only wishes in STATE_NORMAL for the current user are listed; the adapter shares this
        // same list, so later edits to wish objects show after notifyDataSetChanged.
        mList.addAll(wishDataBaseHelper.getWishList(UserManager.getUserId(), String.valueOf(Wish.STATE_NORMAL), null, null));

        mWishAdapter = new GuidePropertyWishAdapter(this, mList, this);

        // The seek bars, amount labels and edit buttons live in this header, so they are looked up
        // on the header view and not on the activity layout.
        View mHeader = this.getLayoutInflater().inflate(R.layout.add_month_budget_header, null);
        mListView.addHeaderView(mHeader);
        mListView.setAdapter(mWishAdapter);

        mPropertyTextView = (TextView) mHeader.findViewById(R.id.property);
        mBudgetTextView = (TextView) mHeader.findViewById(R.id.budget);
        mDivisibleTextView = (TextView) mHeader.findViewById(R.id.divisible);

        mPropertySeekBar = (SeekBar) mHeader.findViewById(R.id.propertySeekBar);
        mBudgetSeekBar = (SeekBar) mHeader.findViewById(R.id.budgetSeekBar);

        mHeader.findViewById(R.id.property_edit).setOnClickListener(this);
        mHeader.findViewById(R.id.budget_edit).setOnClickListener(this);

        // Both bars use 0–100, which is the scale getProgressByAmount and getAmountByProgress are
        // built around.
        mPropertySeekBar.setMax(100);
        mBudgetSeekBar.setMax(100);
    }

    /**
     * 填充视图
     */
    private void fillView() {
        Property property = new PropertyDataBaseHelper(this).getProperty(UserManager.getUserId());
        Budget budget = new BudgetDataBaseHelper(this).getMonthBudget(new Date(), UserManager.getUserId());
        // 初始化资产和月度预算
        mPropertyAmount = property == null ? INIT_PROPERTY : PropertyUtil.getProperty(this, UserManager.getUserId());
        mBudgetAmount = budget == null ? INIT_BUDGET : Double.parseDouble(budget.amount);

        // The listener is detached while the position is set, because onProgressChanged would
        // otherwise overwrite the loaded amount with the coarser value that the bar position
        // stands for.
        mPropertySeekBar.setOnSeekBarChangeListener(null);
        mPropertySeekBar.setProgress(getProgressByAmount(mPropertyAmount, true));
        mPropertySeekBar.setOnSeekBarChangeListener(this);
        mPropertyTextView.setText(Utils.formatMoneyNoUnit(mPropertyAmount));

        mBudgetSeekBar.setOnSeekBarChangeListener(null);
        mBudgetSeekBar.setProgress(getProgressByAmount(mBudgetAmount, false));
        mBudgetSeekBar.setOnSeekBarChangeListener(this);
        mBudgetTextView.setText(Utils.formatMoneyNoUnit(mBudgetAmount));
    }

    private void countDivisible() {
        mDivisible = PropertyUtil.getGuideDivisibleProperty(this, UserManager.getUserId(), mPropertyAmount, mBudgetAmount);
        mDivisibleTextView.setText("可分配给梦想：" + Utils.formatMoneyNoUnit(mDivisible) + "元");
    }

    @Override
    public boolean onListViewClick(int index) {
        // The wish is looked up directly by index in mList, and that wish object is changed in
        // place below.
        final Wish wish = mList.get(index);
        // 此处index指的是position，即ListView中的item位置，点击加号对梦想存钱
        WishNumberKeyboardPopupWindow popupWindow = new WishNumberKeyboardPopupWindow(this,
                true, WishUtil.getMaxStoreAmount(wish, mDivisible), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object value = view.getTag();
                if (value != null && !TextUtils.isEmpty((String) value)) {
                    // The keyboard gives yuan as text; multiplying by 100 turns it into cents,
                    // e.g. "12.5" becomes 1250.
                    double amount = Double.parseDouble((String) value) * 100;
                    wish.setStorageAmount(wish
                            .getStorageAmount() + amount);
                    // The wish is marked with sync state 1 and saved, a save record is logged, a
                    // change message is sent, and the sync service is started, in that order.
                    wish.setSyncState(1);
                    mWishDataBaseHelper.addOrUpdateWish(wish);
                    new WishAmountRecordDatabaseHelper(AddBudgetActivity.this)
                            .addLog(UserManager.getUserId(), wish.getId(),
                                    WishAmountRecord.TYPE_SAVE, amount);
                    // 发送同步消息
                    DataChangeManager.getInstance().sendDataChangedMessage(4, wish.getId());

                    // 开启同步服务
                    DataSync.getInstance().startSendData(
                            UserManager.getUserId());
                    mWishAdapter.notifyDataSetChanged();
                    // 计算可用梦想
                    countDivisible();
                }
            }
        });

        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, 0);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes to GuideActivity when this screen was opened with isFromGuideActivity,
        // otherwise back to the guide's wish list.
        if (getIntent().getBooleanExtra("isFromGuideActivity", false)) {
            ActivityUtil.next(this, GuideActivity.class, true);
        } else {
            ActivityUtil.next(this, WishListActivity.class, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too fast one after another are ignored for every button handled here.
        if (!UiUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.btn_left:
                    onBackPressed();
                    break;
                case R.id.btn_right:
                    MobclickAgent.onEvent(this, "mm60");
                    // Property is saved before budget. A zero budget is refused by saveBudget, so
                    // the screen stays until a budget is saved.
                    saveProperty();
                    saveBudget();
                    if (mBudgetAmount != 0) {
                        ActivityUtil.next(this, MainActivity.class, true);
                    }
                    break;
                case R.id.property_edit:
                    NumberKeyboardPopupWindow popupWindow = new NumberKeyboardPopupWindow(
                            this, new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Object value = view.getTag();
                                    if (value != null && !TextUtils.isEmpty((String) value)) {
                                        // 将浮点数转成整数的百分之一
                                        mPropertyAmount = (Double.parseDouble((String) value) * 100);

                                        // Same detach as in fillView: without it, setProgress
                                        // would call onProgressChanged and replace the typed
                                        // amount with the bar's rounded amount, e.g. 12,345 yuan
                                        // would give progress 12 and become 12,000 yuan.
                                        mPropertySeekBar.setOnSeekBarChangeListener(null);
                                        mPropertySeekBar.setProgress(getProgressByAmount(mPropertyAmount, true));
                                        mPropertySeekBar.setOnSeekBarChangeListener(AddBudgetActivity.this);
                                        mPropertyTextView.setText(Utils.formatMoneyNoUnit(mPropertyAmount));
                                        countDivisible();
                                    }
                                }
                            });
                    popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.budget_edit:
                    NumberKeyboardPopupWindow budgetPopupWindow = new NumberKeyboardPopupWindow(
                            this, false, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This event is logged before the empty check, so it fires even when
                            // the keyboard returns no amount.
                            MobclickAgent.onEvent(AddBudgetActivity.this, "mm59");
                            Object value = view.getTag();
                            if (value != null && !TextUtils.isEmpty((String) value)) {
                                // 将浮点数转成整数的百分之一
                                mBudgetAmount = (Double.parseDouble((String) value) * 100);

                                mBudgetSeekBar.setOnSeekBarChangeListener(null);
                                mBudgetSeekBar.setProgress(getProgressByAmount(mBudgetAmount, false));
                                mBudgetSeekBar.setOnSeekBarChangeListener(AddBudgetActivity.this);
                                mBudgetTextView.setText(Utils.formatMoneyNoUnit(mBudgetAmount));
                                countDivisible();
                            }
                        }
                    });
                    budgetPopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 保存月度资产信息
     */
    private void saveProperty() {
        PropertyDataBaseHelper propertyDataBaseHelper = new PropertyDataBaseHelper(this);

        Property property = propertyDataBaseHelper.getProperty(UserManager.getUserId());
        // An existing row keeps its id so updateOrAdd updates it; only a first save gets a new
        // UUID.
        if (property == null) {
            property = new Property();
            property.id = Utils.getUUID();
        }
        property.date = new Date();
        property.account = UserManager.getUserId();
        property.amount = mPropertyAmount;
        property.syncState = 1;
        property.dataState = 0;
        propertyDataBaseHelper.updateOrAdd(property);

    }

    /**
     * 保存月度预算信息
     */
    private void saveBudget() {
        // The seek bar never gives less than MIN_BUDGET, so only a keyboard entry of 0 can reach
        // this branch.
        if (mBudgetAmount == 0) {
            showToastMsg("月度预算不能为0");
        } else {
            // Saving again in the same month reuses the month's id.
            Budget mBudget = BudgetUtil.newMonthBudget();
            mBudget.amount = String.valueOf(mBudgetAmount);
            BudgetDataBaseHelper mBudgetDataBaseHelper = new BudgetDataBaseHelper(this);
            mBudgetDataBaseHelper.updateOrAddMonthBudget(mBudget);
            // The amount is parsed back from the string stored on the budget, so it is the same
            // cents value that was saved.
            GlobalObject.initNotification(this, 0,0,Double.parseDouble(mBudget.amount));

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Any bar other than the property bar is treated as the budget bar.
        if (seekBar.getId() == R.id.propertySeekBar) {
            mPropertyAmount = getAmountByProgress(progress, true);
            mPropertyTextView.setText(Utils.formatMoneyNoUnit(mPropertyAmount));
        } else {
            mBudgetAmount = getAmountByProgress(progress, false);
            mBudgetTextView.setText(Utils.formatMoneyNoUnit(mBudgetAmount));
        }
        // Runs on every progress change, including ones not made by the user, which is why the
        // listener is detached whenever code sets the progress.
        countDivisible();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Turns cents into a bar position on a piecewise scale whose steps widen as the amount grows.
     * Property: 1,000 yuan per step up to 50,000 (progress 50), then 5,000, 10,000, 20,000 and
     * 30,000 per step up to 1,000,000 (progress 100). Budget: 100 yuan per step up to 5,000
     * (progress 50), then 500 up to 20,000 (80), 1,000 up to 30,000 (90), and 2,000 up to 50,000
     * (100).
     */
    private int getProgressByAmount(double amount, boolean isProperty) {
        double progress;
        // amount是单位为分的数据，此处得到元
        amount = amount / 100;
        if (isProperty) {
            // Below the first step the bar sits at 0, and above the last band it sits at 100.
            if (amount < 1000) {
                progress = 0;
            } else if (amount <= 50000) {
                progress = amount / 1000;
            } else if (amount <= 100000) {
                progress = 50 + (amount - 50000) / 5000;
            } else if (amount <= 200000) {
                progress = 60 + (amount - 100000) / 10000;
            } else if (amount <= 400000) {
                progress = 70 + (amount - 200000) / 20000;
            } else if (amount <= 1000000) {
                progress = 80 + (amount - 400000) / 30000;
            } else {
                progress = 100;
            }
        } else {
            if (amount < 100) {
                progress = 0;
            } else if (amount <= 5000) {
                progress = amount / 100;
            } else if (amount <= 20000) {
                progress = 50 + (amount - 5000) / 500;
            } else if (amount <= 30000) {
                progress = 80 + (amount - 20000) / 1000;
            } else if (amount <= 50000) {
                progress = 90 + (amount - 30000) / 2000;
            } else {
                progress = 100;
            }
        }
        // The cast drops the fraction, e.g. a property of 123,456 yuan gives 60 + 23,456 / 10,000
        // = 62.35, so the bar shows 62.
        return (int) progress;
    }

    /**
     * Inverse of getProgressByAmount, returning cents at each band's step boundary. For example,
     * property progress 62 gives 10,000,000 + 2 × 1,000,000 = 12,000,000 cents, which is 120,000
     * yuan.
     */
    private double getAmountByProgress(int progress, boolean isProperty) {
        double amount;
        if (isProperty) {
            // Progress 0 gives the minimum amount, not zero, so dragging to the far left never
            // gives an empty amount.
            if (progress == 0) {
                amount = MIN_PROPERTY;
            } else if (progress <= 50) {
                amount = progress * 1000 * 100;
            } else if (progress <= 60) {
                amount = 5000000 + (progress - 50) * 5000 * 100;
            } else if (progress <= 70) {
                amount = 10000000 + (progress - 60) * 10000 * 100;
            } else if (progress <= 80) {
                amount = 20000000 + (progress - 70) * 20000 * 100;
            } else if (progress <= 100) {
                // At progress 100 this gives 40,000,000 + 20 × 3,000,000 = 100,000,000 cents,
                // which equals MAX_PROPERTY.
                amount = 40000000 + (progress - 80) * 30000 * 100;
            } else {
                amount = MAX_PROPERTY;
            }
        } else {
            if (progress == 0) {
                amount = MIN_BUDGET;
            } else if (progress <= 50) {
                amount = progress * 100 * 100;
            } else if (progress <= 80) {
                amount = 500000 + (progress - 50) * 500 * 100;
            } else if (progress <= 90) {
                amount = 2000000 + (progress - 80) * 1000 * 100;
            } else if (progress <= 100) {
                // At progress 100 this gives 3,000,000 + 10 × 200,000 = 5,000,000 cents, which
                // equals MAX_BUDGET.
                amount = 3000000 + (progress - 90) * 2000 * 100;
            } else {
                amount = MAX_BUDGET;
            }
        }

        return amount;
    }
}
