/*
 * Edits the user's mobile and QQ numbers and whether each one is published. onCreate fills the
 * form from the inherited preferencesUserInfo, and save writes the values back and posts them with
 * userid to the server as JSON.
 */
package com.calviza.love;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	EditText mobileEdit;
	EditText qqEdit;
	CheckBox mobileBox,qqBox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_publish);
		mobileEdit=(EditText)findViewById(R.id.pubcontact_ed_mobile);
		qqEdit=(EditText)findViewById(R.id.pubcontact_ed_qq);
		mobileBox=(CheckBox)findViewById(R.id.pubcontact_cb_mobile);
		qqBox=(CheckBox)findViewById(R.id.pubcontact_cb_qq);
		// When a key is missing the fields start empty and the boxes start unchecked.
		mobileEdit.setText(preferencesUserInfo.getString("mobile", ""));
		qqEdit.setText(preferencesUserInfo.getString("qq", ""));
		mobileBox.setChecked(preferencesUserInfo.getBoolean("mobilepublish",false));
		qqBox.setChecked(preferencesUserInfo.getBoolean("qqpublish",false));
	}

	/**
	 * Locally the publish flags are stored as booleans, but the server gets integers. For example,
	 * a checked QQ box is stored as true and sent as qqpublish 1.
	 */
	public void save(View v) {
		preferencesUserInfo.edit()
				.putString("mobile", mobileEdit.getText().toString())
				.putString("qq", qqEdit.getText().toString())
				.putBoolean("qqpublish", qqBox.isChecked())
				.putBoolean("mobilepublish", mobileBox.isChecked())
				.commit();
		String url = UtilTool.httpPrefix + "/chat/update_user_publish_info.shtml";
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("qq", qqEdit.getText().toString());
			json.put("mobile", mobileEdit.getText().toString());
			json.put("qqpublish", qqBox.isChecked()?1:0);
			json.put("mobilepublish", mobileBox.isChecked()?1:0);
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
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int vid=buttonView.getId();
		if(vid==R.id.pubcontact_cb_mobile){
			
		}else if(vid==R.id.pubcontact_cb_qq){
			
		}
	}
}
