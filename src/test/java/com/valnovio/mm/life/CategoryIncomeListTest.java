/*
 * Checks the two screens opened from a month review row: ReviewCategoryActivity splits a spend
 * category into its second-level parts, and IncomeListActivity lists one income category's bills.
 * Each test resets data through LifeFixture, stores bills for this and last month, opens the
 * screen with the extras thisMonth builds, reads rows as text, and follows a click to
 * BillInfoActivity to see which bill it passes.
 */
package com.valnovio.mm.life;

import static com.valnovio.mm.life.LifeFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valnovio.mm.R;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.life.IncomeListActivity;
import com.valnovio.mm.ui.life.ReviewCategoryActivity;
import com.valnovio.mm.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/** A review row's screens, ReviewCategoryActivity (spend) and IncomeListActivity (income). */
@RunWith(RobolectricTestRunner.class)
public class CategoryIncomeListTest {

	@Before
	public void setUp() {
		reset();
		categories();
	}

	/** The extras a month review row passes. */
	private static Intent thisMonth(Class<? extends Activity> cls, String categoryId) {
		// The category is read back from the database and the range is the current calendar month,
		// so month(-1) bills are outside the listed range.
		return new Intent(app(), cls)
				.putExtra("category", new BillCategoryBaseHelper(app()).getBillCategoryById(ME, categoryId))
				.putExtra("start_date", DateUtil.getMonthStart(new Date()))
				.putExtra("end_date", DateUtil.getMonthEnd(new Date()))
				.putExtra("type", 1);
	}

	/**
	 * Checks that the next screen is BillInfoActivity and returns the bill passed in the
	 * serializable extra bill.
	 */
	private static Bill opened(Activity activity) {
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(BillInfoActivity.class.getName(), intent.getComponent().getClassName());
		return (Bill) intent.getSerializableExtra("bill");
	}

	/**
	 * Joins the name, count, amount and comparison views of a freshly built group header into one
	 * line.
	 */
	private static String group(ExpandableListAdapter adapter, int group, ExpandableListView list) {
		return text(adapter.getGroupView(group, false, null, list), R.id.tv_category_name, R.id.tv_nums, R.id.tv_amount,
				R.id.tv_compare);
	}

	@Test
	public void categoryScreenSplitsIntoSecondLevelPartsWithTheirBills() {
		// This month 午餐 is 60.00 + 10.00 = 70.00 and 晚餐 30.00, a 70% / 30% split; last month's
		// 50.00 for 午餐 gives (70 - 50) / 50 = +40%, and 晚餐, with no bill last month, shows +100%.
		// The taxi bill is outside food.
		spend(6000, "lunch", day(0), "0");
		spend(1000, "lunch", day(0), "0");
		spend(3000, "dinner", day(0), "2");
		spend(5000, "lunch", month(-1), "0");
		spend(2000, "taxi", day(0), "0");
		ReviewCategoryActivity activity = Robolectric.buildActivity(ReviewCategoryActivity.class,
				thisMonth(ReviewCategoryActivity.class, "food")).setup().get();
		assertEquals("餐饮", text(activity.getWindow().getDecorView(), R.id.title));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elv_category);
		assertEquals(Arrays.asList("午餐:70.00%", "晚餐:30.00%"), slices(row(list, 0).findViewById(R.id.ll_chart_pie)));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("午餐 2笔 70.00 比上月 +40%", group(adapter, 0, list));
		assertEquals("晚餐 1笔 30.00 比上月 +100%", group(adapter, 1, list));
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(new HashSet<String>(Arrays.asList("￥60.", "￥10.")), new HashSet<String>(Arrays.asList(
				text(adapter.getChildView(0, 0, false, null, list), R.id.amount),
				text(adapter.getChildView(0, 1, false, null, list), R.id.amount))));

		// The group must be expanded before its child has a flat list position; clicking the child
		// opens that bill.
		list.expandGroup(0);
		list.performItemClick(new View(activity), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertEquals("lunch", opened(activity).getCategory());
	}

	@Test
	public void incomeListShowsTheCategorysBillsInRangeWithServerPictures() {
		// Only this month's two salary bills are listed, 5,000.00 and 200.00; the bonus and last
		// month's salary are left out, and the server image set on the first shows as a picture in
		// its row.
		Bill synced = income(500000, "salary", day(0));
		synced.setServerImage("http://127.0.0.1:1/files/salary.png");
		new BillDataBaseHelper(app()).updateBill(synced);
		income(20000, "salary", day(0));
		income(400000, "salary", month(-1));
		income(100000, "bonus", day(0));
		IncomeListActivity activity = Robolectric.buildActivity(IncomeListActivity.class,
				thisMonth(IncomeListActivity.class, "salary")).setup().get();
		assertEquals("工资", text(activity.getWindow().getDecorView(), R.id.title));
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// A TreeSet makes the check independent of row order.
		Set<String> rows = new TreeSet<String>();
		for (int i = 0; i < 2; i++) {
			View row = row(list, i);
			rows.add(text(row, R.id.amount, R.id.amount_short)
					+ (row.findViewById(R.id.pic_layout).getVisibility() == View.VISIBLE ? " 有图" : ""));
		}
		// The synced bill keeps its server picture.
		assertEquals(new TreeSet<String>(Arrays.asList("￥200. 00", "￥5,000. 00 有图")), rows);
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("salary", opened(activity).getCategory());
	}
}
