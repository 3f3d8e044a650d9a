/*
 * Lists the current user's second-level income categories and lets the user add one. On every
 * resume, queryCategorys loads the first-level categories of type "1" and appends each one's
 * children to mList. It then redraws the adapter, which reads mList directly. A row whose kind id
 * is empty or at least five characters long shows an arrow and, when tapped, opens
 * CategoryTwoLevelEditActivity. The add dialog saves a new child under the first first-level
 * category and starts a DataSync send.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class CategoryManageIncomeActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private CategoryAdapter mAdapter;
    private ArrayList<BillCategory> mList;
    private ArrayList<BillCategory> mOneLevelList;
    /**
     * Bundle key under which the tapped category is passed to the edit screen.
     */
    public static final String PARAM_CATEGORY_KEY = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_category_manager_tl);

        setHeader("收入分类", this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_add)).setText("添加分类");

        mList = new ArrayList<BillCategory>();
        mAdapter = new CategoryAdapter(this);

        // Delete is not offered on this screen, so its button and divider are hidden.
        findViewById(R.id.btn_delete).setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.lv_one_level);
        // A cache color hint of 0 is transparent, so the list background stays visible while
        // scrolling.
        mListView.setCacheColorHint(0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    BillCategory category = mList.get(position);
                    // Example: a null or empty kind id, or "12345" with five characters, opens the
                    // editor. "1234" has four characters, so the tap is ignored.
                    if (TextUtils.isEmpty(category.getKindId()) || category.getKindId().length() >= 5) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PARAM_CATEGORY_KEY, category);
                        ActivityUtil.next(CategoryManageIncomeActivity.this, CategoryTwoLevelEditActivity.class, bundle,
                                -1);
                    }
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // The query runs in onResume so the list reflects edits made in
        // CategoryTwoLevelEditActivity on return.
        queryCategorys();
    }

    private void queryCategorys() {
        BillCategoryBaseHelper db = new BillCategoryBaseHelper(this);
        mOneLevelList = db.getOneLevelList(UserManager.getUserId(), "1");
        // With no first-level income categories, the activity finishes and asks DataSync for all
        // data. The method still runs on, clearing mList, and the loop adds nothing.
        if (mOneLevelList.size() == 0) {
            finish();
            DataSync.getInstance().startGetAllData(UserManager.getUserId());
        }
        mList.clear();
        for (int i = 0; i < mOneLevelList.size(); i++) {
            // Children are appended in first-level order, so mList positions match list rows one
            // to one.
            mList.addAll(db.getTwoLevelList(UserManager.getUserId(), mOneLevelList.get(i).getType(), mOneLevelList.get(i).getId()));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void addCategoryDialog() {
        MobclickAgent.onEvent(CategoryManageIncomeActivity.this, "mm57");
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.bill_category_add_dialog, null);

        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("添加分类").setView(textEntryView).create();

        Button cancelButton = (Button) textEntryView.findViewById(R.id.left);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        Button okButton = (Button) textEntryView.findViewById(R.id.right);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText etName = (EditText) textEntryView.findViewById(R.id.et_name);
                String name = etName.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showToastMsg("类别名称不能为空");
                    return;
                }
                hideSoftInput();
                BillCategoryBaseHelper helper = new BillCategoryBaseHelper(CategoryManageIncomeActivity.this);

                BillCategory bc = new BillCategory();
                bc.setId(Utils.getUUID());
                // The new category takes its type and parent from entry 0 of mOneLevelList, the
                // first first-level income category.
                bc.setType(mOneLevelList.get(0).getType());
                bc.setToAccount(UserManager.getUserId());
                bc.setName(name);
                bc.setSyncState(1);
                bc.setDataState(0);
                bc.setParentId(mOneLevelList.get(0).getId());
                bc.setUseState(0);
                // A false result from add means the name is taken. The dialog stays open so the
                // user can change the name.
                if (!helper.add(bc)){
                    showToastMsg("该分类已存在");
                    return;
                } else {
                    // The list is requeried before the sync starts and before the dialog closes,
                    // so the new row shows at once.
                    queryCategorys();
                    // 更新服务器数据
                    DataSync.getInstance().startSendData(UserManager.getUserId());
                    dlg.dismiss();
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
        case R.id.btn_add:
            addCategoryDialog();
            break;
        default:
            break;
        }

    }

    class CategoryAdapter extends BaseAdapter {

        private Context mContext;
        private int selectedPosition;

        public CategoryAdapter(Context context) {
            mContext = context;
        }
        
        public void setSelectedPosition(int position){
            selectedPosition = position;
        }
        
        public int getSelectedPosition(){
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
            // Recycled rows are reused, so the text and the right-side drawable are both reset on
            // every bind. Otherwise a stale arrow could stay on a row that should not have one.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bill_category_manager_tl_listview_item,
                        null);
            }

            BillCategory category = mList.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(mList.get(position).getName());
            // The same kind-id test as the click handler, so an arrow appears only on rows that
            // open the editor.
            if(TextUtils.isEmpty(category.getKindId()) || category.getKindId().length() >= 5){
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.arrow_right);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }else{
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return convertView;
        }
    }
}
