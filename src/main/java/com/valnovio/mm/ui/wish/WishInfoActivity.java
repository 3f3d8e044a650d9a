/*
 * Shows one wish, identified by the BUNDLE_WISH_ID extra, inside a WishInfoFragment. Its header
 * edit button is visible only while the wish is in STATE_NORMAL, and that state is re-checked
 * whenever DataChangeManager reports a change. The listener is registered in onCreate and removed
 * in onDestroy. A camera shot follows a chain of results: capture (300), then CropImageActivity
 * (200), then a new BillEditActivity carrying the image Uri and the wish id.
 */
package com.valnovio.mm.ui.wish;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;

import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.FileUtil;
import com.valnovio.mm.utils.UiUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class WishInfoActivity extends BaseActivity implements View.OnClickListener, DataChangeListener {
	public static final String BUNDLE_WISH_ID = "BUNDLE_WISH_ID";
	private View mRightBtn;
	private String mWishId;
	private WishDataBaseHelper mWishDataBaseHelper;
	private WishInfoFragment mWishInfo;
	/**
	 * Target file of the pending camera capture. It is kept in instance state so it survives
	 * recreation of the activity while the camera is in front.
	 */
	private Uri mCameraImageUri;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mCameraImageUri", mCameraImageUri);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_info);
		setHeader("", R.drawable.header_edit_icon_selector, this, this);
		mWishId = getIntent().getStringExtra(BUNDLE_WISH_ID);
		mWishDataBaseHelper = new WishDataBaseHelper(this);
		initView();
		// Must run after initView, because refresh writes to mRightBtn.
		refresh();
		DataChangeManager.getInstance().registerDataChangeListener(this);
	}

	/**
	 * If the wish is not found, the button keeps whatever visibility it already had.
	 */
	private void refresh() {
		Wish wish = mWishDataBaseHelper.getWish(mWishId);
		if (wish != null) {
			// 未达成状态 才可编辑
			if (wish.getState() == Wish.STATE_NORMAL) {
				mRightBtn.setVisibility(View.VISIBLE);
			} else {
				mRightBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCameraImageUri = savedInstanceState.getParcelable("mCameraImageUri");
	}

	private void initView() {
		findViewById(R.id.add).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);

		mRightBtn = findViewById(R.id.btn_right);

		// The fragment loads the wish itself from the id; this activity only handles the header
		// and buttons.
		FragmentManager fragmentManager = getFragmentManager();
		// After recreation the system has already restored the fragment.
		if (fragmentManager.findFragmentById(R.id.content) != null) {
			return;
		}
		mWishInfo = WishInfoFragment.newInstance(mWishId);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.content, mWishInfo);
		fragmentTransaction.commit();
	}

	@Override
	public void onClick(View v) {
		if (!UiUtils.isFastDoubleClick()) {
			// One bundle is built per click and filled only by the cases that start another
			// screen.
			Bundle bd = new Bundle();
			switch (v.getId()) {
			case R.id.btn_left:
				ActivityUtil.goBack(this);
				break;
			case R.id.btn_right:
				MobclickAgent.onEvent(this, "mm72");
				bd.putBoolean("BUNDLE_KEY_TYPE", false);
				bd.putString("BUNDLE_MODIFY_WISH_ID", mWishId);
				ActivityUtil.next(this, AddOrModifyWishActivity.class, bd, 500);
				break;
			case R.id.camera:
				MobclickAgent.onEvent(this, "mm71");
				openCamera();
				break;
			case R.id.add:
				MobclickAgent.onEvent(this, "mm70");
				bd.putString("WISH_ID", mWishId);
				ActivityUtil.next(this, BillEditActivity.class, bd, 500);
				break;
			}
		}
	}

	private void openCamera() {
		// The photo is written to external storage, so the capture is refused when that storage is
		// not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				// The file name is a timestamp to the second, so two shots taken within the same
				// second share a name.
				mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(MmConfig.BILL_PHOTOPATH,
						DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				return;
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);

			intent.putExtra("return-data", true);
			startActivityForResult(intent, 300);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 300) {
			// A null Uri means no target file was created, so there is nothing to crop.
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("image-path", mCameraImageUri.getPath());
				intent.putExtra("rotate", false);
				intent.putExtra("scale", true);
				startActivityForResult(intent, 200);
			}
		} else if (requestCode == 200) {
			// The cropped result is read from the same Uri; the crop screen is given this file's
			// path to work on.
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				Intent intent = new Intent(this, BillEditActivity.class);
				intent.putExtra("imageUrl", mCameraImageUri);
				intent.putExtra("WISH_ID", mWishId);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering before teardown stops DataChangeManager from calling refresh on a
		// destroyed activity.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDataChanged(Message message) {
		refresh();
	}
}
