/*
 * Shows a dialog-sized picker of bill categories for one bill type and returns the chosen category
 * to the caller through the activity result. onCreate loads the first-level categories for the
 * type. onResume rebuilds the flat list of second-level categories under them, which backs the
 * main list. Typing in the search box swaps the main list for a search list that can start with an
 * "add new category" row. Every exit goes through back, which sets the result and finishes, so
 * callers always get either a category or a cancel.
 */
package com.valnovio.mm.ui.bill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.AlphabeticalIndexSideBar;
import com.valnovio.mm.ui.adapter.BillCategoryAdapter;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 账单类型
 * 
 */
public class CategorySelectActivity2 extends BaseActivity implements View.OnClickListener ,View.OnTouchListener{
	/**
	 * Intent extra key; its value is stored in mBillType, where "2" selects the expense categories
	 * and any other value the income ones.
	 */
	public static final String PARAM_CATEGORY_TYPE_KEY = "category_type";// 账单类型
	private BillCategoryBaseHelper mdb;
	/**
	 * First-level categories for the bill type, loaded once in onCreate; onResume reads their ids
	 * and the income add path uses the first one as parent.
	 */
	private ArrayList<BillCategory> mOneLevelList;
	/**
	 * Second-level categories of every first-level entry, rebuilt on each resume; positions in the
	 * main list index into this list.
	 */
	private ArrayList<BillCategory> mTwoLevelList;
	private ListView mOneLevelLv;
	private BillCategoryAdapter mAdapter;
	AlphabeticalIndexSideBar indexBar;
	private String mBillType = "2";// 2支出，否则收入
	private ListView mSearchListView;
	private OneLevelAdapter mOneLevelAdapter;// 搜索分类进行按名称搜索listview的adapter
	private ArrayList<BillCategory> mSearchList;// 搜索的分类列表
	/**
	 * True when row 0 of mSearchList is the synthetic "add new" entry, that is, when no search hit
	 * exactly equals the typed text.
	 */
	boolean isAdd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_category_select2);
		/********* 设置界面大小 ****/
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// The window is 32dp narrower and 142dp shorter than the screen, so the activity shows as
		// a floating panel over the caller.
		wlp.width = UiUtils.getScreenWidth() - UiUtils.dp2px(this, 32);
		wlp.height = UiUtils.getScreenHeight() - UiUtils.dp2px(this, 142);
		window.setAttributes(wlp);
		/** 获取传递过来的类型 */
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(PARAM_CATEGORY_TYPE_KEY))
			mBillType = getIntent().getExtras().getString(PARAM_CATEGORY_TYPE_KEY);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		if (mBillType.equals("2"))
			tvTitle.setText("支出分类");
		else
			tvTitle.setText("收入分类");
		findViewById(R.id.btn_left).setOnClickListener(this);
		/** 初始化数据 */
		mdb = new BillCategoryBaseHelper(CategorySelectActivity2.this);
		mOneLevelList = new ArrayList<BillCategory>();
		mTwoLevelList = new ArrayList<BillCategory>();
		mSearchList = new ArrayList<BillCategory>();
		// The adapter gets both the second-level list and the first-level list; onResume fills the
		// second-level list later, so the list starts empty until the first resume.
		mAdapter = new BillCategoryAdapter(CategorySelectActivity2.this, mBillType, mTwoLevelList, mOneLevelList);
		mOneLevelLv = (ListView) findViewById(R.id.lv_one_level);
		mOneLevelLv.setCacheColorHint(0);
		mOneLevelLv.setAdapter(mAdapter);
		mOneLevelLv.setOnTouchListener(this);
		/** 一级分类列表点击事件 */
		mOneLevelLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideSoftInput();
				MobclickAgent.onEvent(CategorySelectActivity2.this,"mm53");
				// The clicked position is taken as an index into mTwoLevelList, the flat list
				// built in onResume.
				BillCategory category = mTwoLevelList.get(position);
				back(category, RESULT_OK);
			}
		});
		mOneLevelList.clear();
		mOneLevelList.addAll(mdb.getOneLevelList(UserManager.getUserId(), mBillType));
		indexBar = (AlphabeticalIndexSideBar) findViewById(R.id.sideBar);
		// The alphabetical side bar is wired to the list only for expenses and is hidden for
		// income.
		if (mBillType.equals("2")) {
			indexBar.setListView(mOneLevelLv);
			indexBar.setLable(mOneLevelList);
		} else {
			indexBar.setVisibility(View.GONE);
		}
		
		mOneLevelAdapter = new OneLevelAdapter(CategorySelectActivity2.this);
		mSearchListView = (ListView) findViewById(R.id.lv_search);
		mSearchListView.setFocusable(true);
		mSearchListView.setAdapter(mOneLevelAdapter);
		mSearchListView.setOnTouchListener(this);
		/** 搜索列表点击事件 */
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideSoftInput();
				/** 如果当前搜索的分类不存在，并且点击的是新增分类的条目则在数据库中新增分类 */
				if (position == 0 && isAdd) {
					BillCategory category = mSearchList.get(position);
					if (category.getUseState() == 0) {
						category.setId(Utils.getUUID());
						category.setType(mBillType);
						category.setToAccount(UserManager.getUserId());
						category.setUseState(1);
						category.setSyncState(1);
						category.setDataState(0);
					}
					if (mBillType.equals("2")) {
						// Expense additions return result code 1, not RESULT_OK, and are not
						// written here, so the caller can tell a new category apart from an
						// existing one.
						back(category, 1);
					} else {
						// Income additions are filed under the first first-level category and
						// written through update before returning. This path needs mOneLevelList
						// to hold at least one entry.
						category.setParentId(mOneLevelList.get(0).getId());
						BillCategoryBaseHelper db = new BillCategoryBaseHelper(CategorySelectActivity2.this);
						db.update(category);
						back(category, RESULT_OK);
					}
				} else {
					BillCategory category = mSearchList.get(position);
					back(category, RESULT_OK);
				}
			}
		});
		EditText et_search = (EditText) findViewById(R.id.et_search);
		/** 对搜索列表添加文本监听事件 */
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				/** 如果输入为空则隐藏搜索的listview,显示分类 */
				if (s.length() > 0) {
					mSearchListView.setVisibility(View.VISIBLE);
					findViewById(R.id.rl_categoty).setVisibility(View.GONE);
					mSearchList.clear();
					String name = s.toString();
					isAdd = true;
					/** 获取搜索的分类列表并和输入的文本匹配，如果匹配成功则不显示新增分类的条目 */
					ArrayList<BillCategory> tempList = mdb.getTwoBillCategoryByName(UserManager.getUserId(), mBillType, s.toString());
					for (int i = 0; i < tempList.size(); i++) {
						// The match is exact and case-sensitive. Typing "Food" with a stored
						// "Food" hides the add row, and the list shows only the hits. With only
						// "Food court" stored, row 0 becomes the add entry for "Food", followed by
						// "Food court".
						if (tempList.get(i).getName().equals(name)) {
							isAdd = false;
							break;
						}
					}
					if (isAdd) {
						BillCategory category = new BillCategory();
						category.setName(name);
						mSearchList.add(category);
					}
					mSearchList.addAll(tempList);
					mOneLevelAdapter.notifyDataSetChanged();
				} else {
					mSearchListView.setVisibility(View.GONE);
					findViewById(R.id.rl_categoty).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		}); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared before refilling, so returning to this screen does not duplicate
		// entries. Results are grouped in the order of mOneLevelList.
		mTwoLevelList.clear();
		int size = mOneLevelList.size();
		for (int i = 0; i < size; i++) {
			mTwoLevelList.addAll(mdb.getTwoLevelList(UserManager.getUserId(), mBillType, mOneLevelList.get(i).getId()));
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Every exit goes through here. The category, or null on cancel, goes under the extra
	 * "category", and the activity finishes.
	 */
	private void back(BillCategory category, int code) {
		setResult(code, new Intent().putExtra("category", category));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			hideSoftInput();
			back(null, RESULT_CANCELED);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key is handled; it cancels the same way as the
		// left button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back(null, RESULT_CANCELED);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Adapter for the search list, reading mSearchList and isAdd from the enclosing activity.
	 */
	class OneLevelAdapter extends BaseAdapter {

		private Context mContext;

		public OneLevelAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mSearchList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSearchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bill_category_search_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_name2 = (TextView) convertView.findViewById(R.id.tv_name2);
			// Recycled rows are reset in both branches (text, color and second-line visibility),
			// so an add-row style never leaks into a normal row.
			if (position == 0 && isAdd) {
				tv.setText("+ 新添加分类\"" + mSearchList.get(position).getName() + "\"");
				tv.setTextColor(Color.parseColor("#86BE4C"));
				tv_name2.setVisibility(View.GONE);
			} else {
				tv.setText(mSearchList.get(position).getName());
				tv.setTextColor(Color.parseColor("#767676"));
				// For normal rows, the second line shows the parent category's name, looked up by
				// parent id on every bind.
				BillCategory category = mdb.getBillCategoryById(UserManager.getUserId(), mSearchList.get(position).getParentId());
				tv_name2.setText(category.getName());
				tv_name2.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideSoftInput();
		// Touching either list hides the keyboard. Returning false lets the list still scroll and
		// handle clicks.
		return false;
	}

}
