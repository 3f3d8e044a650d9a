/*
 * Edit screen for one second-level bill category, passed in as a serializable extra. The user can
 * rename it, put it under another first-level category of the same type, or mark it deleted. Each
 * change sets sync state 1 on the in-memory object, writes it through a fresh
 * BillCategoryBaseHelper and then asks DataSync to send the user's data. updateView redraws the
 * name, and the parent's name read from the database, after a rename or move. onClick routes the
 * header's back button and the three rows to their handlers.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;

import java.util.ArrayList;

/**
 * 二级分类编辑: renames a user's second-level category, moves it under another first-level
 * category of the same type, or deletes it. Every change is saved with sync state 1 and sent.
 */
public class CategoryTwoLevelEditActivity extends BaseActivity implements OnClickListener {

	/**
	 * Extra key under which callers must put the BillCategory. Without it the activity closes at
	 * once.
	 */
	public static final String PARAM_CATEGORY_KEY = "category";

	private BillCategory mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_category_manager_tl_edit);
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(PARAM_CATEGORY_KEY)) {
			mCategory = (BillCategory) getIntent().getExtras().getSerializable(PARAM_CATEGORY_KEY);
		} else {
			showToastMsg("缺少必要参数");
			finish();
			// The return matters because finish does not stop onCreate, and updateView would
			// otherwise read the null category.
			return;
		}

		setHeader("编辑分类", this);
		findViewById(R.id.ll_name).setOnClickListener(this);
		findViewById(R.id.ll_parent).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		updateView();
	}

	private void updateView() {
		((TextView) findViewById(R.id.tv_name)).setText(mCategory.getName());
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(this);
		// The parent is looked up by id for the current user. If none is found, the label is left
		// blank.
		BillCategory parent = helper.getBillCategoryById(UserManager.getUserId(), mCategory.getParentId());
		((TextView) findViewById(R.id.tv_parent_name)).setText(parent == null ? "" : parent.getName());
	}

	/*
	 * 修改分类名称
	 */
	private void modifyNameDialog() {
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.bill_category_add_dialog, null);
		final EditText etName = (EditText) textEntryView.findViewById(R.id.et_name);
		etName.setText(mCategory.getName());
		final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("修改分类").setView(textEntryView).create();
		Button cancelButton = (Button) textEntryView.findViewById(R.id.left);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideSoftInput();
				dlg.dismiss();
			}
		});
		Button okButton = (Button) textEntryView.findViewById(R.id.right);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String name = etName.getText().toString();
				if (TextUtils.isEmpty(name)) {
					showToastMsg("类别名称不能为空");
					return;
				}
				hideSoftInput();
				// The old name is kept so the object can be restored when updateName refuses the
				// change, which is reported as the category already existing.
				String oldName = mCategory.getName();
				mCategory.setSyncState(1);
				mCategory.setName(name);
				BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryTwoLevelEditActivity.this);
				if (!helper.updateName(mCategory)) {
					mCategory.setName(oldName);
					showToastMsg("该分类已存在");
				} else {
					// 启动自动同步
					DataSync.getInstance().startSendData(UserManager.getUserId());
					updateView();
					dlg.dismiss();
				}
			}
		});
		dlg.show();
	}

	/*
	 * 移动到其他一级分类
	 */
	private void moveDialog() {
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(this);
		// Only first-level categories of the same type as this one are offered as targets.
		final ArrayList<BillCategory> list = helper.getOneLevelList(UserManager.getUserId(), mCategory.getType());
		// checked stays -1 when no listed category is the current parent, so the list opens with
		// nothing selected.
		int checked = -1;
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.get(i).getName();
			if (list.get(i).getId().equals(mCategory.getParentId())) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this).setTitle("将\"" + mCategory.getName() + "\"归类到：")
				.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Picking the current parent only closes the dialog, so there is no write
						// and no sync.
						if (list.get(which).getId().equals(mCategory.getParentId())) {
							return;
						}
						mCategory.setParentId(list.get(which).getId());
						mCategory.setSyncState(1);
						BillCategoryBaseHelper db = new BillCategoryBaseHelper(CategoryTwoLevelEditActivity.this);
						db.update(mCategory);
						DataSync.getInstance().startSendData(UserManager.getUserId());
						updateView();
					}
				}).setNegativeButton("取消", null).show();
	}

	/*
	 * 删除分类对话框
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除");
		builder.setMessage("确认要删除分类吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryTwoLevelEditActivity.this);
				mCategory.setSyncState(1);
				// Deletion updates the row in place with data state 1 and use state 0 instead of
				// removing it, and the change is then sent like the other edits.
				mCategory.setDataState(1);
				mCategory.setUseState(0);
				helper.update(mCategory);
				//触发同步数据
				DataSync.getInstance().startSendData(UserManager.getUserId());
				finish();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.ll_name:
			modifyNameDialog();
			break;
		case R.id.ll_parent:
			moveDialog();
			break;
		case R.id.btn_delete:
			showDeleteDialog();
			break;
		default:
			break;
		}
	}
}
