/*
 * Shows the result of comparing two faces: it loads both photos from paths held in Util, computes
 * a similarity score and four indices, draws the score as four digit images with a random comment,
 * and lets the user share a screenshot. Control runs onCreate, which reads the screen size, then
 * initview, then initdata, then jisuan, so every layout and score value is ready before the views
 * are filled. Input comes from shared static fields in Util, and jisuan writes rescaled values
 * back into Util.heFuqixiang.
 */
package com.weldetec.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.calviza.guangchang.new_share_main;
import com.weldetec.util.Util;
import com.weldetec.util.body_fuqixiang;
import com.weldetec.util.face_function;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.Random;

public class Result extends Activity{
	RelativeLayout rl_zong;
	ImageView img_myimg,img_heimg;
	ImageButton btn_fenxiang;
	TextView txt_pinglun,txt_zhishu;
	ImageView img_num0,img_num1,img_num2,img_num3;
	/**
	 * Screen height and width in pixels, set in onCreate before initview uses them to scale
	 * margins.
	 */
	int ph,pw;
	LinearLayout text_layout;
	LinearLayout ll_num,ll_img;
	DecimalFormat df1 = new DecimalFormat("0.00");
	/**
	 * Digit images for the two integer digits of the score, indexed by digit value 0 to 9.
	 */
	int[] l_nums = new int[]{R.drawable.rn0,R.drawable.rn1,R.drawable.rn2,R.drawable.rn3,R.drawable.rn4
			,R.drawable.rn5,R.drawable.rn6,R.drawable.rn7,R.drawable.rn8,R.drawable.rn9};
	/**
	 * Digit images for the two decimal digits; the drawables are the same as l_nums, so the two
	 * sets can be changed independently.
	 */
	int[] r_nums = new int[]{R.drawable.rn0,R.drawable.rn1,R.drawable.rn2,R.drawable.rn3,R.drawable.rn4
			,R.drawable.rn5,R.drawable.rn6,R.drawable.rn7,R.drawable.rn8,R.drawable.rn9};
	String[] pinglunStrings = new String[]{"天生一对的小两口，不是一家人不进一家门嘛，不是缘分又是什么呢？",
			"双方都有依恋对方的心理，夜里上厕所都要拖着对方。",
			"以后走到哪就把他拖到哪，人家一看就知道他是你家的。。。绝对丢不了。。"};
	String[] pingStringsgao = new String[]{"这相似度也太高了吧，一起生活像不像在照镜子啊。",
			"一看就是自恋的家伙，找了一个这么像自己的人"};
	String[] pingStringsdi = new String[]{"相处一下也是可以的",
			"yy一下，想想是可以的",
			"你们看着办吧,且行且珍惜"};
	int music,music2;
	/**
	 * Similarity percentage computed by jisuan and read by initdata for the digits and the comment
	 * choice.
	 */
	float xiangsidu = 0;
	/**
	 * Index percentages filled by jisuan and formatted with two decimals into txt_zhishu.
	 */
	float hexie,jiating,caiyun,xingfu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.result_layout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ph = dm.heightPixels;
		pw = dm.widthPixels;
		// Must run after ph and pw are set, since every margin in initview is derived from them.
		initview();
	}
	public void initview(){
		text_layout = (LinearLayout)findViewById(R.id.text_layout);
		ll_img = (LinearLayout)findViewById(R.id.new_fuqi_jieguo_ll);
		ll_num = (LinearLayout)findViewById(R.id.new_fuqi_jieguo_ll_num);
		// Sizes and offsets are scaled from a 720x1280 design, with integer division truncating;
		// for example, with ph=1920 the top margin 265*1920/1280 becomes 397 pixels.
		LayoutParams ll = new LayoutParams(pw*640/720, ph*440/1280);
		ll.setMargins(0, ph*265/1280, 0, 0);
		ll.addRule(RelativeLayout.CENTER_HORIZONTAL,   RelativeLayout.TRUE);
		ll_img.setLayoutParams(ll);
		LayoutParams ll2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll2.setMargins(0, ph*220/1280, 0, 0);
		ll2.addRule(RelativeLayout.CENTER_HORIZONTAL,   RelativeLayout.TRUE);
		ll_num.setLayoutParams(ll2);
		txt_pinglun = (TextView)findViewById(R.id.new_fuqi_jieguo_pl_txt);
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0, ph*720/1280, 0, 0);
		text_layout.setLayoutParams(lp2);
		txt_zhishu = (TextView)findViewById(R.id.new_fuqi_jieguo_zhishu_txt);
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, ph*840/1280, 0, 0);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL,   RelativeLayout.TRUE);
		LayoutParams ll1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll1.setMargins(0, ph*540/1280, 0, 0);
		ll1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		btn_fenxiang = (ImageButton)findViewById(R.id.new_fuqi_btn_fenxiang);
		LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.setMargins(0, ph*1100/1280, 0, 0);
		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL,   RelativeLayout.TRUE);
		btn_fenxiang.setLayoutParams(lp3);
		btn_fenxiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves a screenshot of rl_zong and passes its file path on; rl_zong is looked up
				// further down in initview, but that happens before any click can arrive.
				String filepath = face_function.GetandSaveCurrentImage_main(getWindowManager(), rl_zong);
				String title = "看看我和谁有夫妻相";
				String titleurlString = "http://www.wandoujia.com/apps/com.weldetec.camera";
				String texthouzhuiString = "";
				String imgurl = "http://www.wandoujia.com/apps/com.weldetec.camera";
				// The share screen receives the picture path, title, links and project identifiers
				// as string extras under these keys.
				Intent intent = new Intent(Result.this, new_share_main.class);
				intent.putExtra("picpath", filepath);
				intent.putExtra("title", title);
				intent.putExtra("titleurl", titleurlString);
				intent.putExtra("houzhui", texthouzhuiString);
				intent.putExtra("imgurl", imgurl);
				intent.putExtra("pronum", "22");
				intent.putExtra("proname","fuqi_camera");

				startActivity(intent);
				System.gc();
	        }
		});
		img_myimg = (ImageView)findViewById(R.id.new_fuqi_jieguo_myimg);
		img_heimg = (ImageView)findViewById(R.id.new_fuqi_jieguo_heimg);
		rl_zong = (RelativeLayout)findViewById(R.id.new_fuqi_jieguo_rl);
		img_num0 = (ImageView)findViewById(R.id.new_fuqi_jieguo_num0);
		img_num1 = (ImageView)findViewById(R.id.new_fuqi_jieguo_num1);
		img_num2 = (ImageView)findViewById(R.id.new_fuqi_jieguo_num2);
		img_num3 = (ImageView)findViewById(R.id.new_fuqi_jieguo_num3);
		initdata();
	}
	public void initdata(){
		// Both photos are decoded straight from the file paths stored in Util by earlier screens.
		img_myimg.setImageBitmap(BitmapFactory.decodeFile(Util.fqxmypic));
		img_heimg.setImageBitmap(BitmapFactory.decodeFile(Util.fqxhepic));
		// jisuan must run first, because the digits, the comment and the index text below all read
		// the fields it sets.
		jisuan();
		// Caps the score so it always has two integer digits; 100 would need three digit images.
		if(xiangsidu==100){
			xiangsidu = (float) 99.99;
		}
		// Builds a five-character "NN.NN" string; for example, 87.5 gives "87.5", then "87.50", so
		// the digits are 8, 7, 5 and 0, while 5.25 gives "05.25".
		String s = String.valueOf(xiangsidu);
		String[] rr = s.split("\\.");
		s = rr[0];
		// pad the integer part to two digits
		if(s.length()==1){
			s="0"+String.valueOf(xiangsidu);
		}else{
			s=String.valueOf(xiangsidu);
		}
		// a single decimal digit needs a trailing zero for the last digit image
		if(s.length()<5){
			s=s+"0";
		}
		int num0 = Integer.valueOf(s.substring(0, 1));
		System.out.println(num0);
		img_num0.setImageResource(l_nums[num0]);
		int num1 = Integer.valueOf(s.substring(1, 2));
		System.out.println(num1);
		img_num1.setImageResource(l_nums[num1]);
		// Index 2 is the decimal point, so the decimal digits are read from positions 3 and 4.
		int num2 = Integer.valueOf(s.substring(3, 4));
		System.out.println(num2);
		img_num2.setImageResource(r_nums[num2]);
		int num3 = Integer.valueOf(s.substring(4, 5));
		System.out.println(num3);
		img_num3.setImageResource(r_nums[num3]);
		String pinglun;
		// Picks a comment pool by score band: 91 or higher uses the two-entry high pool, 80 up to
		// 91 the three-entry middle pool, and anything lower the three-entry low pool.
		if(xiangsidu>=91){
			pinglun = pingStringsgao[new Random().nextInt(2)];
		}else if(xiangsidu>=80&&xiangsidu<91){
			pinglun = pinglunStrings[new Random().nextInt(3)];
		}else{
			pinglun = pingStringsdi[new Random().nextInt(3)];
		}
		txt_pinglun.setText(pinglun);
		String zhishuString = "和谐指数："+df1.format(hexie)+"%"+" 幸福指数："+df1.format(xingfu)+"%"+" \n财运指数："+df1.format(caiyun)+"%"+" 家庭指数："+df1.format(jiating)+"%";
		txt_zhishu.setText(zhishuString);
	}
	/**
	 * Fills xiangsidu and the four indices, using full face measurements when Util.myfuqixiang is
	 * set and a single distance ratio from Util otherwise.
	 */
	public void jisuan(){
		if(Util.myfuqixiang!=null){
			body_fuqixiang mybody = Util.myfuqixiang;
			body_fuqixiang hebody = Util.heFuqixiang;
			
			// Rescales the second face by the ratio of the two l1 values so both faces share one
			// scale before comparing, and the result is written back into the shared
			// Util.heFuqixiang object; its l1 becomes mine, so showing it again scales by 1.
			hebody.l2 = hebody.l2*mybody.l1/hebody.l1;
			hebody.l3 = hebody.l3*mybody.l1/hebody.l1;
			hebody.l4 = hebody.l4*mybody.l1/hebody.l1;
			hebody.l5 = hebody.l5*mybody.l1/hebody.l1;
			hebody.l6 = hebody.l6*mybody.l1/hebody.l1;
			hebody.l7 = hebody.l7*mybody.l1/hebody.l1;
			hebody.eye_nei_corner = hebody.eye_nei_corner*mybody.l1/hebody.l1;
			hebody.nose_chang = hebody.nose_chang*mybody.l1/hebody.l1;
			hebody.nose_kuan = hebody.nose_kuan*mybody.l1/hebody.l1;
			hebody.lian_gao = hebody.lian_gao*mybody.l1/hebody.l1;
			hebody.zui_kuan = hebody.zui_kuan*mybody.l1/hebody.l1;
			hebody.xiaba_gao = hebody.xiaba_gao*mybody.l1/hebody.l1;
			hebody.l1 = mybody.l1;
			
			// each ratio is the smaller value over the larger one; only some of them count toward the score
			double l2b,l3b,l4b,l5b,l6b,l7b;
			double eyenei_cornerb,nosechangb,nosekuanb,liangaob,zuikuanb,xiabagaob;
			if(hebody.l2>=mybody.l2){
				l2b = mybody.l2/hebody.l2;
			}else{
				l2b = hebody.l2/mybody.l2;
			}
			if(hebody.l3>=mybody.l3){
				l3b = mybody.l3/hebody.l3;
			}else{
				l3b = hebody.l3/mybody.l3;
			}
			if(hebody.l4>=mybody.l4){
				l4b = mybody.l4/hebody.l4;
			}else{
				l4b = hebody.l4/mybody.l4;
			}
			if(hebody.l5>=mybody.l5){
				l5b = mybody.l5/hebody.l5;
			}else{
				l5b = hebody.l5/mybody.l5;
			}
			if(hebody.l6>=mybody.l6){
				l6b = mybody.l6/hebody.l6;
			}else{
				l6b = hebody.l6/mybody.l6;
			}
			if(hebody.l7>=mybody.l7){
				l7b = mybody.l7/hebody.l7;
			}else{
				l7b = hebody.l7/mybody.l7;
			}
			
			if(hebody.eye_nei_corner>=mybody.eye_nei_corner){
				eyenei_cornerb = mybody.eye_nei_corner/hebody.eye_nei_corner;
			}else{
				eyenei_cornerb = hebody.eye_nei_corner/mybody.eye_nei_corner;
			}
			if(hebody.nose_chang>=mybody.nose_chang){
				nosechangb = mybody.nose_chang/hebody.nose_chang;
			}else{
				nosechangb = hebody.nose_chang/mybody.nose_chang;
			}
			if(hebody.nose_kuan>=mybody.nose_kuan){
				nosekuanb = mybody.nose_kuan/hebody.nose_kuan;
			}else{
				nosekuanb = hebody.nose_kuan/mybody.nose_kuan;
			}
			if(hebody.lian_gao>=mybody.lian_gao){
				liangaob = mybody.lian_gao/hebody.lian_gao;
			}else{
				liangaob = hebody.lian_gao/mybody.lian_gao;
			}
			if(hebody.zui_kuan>=mybody.zui_kuan){
				zuikuanb = mybody.zui_kuan/hebody.zui_kuan;
			}else{
				zuikuanb = hebody.zui_kuan/mybody.zui_kuan;
			}
			if(hebody.xiaba_gao>=mybody.xiaba_gao){
				xiabagaob = mybody.xiaba_gao/hebody.xiaba_gao;
			}else{
				xiabagaob = hebody.xiaba_gao/mybody.xiaba_gao;
			}
			// The weights add up to 100, so identical faces score 100; with l6b=0.9 and all other
			// ratios 1, the score is 31.5+65=96.5.
			xiangsidu = (float) (l6b*35+l7b*20+nosechangb*10+nosekuanb*15+zuikuanb*10+liangaob*10);
			// Each index is one ratio shown as a percentage: harmony from l6, happiness from l7,
			// wealth from nose length and family from face height.
			hexie = (float) l6b*100;
			xingfu = (float) l7b*100;
			caiyun = (float) nosechangb*100;
			jiating = (float) liangaob*100;
		}else{
			// Fallback: the similarity is the smaller of the two stored distances divided by the
			// larger, as a percentage.
			float dis = 0;
			if(Util.fuqi_my_juli>=Util.fuqi_he_juli){
				dis = Util.fuqi_he_juli/Util.fuqi_my_juli ;
			}else{
				dis = Util.fuqi_my_juli/Util.fuqi_he_juli ;
			}
			xiangsidu = dis*100;
			// Each index is the score minus a random amount in [0,15), so it changes each time the
			// screen is shown.
			hexie = xiangsidu-(float)Math.random()*15;
			xingfu = xiangsidu-(float)Math.random()*15;
			caiyun = xiangsidu-(float)Math.random()*15;
			jiating = xiangsidu-(float)Math.random()*15;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told when the activity becomes visible, paired with onPause
		// below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
