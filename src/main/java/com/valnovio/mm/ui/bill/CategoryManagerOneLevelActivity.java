/*
 * Lists the current user's top-level bill categories of one type and lets the user add new ones
 * through a dialog. The type comes from the intent extra under PARAM_CATEGORY_TYPE_KEY and
 * defaults to "2"; it also picks the header title. Each time the screen resumes, the rows are
 * reloaded from the category database helper. Tapping a row passes that category in a bundle to
 * one of two screens: the handling screen for the user's own "未归类" entries, or the second-level
 * manager. mList is shared by the inner adapter, onResume and the add dialog, and each refresh
 * clears and refills it in place, so the adapter keeps reading the same list.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CategoryManagerOneLevelActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * The value under this key is read as a String and compared with "2" to choose the title.
	 */
	public static final String PARAM_CATEGORY_TYPE_KEY = "category_type";
	
	private CategoryAdapter mAdapter;
	private ArrayList<BillCategory> mList;
	
	private ListView mListView;
	/**
	 * Used both as the query filter and as the type stamped on new categories; "2" selects the
	 * first header title, and any other value selects the second.
	 */
	private String mBillType = "2";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_category_manager_ol);
		
		// When the extras or the key are absent, mBillType keeps "2".
		if(getIntent() != null && getIntent().getExtras() != null){
			if(getIntent().getExtras().containsKey(PARAM_CATEGORY_TYPE_KEY)){
				mBillType = getIntent().getExtras().getString(PARAM_CATEGORY_TYPE_KEY);
			}
		}
		
		setHeader(mBillType.equals("2")?"支出分类":"收入分类",this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		
		mList = new ArrayList<BillCategory>();
		mAdapter = new CategoryAdapter(this);
		mListView = (ListView) findViewById(R.id.lv_one_level);
		mListView.setCacheColorHint(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions map straight onto mList because this list has no header view.
				BillCategory category = mList.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("category", category);
				// Both conditions must hold: the name is "未归类" and the id is the user id followed
				// by "-1" or "-2". For example, user id "42" matches "42-1" or "42-2"; any other
				// row opens the second-level screen.
				if (category.getName().equals("未归类") && 
						(category.getId().equals(UserManager.getUserId()+"-1") || category.getId().equals(UserManager.getUserId()+"-2"))) {
					ActivityUtil.next(CategoryManagerOneLevelActivity.this, CategoryOldHandleActivity.class, bundle,-1);
				} else {
					ActivityUtil.next(CategoryManagerOneLevelActivity.this, CategoryManagerTwoLevelActivity.class, bundle,-1);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		BillCategoryBaseHelper db = new BillCategoryBaseHelper(this);
		mList.clear();
		// Reloading on every resume makes changes from the screens opened by a row tap show when
		// the user comes back.
		mList.addAll(db.getOneLevelList(UserManager.getUserId(),mBillType));
		mAdapter.notifyDataSetChanged();
	}
	
	private void addCategoryDialog() {
		MobclickAgent.onEvent(this, "mm55");
		// 设置对话框的自定义view
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.bill_category_add_dialog, null);
		final AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle("添加分类").setView(textEntryView).create();
		Button cancelButton = (Button) textEntryView.findViewById(R.id.left);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		Button okButton = (Button) textEntryView.findViewById(R.id.right);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText etName = (EditText)textEntryView.findViewById(R.id.et_name);
				String name = etName.getText().toString();
				// The empty check runs first, so a blank field never reaches the reserved-name
				// test.
				if(TextUtils.isEmpty(name)){
					showToastMsg("类别名称不能为空");
				}else if(name.equals("未归类")){
					showToastMsg("类别名称不能为\"未归类\"");
				}else{
					hideSoftInput();
					BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryManagerOneLevelActivity.this);
					BillCategory bc = new BillCategory();
					// The new top-level row gets a fresh UUID and parent id "0"; the second-level
					// screen instead uses the parent category's id.
					bc.setId(Utils.getUUID());
					bc.setType(mBillType);
					bc.setToAccount(UserManager.getUserId());
					bc.setName(name);
					bc.setSyncState(1);
					bc.setDataState(0);
					bc.setParentId("0");
					bc.setUseState(1);
					// A false result from add is reported as a duplicate, and the dialog stays
					// open so the name can be changed.
					if (helper.add(bc)== false) {
						showToastMsg("该分类已存在");
					} else {
						// The list is refilled in place and sync is started only after a
						// successful insert.
						mList.clear();
						mList.addAll(helper.getOneLevelList(UserManager.getUserId(),mBillType));
						mAdapter.notifyDataSetChanged();
						// 启动自动同步
						DataSync.getInstance().startSendData(UserManager.getUserId());
						dlg.dismiss();
					}
				}
			}
		});
		dlg.show();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_edit:
			addCategoryDialog();
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Reads the outer mList directly, so every change to that list needs notifyDataSetChanged.
	 */
	class CategoryAdapter extends BaseAdapter {

		private Context mContext;
		private int selectedPosition;
		
		public CategoryAdapter(Context context) {
			mContext = context;
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}
		
		public int getSelectedPosition() {
			return selectedPosition;
		}
		
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, and only the name text is set on each one.
			if(convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bill_category_manager_ol_listview_item, null);
			TextView tv = (TextView)convertView.findViewById(R.id.tv_name);
			tv.setText(mList.get(position).getName());
			return convertView;
		}
	};
	
}
