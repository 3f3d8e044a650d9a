/*
 * Shows one top-level category, received as a serialized extra, as a list header above its
 * second-level categories. From here the user can add children, rename the parent, or delete the
 * parent together with its children. The parent's kind id decides what is editable: a non-empty id
 * shorter than five characters locks the header and hides the delete button. The same length test
 * on each child decides whether a tap opens the edit screen and whether an arrow is drawn. mList
 * is shared by the adapter, onResume and the add and delete dialogs, and each successful change is
 * written through the helper and followed by a call to start sending data for the current user.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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

public class CategoryManagerTwoLevelActivity extends BaseActivity implements
		OnClickListener {
	
	public static final String PARAM_CATEGORY_KEY = "category";
	
	private CategoryAdapter mAdapter;
	private ArrayList<BillCategory> mList;
	/**
	 * The parent category; its id, type and name drive every query, new child and rename on this
	 * screen.
	 */
	private BillCategory mCategory;
	
	private ListView mListView;
	private View mHeaderView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_category_manager_tl);
		// When extras exist without the key, the screen shows a message and finishes; the return
		// keeps the rest of onCreate from running with a null mCategory.
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(PARAM_CATEGORY_KEY)) {
				mCategory = (BillCategory)getIntent().getExtras().getSerializable(PARAM_CATEGORY_KEY);
			} else {
				showToastMsg("缺少必要参数");
				finish();
				return;
			}
		}
		
		setHeader("二级分类",this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		
		mList = new ArrayList<BillCategory>();
		mAdapter = new CategoryAdapter(this);
		mHeaderView = LayoutInflater.from(this).inflate(
				R.layout.bill_category_manager_tl_title, null);
		//判断父级的 kind_id 确定父级是否为新/旧分类
		if (!TextUtils.isEmpty(mCategory.getKindId()) && mCategory.getKindId().length() < 5) {//父级为旧分类，则不可以修改父级分类名称
			// A kind id such as "1234" (four characters) lands here. The header is greyed, no
			// click listeners are attached, and both the delete button and its divider line are
			// hidden.
			TextView name =(TextView)mHeaderView.findViewById(R.id.tv_one_level_name);
			name.setTextColor(getResources().getColor(R.color.gray));
			name.setBackgroundResource(R.drawable.edit_bg_gray);
			findViewById(R.id.btn_delete).setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
		} else {
			//修改分类名称
			mHeaderView.findViewById(R.id.tv_one_level_name).setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					modfyCategoryDialog(mCategory);
					// Consumed, so the click listener does not open a second dialog.
					return true;
				}
			});
			// A plain tap opens the same rename dialog as a long press.
			mHeaderView.findViewById(R.id.tv_one_level_name).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					modfyCategoryDialog(mCategory);
				}
			});
		}
		mListView = (ListView) findViewById(R.id.lv_one_level);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(mHeaderView);
		mListView.setCacheColorHint(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header, so rows start at 1. Tapping the first child gives
				// position 1, which is index 0 in mList.
				if (position > 0) {
					BillCategory category = mList.get(position - 1);
					// For example, kind id "12345" or an empty one opens the edit screen, while
					// "123" leaves the tap with no effect.
					if (TextUtils.isEmpty(category.getKindId()) || category.getKindId().length() >= 5) {//二级分类为新分类，则跳转到修改页面
						Bundle bundle = new Bundle();
						bundle.putSerializable("category", category);
						ActivityUtil.next(CategoryManagerTwoLevelActivity.this, CategoryTwoLevelEditActivity.class,bundle, -1);
					}
				}
			}
		});
		
		//更新父级分类显示
		updateCategoryName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BillCategoryBaseHelper db = new BillCategoryBaseHelper(this);
		mList.clear();
		// Children are reloaded by the parent's type and id on every resume, so changes made in
		// the edit screen show on return.
		mList.addAll(db.getTwoLevelList(UserManager.getUserId(),mCategory.getType(),mCategory.getId()));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs once during onCreate and again after each successful rename.
	 */
	private void updateCategoryName(){
		TextView name =(TextView)mHeaderView.findViewById(R.id.tv_one_level_name);
		name.setText(mCategory.getName());
	}
	
	/*
	 * 删除父级分类对话框
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryManagerTwoLevelActivity.this);
				// The parent is marked with sync state 1 and data state 1 through update. Each
				// child then gets the same flags plus use state 0.
				mCategory.setSyncState(1);
				mCategory.setDataState(1);
				helper.update(mCategory);
				//如果有子分类，一并删除子分类
				for (int i = 0; i < mList.size(); i++) {
					// Only the children currently held in mList are updated, so the list must
					// already have been loaded by onResume.
					mList.get(i).setSyncState(1);
					mList.get(i).setDataState(1);
					mList.get(i).setUseState(0);
					helper.update(mList.get(i));
				}
				//触发同步数据
				DataSync.getInstance().startSendData(UserManager.getUserId());
				// The screen closes because its parent has just been marked with data state 1.
				finish();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					// Cancel closes the dialog without touching any row.
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setMessage("确认要删除分类吗？");
		builder.show();
	}
	
	private void addCategoryDialog() {
		MobclickAgent.onEvent(this, "mm56");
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
				if(TextUtils.isEmpty(name)){
					showToastMsg("类别名称不能为空");
				}else{
					hideSoftInput();
					BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryManagerTwoLevelActivity.this);
					BillCategory bc = new BillCategory();
					// The new child gets a fresh UUID, the parent's type, the parent's id as
					// parentId, and use state 0, whereas the top-level screen uses 1.
					bc.setId(Utils.getUUID());
					bc.setType(mCategory.getType());
					bc.setToAccount(UserManager.getUserId());
					bc.setName(name);
					bc.setSyncState(1);
					bc.setDataState(0);
					bc.setParentId(mCategory.getId());
					bc.setUseState(0);
					// A false result from add is reported as a duplicate, and the dialog stays
					// open.
					if(helper.add(bc)==false){
						showToastMsg("该分类已存在");
					} else {
						BillCategoryBaseHelper db = new BillCategoryBaseHelper(CategoryManagerTwoLevelActivity.this);
						// Here mList is replaced by the helper's list rather than refilled. The
						// adapter still shows it because it reads the outer field on each call,
						// and onResume later clears and refills whatever list mList holds.
						mList = new ArrayList<BillCategory>();
						mList = db.getTwoLevelList(UserManager.getUserId(),mCategory.getType(),mCategory.getId());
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
	
	/*
	 * 修改分类名称
	 */
	private void modfyCategoryDialog(final BillCategory category) {
		// 设置对话框的自定义view
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.bill_category_add_dialog, null);
		// The field is prefilled with the current name; with a null category it starts empty.
		if (category != null) {
			EditText etName = (EditText)textEntryView.findViewById(R.id.et_name);
			etName.setText(category.getName());
		}
		final AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle("修改分类").setView(textEntryView).create();
		Button cancelButton = (Button) textEntryView.findViewById(R.id.left);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden on cancel as well as on confirm.
				hideSoftInput();
				dlg.dismiss();
			}
		});
		Button okButton = (Button) textEntryView.findViewById(R.id.right);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText etName = (EditText)textEntryView.findViewById(R.id.et_name);
				String name = etName.getText().toString();
				if(TextUtils.isEmpty(name)){
					showToastMsg("类别名称不能为空");
				}else{
					hideSoftInput();
					// The name and sync state are changed on the passed object before the helper
					// call, and put back when the helper rejects a duplicate.
					String oldName = category.getName();
					int oldSyncState = category.getSyncState();
					category.setSyncState(1);
					category.setName(name);
					BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryManagerTwoLevelActivity.this);
					// Both callers pass mCategory, so after success the new name is already in the
					// field that updateCategoryName reads.
					if(helper.updateName(category) == false){
						category.setName(oldName);
						category.setSyncState(oldSyncState);
						showToastMsg("该分类已存在");
					} else {
						// 启动自动同步
						DataSync.getInstance().startSendData(UserManager.getUserId());
						updateCategoryName();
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
		case R.id.btn_delete:
			showDeleteDialog();
			break;
		case R.id.btn_add:
			addCategoryDialog();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Reads the outer mList field on every call, so it follows the reassignment done in
	 * addCategoryDialog.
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
			if(convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bill_category_manager_tl_listview_item, null);
			BillCategory category = mList.get(position);
			TextView tv = (TextView)convertView.findViewById(R.id.tv_name);
			tv.setText(mList.get(position).getName());
			// Uses the same five-character kind id rule as the item click, so the arrow appears
			// only on rows that open the edit screen.
			if (TextUtils.isEmpty(category.getKindId()) || category.getKindId().length() >= 5) {
				Drawable drawable = mContext.getResources().getDrawable(R.drawable.arrow_right);
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			} else {
				// The arrow is cleared explicitly because a recycled view may still carry one from
				// an earlier row.
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			return convertView;
		}
	};
	
}
