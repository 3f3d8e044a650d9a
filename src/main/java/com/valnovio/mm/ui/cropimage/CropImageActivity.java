/*
 * Crops one image for the caller. onCreate reads the path, an optional content Uri and the rotate
 * and square flags from the intent, decodes the source scaled down and hands it to CropImageView.
 * Discard returns RESULT_CANCELED. Save asks the view for the framed part and writes it as JPEG
 * over the image-path file, then returns RESULT_OK; if that fails it shows a toast and stays open.
 * A missing path or a source that cannot be decoded ends the screen with RESULT_CANCELED.
 */
package com.valnovio.mm.ui.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valnovio.mm.R;
import com.valnovio.mm.ui.BaseActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片裁剪. Extras: "image-path" (target file, and the source when no "image-path-uri" is given),
 * "image-path-uri" (source content Uri of a gallery pick), "rotate" (offer a rotate button),
 * "scale" (按比例裁剪: square frame). The crop is written to "image-path" and RESULT_OK returned.
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {

	/** 解码时图片最长边的上限 */
	private static final int MAX_SIDE = 1280;

	private String mImagePath;
	private CropImageView mCropImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		mImagePath = intent.getStringExtra("image-path");
		Uri sourceUri = intent.getParcelableExtra("image-path-uri");
		boolean rotate = intent.getBooleanExtra("rotate", false);
		boolean scale = intent.getBooleanExtra("scale", false);

		mCropImageView = (CropImageView) findViewById(R.id.CropImageView);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		View btnRotate = findViewById(R.id.rotate);
		if (rotate) {
			btnRotate.setOnClickListener(this);
		} else {
			btnRotate.setVisibility(View.GONE);
		}

		// A null path stops before any decode, since the crop has nowhere to be written and the
		// file fallback in openSource needs it.
		Bitmap bitmap = mImagePath == null ? null : loadBitmap(sourceUri);
		if (bitmap == null) {
			showToastMsg("图片加载失败");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropImageView.setFixedAspectRatio(scale);
		mCropImageView.setImageBitmap(bitmap);
	}

	/** Reads the source (content Uri, else the file at mImagePath), scaled down to MAX_SIDE. */
	private Bitmap loadBitmap(Uri sourceUri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, so the source is opened twice: once for the
			// bounds and once for the pixels.
			options.inJustDecodeBounds = true;
			InputStream in = openSource(sourceUri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			// The sample is doubled until the longest side fits. For a 4000 px wide image: 4000/1
			// = 4000, 4000/2 = 2000, 4000/4 = 1000 ≤ 1280, so a sample of 4 decodes it at about
			// 1000 px.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = openSource(sourceUri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private InputStream openSource(Uri sourceUri) throws IOException {
		if (sourceUri != null) {
			return getContentResolver().openInputStream(sourceUri);
		}
		return new FileInputStream(mImagePath);
	}

	private boolean saveCropped() {
		Bitmap cropped = mCropImageView.getCroppedImage();
		if (cropped == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(mImagePath);
			// Writes JPEG at quality 90 over the file at mImagePath, which is also the source when
			// no Uri was given. The result is compress's own success flag.
			return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rotate:
			mCropImageView.rotateImage();
			break;
		case R.id.save:
			if (saveCropped()) {
				setResult(RESULT_OK);
				finish();
			} else {
				showToastMsg("图片保存失败");
			}
			break;
		default:
			break;
		}
	}
}
