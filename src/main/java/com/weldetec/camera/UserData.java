/*
 * Shows one user's profile from static fields on Util: a round avatar fetched by ImageThread, a
 * strip of album thumbnails loaded by the Universal Image Loader, and text for age, height,
 * weight, education and area. onCreate loads the area arrays, binds views and builds the loader
 * options, then calls caljson and initview in that order. The avatar arrives later through
 * imageCallBack, which does its scaling and display on the handler's thread. MakeFriend copies
 * several of the same Util fields into an Intent for SplashActivity_fuqi.
 */
package com.weldetec.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviza.love.SplashActivity_fuqi;
import com.calviza.love.UtilTool;
import com.weldetec.util.CircleImage;
import com.weldetec.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.thread.ImageListen;
import com.thread.ImageThread;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends Activity implements ImageListen {
	ImageView no_photo;

	/**
	 * Parallel arrays: the name at index i belongs to the code at index i, which initview relies
	 * on when mapping a code to a name.
	 */
	public String[] provinceNameArray;
	public int[] provinceCodeArray;
	public String[] cityNameArray;
	public int[] cityCodeArray;

	String result;
	int provinceCode;
	int weight;
	String xueli;
	int city;
	int height;
	String feeling;
	int education;

	int age;
	String address;
	String avatar;

	CircleImage userphoto;
	LinearLayout galleryBar;

	TextView xiehou_xuanyan;
	TextView agetext;
	TextView xuelitext;
	TextView heighttext;
	TextView weighttext;
	TextView addresstext;

	protected int imgid;// 需要设置默认图片
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	JSONObject jsonObject;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ImageLoader is a process-wide singleton, so it is configured only once, by whichever
		// screen reaches this line first.
		if(!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		setContentView(R.layout.userdata_layout);
		// The launching Intent must carry extras; otherwise getExtras() returns null and this line
		// throws.
		this.result = this.getIntent().getExtras().getString("result");
		// ============================================================地区
		this.cityNameArray = getResources().getStringArray(R.array.area_name);
		this.cityCodeArray = getResources().getIntArray(R.array.area_code);
		this.provinceNameArray = getResources().getStringArray(
				R.array.province_name);
		this.provinceCodeArray = getResources()
				.getIntArray(R.array.province_code);
		// ============================================================主代码
		findview();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imgid).showImageForEmptyUri(imgid)
				.showImageOnFail(imgid).cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// findview and options must come first, because caljson adds thumbnails to galleryBar
		// and may show no_photo.
		caljson(result);
		initview();
	}

	public void caljson(String result) {
			System.out.println("iconUrl" + Util.iconUrl);
			// Thread id 1 comes back to imageCallBack, which does not look at the id.
			new ImageThread(Util.iconUrl, UserData.this, 1).start();
			// no_photo is shown only when the album is null or empty; if every entry is skipped,
			// the strip is left blank.
			if (Util.album != null && Util.album.length() > 0) {
				for (int i = 0; i < Util.album.length(); i++) {
					try {
						JSONObject pic = Util.album.getJSONObject(i);
						// The value is discarded, but getString throws for a missing url key, so
						// such an entry is skipped by the catch below.
						pic.getString("url");
						String minUrl = pic.getString("minUrl");
						if (minUrl != null && minUrl.startsWith("http")) {
							ImageView image = new ImageView(this);
							image.setFocusable(true);
							imageLoader.displayImage(minUrl, image, options,
									null);
							// The id is the album index, so ids have gaps where entries were
							// skipped, e.g. 0, 2, 3.
							image.setId(i);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.FILL_PARENT);
							params.setMargins(0, 1, 1, 1);
							galleryBar.addView(image, params);
						}
					} catch (JSONException e) {
					}
				}
			} else {
				no_photo.setVisibility(View.VISIBLE);
			}
	}

	public void findview() {
		userphoto = (CircleImage) findViewById(R.id.image);
		xiehou_xuanyan = (TextView) findViewById(R.id.xiehou_xuanyan);
		galleryBar = (LinearLayout) findViewById(R.id.galleryBar);
		agetext = (TextView) findViewById(R.id.agetext);
		xuelitext = (TextView) findViewById(R.id.xueli);
		heighttext = (TextView) findViewById(R.id.heighttext);
		weighttext = (TextView) findViewById(R.id.weighttext);
		addresstext = (TextView) findViewById(R.id.adress);
		no_photo = (ImageView) findViewById(R.id.no_photo);
	}

	public void initview() {
		xiehou_xuanyan.setText(Util.feeling);
		// Numbers go through String.valueOf because TextView.setText(int) would treat them as a
		// resource id.
		agetext.setText(new StringBuilder(String.valueOf(Util.age)).toString());
		heighttext.setText(new StringBuilder(String.valueOf(Util.height))
				.toString());
		weighttext.setText(new StringBuilder(String.valueOf(Util.weight))
				.toString());

		// xueli
		setViewText(R.id.xueli, getResources().getStringArray(R.array.edu),
				Util.education);
		// city
		int cityIdx = UtilTool.getPosition(cityCodeArray, Util.city);
		if (cityIdx >= 0 && cityIdx < cityNameArray.length) {
			String cityName = cityNameArray[cityIdx];
			setViewText(R.id.adress, cityName);
		} else {
			int provinceIdx = UtilTool.getPosition(provinceCodeArray,
					Util.provinceCode);
			if (provinceIdx >= 0 && provinceIdx < provinceNameArray.length) {
				String provinceName = provinceNameArray[provinceIdx];
				setViewText(R.id.adress, provinceName);
			}
		}
	}

	private void setViewText(int viewid, String str) {
		((TextView) UserData.this.findViewById(viewid)).setText(str);
	}

	/**
	 * position is 1-based, with 0 meaning not set: education 0 shows a placeholder, and education
	 * 3 shows strArr[2].
	 */
	private void setViewText(int viewid, String[] strArr, int position) {
		if (position == 0) {
			((TextView) UserData.this.findViewById(viewid)).setText("未填");
			return;
		}
		String str = strArr[position - 1];
		((TextView) UserData.this.findViewById(viewid)).setText(str);
	}

	@Override
	public void imageCallBack(final Bitmap bitmap, int threadID) {
		handler.post(new Runnable() {
			public void run() {
				System.out.println("到这里设置头像 ");
				// Scales to a fixed height of 600 pixels, keeping the aspect ratio; multiplying
				// before dividing keeps integer precision, e.g. a 400 wide, 300 high bitmap
				// becomes 800 by 600.
				int orih = bitmap.getHeight();
				int oriw = bitmap.getWidth();
				int oribh = 600;
				int oribw = oribh * oriw / orih;
				userphoto.setImageBitmap(Bitmap.createScaledBitmap(bitmap, oribw,
						oribh, false));
			}
		});
	}

	/**
	 * Has the public void name(View) shape used by layout onClick handlers; it forwards the
	 * currently loaded profile fields as extras.
	 */
	public void MakeFriend(View view) throws JSONException {
		Intent intent = new Intent(this, SplashActivity_fuqi.class);
		intent.putExtra("userid", Util.userid);
		intent.putExtra("nickName", Util.nickName);
		intent.putExtra("city", Util.city);
		intent.putExtra("height", Util.height);
		intent.putExtra("weight", Util.weight);
		intent.putExtra("age", Util.age);
		intent.putExtra("iconUrl", Util.iconUrl);
		startActivity(intent);
	}

}
