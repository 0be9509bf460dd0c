/*
 * Opens the gallery at once, scales the chosen photo to 480 px wide, writes it as JPEG to a work
 * file and starts threadimage_fq on that file behind a blocking progress dialog. The detector
 * answers through callback on its own thread; the answer is moved to the UI thread, where a found
 * face moves the work file over the kept one before Util is updated.
 */
package com.weldetec.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.weldetec.util.CallBackable;
import com.weldetec.util.Util;
import com.weldetec.util.threadimage_fq;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets the user pick a face photo: "xuanze" 0 is my photo, 1 the partner's. The photo is saved
 * 480 px wide and its eye distance measured; with a face found the path and distance go into
 * Util and showphoto opens. Without a face the user is told, nothing in Util changes and the
 * picker opens again.
 */
public class TakePhotoActivity extends Activity implements CallBackable {
	static final int PICK = 1;
	int xuanze;
	/**
	 * Screen width in pixels, passed on to threadimage_fq.
	 */
	int pw;
	File pick, photo;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		xuanze = getIntent().getIntExtra("xuanze", 0);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pw = dm.widthPixels;
		// Picked into a work file first, so a photo without a face never replaces the kept one.
		pick = new File(getFilesDir(), "fuqi_pick.jpg");
		// Each side has its own file, so choosing the partner's photo leaves mine in place.
		photo = new File(getFilesDir(), xuanze == 0 ? "fuqi_my.jpg" : "fuqi_he.jpg");
		pd = new ProgressDialog(this);
		pd.setMessage("正在识别人脸...");
		// Not cancelable, so only callback can close it.
		pd.setCancelable(false);
		// No layout is set; the picker opens straight away.
		choose();
	}

	void choose() {
		Intent album = new Intent(Intent.ACTION_GET_CONTENT);
		album.setType("image/*");
		startActivityForResult(album, PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel, a failed pick and a missing URI all end here.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			// 取消选择：选第二张时回到已有的第一张
			if (xuanze == 1) {
				startActivity(new Intent(this, showphoto.class));
			}
			finish();
			return;
		}
		try {
			Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(),
					data.getData());
			// 480 wide keeps the width even, as the face detector needs.
			Matrix matrix = new Matrix();
			// Example: a 1200x1600 photo gives scale 0.4 and becomes 480x640, keeping its aspect
			// ratio.
			float scale = 480f / bmp.getWidth();
			matrix.postScale(scale, scale);
			Bitmap resized = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);
			FileOutputStream fos = new FileOutputStream(pick);
			resized.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "读取照片失败，请换一张", Toast.LENGTH_SHORT).show();
			// Any read, scale or write error reopens the picker instead of closing the activity.
			choose();
			return;
		}
		pd.show();
		new threadimage_fq(this, pick.getPath(), pw).start();
	}

	/**
	 * threadimage_fq reports "ok:<eye distance>" or "fail:fail", on its own thread.
	 */
	@Override
	public void callback(final String result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd.dismiss();
				if (!result.startsWith("ok:")) {
					Toast.makeText(TakePhotoActivity.this, "没有找到人脸，请换一张正脸照片",
							Toast.LENGTH_LONG).show();
					choose();
					return;
				}
				// Example: "ok:62.5" gives 62.5.
				float juli = Float.parseFloat(result.substring(3));
				// The kept photo is replaced only after detection has succeeded.
				pick.renameTo(photo);
				if (xuanze == 0) {
					Util.fqxmypic = photo.getPath();
					Util.fuqi_my_juli = juli;
				} else {
					Util.fqxhepic = photo.getPath();
					Util.fuqi_he_juli = juli;
				}
				startActivity(new Intent(TakePhotoActivity.this, showphoto.class));
				finish();
			}
		});
	}
}
