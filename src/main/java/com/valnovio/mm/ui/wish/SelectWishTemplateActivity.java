/*
 * Lists wish templates, and its behaviour depends on the isFromGuideActivity extra. In guide mode
 * the header's add entry is shown, and picking a template or add opens AddOrModifyWishActivity
 * with request 500; this screen closes once that returns RESULT_OK. Otherwise picking a template
 * hands it back to the caller as the result.
 */
package com.valnovio.mm.ui.wish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valnovio.mm.R;
import com.valnovio.mm.listener.OnWishNameListViewClickListener;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.WishNameAdapter;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;

import java.util.ArrayList;

public class SelectWishTemplateActivity extends BaseActivity implements View.OnClickListener,
		OnWishNameListViewClickListener {
	private ArrayList<WishTemplateBuilder.WishTemplate> mList;
	private View mAddView;

	private boolean isFromGuideActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_select_name);
		setHeader("热门梦想", this);

		// The extra defaults to false, so callers that omit it get the return-a-template mode.
		isFromGuideActivity = getIntent().getBooleanExtra("isFromGuideActivity", false);
		ListView mListView = (ListView) findViewById(R.id.list);
		View mHeaderView = getLayoutInflater().inflate(R.layout.wish_select_name_header, null);
		mAddView = mHeaderView.findViewById(R.id.add);
		mAddView.setOnClickListener(this);
		// The header is added before setAdapter, which is the order ListView needs on older
		// platform versions.
		mListView.addHeaderView(mHeaderView);
		if (isFromGuideActivity) {
			mAddView.setVisibility(View.VISIBLE);
		} else {
			mAddView.setVisibility(View.GONE);
		}

		mList = new WishTemplateBuilder().buildWishTemplate();
		mListView.setAdapter(new WishNameAdapter(this, mList, this));
	}

	@Override
	public void onClick(View v) {
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.btn_left:
				ActivityUtil.goBack(this);
				break;
			case R.id.add:
				Bundle bd = new Bundle();
				bd.putBoolean("BUNDLE_KEY_TYPE", true);
				ActivityUtil.next(this, AddOrModifyWishActivity.class, bd, 500);
				break;
			}
		}
	}

	@Override
	public void onViewClick(int index) {

		Bundle bundle = new Bundle();
		// In guide mode the template is forwarded to the editor with BUNDLE_KEY_TYPE true; in the
		// other mode it is returned without opening the editor.
		if (isFromGuideActivity) {
			bundle.putBoolean("BUNDLE_KEY_TYPE", true);
			bundle.putSerializable("BUNDLE_ADD_TEMPLATE", mList.get(index));
			ActivityUtil.next(this, AddOrModifyWishActivity.class, bundle, 500);
		} else {
			bundle.putSerializable("BUNDLE_ADD_TEMPLATE", mList.get(index));
			ActivityUtil.goBackWithResult(this, RESULT_OK, bundle);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closing on a successful request-500 result means the user returns past this list to
		// whatever opened it.
		if (requestCode == 500 && resultCode == RESULT_OK) {
			finish();
		}
	}
}
