package com.valnovio.mm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads, scales, saves and deletes the photos of bills, wishes and the budget header.
 */
public class ImageUtil {

	// 读入图片的最长边(像素); bigger photos are read at a power-of-two fraction
	private static final int MAX_SIDE = 1280;

	/**
	 * Reads the picture at path (a path or "file://" address), shrunk so neither side is much over
	 * MAX_SIDE; null when it cannot be read.
	 */
	public static Bitmap getImage(String path) {
		path = path.replace("file://", "");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The bitmap scaled to width x height.
	 */
	public static Bitmap resetImage(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Writes the bitmap to path as a JPEG, replacing what was there.
	 */
	public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	public static void deleteImage(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
}
