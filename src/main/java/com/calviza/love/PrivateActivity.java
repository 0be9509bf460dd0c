/*
 * Lets the user make their profile visible to everyone or to members only, stored as privateSet 0
 * or 1. On each click it writes the choice to the inherited preferencesUserInfo and posts it with
 * userid to the server.
 */
package com.calviza.love;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	RadioButton allRadio,memberRadio;
	CheckBox mobileBox,qqBox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_private);
		allRadio=(RadioButton)findViewById(R.id.rb_publish_all);
		memberRadio=(RadioButton)findViewById(R.id.rb_publish_member);
		// A missing key gives 0, so the "everyone" button starts checked.
		int privateSet=preferencesUserInfo.getInt("privateSet",0);//0可见，1仅会员可见
		if(privateSet==0){
			allRadio.setChecked(true);
			memberRadio.setChecked(false);
		}else{
			allRadio.setChecked(false);
			memberRadio.setChecked(true);
		}
		allRadio.setOnClickListener(this);
		memberRadio.setOnClickListener(this);
	}

	/**
	 * The value comes from memberRadio alone. For example, member checked gives 1 and anything
	 * else gives 0. It is committed locally before being posted.
	 */
	public void save(View v) {
		int privateSet=0;
		if(memberRadio.isChecked())
			privateSet=1;
		preferencesUserInfo.edit()
				.putInt("privateSet", privateSet)
				.commit();
		String url = UtilTool.httpPrefix + "/chat/update_user_private_info.shtml";
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("privateset", privateSet);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		post2Server(json.toString(), url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		int vid=v.getId();
		if(vid==R.id.rb_publish_all){
			memberRadio.setChecked(false);
		}
		if(vid==R.id.rb_publish_member){
			allRadio.setChecked(false);
		}
		save(v);
	}
}
