/*
 * Static helper that draws a view into a PNG file on external storage for sharing.
 */
package com.weldetec.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen helpers for the face-match screens.
 */
public class face_function {

	/**
	 * Draws view onto a screen-sized picture, saves it as fuqixiang/share.png on the external
	 * storage and returns that path; null when the file cannot be written. Each call overwrites
	 * the previous picture.
	 */
	public static String GetandSaveCurrentImage_main(WindowManager wm, View view) {
		// 屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The bitmap is sized to the whole display, not to the view; a smaller view leaves the
		// rest transparent.
		Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		File dir = new File(Environment.getExternalStorageDirectory(), "fuqixiang");
		dir.mkdirs();
		// When the folder cannot be created, opening this file throws and the method returns null.
		File file = new File(dir, "share.png");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure, so the bitmap's pixels are always released before
			// the method returns.
			bmp.recycle();
		}
		return file.getPath();
	}
}
