/*
 * Shows the comments of one square item and lets the user post a new one. onCreate takes the
 * square from the intent extras, seeds the comment list with one blank bean and starts
 * CommentThread with id 2. Its reply reaches httpResponse, which stores the parsed array and posts
 * message 2, and the handler turns that array into rows. The submit button starts UpLoadComment
 * with id 1; upLoadCommentListen maps its reply to a success or failure text, and message 1 then
 * adds the posted row locally. Both callbacks leave all list and toast work to handleMessage.
 */
package com.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.adapter.CommentAdapter;
import com.bean.CommentBean;
import com.bean.Square;
import com.example.uploadimage.R;
import com.thread.CommentThread;
import com.thread.CommentThreadListen;
import com.thread.UpLoadComment;
import com.thread.UpLoadCommentListen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Comment extends Activity implements View.OnClickListener,
		UpLoadCommentListen, CommentThreadListen {
	/**
	 * Shared with the adapter through square.setComment, so adding here and then calling
	 * notifyDataSetChanged is how new rows appear.
	 */
	ArrayList<CommentBean> comments = new ArrayList<CommentBean>();
	Square square;
	String productName;
	int squareId;
	Button submit, finish;
	CommentAdapter myAdapter;
	EditText value;
	ListView list;
	JSONArray array;
	TelephonyManager telephonyManager;
	String imei, result;
	String data;
	/**
	 * Message 1 carries an upload reply and message 2 a comment-list reply, both sent from the
	 * callbacks below.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(Comment.this, result, Toast.LENGTH_LONG).show();
				// result already holds the toast text, not the raw reply
				if (result.equals("留言成功")) {
					CommentBean c = new CommentBean();
					String userName;
					// A missing device id shows as 000000; otherwise only the last six characters
					// are kept, so 356938035643809 becomes 643809.
					if (imei != null) {
						userName = imei.substring(imei.length() - 6, imei.length());
					} else {
						userName = "000000";
					}
					c.setUserName(userName);
					// The row takes the text still in the field, and the field is cleared
					// afterwards.
					c.setValue(value.getText() + "");
					c.setValueId(squareId);
					comments.add(c);
					square.setComment(comments);
					value.setText("");
					myAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				if (array != null && array.length() > 0) {
					try {
						// Each object needs userName, id, value and valueId; the first missing key
						// or wrong type ends the loop, and rows added before it stay.
						for (int i = 0; i < array.length(); i++) {

							String userName = array.getJSONObject(i).getString("userName");
							userName = userName.substring(userName.length() - 6, userName.length());
							int id = array.getJSONObject(i).getInt("id");
							String value = array.getJSONObject(i).getString("value");
							int valueId = array.getJSONObject(i).getInt("valueId");
							CommentBean com = new CommentBean();
							com.setId(id);
							com.setUserName(userName);
							com.setValue(value);
							com.setValueId(valueId);
							comments.add(com);
						}
					} catch (Exception e) {
					}
				}
				// Runs even when array is null, as after an f: reply, so the adapter is refreshed
				// with only the rows already held.
				square.setComment(comments);
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.comment);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		square = (Square) getIntent().getExtras().getSerializable("value");
		productName = getIntent().getExtras().getString("productName");
		squareId = square.getId();
		// The list starts with one blank bean, so loaded comments follow it from index 1 onward.
		comments.add(new CommentBean());
		square.setComment(comments);
		findView();
		finish.setOnClickListener(this);
		// These tags are what onClick switches on: 1 closes the screen and 2 submits.
		finish.setTag(1);
		submit.setOnClickListener(this);
		submit.setTag(2);
		new CommentThread(this, squareId, 2).start();
	}

	private void findView() {
		finish = (Button) findViewById(R.id.finish);
		submit = (Button) findViewById(R.id.submit);
		list = (ListView) findViewById(R.id.comment_list);
		value = (EditText) findViewById(R.id.comment_value);
		myAdapter = new CommentAdapter(square, this, productName);
		list.setAdapter(myAdapter);
	}

	/**
	 * Text of the last submit attempt. It is set before any reply arrives, so submitting the same
	 * text again is refused even if that upload failed.
	 */
	String oldvalString = "";

	@Override
	public void onClick(View v) {
		switch ((Integer) v.getTag()) {
		case 1:
			onBackPressed();
			break;
		case 2:
			String val = value.getText() + "";
			if (val.length() > 0) {
				if (val.equals(oldvalString)) {
					Toast.makeText(this, "评论内容不能重复", Toast.LENGTH_LONG).show();
					return;
				}
				if (imei != null) {
					new UpLoadComment(this, "comment", val, imei, squareId, 1)
							.start();
				} else {
					new UpLoadComment(this, "comment", val, "000000", squareId,
							1).start();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				oldvalString = val;
			} else {
				Toast.makeText(this, "评论不能为空", Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public void upLoadCommentListen(int threadID, String result) {
		System.out.println(result);
		// Any reply starting with t counts as success; anything else, including an empty string,
		// is failure.
		if (result.startsWith("t")) {
			this.result = "留言成功";
		} else {
			this.result = "留言失败";
		}
		Message msg = new Message();
		msg.what = threadID;
		handler.sendMessage(msg);
	}

	@Override
	public void httpResponse(int threadId, String result) {
		if (!result.startsWith("f:")) {
			try {
				array = new JSONArray(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// An f: reply is not parsed but is still posted as message 2, leaving array unchanged.
			threadId=2;
		}
		Message msg = new Message();
		msg.what = threadId;
		handler.sendMessage(msg);
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}
}
