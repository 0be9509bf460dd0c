/*
 * Shows another member's profile. Intent extras fill a quick preview first. loadUserInfo then
 * fetches the full record over HTTP on a HttpThread, and setUserInfo maps its coded fields to
 * resource strings, photos and badges on the UI thread. changeOne steps through the caller's list
 * of user ids and reloads the screen for each one. The parsed JSON stays in user for chat,
 * sayHello and addFriend, which is why those buttons stay disabled until a load succeeds.
 */
package com.calviza.love;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Parallel arrays loaded from resources: a code's position in a code array selects the name at
	 * the same position in the matching name array.
	 */
	public String[] provinceNameArray;
	public int[] provinceCodeArray;
	public String[] cityNameArray;
	public int[] cityCodeArray;

	Button buttonChat;
	Button buttonSayHello;
	Button buttonChangeOne;
	JSONObject user;
	int toUserid;
	/**
	 * A value of 3 hides the change-one button; any other value is only stored.
	 */
	int from = 0;
	/**
	 * itemUseridArray holds the user ids passed in by the caller, and arrayIdx is the current
	 * position in that list, advanced by changeOne.
	 */
	ArrayList<String> itemUseridArray;
	int arrayIdx = 0;

	/**
	 * Full-size and thumbnail URLs are kept in the same order as the gallery views, so a view's id
	 * indexes both lists.
	 */
	ArrayList<String> urlArray;
	ArrayList<String> urlMinArray;
	LinearLayout galleryBar;
	ImageView badgeIV;
	ImageView idcardIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		urlArray = new ArrayList<String>();
		urlMinArray = new ArrayList<String>();
		itemUseridArray = new ArrayList<String>();

		provinceNameArray = this.getResources().getStringArray(
				R.array.province_name);
		provinceCodeArray = this.getResources().getIntArray(
				R.array.province_code);
		cityNameArray = this.getResources().getStringArray(R.array.area_name);
		cityCodeArray = this.getResources().getIntArray(R.array.area_code);

		buttonChangeOne = (Button) findViewById(R.id.buttonChangeOne);
		buttonSayHello = (Button) findViewById(R.id.other_btn_hello);
		buttonChat = (Button) findViewById(R.id.other_btn_mail);

		// This replaces the empty list created above with the caller's extra, which is null if the
		// extra was not sent.
		itemUseridArray = getIntent().getStringArrayListExtra("itemUseridArray");

		// Missing int extras default to 0.
		toUserid = getIntent().getIntExtra("userid", 0);
		String nickName = getIntent().getStringExtra("nickName");
		String iconUrl = getIntent().getStringExtra("iconUrl");
		String city = getIntent().getStringExtra("city");
		int height = getIntent().getIntExtra("height", 0);
		int weight = getIntent().getIntExtra("weight", 0);
		int age = getIntent().getIntExtra("age", 0);
		from = getIntent().getIntExtra("from", 0);
		arrayIdx = getIntent().getIntExtra("arrayIdx", 0);

		ImageView icon = (ImageView) findViewById(R.id.other_iv_avatar);
		// The placeholder is set first, so the view shows something while the remote avatar loads
		// or when no URL was given.
		icon.setImageResource(imgid);
		if (iconUrl != null) {
			imageLoader.displayImage(iconUrl, icon, options, null);
		}

		if (from == 3) {
			buttonChangeOne.setVisibility(View.INVISIBLE);
		}

		badgeIV = (ImageView) findViewById(R.id.other_iv_badge);
		// The badge and ID-card marks stay hidden until setUserInfo finds the flags for them.
		badgeIV.setVisibility(View.INVISIBLE);
		idcardIV = (ImageView) findViewById(R.id.other_iv_idcard);
		idcardIV.setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.textView1)).setText(nickName);
		((TextView) findViewById(R.id.other_tv_age)).setText("" + age + "岁");
		((TextView) findViewById(R.id.other_tv_height)).setText("" + height
				+ "cm");
		((TextView) findViewById(R.id.other_tv_weight)).setText("" + weight
				+ "斤");
		((TextView) findViewById(R.id.other_tv_city)).setText(city);

		galleryBar = (LinearLayout) findViewById(R.id.galleryBar);

		// The preview built from extras is overwritten once the server response has been parsed.
		loadUserInfo(toUserid + "");
	}

	/**
	 * Called only on the UI thread from loadUserInfo. Each get call throws when its key is
	 * missing, so views after that point keep the previous user's text.
	 */
	public void setUserInfo(JSONObject user) throws JSONException {

		// Reset first so marks left from the previous user do not carry over when changeOne
		// reloads the screen.
		badgeIV.setVisibility(View.INVISIBLE);
		idcardIV.setVisibility(View.INVISIBLE);

		ImageView icon = (ImageView) findViewById(R.id.other_iv_avatar);
		icon.setImageResource(imgid);

		// Only values starting with "http" are loaded; any failure is ignored and the placeholder
		// stays.
		try {
			String iconUrl = user.getString("avatar");
			if (iconUrl != null && iconUrl.startsWith("http"))
				imageLoader.displayImage(iconUrl, icon, options, null);
		} catch (Exception e) {
		}

		String nickName = user.getString("nickname");
		setViewText(R.id.textView1, nickName);

		int age = user.getInt("age");
		setViewText(R.id.other_tv_age, "" + age + "岁");
		int height = user.getInt("height");
		setViewText(R.id.other_tv_height, "" + height + "cm");
		int weight = user.getInt("weight");
		setViewText(R.id.other_tv_weight, "" + weight + "斤");

		int provinceCode = user.getInt("province");
		int cityCode = user.getInt("city");
		// The city name is preferred. If the city code is not found, the province name is used
		// instead. If neither code is found, the old text stays.
		int cityIdx = UtilTool.getPosition(cityCodeArray, cityCode);
		if (cityIdx >= 0 && cityIdx < cityNameArray.length) {
			String cityName = cityNameArray[cityIdx];
			setViewText(R.id.other_tv_city, cityName);
		} else {
			int provinceIdx = UtilTool.getPosition(provinceCodeArray, provinceCode);
			if (provinceIdx >= 0 && provinceIdx < provinceNameArray.length) {
				String provinceName = provinceNameArray[provinceIdx];
				setViewText(R.id.other_tv_city, provinceName);
			}
		}

		String lastlogin = user.getString("lastlogin");
		// UtilTool.membership describes the viewer, not this profile; a value of 0 replaces the
		// login time with a highlighted notice.
		if (UtilTool.membership == 0) {
			((TextView) findViewById(R.id.other_tv_login_time))
					.setTextColor(getResources().getColor(
							R.color.tv_highlight_color));
			setViewText(R.id.other_tv_login_time, "只对会员公开");
		} else {
			setViewText(R.id.other_tv_login_time, lastlogin);
		}

		setViewText(R.id.other_tv_feeling, user.getString("feeling"));

		// Each coded field goes through the three-argument setViewText, where 0 means not filled
		// in and code n shows entry n-1. For example, an education code of 3 shows edu[2].
		int idx = user.getInt("bloodtype");
		String[] tempArray = getResources().getStringArray(R.array.blood);
		setViewText(R.id.other_tv_blood, tempArray, idx);
		idx = user.getInt("education");
		tempArray = getResources().getStringArray(R.array.edu);
		setViewText(R.id.other_tv_education, tempArray, idx);
		idx = user.getInt("job");
		tempArray = getResources().getStringArray(R.array.career);
		setViewText(R.id.other_tv_job, tempArray, idx);
		idx = user.getInt("income");
		tempArray = getResources().getStringArray(R.array.income);
		setViewText(R.id.other_tv_income, tempArray, idx);
		idx = user.getInt("marriage");
		tempArray = getResources().getStringArray(R.array.marriage);
		setViewText(R.id.other_tv_marriage, tempArray, idx);
		idx = user.getInt("child");
		tempArray = getResources().getStringArray(R.array.wantchild);
		setViewText(R.id.other_tv_wantchild, tempArray, idx);
		idx = user.getInt("remotelove");
		tempArray = getResources().getStringArray(R.array.remote);
		setViewText(R.id.other_tv_remotelove, tempArray, idx);
		idx = user.getInt("withparent");
		tempArray = getResources().getStringArray(R.array.withparent);
		setViewText(R.id.other_tv_withparent, tempArray, idx);
		idx = user.getInt("charmparts");
		tempArray = getResources().getStringArray(R.array.part);
		setViewText(R.id.other_tv_charmparts, tempArray, idx);

		// Any nonzero value shows the second string; only 0 shows the first.
		String strboolean;
		if (user.getInt("smoke") == 0)
			strboolean = "否";
		else
			strboolean = "是";
		setViewText(R.id.other_tv_smoke, strboolean);

		if (user.getInt("drink") == 0)
			strboolean = "否";
		else
			strboolean = "是";
		setViewText(R.id.other_tv_drink, strboolean);

		// interest is a comma-separated list of indexes, used directly without the minus-one
		// shift. For example, "2,5,x" gives hobby[2] + " " + hobby[5] + " ", and the catch drops
		// "x" along with any index out of range.
		String interest = user.getString("interest");
		tempArray = getResources().getStringArray(R.array.hobby);
		if (interest != null) {
			String rs = "";
			String[] interestArray = interest.split(",");
			for (String s : interestArray) {
				try {
					int i = Integer.parseInt(s);
					rs = rs + tempArray[i] + " ";
				} catch (Exception e) {
				}
			}
			setViewText(R.id.other_tv_interest, rs);
		}

		String style = user.getString("style");
		tempArray = getResources().getStringArray(R.array.mold);
		if (interest != null) {
			String rs = "";
			String[] styleArray = style.split(",");
			for (String s : styleArray) {
				try {
					int i = Integer.parseInt(s);
					rs = rs + tempArray[i] + " ";
				} catch (Exception e) {
				}
			}
			setViewText(R.id.other_tv_style, rs);

			// The ID-card mark is shown only when idcardchk is positive.
			int idcardchk = user.getInt("idcardchk");
			if (idcardchk > 0) {
				idcardIV.setVisibility(View.VISIBLE);
			}

			int membership = user.getInt("membership");
			if (membership > 0) {

				// An image is chosen only when sex is 1 and level is 1 to 7, so level 3 gives
				// vip_2. In any other case the badge becomes visible with whatever image it
				// already holds.
				int sex = user.getInt("sex");
				if (sex == 1) {
					int level = user.getInt("level");
					if (level == 1)
						badgeIV.setImageResource(R.drawable.vip_0);
					else if (level == 2)
						badgeIV.setImageResource(R.drawable.vip_1);
					else if (level == 3)
						badgeIV.setImageResource(R.drawable.vip_2);
					else if (level == 4)
						badgeIV.setImageResource(R.drawable.vip_3);
					else if (level == 5)
						badgeIV.setImageResource(R.drawable.vip_4);
					else if (level == 6)
						badgeIV.setImageResource(R.drawable.vip_5);
					else if (level == 7)
						badgeIV.setImageResource(R.drawable.vip_6);
				}

				badgeIV.setVisibility(View.VISIBLE);
			}

		}

		int mobilepublish = user.getInt("mobilepublish");
		int qqpublish = user.getInt("qqpublish");
		// Non-member viewers see a notice for both contacts. Members see a number only when the
		// profile's publish flag is nonzero.
		if (UtilTool.membership == 0) {
			((TextView) findViewById(R.id.other_tv_qq))
					.setTextColor(getResources().getColor(
							R.color.tv_highlight_color));
			((TextView) findViewById(R.id.other_tv_mobile))
					.setTextColor(getResources().getColor(
							R.color.tv_highlight_color));
			setViewText(R.id.other_tv_qq, "只对会员公开");
			setViewText(R.id.other_tv_mobile, "只对会员公开");
		} else {
			if (mobilepublish == 0) {
				setViewText(R.id.other_tv_mobile, "未公开");
			} else {
				String mobile = user.getString("mobile");
				setViewText(R.id.other_tv_mobile, mobile);
			}
			if (qqpublish == 0) {
				setViewText(R.id.other_tv_qq, "未公开");
			} else {
				String qq = user.getString("qq");
				setViewText(R.id.other_tv_qq, qq);
			}
		}

		// The lists are cleared so that view ids restart at 0 for the new user's photos.
		urlArray.clear();
		urlMinArray.clear();
		// When already on the UI thread, runOnUiThread runs this at once, so the old thumbnails
		// are removed before the new ones are added below.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				galleryBar.removeAllViews();
			}
		});
		JSONArray album = user.getJSONArray("album");
		if (album != null && album.length() > 0) {
			findViewById(R.id.other_iv_no_photo).setVisibility(View.GONE);
			for (int i = 0; i < album.length(); i++) {
				try {
					JSONObject pic = album.getJSONObject(i);
					String url = pic.getString("url");
					String minUrl = pic.getString("minUrl");
					UtilTool.debug(url + "," + minUrl);

					// An entry without an http thumbnail is skipped and never added to the lists,
					// so ids stay contiguous. If the second entry is skipped, the third one gets
					// id 1.
					if (minUrl != null && minUrl.startsWith("http")) {
						ImageView image = new ImageView(this);
						image.setFocusable(true);
						imageLoader.displayImage(minUrl, image, options, null);
						// The view id equals the photo's index in urlArray, and onClick passes it
						// on as idx.
						image.setId(urlArray.size());
						image.setOnClickListener(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT);
						params.setMargins(2, 1, 2, 1);
						galleryBar.addView(image, params);

						urlArray.add(url);
						urlMinArray.add(minUrl);
					}
				} catch (JSONException e) {
					// A malformed entry shows an error toast, and the loop goes on with the next
					// one.
					UtilTool.toastOnUiThread(this, "系统错误，稍后再试");
				}
			}// for
		} else {
			findViewById(R.id.other_iv_no_photo).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only gallery thumbnails register this listener, so the view id is a photo index. Both URL
	 * lists are passed whole to AlbumOtherActivity.
	 */
	@Override
	public void onClick(View v) {
		int idx = v.getId();
		Intent i = new Intent(this, AlbumOtherActivity.class);
		i.putExtra("idx", idx);
		i.putStringArrayListExtra("urlArray", urlArray);
		i.putStringArrayListExtra("urlMinArray", urlMinArray);
		startActivity(i);
	}

	private void setViewText(int viewID, String text) {
		((TextView) findViewById(viewID)).setText(text);
	}

	/**
	 * An idx of 0 shows the not-filled text; otherwise the entries are 1-based, so idx 1 shows
	 * array[0].
	 */
	private void setViewText(int viewID, String[] array, int idx) {
		if (idx == 0) {
			((TextView) findViewById(viewID)).setText("未填");
		} else {
			String text = array[idx - 1];
			((TextView) findViewById(viewID)).setText(text);
		}
	}

	/**
	 * Disables all three buttons and sends message 0 to pdHandler before posting. The callback
	 * runs from the HttpThread and moves its view work onto the UI thread with runOnUiThread.
	 */
	public void loadUserInfo(final String userid) {
		// toUserid changes at once, even if this request later fails.
		toUserid = Integer.parseInt(userid);
		buttonSayHello.setEnabled(false);
		buttonChat.setEnabled(false);
		buttonChangeOne.setEnabled(false);
		pd.setMessage("加载中...");
		pdHandler.sendEmptyMessage(0);

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("format", "json");
		parameters.put("userid", userid);

		String url = UtilTool.httpPrefix + "/chat/user_info.shtml";

		CallBackable cb = new CallBackable() {
			public void callback(String result) {
				// A result starting with "f:" is a failure. It is shown as a toast, and only the
				// change-one button is re-enabled, so chat and say-hello stay off.
				if (result.startsWith("f:")) {
					UtilTool.toastOnUiThread(UserInfoActivity.this, result);
					pdHandler.sendEmptyMessage(1);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonChangeOne.setEnabled(true);
						}
					});
				} else {
					try {
						// user is assigned before the runnable is posted, because the runnable
						// reads the field.
						user = new JSONObject(result);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									setUserInfo(user);

									// The buttons are enabled only if setUserInfo finishes without
									// throwing.
									buttonChangeOne.setEnabled(true);
									buttonSayHello.setEnabled(true);
									buttonChat.setEnabled(true);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

						// Message 1 is sent right after posting the runnable, without waiting for
						// it to run.
						pdHandler.sendEmptyMessage(1);
						UtilTool.debug(user.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		HttpThread t = new HttpThread(cb, url, parameters);
		t.start();
	}

	/**
	 * Advances to the next id in the caller's list. With 5 ids and arrayIdx at 4, the index
	 * becomes 5, which is past the end, so the toast shows and the activity closes.
	 */
	public void changeOne(View v) {
		arrayIdx++;
		if (arrayIdx > itemUseridArray.size() - 1) {
			Toast.makeText(this, "请上拉加载更多。", Toast.LENGTH_LONG).show();
			finish();
		} else {
			String userid = itemUseridArray.get(arrayIdx);
			if (userid != null)
				loadUserInfo(userid);
		}
	}

	public void chat(View v) {
		// Stores the loaded user with the value 2 before opening MessageActivity with the id,
		// nickname and avatar.
		dbHelper.writeSenderDB(user, 2);

		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("userid", toUserid);
		try {
			intent.putExtra("nickname", user.getString("nickname"));
			intent.putExtra("avatar", user.getString("avatar"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);
	}

	public void sayHello(View v) {
		buttonSayHello.setEnabled(false);
		// Non-members get 10 greetings, counted in sayHelloCount. The count goes up before the
		// time check below, so a tap rejected there still uses one. On the limit path the button
		// is not enabled again.
		if (UtilTool.membership == 0) {
			SharedPreferences p = preferencesUserInfo;
			int sayHelloCount = p.getInt("sayHelloCount", 0);
			UtilTool.debug("sayHelloCount:" + sayHelloCount);
			if (sayHelloCount >= 10) {
				feeDialog("你当天免费打招呼的次数已经用完，升级会员无限制。");
				return;
			} else {
				sayHelloCount = sayHelloCount + 1;
				preferencesUserInfo.edit()
						.putInt("sayHelloCount", sayHelloCount).commit();
			}
		}

		long sayHelloTime = preferencesUserInfo.getLong("sayHelloTime", 0);
		long curTime = System.currentTimeMillis();
		// A tap within 30,000 ms of the stored time is rejected. The time is stored even when the
		// tap is rejected, so repeated taps keep restarting the wait.
		if ((curTime - sayHelloTime) < 30 * 1000) {
			Toast.makeText(
					this,
					"您打招呼的频率过快，等待30秒以后继续！",
					Toast.LENGTH_SHORT).show();
			preferencesUserInfo.edit().putLong("sayHelloTime", curTime)
					.commit();
			buttonSayHello.setEnabled(true);
			return;
		} else {
			preferencesUserInfo.edit().putLong("sayHelloTime", curTime)
					.commit();
			// The greeting is written to the local database before it is sent. The success toast
			// shows as soon as the send thread starts, without waiting for a server reply.
			dbHelper.writeSenderDB(user, 2);

			String content = "[打招呼]可以认识一下吗？";
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String stime = df.format(new Date());
			dbHelper.writeMsgDB(toUserid, 0, content, stime);
			httpSend(content);

			Toast.makeText(this, "打招呼发送成功！", Toast.LENGTH_SHORT).show();
			buttonSayHello.setEnabled(true);
			return;
		}
	}

	/**
	 * userid and sex here are fields of the activity, not values from user. A null callback means
	 * the server's response is ignored.
	 */
	public void httpSend(String content) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("format", "json");
		parameters.put("userid", "" + userid);
		parameters.put("toUserid", "" + toUserid);
		parameters.put("roomid", "" + UtilTool.roomid);
		parameters.put("sex", "" + sex);
		parameters.put("message", content);
		String url = UtilTool.httpPrefix + "/chat/send_message.shtml";
		HttpThread t = new HttpThread(null, url, parameters);
		t.start();
	}

	public void addFriend(View v) {
		// Saves the currently loaded user record to the local store.
		dbHelper.writeFriendDB(user);
		Toast.makeText(this, "收藏成功，可以到“我的收藏”里查看！", Toast.LENGTH_SHORT).show();
	}

}
