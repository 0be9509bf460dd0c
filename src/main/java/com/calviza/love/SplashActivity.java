/*
 * Shows a splash layout and, after half a second, routes the user. With no stored user id it opens
 * sex selection. Otherwise it loads the locally stored chat senders into shared static state and
 * asks the server for the account state. The response fills shared static fields. It then blocks a
 * banned account with a dialog that exits the process, resets the daily counters on a new server
 * day, and either offers an upgrade or opens the main tabs. The callback sets newVersion and
 * apkUrl, which the version check and the upgrade dialog read.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.prilarex.service.CometService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	/**
	 * Read from the launching intent and passed on to MainTabActivity.
	 */
	boolean fromNotify = false;
	String apkUrl = null;
	/**
	 * Stays 0 if parsing stops before the version key. 0 is not greater than any non-negative
	 * installed version code, so no upgrade is offered.
	 */
	int newVersion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash2);
		fromNotify = getIntent().getBooleanExtra("fromNotify", false);
		// The Handler posts to the UI thread that runs onCreate, so start() runs there about 500
		// ms later, after the layout has shown.
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						start();
					}
				}
		, 500);
	}
	
	public void start(){
		int userid = preferencesUserInfo.getInt("userid", 0);
		if (userid == 0){
			startActivity(new Intent(this, ChooseSexActivity.class));
			finish();
		}else{
			// Runs before the request starts, so the shared chat list and unread count are already
			// filled when the callback opens the next screen.
			loadReadData();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("format", "json");
			parameters.put("userid", ""+userid);
			String url = UtilTool.httpPrefix + "/chat/start.shtml";
			new HttpThread(new CallBackable() {
				@Override
				public void callback(String result) {
					int status = 0;
					// A result that begins with "f:" is treated as failure text and only shown as
					// a toast. No screen opens in this branch, so the splash stays.
					if (result.startsWith("f:")){
						UtilTool.toastOnUiThread(SplashActivity.this, result);
					} else {
						String curdate = new SimpleDateFormat("yyyyMMdd").format((new Date()));
						// getInt and getString throw on a missing or mistyped key. A failure keeps
						// each value read before it and leaves the rest unchanged, and status
						// stays 0 if the failure comes before it.
						try {
							JSONObject json = new JSONObject(result);
							curdate = json.getString("curDate");
							UtilTool.membership = json.getInt("membership");
							UtilTool.idCardChecked = json.getInt("idcardchk");
							UtilTool.level = json.getInt("level");
							status = json.getInt("status");
							UtilTool.roomid = json.getInt("roomid");
							newVersion = json.getInt("version");
							apkUrl = json.getString("apkUrl");
							UtilTool.avatar = json.getString("avatar");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Any non-zero status counts as a blocked account. runOnUiThread builds
						// the dialog on the UI thread, whichever thread runs this callback.
						if (status != 0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
									.setTitle("提示")
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false)
									.setMessage("您得帐号已经因违规被封号，请联系客服。QQ:123456789")
									.setPositiveButton("确定", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											finish();
											Intent intent = new Intent(SplashActivity.this, CometService.class);
											stopService(intent);
											System.exit(0);
										}
									});
									builder.show();
								}
							});
						}else{
							String storedDate = preferencesUserInfo.getString("curdate", null);
							// The daily counters reset when the server day differs from the stored
							// one. They also reset when no day is stored yet, because storedDate is
							// then null.
							if (!curdate.equals(storedDate)){
								preferencesUserInfo.edit()
								.putString("curdate", curdate)
								.putInt("sendMessageCount", 0)
								.putInt("sayHelloCount", 0).commit();
							}
							
							/****************升级检查**********************/
							int curVersion = UtilTool.getVersionCode(SplashActivity.this);
							// Example: server version 12 against installed 11 shows the upgrade
							// dialog, which then decides the navigation. An equal or lower version
							// goes straight to the main tabs.
							if (newVersion > curVersion){
								showUpdateDialog();
							}else{
								Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
								intent.putExtra("fromNotify", fromNotify);
								startActivity(intent);
								finish();
							}
						}
					}
				}}, url, parameters).start();
		}
		
	}
	
	/**
	 * The upgrade button opens apkUrl with a VIEW intent and leaves this activity open. The cancel
	 * button skips the upgrade and opens the main tabs with fromNotify.
	 */
	public void showUpdateDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
				.setTitle("发现新版本")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("发现最新版本，请下载升级。")
				.setPositiveButton("升级", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						Intent intent =new  Intent();       
						   intent.setAction("android.intent.action.VIEW");    
						   Uri content_url = Uri.parse(apkUrl);   
						   intent.setData(content_url);  
						   startActivity(intent);
					}
				} )
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
						intent.putExtra("fromNotify", fromNotify);
						startActivity(intent);
						finish();
					}
				});
				AlertDialog ad = builder.create();
				// Set on the created dialog so that back or an outside touch cannot dismiss it;
				// the user must pick a button.
				ad.setCancelable(false);
				ad.show();
			}   		
    	});
	}
	
    /**
     * Appends every sender row, ordered by status ascending and then newest utime, to
     * UtilTool.chatItemArray as string maps. Rows with status below 2 are counted into
     * UtilTool.unreadNum. Nothing is cleared first, so a second call doubles both. Example:
     * statuses 0, 1 and 2 add three maps and raise unreadNum by 2.
     */
    public void loadReadData(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("sender", null, null, null, null, null, "status asc,utime desc");
		// On an empty table moveToFirst returns false and nothing is added. Otherwise the loop
		// runs getCount times and advances the cursor once per row.
		if (c.moveToFirst()){
			for (int i = 0; i < c.getCount(); i++){
				HashMap<String, String> bean = new HashMap<String, String>();
				bean.put("userid", c.getString(c.getColumnIndex("userid")));
				bean.put("nickname", c.getString(c.getColumnIndex("nickname")));
				bean.put("avatar", c.getString(c.getColumnIndex("avatar")));
				bean.put("province", c.getString(c.getColumnIndex("province")));
				bean.put("city", c.getString(c.getColumnIndex("city")));
				bean.put("age", c.getString(c.getColumnIndex("age")));
				bean.put("height", c.getString(c.getColumnIndex("height")));
				bean.put("utime", c.getString(c.getColumnIndex("utime")));
				int status = c.getInt(c.getColumnIndex("status"));
				bean.put("status", String.valueOf(status));
				if (status < 2){
					UtilTool.unreadNum++;
				}
				UtilTool.chatItemArray.add(bean);
				c.moveToNext();
			}
		}
		c.close();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Paired with the onPause call so the analytics library can time this screen's foreground
        // sessions.
        MobclickAgent.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
