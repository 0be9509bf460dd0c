/*
 * Shows a full-screen splash and, after half a second, opens sex selection when no user id is
 * stored. Otherwise it loads the local chat senders into shared static state and requests the
 * account state from the server. A response without the "f:" failure prefix sets shared fields,
 * resets the daily counters on a new server day and then always opens the main tabs; neither
 * status nor version changes the route.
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
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Splashxiehou extends BaseActivity {
	boolean fromNotify = false;
	String apkUrl = null;
	int newVersion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setting FLAG_FULLSCREEN in both the flags and the mask hides the status bar before the
		// layout is set.
		super.onCreate(savedInstanceState);
		// 全屏显示  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.splash_xh);
		fromNotify = getIntent().getBooleanExtra("fromNotify", false);
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						// Posted with a 500 ms delay on the UI thread so the splash image shows
						// before routing.
						start();
					}
				}
		, 500);
	}
	
	public void start(){
		int userid = preferencesUserInfo.getInt("userid", 0);
		// No stored id, which defaults to 0, means setup has not run, so the user goes to sex
		// selection.
		if (userid == 0){
			startActivity(new Intent(this, ChooseSexActivity.class));
			finish();
		}else{
			// Done before the request so that the shared chat data is ready when the main tabs
			// open.
			loadReadData();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("format", "json");
			parameters.put("userid", ""+userid);
			String url = UtilTool.httpPrefix + "/chat/start.shtml";
			new HttpThread(new CallBackable() {
				@Override
				public void callback(String result) {
					// Failure text is toasted and nothing navigates, so the splash stays.
					if (result.startsWith("f:")){
						UtilTool.toastOnUiThread(Splashxiehou.this, result);
					} else {
						String curdate = new SimpleDateFormat("yyyyMMdd").format((new Date()));
						try {
							// Each getter throws on a missing key. Values parsed before the
							// failure are kept, and the route continues with whatever was read.
							JSONObject json = new JSONObject(result);
							curdate = json.getString("curDate");
							UtilTool.membership = json.getInt("membership");
							UtilTool.idCardChecked = json.getInt("idcardchk");
							UtilTool.roomid = json.getInt("roomid");
							newVersion = json.getInt("version");
							apkUrl = json.getString("apkUrl");
							UtilTool.avatar = json.getString("avatar");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						String storedDate = preferencesUserInfo.getString("curdate", null);
						// storedDate is null on first use, so equals returns false and the
						// counters reset then as well.
						if (!curdate.equals(storedDate)){
							preferencesUserInfo.edit()
							.putString("curdate", curdate)
							.putInt("sendMessageCount", 0)
							.putInt("sayHelloCount", 0).commit();
						}
						// Reached for every response without the "f:" prefix, whatever the parsed
						// values.
						Intent intent = new Intent(Splashxiehou.this, MainTabActivity.class);
						intent.putExtra("fromNotify", fromNotify);
						startActivity(intent);
						finish();
					}
				}}, url, parameters).start();
		}
		
	}
	
	/**
	 * A dialog built on the UI thread that cannot be dismissed by back or outside touch. Upgrade
	 * opens apkUrl in a viewer and keeps this activity. Cancel opens the main tabs with fromNotify
	 * and finishes.
	 */
	public void showUpdateDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Splashxiehou.this)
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
						Intent intent = new Intent(Splashxiehou.this, MainTabActivity.class);
						intent.putExtra("fromNotify", fromNotify);
						startActivity(intent);
						finish();
					}
				});
				AlertDialog ad = builder.create();
				ad.setCancelable(false);
				ad.show();
			}   		
    	});
	}
	
    /**
     * Appends the sender rows, ordered by status and then latest utime, to UtilTool.chatItemArray
     * and adds one to UtilTool.unreadNum per status below 2. Example: statuses 0 and 2 add two
     * entries and one unread.
     */
    public void loadReadData(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("sender", null, null, null, null, null, "status asc,utime desc");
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
        // Paired with onPause so the analytics library can time this screen's sessions.
        MobclickAgent.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
