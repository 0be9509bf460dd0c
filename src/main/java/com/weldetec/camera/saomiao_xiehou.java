/*
 * Plays the same scanning animation while fetching one user's profile, then opens Result_xiehou.
 * onCreate reads userid from the Intent, then starts the 50 ms frame runnable and an HttpThread.
 * The callback sets ifok and copies the JSON fields into Util's static profile fields, the ones
 * UserData displays. The runnable keeps drawing until at least 100 frames have passed and ifok is
 * true, so the result screen starts only after the request has answered.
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

import com.calviza.love.CallBackable;
import com.calviza.love.HttpThread;
import com.weldetec.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

//扫描图片
public class saomiao_xiehou extends Activity{
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;

	Handler handler = new Handler();

	 /**
	  * Set by the HTTP callback and read by the runnable; it becomes true even when the reply
	  * fails to parse.
	  */
	 private boolean ifok=false;

	int saomiaojish = 0;
	int saomiaozong = 100;
	int userid;
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				dodraw(canvas);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
			saomiaojish++;
			if (saomiaojish < saomiaozong) {
				handler.postDelayed(runnable, 50);
			} else if(saomiaojish >=saomiaozong&&ifok){
				 Intent intent=new Intent(saomiao_xiehou.this, Result_xiehou.class);
				 startActivity(intent);
				 finish();
			}else{
				// 数据未返回，继续扫描
				saomiaojish -=30;
				handler.postDelayed(runnable, 50);
			}
		}
	};

	int pw;
	int ph;
	int sh;  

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
		System.out.println("pingmukuangao" +pw);

		setContentView(R.layout.saomiao_layout);

		// The userid extra must be a decimal string, or parseInt throws; the value is also kept in
		// Util.userid, which UserData.MakeFriend forwards.
		userid = Integer.parseInt(getIntent().getStringExtra("userid"));
		Util.userid=userid;
		
		surfaceView = (SurfaceView) findViewById(R.id.new_fuqi_saomiao_sv);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		// 将自身“提”至顶层
		surfaceView.setZOrderOnTop(true);
		// 将自身设为透明
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// The animation starts before the request, so it runs while the reply is awaited.
		handler.postDelayed(runnable, 50);
		
        String url ="http://www.chat-host.example:9980/chat/user_info.shtml?userid="+userid+"&format=json";

		new HttpThread(new CallBackable() {

			@Override
			public void callback(String results) {
				 // ifok is set before parsing, so a malformed reply still ends the scan, leaving
				 // Util with whatever fields were written before the exception.
				 ifok = true;
				 try {
					JSONObject jsonObject = new JSONObject(results);
					// A missing or mistyped key gives 0, "" or null, not the previous user's value.
					Util.age = jsonObject.optInt("age");
					Util.city = jsonObject.optInt("city");
					Util.feeling = jsonObject.optString("feeling");
					Util.height = jsonObject.optInt("height");
					Util.weight = jsonObject.optInt("weight");
					Util.education = jsonObject.optInt("education");
					Util.provinceCode = jsonObject.optInt("province");
					Util.iconUrl = jsonObject.optString("avatar");
					// optJSONArray gives null when album is missing or not an array, which makes
					// UserData show no_photo.
					Util.album = jsonObject.optJSONArray("album");
				 } catch (JSONException e) {
				 e.printStackTrace();
				 }
			}

		}, url).start();
	}

	String[] imgStrings;

	@SuppressLint("ResourceAsColor")
	public void dodraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint p = new Paint();
		p.setAlpha(alpha);

		// 画图
		Bitmap bitmap = BitmapFactory.decodeFile(imgStrings[img_jiaoti
				% imgStrings.length]);
		Matrix matrix = new Matrix();
		// Unlike saomiao_mingxing, X and Y scale separately so the picture fills the whole screen,
		// e.g. a 600 by 800 picture on a 1080 by 1920 screen gets 1.8 and 2.4.
		float scalePx = (float) pw * 1.0f / bitmap.getWidth();
		float scaleY = (float) ph * 1.0f / bitmap.getHeight();
		matrix.setScale(scalePx, scaleY);
		canvas.drawBitmap(bitmap, matrix, p);

		bitmap.recycle();

		// Same cross-fade: alpha moves 10 per frame between 255 and at most 50, swapping pictures
		// at each end.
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

		// The line moves 30 pixels per frame and turns at 100 and at ph minus 100.
		if (saomiao_flag == 0) {
			saomiao_y += 30;
		} else {
			saomiao_y -= 30;
		}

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

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops pending frames, which otherwise keep rescheduling for as long as ifok stays false.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
