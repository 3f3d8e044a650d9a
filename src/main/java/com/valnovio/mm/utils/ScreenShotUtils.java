package com.valnovio.mm.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截图: draws a view into a picture saved at SHOT_FILE_PATH, the picture a share sends.
 */
public class ScreenShotUtils {

	public static String SHOT_FILE_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/mm/share/share_shot.jpg";

	/**
	 * Saves the view as it is drawn now; a view not yet laid out (no size) leaves the file as it
	 * was.
	 */
	public static void shotView(View view) {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);

		File file = new File(SHOT_FILE_PATH);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		bitmap.recycle();
	}
}
