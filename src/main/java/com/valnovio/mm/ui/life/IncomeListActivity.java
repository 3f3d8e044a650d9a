/*
 * Shows the bills of one category between two dates in a list, where the category and both dates
 * come from the intent extras. onCreate binds the adapter to mList, loads the rows once through
 * getData, and then registers for data-change notices. Each later notice reloads the same list
 * through getData. Tapping a row opens BillInfoActivity for that bill, and onDestroy removes the
 * listener.
 */
package com.valnovio.mm.ui.life;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.DayReviewAdapter;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.utils.ActivityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IncomeListActivity extends BaseActivity implements AdapterView.OnItemClickListener, DataChangeListener {

	/**
	 * onCreate reads all three of these extras keys and uses the category and both dates straight
	 * away, so a caller must put each one into the intent.
	 */
	public static final String PARAM_CATEGORY = "category";
	public static final String PARAM_START_DATE = "start_date";
	public static final String PARAM_END_DATE = "end_date";
	/**
	 * This is the same list instance handed to the adapter in onCreate, so getData refills it in
	 * place instead of replacing it.
	 */
	private ArrayList<Bill> mList = new ArrayList<Bill>();

	private DayReviewAdapter mAdapter;
	private ListView mListView;
	private BillCategory mCategory;
	private Date mStartDate;
	private Date mEndDate;
	private BillDataBaseHelper mBillDataBaseHelper;
	private SimpleDateFormat mSimpleDateFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.income_list);
		Bundle bd = getIntent().getExtras();
		mCategory = (BillCategory) bd.getSerializable(PARAM_CATEGORY);
		mStartDate = (Date) bd.getSerializable(PARAM_START_DATE);
		mEndDate = (Date) bd.getSerializable(PARAM_END_DATE);
		setHeader(mCategory.getName(), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both range ends are formatted as fourteen digits, year through seconds with no
		// separators, which is the form getData passes to the query.
		mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		mBillDataBaseHelper = new BillDataBaseHelper(this);
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new DayReviewAdapter(this, mList, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The first load runs before registering, so every later reload comes only through
		// onDataChanged.
		getData();
		DataChangeManager.getInstance().registerDataChangeListener(this);

	}

	private void getData() {
		ArrayList<Bill> data = mBillDataBaseHelper.getLifeBillListByCategory(UserManager.getUserId(),
				mCategory.getId(), mSimpleDateFormat.format(mStartDate), mSimpleDateFormat.format(mEndDate));
		mList.clear();
		mList.addAll(data);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list view has no header rows here, so the click position indexes mList directly.
		Bill itemData = mList.get(position);
		Bundle bd = new Bundle();
		bd.putSerializable("bill", itemData);
		ActivityUtil.next(this, BillInfoActivity.class, bd, -1);
	}

	@Override
	public void onDestroy() {
		// Unregistering before super stops the manager from calling getData on a finished
		// activity.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDataChanged(Message message) {
		// The message content is ignored, and any change reloads the whole category range.
		getData();

	}

}
