/*
 * Shows a month's budget as a progress bar with a 0–1000 scale, with spent and remaining amounts
 * and a marker for the selected day. createView inflates one of two layouts chosen by the flag and
 * caches its views, so it must run before updateView. updateView loads the budget for a date, sums
 * expense bills over the budget span and fills the texts through countProgress. It then positions
 * the day marker and either sets the progress directly or animates it from its current value.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BudgetProgressBarWidget {
    /**
     * Length in ms of the progress animation, which also waits half of this before it starts.
     */
    private static final int MAX_DURATION = 1000;
    /**
     * Progress bar scale, where a fully used budget maps to 1000.
     */
    private static final int MAX = 1000;
    private ProgressBar progressBar;
    private TextView nameTextView;
    private TextView nameShortTextView;
    private TextView amountTextView;
    private TextView amountShortTextView;
    private TextView monthTextView;
    private TextView dateTextView;
    private Context mContext;
    private View mView;
    private FrameLayout.LayoutParams dayLayoutParams;
    private Date mDate;
    private int screenWidth;
    private boolean hasBudget;
    private ExpandAnimation animation;
    /**
     * 0 selects budget_progress_bar, and any other value selects budget_progress_bar1.
     */
    private final int mFlag;

    public BudgetProgressBarWidget(Context context) {
        this(context, 0);
    }

    public BudgetProgressBarWidget(Context context, int flag){
        mContext = context;
        mFlag = flag;
    }

    public View createView() {
        return createView(UiUtils.getScreenWidth());
    }

    /**
     * width is the length the day marker is spread across; the no-argument overload passes the
     * screen width.
     */
    public View createView(int width) {
        if(mFlag == 0){
            mView = LayoutInflater.from(mContext).inflate(R.layout.budget_progress_bar, null);
        }else{
            mView = LayoutInflater.from(mContext).inflate(R.layout.budget_progress_bar1, null);
        }
        dayLayoutParams = (FrameLayout.LayoutParams) mView.findViewById(R.id.day).getLayoutParams();
        progressBar = (ProgressBar) mView.findViewById(R.id.progress);
        progressBar.setMax(MAX);
        progressBar.setProgress(0);
        nameTextView = (TextView) mView.findViewById(R.id.name);
        nameShortTextView = (TextView) mView.findViewById(R.id.name_short);
        amountTextView = (TextView) mView.findViewById(R.id.amount);
        monthTextView = (TextView) mView.findViewById(R.id.month);
        dateTextView = (TextView) mView.findViewById(R.id.date);
        amountShortTextView = (TextView) mView.findViewById(R.id.amount_short);

        screenWidth = width;
        return mView;
    }

    public void updateView(Date date, boolean isAnimation) {
        int progress;
        mDate = date;
        Budget currentBudget = new BudgetDataBaseHelper(mContext).getMonthBudget(mDate, UserManager.getUserId());
        hasBudget = currentBudget != null;
        if (hasBudget) {
            double totalCount = 0.0;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            BillDataBaseHelper billDataBaseHelper = new BillDataBaseHelper(mContext);
            // The query starts at midnight on the first day of the budget start's month, not at
            // the start date itself, and ends at the budget end date. Both bounds use the
            // yyyyMMddHHmmss form.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentBudget.startDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            ArrayList<Bill> billLists = billDataBaseHelper.getBillList(UserManager.getUserId(), sdf.format(calendar.getTime()), sdf.format(currentBudget.endDate));
            for (int i = 0; i < billLists.size(); i++) {
                Bill bill = billLists.get(i);
                // Only bills of type "2" count as spending, and their amounts are parsed as
                // decimal strings.
                if (bill.getType().equals("2")) {
                    totalCount += Double.parseDouble(bill.getAmount());
                }
            }
            progress = countProgress(totalCount, Double.parseDouble(currentBudget.amount));
        } else {
            nameTextView.setText("");
            nameShortTextView.setText("");
            amountTextView.setText("未设置");
            amountShortTextView.setText("");
            // With no budget the bar is shown full.
            progress = MAX;
        }

        GlobalObject.showBudgetNotification(mContext);
        countDayLocation();
        if(isAnimation){
            // Animation starts only when the target differs from the current value. It is attached
            // to amountShortTextView but drives progressBar, starting 500 ms late.
            if(progressBar.getProgress()!=progress){
                animation = new ExpandAnimation(progress, MAX_DURATION);
                animation.setStartOffset(MAX_DURATION / 2);
                amountShortTextView.startAnimation(animation);
            }
        }else{
            progressBar.setProgress(progress);
        }
    }

    /**
     * Fills the used and remaining labels and returns the bar fill. For example, a budget of 2000
     * with 500 spent leaves 1500 in white and gives 1000*500/2000 = 250. With 2300 spent it shows
     * 300 overspent in red and gives 1000. A zero budget with nothing spent gives 0/0, which casts
     * to 0.
     */
    private int countProgress(double totalCount, double budgetCount) {
        int progress;
        double remain = budgetCount - totalCount;
        String[] totalCountText = Utils.formatMoneyShort(totalCount + "");
        nameTextView.setText("已用 ￥" + totalCountText[0]);
        nameShortTextView.setText(totalCountText[1]);

        if (remain < 0) {
            String[] remainText = Utils.formatMoneyShort(-remain + "");
            amountTextView.setText("已超支 ￥" + remainText[0]);
            amountShortTextView.setText(remainText[1]);
            amountTextView.setTextColor(mContext.getResources().getColor(R.color.text_red));
            amountShortTextView.setTextColor(mContext.getResources().getColor(R.color.text_red));
            progress = MAX;
        } else {
            String[] remainText = Utils.formatMoneyShort(remain + "");
            amountTextView.setText("剩余 ￥" + remainText[0]);
            amountShortTextView.setText(remainText[1]);
            amountTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            amountShortTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            progress = (int) (MAX * totalCount / budgetCount);
        }
        return progress;
    }

    private void countDayLocation() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        int monthInt = calendar.get(Calendar.MONTH) + 1;
        int dateInt = calendar.get(Calendar.DATE);
        // The last day of the month is found by going to the 1st, adding a month and stepping back
        // one day, so for February this gives 28 or 29.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int maxDateInt = calendar.get(Calendar.DATE);

        // The multiplication comes before the integer division. For example, day 16 of a 30-day
        // month at width 1080 gives 15*1080/30 = 540, which is then shifted left by 20dp, so day 1
        // sits 20dp left of the edge.
        int pixCount = (dateInt - 1) * screenWidth / maxDateInt;
        dayLayoutParams.leftMargin = (pixCount) - UiUtils.dp2px(mContext, 20);
        monthTextView.setText(monthInt + "月");
        dateTextView.setText(dateInt + "");
        // The cached params object has been changed in place, and setting it again makes the view
        // lay itself out with the new margin.
        mView.findViewById(R.id.day).setLayoutParams(
                dayLayoutParams);
    }

    /**
     * Moves the bar linearly from its progress at construction time to a target clamped to MAX.
     */
    public class ExpandAnimation extends Animation {
        private int mTargetProgress;
        private int mStartProgress;

        public ExpandAnimation(int to, int duration) {
            mTargetProgress = to > MAX ? MAX : to;
            mStartProgress = progressBar.getProgress();
            setDuration(Math.abs(duration));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Halfway from 250 to 600, this gives 250 + 350*0.5 = 425.
            int newProgress = (int) (mStartProgress + (mTargetProgress - mStartProgress) * interpolatedTime);
            progressBar.setProgress(Math.abs(newProgress));
        }
    }

}
