/*
 * Shows a wish's savings as a one-row bar under a given container and lets the user store or take
 * out money from it. The constructor inflates the row, wires the two buttons and calls updateView.
 * updateView reads the stored amount, the budget and the summed bills for the wish, and animates
 * the pig marker and two progress strips from the last drawn position to the new one. Each button
 * opens a WishNumberKeyboardPopupWindow whose confirm callback changes the wish's stored amount,
 * saves the wish, logs the change and broadcasts a data change. Flag 1 gives a reduced,
 * non-animated row.
 */
package com.valnovio.mm.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.WishAmountRecordDatabaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.wish.WishInfoActivity;
import com.valnovio.mm.ui.wish.WishUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Not a View itself: it owns the inflated row and is the click listener for its two buttons.
 */
public class WishBudget implements View.OnClickListener {

    private View mView;
    private Wish mWish;
    private final TextView mInfoTextView;
    private final View mTakeOutView;
    private final View mStoreView;
    private final WishDataBaseHelper mWishDataBaseHelper;
    private final BillDataBaseHelper mBillDataBaseHelper;
    private final Context mContext;
    private final ImageView mPigImageView;
    private final View mStoreProgressView;
    private final View mUsedProgressView;
    /**
     * Last pixel offset and strip scales that updateView applied; each new animation starts from
     * these, so the first call animates from zero (the field defaults) and later calls continue
     * from the previous state.
     */
    private int mStoreX;
    private float mStoreScale;
    private float mSpendScale;
    /**
     * 1 hides the take-out button and the pig and makes animations instant; any other value,
     * including the 0 passed by the three-argument constructor, gives the full row.
     */
    private final int flag;

    public WishBudget(Context context, Wish wish, ViewGroup container) {
        this(context, wish, container, 0);
    }

    public WishBudget(Context context, Wish wish, ViewGroup container, int type) {
        mStoreX = 0;
        this.flag = type;
        mContext = context;
        mWish = wish;

        mWishDataBaseHelper = new WishDataBaseHelper(mContext);
        mBillDataBaseHelper = new BillDataBaseHelper(mContext);

        // Inflated without a parent, so it only gets a size from the explicit layout params passed
        // to addView below.
        mView = LayoutInflater.from(mContext).inflate(R.layout.wish_budget, null);

        View take_out_divider = mView.findViewById(R.id.take_out_divider);
        mTakeOutView = mView.findViewById(R.id.take_out);
        mStoreView = mView.findViewById(R.id.store);
        mTakeOutView.setOnClickListener(this);
        mStoreView.setOnClickListener(this);
        //flag==1 就是从心愿进入 默认不规划取钱
        if (flag == 1) {
            //心愿进入默认不规划取钱
            take_out_divider.setVisibility(View.GONE);
            mTakeOutView.setVisibility(View.GONE);
        }

        mInfoTextView = (TextView) mView.findViewById(R.id.info);
        mPigImageView = (ImageView) mView.findViewById(R.id.pig);

        mStoreProgressView = mView.findViewById(R.id.store_progress);
        mUsedProgressView = mView.findViewById(R.id.used_progress);

        // Width follows the container; height is fixed at 55dp.
        container.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp2px(mContext, 55)));

        updateView(mWish);
    }

    /**
     * Makes the given wish current, so later store or take-out clicks act on it, then redraws
     * text, visibility and strips.
     */
    public void updateView(Wish wish) {
        mWish = wish;
        if (mWish.getState() == Wish.STATE_NORMAL) {
            mView.setVisibility(View.VISIBLE);
            mPigImageView.setVisibility(View.VISIBLE);
            //心愿进入没有取钱按钮
            if (flag != 1) {
                mTakeOutView.setVisibility(View.VISIBLE);
            } else {
                mPigImageView.setVisibility(View.GONE);
            }
            mStoreView.setVisibility(View.VISIBLE);
            // Text reads stored amount over budget amount, both formatted without a unit.
            mInfoTextView.setText("￥" + Utils.formatMoneyNoUnit(mWish.getStorageAmount()) + "/￥" + Utils.formatMoneyNoUnit(mWish.getBudgetAmount()));
        } else {
            // Non-normal wishes hide the row, but the bar values below are still computed and
            // saved.
            mView.setVisibility(View.GONE);
            mPigImageView.setVisibility(View.GONE);
            mTakeOutView.setVisibility(View.GONE);
            mStoreView.setVisibility(View.GONE);
            mInfoTextView.setText("￥" + Utils.formatMoneyNoUnit(mWish.getBudgetAmount()));
        }


        // 计算存储金额
        int storex;
        // Total already spent against this wish, from the bill table for the current user; the
        // other arguments are passed as shown.
        double used = mBillDataBaseHelper.countWishBillAmountSum(UserManager.getUserId(), mWish.getId(), "2", null,
                null);
        double amount = mWish.getStorageAmount();

        float storeScale;
        float spendScale;

        int rightW = UiUtils.getScreenWidth();
        // Example: screen width 1080, budget 1000, stored 250, spent 500 gives storex 270, leftW
        // 540, storeScale 0.25, spendScale 0.5.
        if (mWish.getBudgetAmount() != 0) {
            int leftW = (int) (rightW * used / mWish.getBudgetAmount());
            storex = (int) (rightW * amount / mWish.getBudgetAmount());

            // Clamped so spending or storage above the budget fills the strip but never passes the
            // screen width.
            if (leftW > rightW) leftW = rightW;
            if (storex > rightW) storex = rightW;

            spendScale = (float) (leftW) / rightW;
            storeScale = (float) (storex) / rightW;
        } else {
            // With a zero budget the store strip is always full, and the spend strip is either
            // empty or full depending on whether anything was spent.
            storex = rightW;
            if (used == 0) {
                spendScale = 0;
            } else {
                spendScale = 1;
            }
            storeScale = 1;
        }
        TranslateAnimation pigAni = new TranslateAnimation(mStoreX, storex, 0, 0);
        // Only X is scaled and the pivot stays at the default origin, so the strips grow or shrink
        // from their left edge.
        ScaleAnimation storeAni = new ScaleAnimation(mStoreScale, storeScale, 1, 1);
        ScaleAnimation spendAni = new ScaleAnimation(mSpendScale, spendScale, 1, 1);

        int time = 2000;
        // Zero duration with fill-after makes the strips jump straight to their end state.
        if (flag == 1) {
            //flag==1 时不播放动画
            time = 0;
        }
        pigAni.setDuration(time);
        pigAni.setRepeatCount(0);
        pigAni.setFillAfter(true);

        storeAni.setDuration(time);
        storeAni.setRepeatCount(0);
        storeAni.setFillAfter(true);

        spendAni.setDuration(time);
        spendAni.setRepeatCount(0);
        spendAni.setFillAfter(true);

        mPigImageView.startAnimation(pigAni);
        mStoreProgressView.startAnimation(storeAni);
        mUsedProgressView.startAnimation(spendAni);

        // Saved only after the animations start, because they were built from the old values.
        mStoreScale = storeScale;
        mSpendScale = spendScale;
        mStoreX = storex;
    }


    @Override
    public void onClick(View v) {
        // Quick repeat taps are ignored so only one popup opens.
        if (!UiUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.store:
                    // 存钱
                    WishNumberKeyboardPopupWindow popupWindow = new WishNumberKeyboardPopupWindow(mContext, true,
                            WishUtil.getMaxStoreAmount(mWish), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mContext instanceof WishInfoActivity) {
                                MobclickAgent.onEvent(mContext, "mm68");
                            }
                            Object value = v.getTag();
                            if (value != null && !TextUtils.isEmpty((String) value)) {
                                // The tag is the typed decimal string; multiplying by 100 gives
                                // the stored scale, for example "12.5" becomes 1250.
                                double storageAmount = Double.parseDouble((String) value) * 100;
                                mWish.setStorageAmount(mWish.getStorageAmount() + storageAmount);
                                // The sync state is set before saving so the saved row carries it;
                                // the row on screen is not redrawn here.
                                mWish.setSyncState(1);
                                mWishDataBaseHelper.addOrUpdateWish(mWish);
                                // 存取金额变化

                                WishAmountRecordDatabaseHelper wishAmountRecordDatabaseHelper = new WishAmountRecordDatabaseHelper(mContext);
                                wishAmountRecordDatabaseHelper.addLog(UserManager.getUserId(), mWish.getId(), WishAmountRecord.TYPE_SAVE, storageAmount);

                                // Broadcasts change code 4 with the wish id after the save and the
                                // log entry.
                                DataChangeManager.getInstance().sendDataChangedMessage(4, mWish.getId());
                            }
                        }
                    });
                    // The context must be an Activity, since its decor view anchors the popup.
                    popupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;

                // The popup's upper limit is the current stored amount, so it already rejects
                // larger entries before this callback runs.
                case R.id.take_out:
                    // 取钱
                    WishNumberKeyboardPopupWindow takePopupWindow = new WishNumberKeyboardPopupWindow(mContext, false,
                            mWish.getStorageAmount(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mContext instanceof WishInfoActivity) {
                                MobclickAgent.onEvent(mContext, "mm69");
                            }

                            Object value = v.getTag();
                            if (value != null && !TextUtils.isEmpty((String) value)) {
                                double takeAmount = Double.parseDouble((String) value) * 100;
                                // Second balance check; the toast needs the context to be a
                                // BaseActivity.
                                double remaining = mWish.getStorageAmount() - takeAmount;
                                if (remaining < 0) {
                                    ((BaseActivity) mContext).showToastMsg("余额不足！");
                                } else {
                                    // Saving, logging and broadcasting follow the same order as
                                    // storing, with the take-out type.
                                    mWish.setStorageAmount(remaining);
                                    mWish.setSyncState(1);
                                    mWishDataBaseHelper.addOrUpdateWish(mWish);
                                    // 存取金额变化
                                    WishAmountRecordDatabaseHelper wishAmountRecordDatabaseHelper = new WishAmountRecordDatabaseHelper(mContext);
                                    wishAmountRecordDatabaseHelper.addLog(UserManager.getUserId(), mWish.getId(), WishAmountRecord.TYPE_TAKE, takeAmount);
                                    DataChangeManager.getInstance().sendDataChangedMessage(4, mWish.getId());
                                }
                            }
                        }
                    });
                    takePopupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
            }
        }
    }

}
