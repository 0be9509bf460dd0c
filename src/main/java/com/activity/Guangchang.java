/*
 * Full-screen activity that pages through three TextFragment lists in a ViewPager linked to a
 * TabPageIndicator, each list sorted by one server key. onCreate starts ShareSDK, reads the device
 * id (000000 when absent) and then calls initview. initview wires up the pager, the back button
 * and a help overlay that is shown on the first run only.
 */
package com.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.example.uploadimage.R;
import com.viewpagerindicator.TabPageIndicator;

public class Guangchang extends FragmentActivity {
	/**
	 * Its length sets the page count that MyAdapter reports.
	 */
	String[] tabTitles = new String[] { "最新", "最热", "最火" };
	String imeiString;

	/**
	 * Parallel to tabTitles: index i gives the tab title and its sort key, so both arrays need the
	 * same length and order.
	 */
	String[] type = new String[] { "id", "zan", "hot" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gc_new_gc);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imeiString = telephonyManager.getDeviceId();
		if (imeiString == null) {
			imeiString = "000000";
		}
		initview();
	}

	/**
	 * 初始化view
	 */
	public void initview() {
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.tabpagerindicator);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		MyAdapter myAdapter = new MyAdapter(getSupportFragmentManager());
		viewPager.setAdapter(myAdapter);
		indicator.setViewPager(viewPager);
		ImageButton btnfh = (ImageButton) findViewById(R.id.new_gc_btn_fh);
		btnfh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Guangchang.this.finish();
			}
		});

		/* 设置一个sharedpreferences用来看是不是第一次启动该程序 */
		SharedPreferences qidong = getSharedPreferences("qutuguangchang",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = qidong.edit();
		// The stored flag defaults to 0, meaning the help overlay has not been shown yet.
		int qd = qidong.getInt("qidong", 0);
		/* 看是不是第一次启动该程序 */
		if (qd == 0) {
			// The flag is written and committed before the overlay appears, so later launches skip
			// it even if the user never taps it.
			editor.putInt("qidong", 1);
			editor.commit();
			final ImageView imghelp = (ImageView) this
					.findViewById(R.id.new_gc_help);
			imghelp.setVisibility(View.VISIBLE);
			imghelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping only hides the overlay for this session; nothing more is stored.
					v.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Maps each position to a TextFragment for type[position]; every page gets the same product
	 * string.
	 */
	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return TextFragment.newInstance(Guangchang.this, "趣图广场",
					type[position]);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// toUpperCase leaves these CJK titles unchanged and only affects Latin letters.
			return tabTitles[position].toUpperCase();
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}
	}
}
