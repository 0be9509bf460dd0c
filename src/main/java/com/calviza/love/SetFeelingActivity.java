/*
 * Edits the user's signature text. It loads the text from the preferences object into the field,
 * and on save rejects texts longer than 70 characters or, for non-members, with six or more
 * digits. Accepted text is committed locally, then posted with the user id to the feeling update
 * endpoint.
 */
package com.calviza.love;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFeelingActivity extends BaseActivity {
	EditText feelingText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feeling);
		feelingText = (EditText) this.findViewById(R.id.myfeeling_ed_feeling);
		feelingText.setText(preferencesUserInfo.getString("feeling", ""));
	}
	public void save(View view) {
		String feeling = feelingText.getText().toString();
		// length() counts UTF-16 chars, so 70 Chinese characters pass and 71 fail.
		if(feeling.length() > 70) {
			Toast.makeText(this, "字数超过70个字了，请降低到70个字再保存。", Toast.LENGTH_SHORT).show();
			return ;
		}
		//针对非会员用户做签名的限制
		if(UtilTool.membership == 0) {
			// This is the same count as the nickname check in SetDetailActivity: six digits
			// anywhere reject the text.
			char[] numarray = feeling.toCharArray();
			int count = 0;
			for(char ch : numarray) {
				if(Character.isDigit(ch)) {
					count++;
				}
			}
			if(count >= 6) {
				Toast.makeText(this, "您的签名可能保护私密联系方式，请修改后再发，会员无限制。", Toast.LENGTH_LONG).show();
				return ;
			}
		}
		preferencesUserInfo
		.edit()
		.putString("feeling", feeling)
		.commit();
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("feeling", feeling);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = UtilTool.httpPrefix + "/chat/update_user_feeling.shtml";
		post2Server(json.toString(), url);
	}
}
