/*
 * Lets the user move each second-level category under one first-level category to another
 * first-level category of the same type. The parent arrives as a serializable intent extra.
 * onCreate builds the list of target categories once, and onResume reloads the children into
 * mList, which both the adapter and the item-click dialog read. Tapping a child opens a
 * single-choice dialog that stores the chosen index in handlerPos. Confirming rewrites the child's
 * parent id, sets syncState to 1 and saves the child, and the screen closes once no children
 * remain.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.BaseActivity;

import java.util.ArrayList;

public class CategoryOldHandleActivity extends BaseActivity {

	public static final String PARAM_CATEGORY_KEY = "category";
	
	private ListView mListView;
	private CategoryAdapter mAdapter;
	private ArrayList<BillCategory> mList;
	private int handlerPos;
	private BillCategory mCategory;
	private ArrayList<BillCategory> mOneLevelCategorys;
	private String[] mCategorysName;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_category_old_handler);
        
        // When extras exist but lack the category key, the screen reports the missing parameter
        // and closes before any database work.
        if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(PARAM_CATEGORY_KEY)) {
				mCategory = (BillCategory) getIntent().getExtras().getSerializable(PARAM_CATEGORY_KEY);
			} else {
				showToastMsg("缺少必要参数");
				finish();
				return;
			}
		}
        
        setHeader(mCategory.getName(), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        BillCategoryBaseHelper db = new BillCategoryBaseHelper(this);
	    // Targets are the user's first-level categories of the same type, minus the current
	    // parent, matched by name so a child cannot be moved back under it; only the first match
	    // is removed, and the loop breaks because removal shifts later indexes.
	    mOneLevelCategorys = db.getOneLevelList(UserManager.getUserId(), mCategory.getType());
	    for (int i = 0; i < mOneLevelCategorys.size(); i++) {
			if (mOneLevelCategorys.get(i).getName().equals(mCategory.getName())) {
				mOneLevelCategorys.remove(i);
				break;
			}
		}
        // mCategorysName stays index-aligned with mOneLevelCategorys, so the index chosen in the
        // dialog looks up the target id directly.
        mCategorysName = new String[mOneLevelCategorys.size()];
	    for (int i = 0; i < mOneLevelCategorys.size(); i++) {
			mCategorysName[i] = mOneLevelCategorys.get(i).getName();
		}

        mList = new ArrayList<BillCategory>();
		mAdapter = new CategoryAdapter(this);
		
		mListView = (ListView) findViewById(R.id.lv_one_level);
		mListView.setCacheColorHint(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// pos is captured per click and used later by remove(pos), so it names the row
				// tapped when this dialog opened.
				final int pos = position;
				// the dialog preselects the first entry
				handlerPos = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(CategoryOldHandleActivity.this);
				builder.setTitle("将\"" + mList.get(pos).getName() + "\"归类到：");
				builder.setSingleChoiceItems(mCategorysName, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handlerPos = which;
							}
						});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no other first-level category there is nowhere to move the row, so
						// it stays where it is.
						if (mOneLevelCategorys.isEmpty()) {
							return;
						}
						// The row is removed from mList before saving, so the refreshed adapter no
						// longer shows it; syncState is set to 1 as the other category edits in
						// this package do before a save.
						final BillCategory category = mList.remove(pos);
				        category.setParentId(mOneLevelCategorys.get(handlerPos).getId());
				        category.setSyncState(1);
				        BillCategoryBaseHelper db = new BillCategoryBaseHelper(CategoryOldHandleActivity.this);
				        db.update(category);
				        // An empty list means every child has been reassigned, so the screen
				        // closes instead of showing an empty list.
				        if (mList.size() > 0) {
				        	mAdapter.notifyDataSetChanged();
						} else {
							finish();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
        BillCategoryBaseHelper db = new BillCategoryBaseHelper(this);
        // Children are reloaded on each resume, and mList's contents are replaced in place because
        // the adapter reads mList directly rather than a copy.
        mList.clear();
        mList.addAll(db.getTwoLevelList(UserManager.getUserId(), mCategory.getType(), mCategory.getId()));
        mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows only each child's name from mList; getItemId returns 0 for every row, so clicks are
	 * resolved by position.
	 */
	class CategoryAdapter extends BaseAdapter {
		
		private Context mContext;
		private int selectedPosition;// 选中的位置

		public CategoryAdapter(Context context) {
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
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bill_category_old_handler_lt, null);
			}
			BillCategory category = mList.get(position);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			tv.setText(category.getName());
			return convertView;
		}
	}

}
