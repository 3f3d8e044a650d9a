/*
 * Shows one top-level bill category over a date range: a pie chart of how its spending splits
 * across its second-level categories, and an expandable list with one group for each second-level
 * category that has bills, each group holding its bills. onCreate reads the category, range and
 * type from the intent extras and works out a previous range for comparison. It then builds the
 * header and adapter, and calls paintChartPie and then initCategoryDate; onDataChanged repeats
 * both. The group rows live in mList, which the adapter reads directly, so initCategoryDate
 * refills it in place and then notifies the adapter. Tapping a bill opens its details.
 */
package com.valnovio.mm.ui.life;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.CategoryExpandableListAdapter;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.bill.ChartBuilder;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;

public class ReviewCategoryActivity extends BaseActivity implements Comparator<HashMap<String, Object>>, DataChangeListener {
    /**
     * Intent extra keys read in onCreate; the category and both dates must be present, as they are
     * cast and used with no null check.
     */
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_START_DATE = "start_date";
    public static final String PARAM_END_DATE = "end_date";

    /**
     * Chooses the comparison range: 0 compares with the range seven days earlier, and any other
     * value with the month before the start date; it is also passed to the adapter and defaults to
     * 0.
     */
    public static final String PARAM_TYPE = "type";

    private BillDataBaseHelper mBillDataBaseHelper;
    /**
     * Group rows shared with the adapter; initCategoryDate gives each map name, amount, compare,
     * bills and list keys.
     */
    private ArrayList<HashMap<String, Object>> mList = new ArrayList<>();
    private CategoryExpandableListAdapter mAdapter;
    private BillCategoryBaseHelper mBillCategoryBaseHelper;
    /**
     * Second-level children of mCategory, reloaded in onDataChanged before the list is rebuilt.
     */
    private ArrayList<BillCategory> mTwoCategoryList;

    private BillCategory mCategory;

    /**
     * Only the bill list queries take these strings; the sum and count queries take Date objects
     * directly.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private Date mStartDate, mEndDate;
    /**
     * Bounds of the previous range that each group's compare value is measured against.
     */
    private Calendar mLastStartDate;
    private Calendar mLastEndDate;

    /**
     * Percent format with exactly two decimals, used for the pie labels.
     */
    private NumberFormat mPercentFormat;

    private ExpandableListView expandableListView;
    private View mHeaderView;
    /**
     * Size and margins for the pie chart view, set once in onCreate.
     */
    private LinearLayout.LayoutParams mLayoutParams;

    private int mType;

    private ViewGroup mPieView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_category_activity);

        Bundle bd = getIntent().getExtras();

        mCategory = (BillCategory) bd.getSerializable(PARAM_CATEGORY);
        mStartDate = (Date) bd.getSerializable(PARAM_START_DATE);
        mEndDate = (Date) bd.getSerializable(PARAM_END_DATE);
        mType = bd.getInt(PARAM_TYPE, 0);

        setHeader(mCategory.getName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPercentFormat = NumberFormat.getPercentInstance();
        mPercentFormat.setMaximumFractionDigits(2);
        mPercentFormat.setMinimumFractionDigits(2);

        mBillDataBaseHelper = new BillDataBaseHelper(this);
        mBillCategoryBaseHelper = new BillCategoryBaseHelper(this);

        mLastStartDate = Calendar.getInstance();
        mLastEndDate = Calendar.getInstance();
        // Type 0 moves the whole range back seven days, so a week is compared with the week before
        // it.
        if (mType == 0) {
            mLastStartDate.setTime(mStartDate);
            mLastStartDate.add(Calendar.DAY_OF_MONTH, -7);
            mLastEndDate.setTime(mEndDate);
            mLastEndDate.add(Calendar.DAY_OF_MONTH, -7);
        } else {
            // Otherwise the previous range runs from one month before the start to one millisecond
            // before the start, so it never overlaps the current range; a start on the first of a
            // month gives the whole previous month.
            mLastStartDate.setTime(mStartDate);
            mLastStartDate.add(Calendar.MONTH, -1);
            mLastEndDate.setTime(mStartDate);
            mLastEndDate.add(Calendar.MILLISECOND, -1);
        }

        mTwoCategoryList = mBillCategoryBaseHelper.getTwoLevelAllList(UserManager.getUserId(),
                mCategory.getType(), mCategory.getId());

        expandableListView = (ExpandableListView) findViewById(R.id.elv_category);
        mHeaderView = getLayoutInflater().inflate(R.layout.review_category_list_header, null);
        mPieView = (ViewGroup) mHeaderView.findViewById(R.id.ll_chart_pie);

        // The chart is 1.6 times as wide as it is tall; a screen 1080 pixels wide gives a height
        // of 675.
        int screenWidth = UiUtils.getScreenWidth();
        int height = (int) (screenWidth / 1.6);

        mLayoutParams = new LinearLayout.LayoutParams(screenWidth, height);
        mLayoutParams.topMargin = UiUtils.dp2px(this, 10);
        mLayoutParams.bottomMargin = mLayoutParams.topMargin;

        // The header holding the pie is added before the adapter is set and scrolls with the list.
        expandableListView.addHeaderView(mHeaderView);

        mAdapter = new CategoryExpandableListAdapter(this, mList, mType);
        expandableListView.setAdapter(mAdapter);

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions index straight into mList and its list entry, because
                // the adapter was built over this same mList; returning false leaves the click
                // unconsumed.
                ArrayList<Bill> data = (ArrayList<Bill>) mList.get(groupPosition).get("list");
                Bundle bd = new Bundle();
                bd.putSerializable("bill", data.get(childPosition));
                ActivityUtil.next(ReviewCategoryActivity.this, BillInfoActivity.class, bd, -1);
                return false;
            }
        });

        // Chart first, then list; both read the fields set above, so they must come after them.
        paintChartPie();

        initCategoryDate();

        DataChangeManager.getInstance().registerDataChangeListener(this);
    }

    /**
     * Sums spending for each second-level category over the current range and drops any sum that
     * is not above zero. It sorts the rest largest first and draws them as slices labelled with
     * name and share of the total. Old chart views are removed first, so repeated calls replace
     * the chart; with nothing to show, a placeholder layout is inflated instead.
     */
    private void paintChartPie() {
        ArrayList<HashMap<String, Object>> res = new ArrayList<>();
        BillDataBaseHelper billDataBaseHelper = new BillDataBaseHelper(this);
        BillCategoryBaseHelper categoryBaseHelper = new BillCategoryBaseHelper(this);

        ArrayList<BillCategory> twoLevels = categoryBaseHelper.getTwoLevelAllList(UserManager.getUserId(), mCategory.getType(), mCategory.getId());
        for (int j = 0; j < twoLevels.size(); j++) {
            BillCategory twoLevel = twoLevels.get(j);
            double sum = billDataBaseHelper.countLifeBillAmountSumByTwoLevelCategory(UserManager.getUserId(), twoLevel.getId(), mStartDate, mEndDate);
            if (sum > 0) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", twoLevel.getName());
                map.put("sum", sum);
                res.add(map);
            }
        }
        // Largest sum first, so slice order and colors follow the amount.
        Collections.sort(res, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                double lsum = (double) lhs.get("sum");
                double rsum = (double) rhs.get("sum");

                return lsum > rsum ? -1 : (lsum < rsum ? 1 : 0);
            }
        });

        // Only sums above zero were kept, so the total is positive whenever res has items and the
        // division below never divides by zero.
        double totleExpenses = 0;
        for (int i = 0; i < res.size(); i++) {
            HashMap<String, Object> item = res.get(i);
            totleExpenses += (double) item.get("sum");
        }

        CategorySeries mSeriesExpenses = new CategorySeries("");
        mSeriesExpenses.clear();

        for (int i = 0; i < res.size(); i++) {
            HashMap<String, Object> item = res.get(i);
            Double sum = (Double) item.get("sum");
            // The share is rounded half up to four places: sums of 30 and 10 give 0.75 and 0.25,
            // which the percent format labels as 75.00% and 25.00%.
            BigDecimal bd = new BigDecimal(sum / totleExpenses);
            double share = bd.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
            mSeriesExpenses.add(item.get("name").toString() + ":" + mPercentFormat.format(share), share);
        }

        mPieView.removeAllViews();
        if (mSeriesExpenses.getItemCount() > 0) {
            int[] colors = new int[mSeriesExpenses.getItemCount()];
            for (int i = 0; i < mSeriesExpenses.getItemCount(); i++) {
                // Colors start over once there are more slices than entries in
                // ReviewWeekView.COLORS.
                int index = i % ReviewWeekView.COLORS.length;
                colors[i] = ReviewWeekView.COLORS[index];
            }
            GraphicalView chartViewExpenses = ChartFactory.getPieChartView(this, mSeriesExpenses,
                    ChartBuilder.buildCategoryRenderer(colors));
            mPieView.addView(chartViewExpenses, mLayoutParams);
        } else {
            mPieView.addView(getLayoutInflater().inflate(R.layout.review_default_pie_view, null));
        }
    }

    /**
     * Rebuilds the group rows from every bill of the top-level category in the range. It keeps the
     * second-level categories that at least one of those bills points to. For each it builds a row
     * with its bills, its sum, its bill count and the difference from the previous range, then
     * sorts the rows by amount, largest first.
     */
    private void initCategoryDate() {

        ArrayList<Bill> billList = mBillDataBaseHelper.getLifeBillByOneCategory(UserManager.getUserId(),
                mCategory.getId(), mSimpleDateFormat.format(mStartDate), mSimpleDateFormat.format(mEndDate));

        ArrayList<BillCategory> twoLevellist = new ArrayList<>();

        // The outer loop over categories keeps mTwoCategoryList order, and the break adds each
        // category at most once however many bills match.
        for (int i = 0; i < mTwoCategoryList.size(); i++) {
            for (int j = 0; j < billList.size(); j++) {
                Bill bill = billList.get(j);
                if (bill.getCategory().equals(mTwoCategoryList.get(i).getId())) {
                    twoLevellist.add(mTwoCategoryList.get(i));
                    break;
                }
            }
        }

        // Cleared in place rather than replaced, because the adapter holds this same list.
        mList.clear();
        for (int i = 0; i < twoLevellist.size(); i++) {
            BillCategory category = twoLevellist.get(i);
            HashMap<String, Object> map = new HashMap<>();
            map.put("name", category.getName());
            ArrayList<Bill> childList = mBillDataBaseHelper.getLifeBillListByCategory(
                    UserManager.getUserId(), category.getId(), mSimpleDateFormat.format(mStartDate), mSimpleDateFormat.format(mEndDate));
            double thisSum = mBillDataBaseHelper.countLifeBillAmountSumByTwoLevelCategory(UserManager.getUserId(), category.getId(), mStartDate, mEndDate);
            double lastSum = mBillDataBaseHelper.countLifeBillAmountSumByTwoLevelCategory(UserManager.getUserId(), category.getId(), mLastStartDate.getTime(), mLastEndDate.getTime());
            map.put("amount", thisSum);
            // Positive when spending grew against the previous range: 120 now and 80 before gives
            // 40.
            map.put("compare", thisSum - lastSum);
            map.put("bills", (int) mBillDataBaseHelper.countLifeBillSumByTwoLevelCategory(
                    UserManager.getUserId(), category.getId(), mStartDate, mEndDate));
            map.put("list", childList);
            mList.add(map);
        }

        // Uses this activity's compare, so rows are ordered by amount, largest first.
        Collections.sort(mList, this);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Orders rows by amount, larger first, and returns 0 for equal amounts; every row must hold a
     * double under amount.
     */
    @Override
    public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
        double lsum = (double) lhs.get("amount");
        double rsum = (double) rhs.get("amount");

        return lsum > rsum ? -1 : (lsum < rsum ? 1 : 0);
    }

    @Override
    public void onDestroy() {
        // Unregistered here so the manager stops calling onDataChanged on a finished activity.
        DataChangeManager.getInstance().unregisterDataChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged(Message message) {
        // The same order as in onCreate, so the chart and the list are both reloaded on every data
        // change. The list's categories are reloaded too, as the chart's are.
        paintChartPie();
        mTwoCategoryList = mBillCategoryBaseHelper.getTwoLevelAllList(UserManager.getUserId(),
                mCategory.getType(), mCategory.getId());
        initCategoryDate();
    }
}
