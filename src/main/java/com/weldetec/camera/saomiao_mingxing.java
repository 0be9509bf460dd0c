/*
 * Plays a full-screen scanning animation on a transparent SurfaceView, then opens Result_mingxing
 * and finishes. The runnable draws one frame every 50 ms through dodraw, so 100 frames take at
 * least five seconds. Each frame cross-fades between one or two picture paths from Util and sweeps
 * a rotated line image up and down. The fields alpha, img_jiaoti, saomiao_y and saomiao_flag carry
 * this state from frame to frame.
 */
package com.weldetec.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.weldetec.util.Util;

//扫描图片
public class saomiao_mingxing extends Activity{
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;

	Handler handler = new Handler();

	int saomiaojish = 0;
	int saomiaozong = 100;
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// lockCanvas returns null while the surface is not ready; the frame is still counted.
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				dodraw(canvas);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
			saomiaojish++;
			if (saomiaojish < saomiaozong) {
				handler.postDelayed(runnable, 50);
			} 
			else{
				Intent intent =new Intent(saomiao_mingxing.this,Result_mingxing.class);
				startActivity(intent);
				finish();
			} 
		}
	};

	int pw;
	int ph;

	/**
	 * alpha falls by 10 while img_jiaoti is 0 and rises while it is 1: from 255 it reaches 45
	 * after 21 frames, which switches to the second picture, then climbs back to 255.
	 */
	int alpha = 255;
	int img_jiaoti = 0;

	int saomiao_flag = 0;
	int saomiao_y = 100;
	float needle_jiao = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Util.fqxhepic must be non-null; when it is empty only one path is used, and the modulo
		// in dodraw keeps the index at 0.
		if (!Util.fqxhepic.equals("")) {
			imgStrings = new String[2];
			imgStrings[0] = Util.fqxmypic;
			imgStrings[1] = Util.fqxhepic;
		} else {
			imgStrings = new String[1];
			imgStrings[0] = Util.fqxmypic;
		}

		// 获取分辨率 宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ph = dm.heightPixels;
		pw = dm.widthPixels;
		System.out.println("pingmukuangao" + ph + pw);

		setContentView(R.layout.saomiao_layout);

		surfaceView = (SurfaceView) findViewById(R.id.new_fuqi_saomiao_sv);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		// 将自身“提”至顶层
		surfaceView.setZOrderOnTop(true);
		// 将自身设为透明
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		handler.postDelayed(runnable, 50);
	}

	String[] imgStrings;

	@SuppressLint("ResourceAsColor")
	public void dodraw(Canvas canvas) {
		// The surface keeps the previous frame's pixels, so it is cleared before drawing.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint p = new Paint();
		p.setAlpha(alpha);

		// 画图
		Bitmap bitmap = BitmapFactory.decodeFile(imgStrings[img_jiaoti
				% imgStrings.length]);
		Matrix matrix = new Matrix();
		// Scales uniformly to the screen width, e.g. a 540 pixel wide picture on a 1080 pixel
		// screen is drawn at 2.0.
		float scalePx = (float) pw * 1.0f / bitmap.getWidth();
		matrix.setScale(scalePx, scalePx);
		canvas.drawBitmap(bitmap, matrix, p);

		// A fresh bitmap is decoded every frame, so it is recycled right after drawing.
		bitmap.recycle();

		if (img_jiaoti == 0) {
			alpha -= 10;
		} else {
			alpha += 10;
		}

		if (alpha <= 50) {
			img_jiaoti = 1;
		}
		if (alpha >= 255) {
			img_jiaoti = 0;
		}

		// 灰色蒙层
		p.reset();
		p.setColor(R.color.translucent_background);

		Rect boundRectf = new Rect();
		boundRectf.left = 0;
		boundRectf.top = 0;
		boundRectf.right = pw;
		boundRectf.bottom = ph;

		// 画扫描
		p.reset();

		bitmap = BitmapFactory
				.decodeResource(getResources(), R.drawable.saomiao_xian);
		scalePx = (float) pw * 1.0f / bitmap.getWidth();
		// The line image is flipped 180 degrees while moving down and drawn upright while moving
		// up.
		if (saomiao_flag == 0) {
			needle_jiao = 180;
		} else {
			needle_jiao = 0;
		}
		// 按扫描线自己的比例缩放再旋转
		matrix.setScale(scalePx, scalePx);
		matrix.postRotate(needle_jiao);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		canvas.drawBitmap(bitmap, 0, saomiao_y, p);
		bitmap.recycle();

		p.reset();
		p.setColor(Color.WHITE);
		p.setTextSize(40);

		if (saomiao_flag == 0) {
			saomiao_y += 30;
		} else {
			saomiao_y -= 30;
		}

		// With ph 1920 the line turns back once saomiao_y reaches 1820, and turns down again at
		// 100.
		if (saomiao_y >= ph - 100) {
			saomiao_flag = 1;
		}
		if (saomiao_y <= 100) {
			saomiao_flag = 0;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back is swallowed, so the animation cannot be left before it ends.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops later frames from drawing or starting the result
		// screen after destroy.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
