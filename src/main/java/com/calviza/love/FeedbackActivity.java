/*
 * Sends the typed feedback, with the user's id, as a JSON string through BaseActivity's
 * post2Server after refusing empty input.
 */
package com.calviza.love;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈，发到服务器
 */
public class FeedbackActivity extends BaseActivity {
	EditText contentText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feedback);
		contentText = (EditText) this.findViewById(R.id.feedback_et_content);
	}
	public void send(View view) {
		String content = contentText.getText().toString();
		// Trimming is only for the emptiness check: text made only of spaces is refused, but
		// non-empty text is sent with its spaces untouched.
		if(content.trim().length() == 0) {
			Toast.makeText(this, "反馈内容不能为空!", Toast.LENGTH_SHORT).show();
			return ;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = UtilTool.httpPrefix + "/chat/feedback.shtml";
		post2Server(json.toString(), url);
	}
}
