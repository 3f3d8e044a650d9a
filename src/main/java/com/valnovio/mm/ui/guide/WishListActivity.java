/*
 * Guide step that lists the user's normal-state wishes, with a header giving their count and total
 * budget and a footer button for adding more. Tapping a row opens it for editing, "next" moves to
 * AddBudgetActivity, and back always returns to GuideActivity. When opened from the guide for the
 * first time, it sends the user straight on to choose a wish template. After that first resume,
 * coming back to an empty list leaves the guide.
 */
package com.valnovio.mm.ui.guide;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.WishGuideAdapter;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;
import com.valnovio.mm.ui.wish.SelectWishTemplateActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;

import java.util.ArrayList;

/**
 * 告知用户本月有哪些梦想
 */
public class WishListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;
    private WishGuideAdapter mAdapter;
    private TextView mHeaderTextView;
    private TextView mFooter;
    private WishDataBaseHelper mWishDataBaseHelper;
    /**
     * True until the first onResume finishes; it is saved with the instance state so that a
     * recreated activity does not treat its first resume as the first one.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wish_list_guide);

        setHeader("梦想清单", R.drawable.global_arrow_selector, this, this);

        mWishDataBaseHelper = new WishDataBaseHelper(this);
        mHeaderTextView = (TextView) this.findViewById(R.id.header);

        mListView = (ListView) this.findViewById(R.id.list);
        View footer = this.getLayoutInflater().inflate(
                R.layout.wish_guide_list_footer, null);
        footer.findViewById(R.id.add).setOnClickListener(this);
        mFooter = (TextView) footer.findViewById(R.id.have_more);
        mListView.addFooterView(footer);

        // mList is declared further down, but field initializers run before onCreate, so the
        // adapter gets the live list.
        mAdapter = new WishGuideAdapter(this, mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        refreshView();

        // isGoAdd is set from the intent here, replacing its field default.
        isGoAdd = getIntent().getBooleanExtra("isFromGuideActivity", false);
        // A non-null state means the activity is being recreated, so the template screen is not
        // opened a second time.
        if (savedInstanceState == null) {
            if (isGoAdd) {
                isGoAdd = false;
                // 首次，进入添加梦想界面
                Bundle bd = new Bundle();
                bd.putBoolean("isFromGuideActivity", true);
                ActivityUtil.next(WishListActivity.this, SelectWishTemplateActivity.class, bd, -1);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirst", isFirst);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called before onResume, so the restored value decides whether the empty-list check runs.
        isFirst = savedInstanceState.getBoolean("isFirst");
    }

    private ArrayList<Wish> mList = new ArrayList<Wish>();
    private boolean isGoAdd = true;

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
        // Skipped on the first resume, so a user who starts with no wishes can go add one. On a
        // later return with no wishes, it goes back to GuideActivity.
        if (!isFirst) {
            if (mList.size() == 0) {
                // 返回上级页面，即退出规划引导
                onBackPressed();
            }
        }

        if (isFirst) isFirst = false;
    }

    public void refreshView() {
        // onResume also calls this method; the check makes it do nothing unless onCreate has
        // already built the adapter.
        if (mAdapter != null) {
            mList.clear();
            mList.addAll(mWishDataBaseHelper.getWishList(UserManager.getUserId(), String.valueOf(Wish.STATE_NORMAL), null, null));
            mAdapter.notifyDataSetChanged();
            if (mList.size() == 0) {
                mHeaderTextView.setText("没有梦想么？那规划一下本月生活吧。");
                mFooter.setText("添加梦想");
            } else {
                int color = getResources().getColor(R.color.text_red);
                // Both the count and the summed budget are shown in the text_red resource colour.
                mHeaderTextView.setText(Html.fromHtml("我有<font color=\"" + color + "\">" + mList.size() + "</font>"
                        + "个梦想共需要<font color=\"" + color + "\">￥" + Utils.formatMoneyNoUnit(getTotalMoneyInWishes()) + "</font>"));
                mFooter.setText("添加梦想");
            }
        }
    }

    public double getTotalMoneyInWishes() {
        // Adds each wish's budget amount; an empty list gives 0.
        double total = 0;
        for (Wish w : mList) {
            total += w.getBudgetAmount();
        }
        return total;
    }

    @Override
    public void onClick(View v) {
        if (!UiUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.btn_left:
                    onBackPressed();
                    break;
                case R.id.btn_right:
                    // 点击“下一步”之后进入月设置界面
                    ActivityUtil.next(WishListActivity.this, AddBudgetActivity.class, true);
                    break;
                case R.id.add:
                    Bundle bd = new Bundle();
                    // BUNDLE_KEY_TYPE is true when adding a new wish and false when editing one,
                    // in which case the wish id is passed as well.
                    bd.putBoolean("BUNDLE_KEY_TYPE", true);
                    ActivityUtil.next(WishListActivity.this, AddOrModifyWishActivity.class, bd, -1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row sits at position mList.size(), so this bounds check keeps taps on the
        // footer from opening the editor.
        if (position <= mList.size() -1 && position >= 0) {
            Bundle bd = new Bundle();
            bd.putBoolean("BUNDLE_KEY_TYPE", false);
            bd.putSerializable("BUNDLE_MODIFY_WISH_ID", mList.get(position).getId());
            ActivityUtil.next(WishListActivity.this, AddOrModifyWishActivity.class, bd, -1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to GuideActivity, whatever screen opened this one.
        ActivityUtil.next(WishListActivity.this, GuideActivity.class, true);
    }

}
