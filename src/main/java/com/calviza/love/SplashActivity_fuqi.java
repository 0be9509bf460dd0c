/*
 * Shows a splash layout and, after half a second, routes to one of two screens while forwarding
 * the profile extras it was launched with (userid, nickName, city, height, weight, age, iconUrl).
 * With no stored user id it opens the matching sex selection screen. Otherwise it loads the local
 * chat senders into shared static state and requests the account state from the server. A banned
 * account gets an exit dialog, a newer server version gets an upgrade offer, and any other outcome
 * opens UserInfoActivity with the forwarded extras. newVersion and apkUrl carry response values
 * from the callback to the version check and the upgrade dialog.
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

public class SplashActivity_fuqi extends BaseActivity {
	boolean fromNotify = false;
	/**
	 * Set from the server response; only the upgrade button reads it.
	 */
	String apkUrl = null;
	/**
	 * Keeps 0 when parsing fails before the version key, so the upgrade check does not fire for a
	 * non-negative installed version.
	 */
	int newVersion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash2);
		fromNotify = getIntent().getBooleanExtra("fromNotify", false);
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						// Delayed by 500 ms on the UI thread so the splash layout is visible
						// before routing.
						start();
					}
				}
		, 500);
	}
	
	public void start(){
		int userid = preferencesUserInfo.getInt("userid", 0);
		// 0 is the default when no id is stored, meaning no account exists yet on this device.
		if (userid == 0){
			Intent intent = new Intent(this, ChooseSexActivity_fuqi.class);
			// The incoming extras are passed on under the same names. Absent int extras become 0
			// and absent strings become null.
			intent.putExtra("userid",  getIntent().getIntExtra("userid", 0));
	        intent.putExtra("nickName",  getIntent().getStringExtra("nickName"));
	        intent.putExtra("city",  getIntent().getIntExtra("city", 0));
	        intent.putExtra("height",  getIntent().getIntExtra("height", 0));
	        intent.putExtra("weight",  getIntent().getIntExtra("weight", 0));
	        intent.putExtra("age",  getIntent().getIntExtra("age", 0));
	        intent.putExtra("iconUrl",  getIntent().getStringExtra("iconUrl"));
			startActivity(intent);
			finish();
		}else{
			// Filled before the request starts, so the shared chat list is ready whichever screen
			// the callback opens.
			loadReadData();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("format", "json");
			parameters.put("userid", ""+userid);
			String url = UtilTool.httpPrefix + "/chat/start.shtml";
			new HttpThread(new CallBackable() {
				@Override
				public void callback(String result) {
					int status = 0;
					// An "f:" prefix marks a failure message. It is toasted, and the splash stays
					// without navigating.
					if (result.startsWith("f:")){
						UtilTool.toastOnUiThread(SplashActivity_fuqi.this, result);
					} else {
						// Local day in yyyyMMdd form as a fallback. It is replaced by the server's
						// curDate when that key parses.
						String curdate = new SimpleDateFormat("yyyyMMdd").format((new Date()));
						try {
							// Keys are read in order and each getter throws on a missing key.
							// Values read before a failure are kept, and later ones keep their old
							// values; status stays 0 if it was never reached.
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
						
						// Any non-zero status is treated as a ban. runOnUiThread builds the dialog
						// on the UI thread even when the callback runs on the request thread.
						if (status != 0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity_fuqi.this)
									.setTitle("提示")
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false)
									.setMessage("您得帐号已经因违规被封号，请联系客服。QQ:123456789")
									.setPositiveButton("确定", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											// Finishes, stops the background service, then ends
											// the process, so nothing keeps running after
											// confirmation.
											finish();
											Intent intent = new Intent(SplashActivity_fuqi.this, CometService.class);
											stopService(intent);
											System.exit(0);
										}
									});
									builder.show();
								}
							});
						}else{
							String storedDate = preferencesUserInfo.getString("curdate", null);
							// Reset when the server day differs from the stored one, or when none
							// is stored, since equals(null) is false. Example: stored day A and
							// server day B write B and zero both daily counters.
							if (!curdate.equals(storedDate)){
								preferencesUserInfo.edit()
								.putString("curdate", curdate)
								.putInt("sendMessageCount", 0)
								.putInt("sayHelloCount", 0).commit();
							}
							
							/****************升级检查**********************/
							int curVersion = UtilTool.getVersionCode(SplashActivity_fuqi.this);
							// Example: server 5 against installed 4 shows the upgrade dialog. 4 or
							// 5 against installed 5 goes straight to the profile screen.
							if (newVersion > curVersion){
								showUpdateDialog();
							}else{
								// The same profile extras that go to sex selection go here, with
								// the same defaults for missing values.
								Intent intent = new Intent(SplashActivity_fuqi.this, UserInfoActivity.class);
								intent.putExtra("userid",  getIntent().getIntExtra("userid", 0));
						        intent.putExtra("nickName",  getIntent().getStringExtra("nickName"));
						        intent.putExtra("city",  getIntent().getIntExtra("city", 0));
						        intent.putExtra("height",  getIntent().getIntExtra("height", 0));
						        intent.putExtra("weight",  getIntent().getIntExtra("weight", 0));
						        intent.putExtra("age",  getIntent().getIntExtra("age", 0));
						        intent.putExtra("iconUrl",  getIntent().getStringExtra("iconUrl"));
								startActivity(intent);
								finish();
							}
						}
					}
				}}, url, parameters).start();
		}
		
	}
	
	/**
	 * A non-cancelable choice built on the UI thread. Upgrade opens apkUrl in a viewer and leaves
	 * this activity open. Cancel opens UserInfoActivity with the forwarded extras and finishes.
	 */
	public void showUpdateDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity_fuqi.this)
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
						Intent intent = new Intent(SplashActivity_fuqi.this, UserInfoActivity.class);
						intent.putExtra("userid",  getIntent().getIntExtra("userid", 0));
				        intent.putExtra("nickName",  getIntent().getStringExtra("nickName"));
				        intent.putExtra("city",  getIntent().getIntExtra("city", 0));
				        intent.putExtra("height",  getIntent().getIntExtra("height", 0));
				        intent.putExtra("weight",  getIntent().getIntExtra("weight", 0));
				        intent.putExtra("age",  getIntent().getIntExtra("age", 0));
				        intent.putExtra("iconUrl",  getIntent().getStringExtra("iconUrl"));
						startActivity(intent);
						finish();
					}
				});
				AlertDialog ad = builder.create();
				// Back and outside touches cannot close it, so one of the two buttons must be
				// chosen.
				ad.setCancelable(false);
				ad.show();
			}   		
    	});
	}
	
    /**
     * Appends each sender row, ordered by status ascending and then latest utime, to
     * UtilTool.chatItemArray and counts status values below 2 into UtilTool.unreadNum, without
     * clearing either first. Example: statuses 1, 1 and 3 add three entries and raise unreadNum by
     * 2.
     */
    public void loadReadData(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("sender", null, null, null, null, null, "status asc,utime desc");
		// An empty result skips the loop. Otherwise the loop runs getCount times and moves the
		// cursor forward once per row.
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
        // Paired with onPause so the analytics library can track this screen's foreground time.
        MobclickAgent.onResume(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
