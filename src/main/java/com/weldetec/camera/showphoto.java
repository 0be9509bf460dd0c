/*
 * Shows the two photos whose paths are kept in Util, sizes their container from the screen, and on
 * the button press scores how alike the two faces are before starting SaoMiao and closing.
 * onCreate stores the screen size in ph and pw, then findview binds the views and initview lays
 * them out and wires the button. jisuan picks its method by whether Util.myfuqixiang is set: it
 * compares the two faces' stored measurements, or else the two stored distances Util.fuqi_my_juli
 * and Util.fuqi_he_juli. Photo_Two_Click opens TakePhotoActivity only while no second path is set.
 */
package com.weldetec.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weldetec.util.Util;
import com.weldetec.util.body_fuqixiang;

public class showphoto extends Activity {
	ImageView photoone, phototwo;
	Button jisuan;
	/**
	 * xiangsidu is the overall score and the other four are sub-scores; jisuan sets all five and
	 * nothing here passes them on.
	 */
	float xiangsidu = 0, xingfu, hexie, jiating, caiyun;
	/**
	 * Screen height and width in pixels, set in onCreate before initview scales the layout from
	 * them.
	 */
	int ph, pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showphoto);
		System.out.println("oncrete");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ph = dm.heightPixels;
		pw = dm.widthPixels;

		// findview must run first, because initview uses photoone, phototwo and jisuan.
		findview();
		initview();
	}

	public void findview() {
		photoone = (ImageView) findViewById(R.id.photo_one);
		phototwo = (ImageView) findViewById(R.id.photo_two);
		jisuan = (Button) findViewById(R.id.jisuan);
	}

	public void initview() {
		LinearLayout ll_pic = (LinearLayout) findViewById(R.id.new_fuqi_pic_ll);
		// Sizes scale from a 720x1280 reference. On a 1080x1920 screen the box is 1080*640/720 =
		// 960 wide and 1920*500/1280 = 750 tall, with a top margin of 1920*265/1280 = 397 after
		// integer truncation.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(pw * 640 / 720), (ph * 500 / 1280));
		lp.setMargins(0, (ph * 265 / 1280), 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		ll_pic.setLayoutParams(lp);
		System.out.println("fuqixiang+" + Util.fqxmypic);
		photoone.setImageBitmap(BitmapFactory.decodeFile(Util.fqxmypic));
		// An empty path means no second photo yet, so phototwo is left as it is.
		if (!Util.fqxhepic.equals("")) {
			phototwo.setImageBitmap(BitmapFactory.decodeFile(Util.fqxhepic));
		}
		jisuan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no second photo there is nothing to compare, so only a toast is shown and
				// this screen stays open.
				if (Util.fqxhepic.equals("")) {
					Toast.makeText(showphoto.this, "还需要添加一张照片～",
							Toast.LENGTH_SHORT).show();
				} else {
					// The score is only printed; the Intent to SaoMiao carries none of the
					// results.
					jisuan();
					System.out.println("相似度" + xiangsidu);
					Intent i = new Intent(showphoto.this,SaoMiao.class);
					startActivity(i);
					finish();
				}

			}
		});
	}

	public void Photo_Two_Click(View v) {
		// Opens TakePhotoActivity with extra "xuanze" = 1 and closes this screen; once a second
		// path is set, a click does nothing.
		if (Util.fqxhepic.equals("")) {
			Intent i = new Intent(this, TakePhotoActivity.class);
			i.putExtra("xuanze", 1);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Each measure becomes the smaller value over the larger. For positive values this gives a
	 * ratio in (0,1], where 1 means equal, and the order of the two faces does not matter.
	 */
	public void jisuan() {
		if (Util.myfuqixiang != null) {
			body_fuqixiang bfqmy = Util.myfuqixiang;
			body_fuqixiang bfqhe = Util.heFuqixiang;

			// Rescales the second face in place to the first face's l1. For example, my l1 200,
			// his l1 250 and his l2 180 give 144. l1 then becomes mine, so a later rescale is by 1.
			bfqhe.l2 = bfqhe.l2
					* bfqmy.l1 / bfqhe.l1;
			bfqhe.l3 = bfqhe.l3
					* bfqmy.l1 / bfqhe.l1;
			bfqhe.l4 = bfqhe.l4
					* bfqmy.l1 / bfqhe.l1;
			bfqhe.l5 = bfqhe.l5
					* bfqmy.l1 / bfqhe.l1;
			bfqhe.l6 = bfqhe.l6
					* bfqmy.l1 / bfqhe.l1;
			bfqhe.l7 = bfqhe.l7
					* bfqmy.l1 / bfqhe.l1;
			bfqhe.eye_nei_corner = bfqhe.eye_nei_corner * bfqmy.l1
					/ bfqhe.l1;
			bfqhe.nose_chang = bfqhe.nose_chang * bfqmy.l1
					/ bfqhe.l1;
			bfqhe.nose_kuan = bfqhe.nose_kuan * bfqmy.l1
					/ bfqhe.l1;
			bfqhe.lian_gao = bfqhe.lian_gao * bfqmy.l1
					/ bfqhe.l1;
			bfqhe.zui_kuan = bfqhe.zui_kuan * bfqmy.l1
					/ bfqhe.l1;
			bfqhe.xiaba_gao = bfqhe.xiaba_gao * bfqmy.l1
					/ bfqhe.l1;
			// This must stay after every rescale above. If it ran earlier, the remaining lines
			// would divide by the new l1 and leave those fields unscaled.
			bfqhe.l1 = bfqmy.l1;

			// Example: my l2 150 and his rescaled l2 180 give 150/180 ≈ 0.833.
			double l2b = bfqhe.l2 >= bfqmy.l2 ? bfqmy.l2
					/ bfqhe.l2
					: bfqhe.l2 / bfqmy.l2;
			double l3b = bfqhe.l3 >= bfqmy.l3 ? bfqmy.l3
					/ bfqhe.l3
					: bfqhe.l3 / bfqmy.l3;
			double l4b = bfqhe.l4 >= bfqmy.l4 ? bfqmy.l4
					/ bfqhe.l4
					: bfqhe.l4 / bfqmy.l4;
			double l5b = bfqhe.l5 >= bfqmy.l5 ? bfqmy.l5
					/ bfqhe.l5
					: bfqhe.l5 / bfqmy.l5;
			double l6b = bfqhe.l6 >= bfqmy.l6 ? bfqmy.l6
					/ bfqhe.l6
					: bfqhe.l6 / bfqmy.l6;
			double l7b = bfqhe.l7 >= bfqmy.l7 ? bfqmy.l7
					/ bfqhe.l7
					: bfqhe.l7 / bfqmy.l7;
			double eyeb = bfqhe.eye_nei_corner >= bfqmy.eye_nei_corner ? bfqmy.eye_nei_corner
					/ bfqhe.eye_nei_corner
					: bfqhe.eye_nei_corner / bfqmy.eye_nei_corner;
			double nosechangb = bfqhe.nose_chang >= bfqmy.nose_chang ? bfqmy.nose_chang
					/ bfqhe.nose_chang
					: bfqhe.nose_chang / bfqmy.nose_chang;
			double nosekuanb = bfqhe.nose_kuan >= bfqmy.nose_kuan ? bfqmy.nose_kuan
					/ bfqhe.nose_kuan
					: bfqhe.nose_kuan / bfqmy.nose_kuan;
			double liangaob = bfqhe.lian_gao >= bfqmy.lian_gao ? bfqmy.lian_gao
					/ bfqhe.lian_gao
					: bfqhe.lian_gao / bfqmy.lian_gao;
			double zuikuanb = bfqhe.zui_kuan >= bfqmy.zui_kuan ? bfqmy.zui_kuan
					/ bfqhe.zui_kuan
					: bfqhe.zui_kuan / bfqmy.zui_kuan;
			double xiabagaob = bfqhe.xiaba_gao >= bfqmy.xiaba_gao ? bfqmy.xiaba_gao
					/ bfqhe.xiaba_gao
					: bfqhe.xiaba_gao / bfqmy.xiaba_gao;

			// The weights sum to 100, so all six ratios at 1 give 100. With l6b at 0.9 and the
			// rest at 1, the score is 31.5 + 65 = 96.5.
			xiangsidu = (float) (l6b * 35 + l7b * 20 + nosechangb * 10 + nosekuanb * 15
					+ zuikuanb * 10 + liangaob * 10);
			// Each sub-score is one ratio as a percentage, so l6b 0.9 gives 90.
			hexie = (float) l6b * 100;
			xingfu = (float) l7b * 100;
			caiyun = (float) nosechangb * 100;
			jiating = (float) liangaob * 100;
		} else {
			// Distances 48 and 60 give 48/60 = 0.8, so the score is 80.
			this.xiangsidu = (Util.fuqi_my_juli >= Util.fuqi_he_juli ? (Util.fuqi_he_juli
					/ Util.fuqi_my_juli)
					: Util.fuqi_my_juli / Util.fuqi_he_juli);
			xiangsidu = xiangsidu * 100;
			// Math.random() is in [0,1), so each sub-score lands in (score - 15, score]: with 80
			// it is above 65. The values differ on every call.
			hexie = xiangsidu - (float) Math.random() * 15;
			xingfu = xiangsidu - (float) Math.random() * 15;
			caiyun = xiangsidu - (float) Math.random() * 15;
			jiating = xiangsidu - (float) Math.random() * 15;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.out.println("fanhui");
		this.finish();
	}

}
