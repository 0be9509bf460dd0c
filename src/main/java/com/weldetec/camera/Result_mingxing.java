/*
 * Shows the result of comparing the user's face with another person's. initdata splits the
 * comma-separated Util.fuqijieguoString into a likeness score, four index values, an image address
 * and a name, then fills the views with them. The score is drawn as four digit images, a comment
 * is picked at random from one of three lists by score band, and the four indices are shown as
 * percentages. The other person's picture is loaded by an ImageThread, whose callback posts the
 * bitmap back through the activity's Handler. jisuan derives the same numbers either from facial
 * measurements in Util by weighted ratios or from two distances.
 */
package com.weldetec.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviza.guangchang.new_share_main;
import com.weldetec.util.Util;
import com.weldetec.util.body_fuqixiang;
import com.weldetec.util.face_function;
import com.thread.ImageListen;
import com.thread.ImageThread;

import java.text.DecimalFormat;
import java.util.Random;

/**
 * Implements ImageListen so it can receive the bitmap for img_heimg from the ImageThread started
 * in initdata.
 */
public class Result_mingxing extends Activity implements ImageListen {
	ImageButton btn_fenxiang;
	ImageView img_myimg;
	ImageView img_heimg;
	int ph;// 手机高
	int pw;// 手机宽
	RelativeLayout rl_zong;
	TextView txt_hetxt;
	TextView txt_pinglun;
	TextView txt_zhishu;
	LinearLayout ll_img;
	LinearLayout ll_num;
	LinearLayout ll_m;
	ImageView img_num0;
	ImageView img_num1;
	ImageView img_num2;
	ImageView img_num3;
	ImageView img_xin;
	LinearLayout text_layout;

	/**
	 * Formats each index with exactly two decimals before the % sign is added, e.g. 87.456 becomes
	 * 87.46.
	 */
	DecimalFormat df1 = new DecimalFormat("0.00"); // 格式化小数

	/**
	 * Digit drawables indexed by value 0 to 9. l_nums serves the two digits before the decimal
	 * point and r_nums the two after, so a digit parsed from the score selects its image directly.
	 */
	int[] l_nums = { R.drawable.rn0, R.drawable.rn1, R.drawable.rn2,
			R.drawable.rn3, R.drawable.rn4, R.drawable.rn5, R.drawable.rn6,
			R.drawable.rn7, R.drawable.rn8, R.drawable.rn9 };
	int[] r_nums = { R.drawable.rn0, R.drawable.rn1, R.drawable.rn2,
			R.drawable.rn3, R.drawable.rn4, R.drawable.rn5, R.drawable.rn6,
			R.drawable.rn7, R.drawable.rn8, R.drawable.rn9 };

	/**
	 * Comment pool for scores from 80 up to but not including 91. The nextInt bounds in initdata
	 * match each array's length, so adding a string also needs that bound raised.
	 */
	String[] pinglunStrings = {
			"天生一对的小两口，不是一家人不进一家门嘛，不是缘分又是什么呢？",
			"双方都有依恋对方的心理，夜里上厕所都要拖着对方。",
			"以后走到哪就把他拖到哪，人家一看就知道他是你家的。。。绝对丢不了。。" };
	String[] pingStringsgao = { "这相似度也太高了吧，一起生活像不像在照镜子啊。",
			"一看就是自恋的家伙，找了一个这么像自己的人" };
	String[] pingStringsdi = { "相处一下也是可以的", "yy一下，想想是可以的",
			"你们看着办吧,且行且珍惜" };

	/**
	 * Likeness score in percent, set by initdata from the result string or by jisuan. The digit
	 * display in initdata assumes it is below 100.
	 */
	float xiangsidu = 0;
	int music;
	int music2;

	/**
	 * Four index values in percent, displayed through df1.
	 */
	float hexie;
	float xingfu;
	float caiyun;
	float jiating;

	/**
	 * Created along with the activity on the main thread, so runnables posted to it run where
	 * views may be changed.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
		setContentView(R.layout.result_layout_mingxing);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ph = dm.heightPixels;
		pw = dm.widthPixels;
		initview();
	}

	@SuppressWarnings("deprecation")
	public void initview() {
		text_layout = (LinearLayout) findViewById(R.id.text_layout);

		ll_img = (LinearLayout) findViewById(R.id.new_fuqi_jieguo_ll);
		ll_num = (LinearLayout) findViewById(R.id.new_fuqi_jieguo_ll_num);
		ll_m = (LinearLayout) findViewById(R.id.new_fuqi_jieguom_mll);

		// Sizes and margins are scaled from a 720 by 1280 reference layout using integer math. For
		// example, on a 1080 by 1920 screen the width is 1080*640/720 = 960 and the top margin is
		// 1920*265/1280 = 397.
		RelativeLayout.LayoutParams params_imgll = new RelativeLayout.LayoutParams(
				pw * 640 / 720, ph * 440 / 1280);
		params_imgll.setMargins(0, ph * 265 / 1280, 0, 0);
		params_imgll.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		ll_img.setLayoutParams(params_imgll);

		RelativeLayout.LayoutParams params_mll = new RelativeLayout.LayoutParams(
				pw * 640 / 720, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_mll.setMargins(0, ph * 690 / 1280, 0, 0);
		ll_m.setLayoutParams(params_mll);

		RelativeLayout.LayoutParams params_llnum = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_llnum.setMargins(0, ph * 220 / 1280, 0, 0);
		params_llnum.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		ll_num.setLayoutParams(params_llnum);

		txt_pinglun = (TextView) findViewById(R.id.new_fuqi_jieguo_pl_txt);

		RelativeLayout.LayoutParams params_txt_layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_txt_layout.setMargins(0, ph * 720 / 1280, 0, 0);
		text_layout.setLayoutParams(params_txt_layout);

		txt_zhishu = (TextView) findViewById(R.id.new_fuqi_jieguo_zhishu_txt);

		RelativeLayout.LayoutParams params_t_I = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_t_I.setMargins(0, ph * 840 / 1280, 0, 0);
		params_t_I.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		img_xin = (ImageView) findViewById(R.id.new_fuqi_jieguo_xin);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, ph * 540 / 1280, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		img_xin.setLayoutParams(layoutParams);

		btn_fenxiang = (ImageButton) findViewById(R.id.new_fuqi_btn_fenxiang);

		RelativeLayout.LayoutParams params_btn_fx = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_btn_fx.setMargins(0, ph * 1100 / 1280, 0, 0);
		params_btn_fx.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		btn_fenxiang.setLayoutParams(params_btn_fx);

		// Passes the path returned by face_function.GetandSaveCurrentImage_main for rl_zong, plus
		// fixed title, link and product extras, to new_share_main. rl_zong is assigned further
		// down, but that happens before any click can arrive.
		btn_fenxiang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String filepath = face_function.GetandSaveCurrentImage_main(
						getWindowManager(), rl_zong);

				String title = "看看我和谁有夫妻相";
				String titleurlString = "http://www.wandoujia.com/apps/com.weldetec.camera";
				String texthouzhuiString = "";
				String imgurl = "http://www.wandoujia.com/apps/com.weldetec.camera";

				Intent intent3 = new Intent(Result_mingxing.this,
						new_share_main.class);
				intent3.putExtra("picpath", filepath);
				intent3.putExtra("title", title);
				intent3.putExtra("titleurl", titleurlString);
				intent3.putExtra("houzhui", texthouzhuiString);
				intent3.putExtra("imgurl", imgurl);
				intent3.putExtra("pronum", "22");
				intent3.putExtra("proname", "fuqi_camera");
				startActivity(intent3);
			}
		});

		img_myimg = (ImageView) findViewById(R.id.new_fuqi_jieguo_myimg);
		img_heimg = (ImageView) findViewById(R.id.new_fuqi_jieguo_heimg);

		rl_zong = (RelativeLayout) findViewById(R.id.new_fuqi_jieguo_rl);
		img_num0 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num0);
		img_num1 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num1);
		img_num2 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num2);
		img_num3 = (ImageView) findViewById(R.id.new_fuqi_jieguo_num3);

		txt_hetxt = (TextView) findViewById(R.id.new_fuqi_jieguom_hename);

		// Called last because initdata writes into the views looked up above.
		initdata();
	}

	public void initdata() {
		// Fields used are 1 for the score, 2 to 5 for the indices, 6 for the image address and 7
		// for the name. The string needs at least eight fields with numbers in 1 to 5, otherwise
		// the array access or Float.valueOf throws.
		String[] jiegStrings = Util.fuqijieguoString.split(",");

		// The picture loads on its own thread and comes back later through imageCallBack, so the
		// rest of this method fills the views without waiting for it.
		String urlString = jiegStrings[6];
		System.out.println(urlString);
		// 线程异步加载网络图片资源

		new ImageThread(urlString, this, 1).start();

		xiangsidu = Float.valueOf(jiegStrings[1]);
		// 100 would print as "100.0", which the two left digit images cannot show
		if (xiangsidu == 100) {
			xiangsidu = 99.99f;
		}
		hexie = Float.valueOf(jiegStrings[2]);
		xingfu = Float.valueOf(jiegStrings[3]);
		caiyun = Float.valueOf(jiegStrings[4]);
		jiating = Float.valueOf(jiegStrings[5]);
		// Util.fqxmypic is decoded as a file path for the user's own picture.
		img_myimg.setImageBitmap(BitmapFactory.decodeFile(Util.fqxmypic));
		txt_hetxt.setText(jiegStrings[7]);

		// 接数字
		System.out.println(xiangsidu);
		// Builds a DD.dd string so that positions 0, 1, 3 and 4 hold the four digits. For example,
		// 85.5 keeps its two integer digits and becomes 85.50, while 7.25 gains a leading zero and
		// becomes 07.25.
		String xsString = "";
		String shu = String.valueOf(xiangsidu).split("\\.")[0];
		if (shu.length() == 1) {
			xsString = "0" + String.valueOf(xiangsidu);
		} else {
			xsString = String.valueOf(xiangsidu);
		}
		// a single decimal digit needs a trailing zero for the last digit image
		if (xsString.length() < 5) {
			xsString = xsString + "0";
		}

		// Position 2 holds the decimal point, so it is skipped between the left and right digit
		// pairs.
		int lnum0 = Integer.valueOf(xsString.substring(0, 1));
		System.out.println(lnum0);
		img_num0.setImageResource(l_nums[lnum0]);
		int lnum1 = Integer.valueOf(xsString.substring(1, 2));
		System.out.println(lnum1);
		img_num1.setImageResource(l_nums[lnum1]);
		int rnum0 = Integer.valueOf(xsString.substring(3, 4));
		System.out.println(rnum0);
		img_num2.setImageResource(r_nums[rnum0]);
		int rnum1 = Integer.valueOf(xsString.substring(4, 5));
		System.out.println(rnum1);
		img_num3.setImageResource(r_nums[rnum1]);

		// 评论
		String pinglun = null;
		// Scores of 91 and above use the two high comments, 80 up to 91 use the three middle ones,
		// and anything lower uses the three low ones; for example, 90.5 falls in the middle band.
		if (xiangsidu >= 91) {
			pinglun = pingStringsgao[new Random().nextInt(2)];
		} else if (xiangsidu >= 80 && xiangsidu < 91) {
			pinglun = pinglunStrings[new Random().nextInt(3)];
		} else {
			pinglun = pingStringsdi[new Random().nextInt(3)];
		}
		txt_pinglun.setText(pinglun);

		// 四个指数
		String zhishuString = "和谐指数：" + df1.format(hexie) + "% 幸福指数："
				+ df1.format(xingfu) + "% \n财运指数：" + df1.format(caiyun) + "% 家庭指数："
				+ df1.format(jiating) + "%";
		txt_zhishu.setText(zhishuString);

	}

	// 函数计算
	public void jisuan() {
		// Uses the measurement objects when Util.myfuqixiang is set, otherwise falls back to the
		// two distances held in Util.
		if (Util.myfuqixiang != null) {
			// The weights 35, 20, 15 and three of 10 add up to 100, so with every ratio at most 1
			// the weighted sum is a score of at most 100.
			float ac = 35;
			float bc = 20;
			float cc = 15;
			float dc = 10;

			// 缩放比例
			body_fuqixiang mybody = Util.myfuqixiang;
			// hebody is the shared Util.heFuqixiang object and is changed in place.
			body_fuqixiang hebody = Util.heFuqixiang;
			// 缩放
			hebody.l2 = hebody.l2 * mybody.l1 / hebody.l1;
			hebody.l3 = hebody.l3 * mybody.l1 / hebody.l1;
			hebody.l4 = hebody.l4 * mybody.l1 / hebody.l1;
			hebody.l5 = hebody.l5 * mybody.l1 / hebody.l1;
			hebody.l6 = hebody.l6 * mybody.l1 / hebody.l1;
			hebody.l7 = hebody.l7 * mybody.l1 / hebody.l1;

			hebody.eye_nei_corner = hebody.eye_nei_corner * mybody.l1
					/ hebody.l1;
			hebody.nose_chang = hebody.nose_chang * mybody.l1 / hebody.l1;
			hebody.nose_kuan = hebody.nose_kuan * mybody.l1 / hebody.l1;
			hebody.lian_gao = hebody.lian_gao * mybody.l1 / hebody.l1;
			hebody.zui_kuan = hebody.zui_kuan * mybody.l1 / hebody.l1;
			hebody.xiaba_gao = hebody.xiaba_gao * mybody.l1 / hebody.l1;
			hebody.l1 = mybody.l1;

			double l2b, l3b, l4b, l5b, l6b, l7b, eye_nei_cornerb, nose_changb, nose_kuanb, lian_gaob, zui_kuanb, xiaba_gaob;
			// Each ratio divides the smaller length by the larger, so it is 1 for equal lengths
			// and falls toward 0 as they differ, whichever face is larger.
			if (hebody.l2 >= mybody.l2) {
				l2b = mybody.l2 / hebody.l2;
			} else {
				l2b = hebody.l2 / mybody.l2;
			}
			if (hebody.l3 >= mybody.l3) {
				l3b = mybody.l3 / hebody.l3;
			} else {
				l3b = hebody.l3 / mybody.l3;
			}
			if (hebody.l4 >= mybody.l4) {
				l4b = mybody.l4 / hebody.l4;
			} else {
				l4b = hebody.l4 / mybody.l4;
			}
			if (hebody.l5 >= mybody.l5) {
				l5b = mybody.l5 / hebody.l5;
			} else {
				l5b = hebody.l5 / mybody.l5;
			}
			if (hebody.l6 >= mybody.l6) {
				l6b = mybody.l6 / hebody.l6;
			} else {
				l6b = hebody.l6 / mybody.l6;
			}
			if (hebody.l7 >= mybody.l7) {
				l7b = mybody.l7 / hebody.l7;
			} else {
				l7b = hebody.l7 / mybody.l7;
			}
			if (hebody.eye_nei_corner >= mybody.eye_nei_corner) {
				eye_nei_cornerb = mybody.eye_nei_corner
						/ hebody.eye_nei_corner;
			} else {
				eye_nei_cornerb = hebody.eye_nei_corner
						/ mybody.eye_nei_corner;
			}
			if (hebody.nose_chang >= mybody.nose_chang) {
				nose_changb = mybody.nose_chang / hebody.nose_chang;
			} else {
				nose_changb = hebody.nose_chang / mybody.nose_chang;
			}

			if (hebody.nose_kuan >= mybody.nose_kuan) {
				nose_kuanb = mybody.nose_kuan / hebody.nose_kuan;
			} else {
				nose_kuanb = hebody.nose_kuan / mybody.nose_kuan;
			}
			if (hebody.lian_gao >= mybody.lian_gao) {
				lian_gaob = mybody.lian_gao / hebody.lian_gao;
			} else {
				lian_gaob = hebody.lian_gao / mybody.lian_gao;
			}
			if (hebody.zui_kuan >= mybody.zui_kuan) {
				zui_kuanb = mybody.zui_kuan / hebody.zui_kuan;
			} else {
				zui_kuanb = hebody.zui_kuan / mybody.zui_kuan;
			}
			if (hebody.xiaba_gao >= mybody.xiaba_gao) {
				xiaba_gaob = mybody.xiaba_gao / hebody.xiaba_gao;
			} else {
				xiaba_gaob = hebody.xiaba_gao / mybody.xiaba_gao;
			}

			// Because the weights sum to 100, six ratios of 0.9 each give a score of 90.
			xiangsidu = (float) (ac * l6b + bc * l7b + dc * nose_changb + cc
					* nose_kuanb + dc * zui_kuanb + dc * lian_gaob);

			// Each of the four indices reuses a single ratio as a percentage.
			hexie = ((float) l6b) * 100;
			xingfu = ((float) l7b) * 100;
			caiyun = ((float) nose_changb) * 100;
			jiating = ((float) lian_gaob) * 100;

		} else {

			// Applies the same smaller-over-larger rule to the two distances; for example, 80 and
			// 100 give 0.8, which becomes 80 after scaling.
			if (Util.fuqi_my_juli >= Util.fuqi_he_juli) {
				xiangsidu = Util.fuqi_he_juli / Util.fuqi_my_juli;
			} else {
				xiangsidu = Util.fuqi_my_juli / Util.fuqi_he_juli;
			}
			xiangsidu = xiangsidu * 100;

			// Each index is the score minus a random amount from 0 up to but not including 15.
			hexie = xiangsidu - (float) Math.random() * 15;
			xingfu = xiangsidu - (float) Math.random() * 15;
			caiyun = xiangsidu - (float) Math.random() * 15;
			jiating = xiangsidu - (float) Math.random() * 15;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void imageCallBack(final Bitmap bitmap, int threadID) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				img_heimg.setImageBitmap(bitmap);
			}
		});
	}

}
