/*
 * Lets the user take a square photo or pick one from the gallery and crop it, then returns the
 * destination Uri to the caller as the result data. That Uri is fixed in onCreate and used by both
 * paths: the camera fragment receives it, savePictrue writes the square JPEG to its path, and the
 * crop screen is given its path. A shot arrives through setDisplayPictrue, which stores the bytes
 * in imageDataArray and signals the handler, which then crops, shows and saves them.
 */
package com.valnovio.mm.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.ui.BaseFragmentActivity;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.FileUtil;
import com.valnovio.mm.utils.LogTool;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPreviewActivity extends BaseFragmentActivity implements
		View.OnClickListener, DemoCameraFragment.Contract {
	// -------------------私有变量----------------------
	private DemoCameraFragment current = null;

	// -------------------setting变量------------------------

	private static final int REQ_PERSONAL_CENTER_PHOTO_CODE = 500; // 拍照片
	/**
	 * Request codes for startActivityForResult: 500 for the gallery pick and 502 for the crop
	 * screen, which lets onActivityResult tell the two steps apart.
	 */
	private static final int REQ_PERSONAL_CENTER_CORP_CODE = REQ_PERSONAL_CENTER_PHOTO_CODE + 2; // 裁图片

	/** 拍照图片的储存地址 */
	protected Uri mCameraImageUri;

	// -------------------生命周期----------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_custom);

		// A caller-supplied "imageUrl" wins; otherwise a timestamped jpg is created under
		// BILL_PHOTOPATH. If creation fails, the screen closes, as a shot would have nowhere to go.
		if (getIntent() != null && getIntent().getExtras() != null) {
			// When extras are present, the Uri comes only from the "imageUrl" parcelable, and no
			// file is created on this branch.
			mCameraImageUri = getIntent().getExtras().getParcelable("imageUrl");
		} else {
			try {
				mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(
						MmConfig.BILL_PHOTOPATH, DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				finish();
				return;
			}
		}

		// The one fragment instance is kept in current so that the shot handler can remove it and
		// Delete can put it back without building a new one.
		current = DemoCameraFragment.newInstance(false, mCameraImageUri);

		getFragmentManager().beginTransaction().replace(R.id.container, current)
				.commit();
		findViewById(R.id.take_pictrue).setOnClickListener(this);
		findViewById(R.id.take_photos).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// -------------------继承&接口实现------------------------

	byte[] imageDataArray;

	/**
	 * 将拍摄的图片裁成正方形，显示并保存
	 */
	private android.os.Handler handler = new android.os.Handler() {
		// Runs on the looper of the thread that built this handler, which is the thread that
		// created the activity. It cuts the centred square whose side is the shorter edge: a
		// 4000x3000 image gives a 3000x3000 cut starting at x=500, and a 3000x4000 image gives the
		// same cut starting at y=500.
		public void handleMessage(android.os.Message msg) {
			Bitmap bitmap = null;
			Bitmap newBitmap = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inMutable = false;
			bitmap = BitmapFactory.decodeByteArray(imageDataArray, 0,
					imageDataArray.length, opts);
			LogTool.e(bitmap.getWidth() + "---------" + bitmap.getHeight());
			if (bitmap.getWidth() > bitmap.getHeight()) {
				newBitmap = Bitmap.createBitmap(bitmap,
						(bitmap.getWidth() - bitmap.getHeight()) / 2, 0,
						bitmap.getHeight(), bitmap.getHeight());
			} else {
				newBitmap = Bitmap.createBitmap(bitmap, 0,
						(bitmap.getHeight() - bitmap.getWidth()) / 2,
						bitmap.getWidth(), bitmap.getWidth());
			}
			// Removing the fragment stops the live preview so that the still can be shown. The
			// bars are swapped before the file is written, so a failed write can switch back
			// through Delete.
			getFragmentManager().beginTransaction().remove(current).commit();
			((ImageView) findViewById(R.id.pictrue)).setImageBitmap(newBitmap);
			findViewById(R.id.captrue).setVisibility(View.GONE);
			findViewById(R.id.save_bar).setVisibility(View.VISIBLE);
			if (newBitmap != null) {
				savePictrue(newBitmap);
			}
		}
	};

	/**
	 * 相册获取
	 */
	private void openMediaStore() {
		// The gallery path starts only when external storage is mounted. A file is created only if
		// no Uri is set yet, and if creation fails the screen stays open, unlike in onCreate.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				if (mCameraImageUri == null)
					mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(
							MmConfig.BILL_PHOTOPATH, DateUtil.getStringDate("yyyyMMddHHmmss")
									+ ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				return;
			}
			/*
			 * 打开本地
			 */
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			intent.putExtra("noFaceDetection", false);
			startActivityForResult(intent, REQ_PERSONAL_CENTER_PHOTO_CODE);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100. If an IOException occurs, the stream is closed,
	 * the user is told and the screen goes back to the preview, so save cannot return the Uri.
	 */
	private void savePictrue(Bitmap bitmap) {
		FileOutputStream fOut = null;
		try {
			// Overwrites the file at the destination path. Closing the buffered stream also closes
			// fOut.
			fOut = new FileOutputStream(mCameraImageUri.getPath());
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			Log.i("", "saveJpeg：存储完毕！");
		} catch (IOException e) {
			Log.i("", "saveJpeg:存储失败！");
			e.printStackTrace();
			if (fOut != null)
				try { fOut.close(); } catch (IOException ignored) { }
			showToastMsg("图片保存失败");
			findViewById(R.id.delete).performClick();
		}
	}

	/**
	 * Reads the default display's metrics again on each call; getScreenWidth does the same for
	 * width.
	 */
	public int getScreenHeight() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		mDisplay.getMetrics(dm);
		return dm.heightPixels;
	}

	public int getScreenWidth() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		mDisplay.getMetrics(dm);
		return dm.widthPixels;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the pick result, on RESULT_OK the chosen image goes to CropImageActivity as the
		// source, along with the destination path, no rotation and scaling turned on.
		if (requestCode == REQ_PERSONAL_CENTER_PHOTO_CODE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			if (resultCode == RESULT_OK) {
				Uri imageUri = data.getData();
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("image-path", mCameraImageUri.getPath());
				intent.putExtra("image-path-uri", imageUri);
				intent.putExtra("rotate", false);
				intent.putExtra("scale", true);
				startActivityForResult(intent, REQ_PERSONAL_CENTER_CORP_CODE);
			}
		} else if (requestCode == REQ_PERSONAL_CENTER_CORP_CODE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, new Intent().setData(mCameraImageUri));
				finish();
			}
		}
	}

	// -------------------使用触发器唤起并使用----------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_pictrue:
			// The image bytes come back later through setDisplayPictrue.
			current.takePicture();
			break;
		case R.id.delete:
			((ImageView) findViewById(R.id.pictrue)).setImageBitmap(null);
			// Clears the still and reattaches the kept fragment, undoing the handler's view
			// changes so the preview runs again.
			getFragmentManager().beginTransaction()
					.replace(R.id.container, current).commit();
			findViewById(R.id.captrue).setVisibility(View.VISIBLE);
			findViewById(R.id.save_bar).setVisibility(View.GONE);
			break;
		case R.id.save:
			// Returns only the Uri, because the handler already wrote the file when the shot
			// arrived.
			setResult(RESULT_OK, new Intent().setData(mCameraImageUri));
			finish();
			break;
		case R.id.take_photos:
			openMediaStore();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	// -------------------自总义工具方法---------------------------

	/**
	 * 设置显示的图片
	 */
	@Override
	public void setDisplayPictrue(byte[] data) {
		// The handler reads whatever this field holds when it runs.
		imageDataArray = data;
		handler.sendEmptyMessage(0);
	}

	@Override
	public boolean isSingleShotMode() {
		// Always single-shot; setSingleShotMode below ignores its argument.
		return true;
	}

	@Override
	public void setSingleShotMode(boolean isSingleShotMode) {

	}

}
