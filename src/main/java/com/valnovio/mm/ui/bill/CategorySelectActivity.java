/*
 * Shows a category picker in a window slightly smaller than the screen and returns the pick
 * through setResult. For type "2", a first-level list on the left drives the second-level list;
 * for "1", the first-level list is collapsed and the second-level list merges the children of
 * every first-level category. onResume reloads both lists, and each load of mTwoLevelList ends
 * with an empty placeholder category standing for the add-subcategory row. A child pick returns
 * RESULT_OK, the placeholder returns the selected first-level category with code 1, and cancel
 * paths return RESULT_CANCELED with no category.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CategorySelectActivity extends BaseActivity implements View.OnClickListener {

	public static final String PARAM_CATEGORY_TYPE_KEY = "category_type";
	
	private OneLevelAdapter mOneLevelAdapter;
	private TwoLevelAdapter mTwoLevelAdapter;
	private ArrayList<BillCategory> mOneLevelList;
	private ArrayList<BillCategory> mTwoLevelList;
	private ListView mOneLevelLv;
	private ListView mTwoLevelLv;
	private BillCategoryBaseHelper mdb;
	/**
	 * "2" gives the expense title and any other value the income title; only "1" switches to the
	 * single-column layout.
	 */
	private String mBillType = "2";
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_category);
        Window window = getWindow();    
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The window is 32dp narrower and 142dp shorter than the screen; if dp2px turns 32dp into
        // 96px, a 1080px-wide screen gives a 984px-wide window.
        layoutParams.width = UiUtils.getScreenWidth() - UiUtils.dp2px(this, 32);
        layoutParams.height = UiUtils.getScreenHeight() - UiUtils.dp2px(this, 142);
        window.setAttributes(layoutParams);
        
        if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(PARAM_CATEGORY_TYPE_KEY)) {
			mBillType = getIntent().getExtras().getString(PARAM_CATEGORY_TYPE_KEY);
		}
        
        TextView tvTitle = (TextView) findViewById(R.id.title);
    	if (mBillType.equals("2")) {
    		tvTitle.setText("支出分类");
		} else {
			tvTitle.setText("收入分类");
		}
        
        mdb = new BillCategoryBaseHelper(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        mOneLevelList = new ArrayList<BillCategory>();
		mOneLevelAdapter = new OneLevelAdapter(this);
		mOneLevelAdapter.setSelectedPosition(0);
		mOneLevelLv = (ListView) findViewById(R.id.lv_one_level);
		mOneLevelLv.setCacheColorHint(0);
		mOneLevelLv.setAdapter(mOneLevelAdapter);
		mOneLevelLv.setOnItemClickListener(new OneLevelItemClickListener());
		// For income, the first-level list gets zero width in its LinearLayout, so the
		// second-level list is the only visible column.
		if (mBillType.equals("1")) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			mOneLevelLv.setLayoutParams(lp);
		}
		
		mTwoLevelList = new ArrayList<BillCategory>();
		mTwoLevelAdapter = new TwoLevelAdapter(this);
		mTwoLevelAdapter.setSelectedPosition(0);
		mTwoLevelLv = (ListView) findViewById(R.id.lv_two_level);
		mTwoLevelLv.setCacheColorHint(0);
		mTwoLevelLv.setAdapter(mTwoLevelAdapter);
		mTwoLevelLv.setOnItemClickListener(new TwoLevelItemClickListener());
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		mOneLevelList.clear();
		// Reloading here rather than in onCreate also picks up changes made in the manager screens
		// opened by the right button.
		mOneLevelList.addAll(mdb.getOneLevelList(UserManager.getUserId(), mBillType));
		// Categories deleted in the manager can leave the selection past the end; the first entry
		// is selected then.
		if (mOneLevelAdapter.getSelectedPosition() >= mOneLevelList.size()) {
			mOneLevelAdapter.setSelectedPosition(0);
		}
		mOneLevelAdapter.notifyDataSetChanged();
		mTwoLevelList.clear();
		// Income merges the children of all first-level categories in list order, while expense
		// loads only the selected one's children; with no first-level category, only the
		// placeholder is added.
		if (mOneLevelList.size() > 0) {
			if (mBillType.equals("1")) {
				for (int i = 0; i < mOneLevelList.size(); i++) {
			        mTwoLevelList.addAll(mdb.getTwoLevelList(UserManager.getUserId(), mBillType, mOneLevelList.get(i).getId()));
				}
			} else {
				mTwoLevelList.addAll(mdb.getTwoLevelList(UserManager.getUserId(), mBillType, 
					mOneLevelList.get(mOneLevelAdapter.getSelectedPosition()).getId()));
			}
		}
		// The placeholder is appended after loading, so its index is always size() - 1, which both
		// TwoLevelAdapter and TwoLevelItemClickListener test for.
		mTwoLevelList.add(new BillCategory());	// 最后一条添加子分类
		mTwoLevelAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Saves a new child under the selected first-level category, which must exist because its id
	 * becomes the parent. An empty name or a false result from add only shows a toast and keeps
	 * the dialog open. On success, the child is returned with RESULT_OK and a data send starts.
	 */
	private void addCategoryDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory
				.inflate(R.layout.bill_category_add_dialog, null);
		final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("添加分类").setView(
				textEntryView).create();

		Button cancelButton = (Button) textEntryView.findViewById(R.id.left);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Button okButton = (Button) textEntryView.findViewById(R.id.right);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText etName = (EditText) textEntryView.findViewById(R.id.et_name);
				String name = etName.getText().toString();
				if (TextUtils.isEmpty(name)) {
					showToastMsg("类别名称不能为空");
				} else {
					hideSoftInput();
			        BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategorySelectActivity.this);
			        BillCategory bc = new BillCategory();
					bc.setId(Utils.getUUID());
					bc.setType(mBillType);
					bc.setToAccount(UserManager.getUserId());
					bc.setName(name);
					bc.setSyncState(1);
					bc.setDataState(0);
					bc.setParentId(mOneLevelList.get(mOneLevelAdapter.getSelectedPosition()).getId());
					bc.setUseState(1);
					if (!helper.add(bc)) {
						showToastMsg("该分类已存在");
						return;
					}
					// 返回添加的子分类参数
					back(bc, RESULT_OK);
					
					// 数据同步
					DataSync.getInstance().startSendData(UserManager.getUserId());
					
					dlg.dismiss();
				}
			}
		});
		dlg.show();
	}
	
	// 触屏选择
	class OneLevelItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Re-clicking the selected row does nothing; otherwise the highlight moves, the
			// invalidate makes every row redraw its colours, and the second-level list is rebuilt
			// for the new parent with the placeholder appended again.
			if (position != mOneLevelAdapter.getSelectedPosition()) {
				mOneLevelAdapter.setSelectedPosition(position);
				mOneLevelAdapter.notifyDataSetInvalidated();
				
				mTwoLevelList.clear();
				mTwoLevelList.addAll(mdb.getTwoLevelList(UserManager.getUserId(), 
						mBillType, mOneLevelList.get(position).getId()));
				mTwoLevelList.add(new BillCategory());	// 最后一条添加子分类
				mTwoLevelAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Puts the category, or null on cancel, under the "category" extra and finishes; every exit in
	 * this class goes through here.
	 */
	private void back(BillCategory category, int resultCode) {
		setResult(resultCode, new Intent().putExtra("category", category));
		finish();
	}
	
	// 触屏选择
	class TwoLevelItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// With three children the list holds four entries, so position 3 is the placeholder
			// and returns the selected first-level category with code 1; without any first-level
			// category, only a toast is shown.
			if (position == mTwoLevelList.size() - 1) {
				if (mOneLevelList.size() > 0) {
					BillCategory category = mOneLevelList.get(mOneLevelAdapter.getSelectedPosition());
					back(category, 1);
				} else {
					showToastMsg("请先添加一级分类");
				}
				return;
			}
			MobclickAgent.onEvent(CategorySelectActivity.this, "mm53");
			BillCategory category = mTwoLevelList.get(position);
			// Picking a category with useState 0 reactivates it: the category is saved with
			// useState and syncState 1, and a data send starts before it is returned.
			if (category.getUseState() == 0) {
				category.setUseState(1);
				category.setSyncState(1);
				mdb.update(category);
				
				// 数据同步
				DataSync.getInstance().startSendData(UserManager.getUserId());
			}
			back(category, RESULT_OK);
		}
	}
	
	// 列表适配
	class OneLevelAdapter extends BaseAdapter {
		
		private Context mContext; 
		/**
		 * Index of the highlighted first-level row, which the add dialog and the placeholder pick
		 * also read as the current parent.
		 */
		private int selectedPosition = 0;// 选中的位置  

		public OneLevelAdapter(Context context) {
			mContext = context;
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}
		
		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public int getCount() {
			return mOneLevelList.size();
		}

		@Override
		public Object getItem(int position) {
			return mOneLevelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bill_category_listview_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			// In income mode the last row is drawn as the green add label, though the list has
			// zero width there. In expense mode the selected row gets blue text on light grey and
			// the others are reset to grey on white, because convertView is reused.
			if (mBillType.equals("1")) {
				if (position == mOneLevelList.size() - 1) {
					tv.setText("+ 添加子分类");
					tv.setTextColor(Color.parseColor("#86BE4C"));//86BE4C(绿)
				} else {
					tv.setText(mOneLevelList.get(position).getName());
					tv.setTextColor(Color.parseColor("#767676"));
					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
			} else {
				tv.setText(mOneLevelList.get(position).getName());
				if (selectedPosition == position) {
					tv.setTextColor(Color.parseColor("#15B6E4"));
					convertView.setBackgroundColor(Color.parseColor("#F5F5F5"));
				} else {
					tv.setTextColor(Color.parseColor("#767676"));
					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
			}
			return convertView;
		}
	}
	
	// 列表适配
	class TwoLevelAdapter extends BaseAdapter {
		
		private Context mContext; 
		private int selectedPosition = 0;// 选中的位置  

		public TwoLevelAdapter(Context context) {
			mContext = context;
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}
		
		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public int getCount() {
			return mTwoLevelList.size();	// 最后一条添加子分类
		}

		@Override
		public Object getItem(int position) {
			return mTwoLevelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bill_category_listview_item, null);
			}
			// The colour set next replaces this drawable's look, so every second-level row ends up
			// on light grey.
			convertView.setBackgroundResource(R.drawable.list_item_middle_bg_);
			convertView.setBackgroundColor(Color.parseColor("#F5F5F5"));
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			// The placeholder row shows the green add label, and the other rows show their name in
			// the same grey whether or not they are selected.
			if (position == mTwoLevelList.size() - 1) {
				tv.setText("+ 添加子分类");
				tv.setTextColor(Color.parseColor("#86BE4C"));//#86BE4C(绿)
			} else if (selectedPosition == position) {
				tv.setText(mTwoLevelList.get(position).getName());
				tv.setTextColor(Color.parseColor("#767676"));
			} else {
				tv.setTextColor(Color.parseColor("#767676"));
				tv.setText(mTwoLevelList.get(position).getName());
			}
			return convertView;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			back(null, RESULT_CANCELED);
			break;
		// The income manager opens for type "1" and the first-level manager otherwise; the picker
		// stays open and reloads in onResume on return.
		case R.id.btn_right:
			if (mBillType.equals("1")) {
				Intent intent = new Intent(CategorySelectActivity.this, CategoryManageIncomeActivity.class);
				intent.putExtra("category_type", mBillType);
				startActivity(intent);
			} else {
				Intent intent = new Intent(CategorySelectActivity.this, CategoryManagerOneLevelActivity.class);
				intent.putExtra("category_type", mBillType);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Only the first key event is handled, so a held back key does not repeat, and returning
	    // true stops default handling after back() has already finished with RESULT_CANCELED.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	back(null, RESULT_CANCELED);
	        return true;  
	    } else {  
	    	return super.onKeyDown(keyCode, event);  
	    }  
	}  

}
