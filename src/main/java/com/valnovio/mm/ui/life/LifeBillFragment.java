/*
 * Shows the user's life bills as a list grouped by day with a pinned section header, under a
 * header that holds a budget progress widget and an optional custom image. One database cursor
 * feeds the adapter. countIndexer walks that cursor to build the day sections with per-day spend
 * and income totals, and refresh requeries the cursor and rebuilds them on each data-change
 * notice. The camera button chains three steps: capture into a file, then crop, then
 * BillEditActivity with the image URI. That URI is kept across recreation through the saved state.
 * The listener is registered in onCreateView and removed in onDestroyView, and the cursor is
 * closed in onDestroy.
 */
package com.valnovio.mm.ui.life;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseBuilder;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.ui.BaseFragment;
import com.valnovio.mm.ui.adapter.MainRecordAdapter;
import com.valnovio.mm.ui.adapter.MySectionIndexer;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.budget.MonthBudgetActivity;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.FileUtil;
import com.valnovio.mm.utils.ImageUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.widget.BudgetProgressBarWidget;
import com.valnovio.mm.widget.PinnedHeaderListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LifeBillFragment extends BaseFragment implements View.OnClickListener,
		MainRecordAdapter.OnClickItemListener, AdapterView.OnItemClickListener, DataChangeListener {

	private PinnedHeaderListView mListView;

	private MainRecordAdapter mAdapter;
	/**
	 * The adapter shares this cursor with countIndexer and onItemClick, which move it and then put
	 * back its previous position.
	 */
	private Cursor mCursor;
	private BudgetProgressBarWidget mBudgetProgressBarWidget;
	private View mNothingView;
	/**
	 * This is the file the camera writes into, and it is saved under the "CameraImageUri" key so
	 * the result handlers still have it after recreation.
	 */
	private Uri mCameraImageUri;
	private ImageView mBudgetImageView;

	public static LifeBillFragment newInstance() {
		return new LifeBillFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The saved URI is restored only when the field is still unset, so a value already held by
		// this instance is kept.
		if (savedInstanceState != null && mCameraImageUri == null) {
			mCameraImageUri = savedInstanceState.getParcelable("CameraImageUri");
		}
		View mView = inflater.inflate(R.layout.life_bill, container, false);
		mListView = (PinnedHeaderListView) mView.findViewById(R.id.list);
		mView.findViewById(R.id.add).setOnClickListener(this);//添加
		mView.findViewById(R.id.camera).setOnClickListener(this);//照相

		initListView(inflater);
		DataChangeManager.getInstance().registerDataChangeListener(this);
		return mView;
	}

	/**
	 * 初始化 listview头部
	 */
	private void initListView(LayoutInflater inflater) {
		View listHeaderView = inflater.inflate(R.layout.main_list_header, null);
		listHeaderView.findViewById(R.id.set_budget).setOnClickListener(this);
		mBudgetImageView = (ImageView) listHeaderView.findViewById(R.id.budget_img);
		String mBudgetImageUrl = null;
		String url = UserManager.getCustomBudgetImage();
		// A custom image is used only when its path is non-empty and the file exists; otherwise
		// the default header drawable is shown. refresh applies the same rule.
		if (!TextUtils.isEmpty(url) && UiUtils.fileIsExists(url)) {
			mBudgetImageUrl = url;
		}
		if (TextUtils.isEmpty(mBudgetImageUrl)) {
			mBudgetImageView.setImageResource(R.drawable.main_header_bg);
		} else {
			mBudgetImageView.setImageBitmap(ImageUtil.getImage(mBudgetImageUrl));
		}
		mBudgetProgressBarWidget = new BudgetProgressBarWidget(getActivity());
		((LinearLayout) listHeaderView.findViewById(R.id.budget)).addView(mBudgetProgressBarWidget.createView());
		mBudgetProgressBarWidget.updateView(java.util.Calendar.getInstance().getTime(), false);
		mNothingView = listHeaderView.findViewById(R.id.nothing);
		View footer = inflater.inflate(R.layout.main_bill_list_footer, null); // footer
		mCursor = new BillDataBaseHelper(getActivity()).getLifeBillListCursor(UserManager.getUserId());
		// The empty-state view lives inside the list header and shows only when the cursor has no
		// rows.
		if (mCursor.getCount() == 0) {
			mNothingView.setVisibility(View.VISIBLE);
		} else {
			mNothingView.setVisibility(View.GONE);
		}
		MySectionIndexer mIndexer = countIndexer();
		mAdapter = new MainRecordAdapter(getActivity(), mIndexer, mCursor, this);
		// The header and footer are added before setAdapter, which older platform versions require
		// for ListView.
		mListView.addHeaderView(listHeaderView);
		mListView.addFooterView(footer);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		mListView.setPinnedHeaderView(inflater.inflate(R.layout.main_record_item_title, mListView, false));
		mListView.setOnItemClickListener(this);
	}

	/**
	 * 生成下标
	 */
	private MySectionIndexer countIndexer() {
		// The current position is saved here and restored after the walk, so the adapter does not
		// find the cursor left past the last row.
		int currentPosition = mCursor.getPosition();
		mCursor.moveToFirst();
		ArrayList<GroupTitle> data = new ArrayList<GroupTitle>();
		// Rows join a group only when they are adjacent and their dates match in the first eight
		// characters, so the cursor's order decides the grouping. For example, three rows where
		// only the first two share those characters give groups with counts 2 and 1.
		while (!mCursor.isAfterLast()) {
			Bill itemData = new BillDataBaseBuilder().build(mCursor);
			if (data.size() == 0) {
				GroupTitle groupTitle = new GroupTitle();
				groupTitle.count = 1;
				groupTitle.add(itemData);
				groupTitle.date = itemData.getDate();
				data.add(groupTitle);
			} else {
				GroupTitle last = data.get(data.size() - 1);
				// Both date strings must be at least eight characters long, or substring throws.
				if (itemData.getDate().substring(0, 8).equals(last.date.substring(0, 8))) {// 时间相等
					last.count++;
					last.add(itemData);
				} else {
					GroupTitle groupTitle = new GroupTitle();
					groupTitle.count = 1;
					groupTitle.add(itemData);
					groupTitle.date = itemData.getDate();
					data.add(groupTitle);
				}
			}
			mCursor.moveToNext();
		}
		mCursor.moveToPosition(currentPosition);
		// The arrays are one longer than the groups, with an empty section of count 1 placed
		// first. For example, groups with counts 2 and 1 give counts {1, 2, 1}.
		String[] sections = new String[data.size() + 1];
		int[] counts = new int[data.size() + 1];
		sections[0] = "";
		counts[0] = 1;
		for (int i = 0; i < data.size(); i++) {
			GroupTitle item = data.get(i);
			// Section text is "date|spend|income", for example "20240105120000|35.5|0.0"; the
			// adapter is expected to split on the pipe.
			sections[i + 1] = item.date + "|" + item.spend + "|" + item.income;
			counts[i + 1] = item.count;
		}
		return new MySectionIndexer(sections, counts);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position == 0 为列表头部，超出游标范围的为列表尾部
		if (position > 0) {
			MobclickAgent.onEvent(getActivity(), "mm8");
			// Position 0 is the list header, so cursor row position - 1 holds the tapped bill, and
			// the cursor position is restored once the bill is built.
			int currentPosition = mCursor.getPosition();
			mCursor.moveToPosition(position - 1);
			// Positions past the cursor rows belong to the footer and open nothing.
			if (position - 1 < mCursor.getCount()) {
				Bill itemData = new BillDataBaseBuilder().build(mCursor);
				mCursor.moveToPosition(currentPosition);
				Bundle bd = new Bundle();
				bd.putSerializable("bill", itemData);
				ActivityUtil.next(getActivity(), BillInfoActivity.class, bd, -1);
			}
		}
	}

	@Override
	public void onDataChanged(Message message) {
		refresh();
	}

	public void refresh() {
		// mCursor is null before onCreateView and after onDestroy, so notices arriving then do
		// nothing.
		if (mCursor != null && mAdapter != null) {
			// requery reloads the same cursor the adapter holds. The sections are rebuilt
			// afterwards because the per-day counts and totals may have changed.
			mCursor.requery();
			if (mCursor.getCount() == 0) {
				mNothingView.setVisibility(View.VISIBLE);
			} else {
				mNothingView.setVisibility(View.GONE);
			}

			MySectionIndexer mIndexer = countIndexer();
			mAdapter.setIndexer(mIndexer);
			mAdapter.notifyDataSetChanged();
			mBudgetProgressBarWidget.updateView(java.util.Calendar.getInstance().getTime(), true);
			String mBudgetImageUrl = null;
			String url = UserManager.getCustomBudgetImage();
			if (!TextUtils.isEmpty(url) && UiUtils.fileIsExists(url)) {
				mBudgetImageUrl = url;
			}
			if (TextUtils.isEmpty(mBudgetImageUrl)) {
				mBudgetImageView.setImageResource(R.drawable.main_header_bg);
			} else {
				mBudgetImageView.setImageBitmap(ImageUtil.getImage(mBudgetImageUrl));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			// The cursor is set to null after closing so that a later refresh skips it.
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.camera:// 照相
				MobclickAgent.onEvent(getActivity(), "mm47");
				openCamera();
				break;
			case R.id.add:// 添加
				MobclickAgent.onEvent(getActivity(), "mm9");
				ActivityUtil.next(getActivity(), BillEditActivity.class);
				break;
			case R.id.set_budget:
				ActivityUtil.next(getActivity(), MonthBudgetActivity.class);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("CameraImageUri", mCameraImageUri);
	}

	private void openCamera() {
		// Capture runs only while external storage is mounted; otherwise a toast explains that it
		// is unavailable.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				// The photo file is named after the current time to the second under the bill
				// photo path. If the file cannot be created, a toast is shown and the camera is
				// not started.
				mCameraImageUri = Uri.fromFile(
						FileUtil.createSDFile(MmConfig.BILL_PHOTOPATH, DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
			intent.putExtra("return-data", true);
			// Request code 300 marks the capture, and onActivityResult answers it by starting the
			// crop step with 200.
			startActivityForResult(intent, 300);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each step goes on only with RESULT_OK and a known URI. The crop step gets the file path,
		// and the final step passes the same URI to BillEditActivity as "imageUrl".
		if (requestCode == 300) {
			if (resultCode == Activity.RESULT_OK) {
				if (mCameraImageUri != null) {
					Intent intent = new Intent(getActivity(), CropImageActivity.class);
					intent.putExtra("image-path", mCameraImageUri.getPath());
					intent.putExtra("rotate", false);
					intent.putExtra("scale", true);
					startActivityForResult(intent, 200);
				}
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				if (mCameraImageUri != null) {
					Intent intent = new Intent(getActivity(), BillEditActivity.class);
					intent.putExtra("imageUrl", mCameraImageUri);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onClickTitle(Date date, View v) {
		if (!UiUtils.isFastDoubleClick()) {
			MobclickAgent.onEvent(getActivity(), "mm7");
			((MainRecordAdapter.OnClickItemListener) getActivity()).onClickTitle(date, v);
		}
	}

	@Override
	public void onClickShare(Bill bill, View v) {
		MobclickAgent.onEvent(getActivity(), "mm48");
		Bundle bd = new Bundle();
		bd.putBoolean("share", true);
		bd.putSerializable("bill", bill);
		// This opens the same detail screen as a row tap, but with the "share" flag set.
		ActivityUtil.next(getActivity(), BillInfoActivity.class, bd, 0);
	}

	@Override
	public void onDestroyView() {
		// This pairs with the registration in onCreateView, so each recreated view registers
		// again.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroyView();

	}

	/**
	 * Holds one day group while countIndexer runs. date is the full date string of the group's
	 * first bill, count includes bills of every type, and only types "1" and "2" add to the
	 * totals.
	 */
	private static class GroupTitle {
		public String date;
		public double spend;
		public double income;
		public int count;

		// Spending (type "2") and income (type "1") are summed apart, as the row header shows them.
		public void add(Bill bill) {
			if ("1".equals(bill.getType())) {
				// The amount is parsed from its string form, so a non-numeric amount throws
				// NumberFormatException while the sections are built.
				income += Double.parseDouble(bill.getAmount());
			} else if ("2".equals(bill.getType())) {
				spend += Double.parseDouble(bill.getAmount());
			}
		}
	}
}
