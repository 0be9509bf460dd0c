/*
 * Runs as an unbound background service that holds a partial wake lock, starts a CometPush for the
 * logged-in user and handles each JSON result in callback. Chat messages (messageType 1) are
 * stored through DatabaseHelper, rebroadcast as COMET_CHAT and COMET_MESSAGE, announced by sound
 * and vibration, and shown as a notification when UtilTool.isTop is false. Avatar review results
 * (messageType 3) update UtilTool.avatar and UtilTool.membership and are rebroadcast as
 * SYSTEM_MESSAGE. The wake lock taken in onCreate is held until onDestroy releases it, even when
 * the service stops itself for lack of a user.
 */
package com.prilarex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.calviza.love.CallBackable;
import com.calviza.love.DatabaseHelper;
import com.calviza.love.HttpThread;
import com.calviza.love.R;
import com.calviza.love.SplashActivity;
import com.calviza.love.UtilTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//服务中的消息接收服务
public class CometService extends Service implements CallBackable {
	CometPush push;
	int sex;//记录当前用户的性别
	SharedPreferences preferencesUserInfo;
	boolean sound=false;
	boolean vibrator=false;
	PowerManager.WakeLock wl;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
        /*创建WakeLock
        * 参数为电源锁的等级：
        * PowerManager.PARTIAL_WAKE_LOCK:保持CPU运行，屏幕和键盘灯可以关闭
        * */
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        //申请电源锁
        if (wl!=null)wl.acquire();
		UtilTool.debug("CometService onCreate");
		
		preferencesUserInfo=getSharedPreferences("userinfo",MODE_PRIVATE);
		// A stored userid of 0 means no user, so the service stops itself and push stays null,
		// which is why onDestroy checks push before touching it.
		int userid= preferencesUserInfo.getInt("userid", 0);
        sex=preferencesUserInfo.getInt("sex", 0);
		if(userid==0){
			stopSelf();
		}else{
			String url=UtilTool.httpPrefix+"/chat/get_message.shtml";
			HashMap<String, String> parameters = new HashMap<String, String>();
	        parameters.put("format", "json");
	        parameters.put("userid", ""+userid);
	        parameters.put("sex", ""+sex);
	        // The service is passed to CometPush in both positions; the URL parameters identify
	        // the user by id and sex.
	        push=new CometPush(this, this, url, parameters);
	        push.start();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		UtilTool.debug("CometService onDestroy");
		if(wl!=null){
            wl.release();
            wl=null;
        }
		// This only clears the push's isRunning flag; nothing here waits for the push to finish.
		if(push!=null)push.isRunning=false;
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void callback(String result) {
        UtilTool.debug(result);
		try {
			JSONObject json=new JSONObject(result);
			// messageType picks the branch and any other type is ignored; a missing key throws
			// JSONException, which is only printed, so the rest of that message is dropped.
			int messageType=json.getInt("messageType");
			if(messageType==1){//收到服务器发过来的消息
				int status=json.getInt("status");
				final String message=json.getString("message");
				UtilTool.debug(messageType+","+status+","+message);
				
				final int from=json.getInt("from");
	            final String stime=json.getString("stime");
	            
	            DatabaseHelper dbHelper =new DatabaseHelper(this,"mydb",5);
	            // The sender record is written first; in the inner callback a result starting with
	            // "f:" or equal to "db_ok" needs no further write, and any other result is parsed
	            // as sender JSON and stored with writeSenderDB(json, 0).
	            dbHelper.writeSenderDB(from, new CallBackable(){
					@Override
					public void callback(String result) {
						if(!result.startsWith("f:")&&!result.equals("db_ok")){
							try {
								JSONObject json=new JSONObject(result);
								dbHelper.writeSenderDB(json,0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Intent intent =new Intent();
				        intent.setAction("com.calviza.love.COMET_CHAT");
				        intent.putExtra("from", from);
				        sendBroadcast(intent);
				        
				        // The message row is written before COMET_MESSAGE is sent, so the write
				        // call has returned by the time receivers get the broadcast.
				        dbHelper.writeMsgDB(from, 1, message, stime);//写入消息
				        
				        Intent messageIntent =new Intent();
				        messageIntent.putExtra("type", 1);
				        messageIntent.putExtra("from", from);
				        messageIntent.putExtra("content", message);
				        messageIntent.putExtra("stime", stime);
				        messageIntent.setAction("com.calviza.love.COMET_MESSAGE");
				        sendBroadcast(messageIntent);
				        
					}
	            });
				
				
				// Both settings default to true and are reread for every message, so a changed
				// preference applies to the next message without restarting the service.
				sound=preferencesUserInfo.getBoolean("sound", true);
				vibrator=preferencesUserInfo.getBoolean("vibrator", true);
				
				UtilTool.wakeup(this);
                if(sound)UtilTool.playSound(this);
				if(vibrator)UtilTool.vibrator(this);
				UtilTool.debug("isTop:"+UtilTool.isTop);
				if(!UtilTool.isTop)notifyShow(message,stime,from);
			}else if(messageType==3){//收到服务器发过来的头像审核状态
				int status=json.getInt("status");
				String msg="";
				// Status 1 approves the avatar, and only when sex and membership are both 0 is
				// membership raised to 1; status 0 rejects it, and any other status still
				// broadcasts an empty msg.
				if(status==1){
					msg="头像审核通过。";
					if(sex==0&&UtilTool.membership==0){
						UtilTool.membership=1;
						msg="头像审核通过,您已经是会员了。";
					}
					UtilTool.avatar=json.getString("avatar");
				}else if(status==0){
					msg="头像被拒绝，请重新上传。";
				}
				UtilTool.debug("app.avatar:"+UtilTool.avatar);
				Intent intent =new Intent();
		        intent.setAction("com.calviza.love.SYSTEM_MESSAGE");
		        intent.putExtra("msg", msg);
		        sendBroadcast(intent);
		        
		        UtilTool.debug("sendBroadcast:com.calviza.love.SYSTEM_MESSAGE "+UtilTool.avatar);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void notifyShow(String content,String stime,final int userid){
		 android.app.Notification notification = new android.app.Notification();
	        notification.icon = android.R.drawable.ic_dialog_email;
	        notification.tickerText = content;
	        notification.when = System.currentTimeMillis();
	        notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
	        notification.defaults = android.app.Notification.DEFAULT_LIGHTS;
	        RemoteViews contentView=new RemoteViews(getPackageName(),  R.layout.notification_view);  
	        contentView.setTextViewText(R.id.textView1,content);  
	        contentView.setTextViewText(R.id.textView2,stime);
	        
	        // Every notification uses request code 1 with FLAG_UPDATE_CURRENT, so one
	        // PendingIntent is reused with refreshed extras, opening SplashActivity with
	        // fromNotify set to true.
	        Intent notificationIntent = new Intent(this, SplashActivity.class);
	        notificationIntent.putExtra("fromNotify", true);
	    	/**
	    	 * 设置PendingIntent.FLAG_UPDATE_CURRENT来更新Notification的内容
	    	 */
	    	PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
	    			notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notification.contentView=contentView;  
	        
	    	notification.contentIntent=contentIntent;  
			HashMap<String, String> parameters = new HashMap<String, String>();
	        parameters.put("format","json");
	        parameters.put("userid",""+userid);
	        String url=UtilTool.httpPrefix+"/chat/user_info.shtml";
	        // The notification is posted from this callback whether or not the lookup of the
	        // sender succeeds; the avatar is added only when the result is not an "f:" result,
	        // parses as JSON, has an avatar starting with "http" and decodes to a bitmap.
	        new HttpThread(new CallBackable() {
				@Override
				public void callback(String result) {
					if(!result.startsWith("f:")){
						try {
							JSONObject json=new JSONObject(result);
							final String iconUrl=json.getString("avatar");
							if(iconUrl!=null&&iconUrl.startsWith("http")){
								InputStream fisIcon=null;
								Bitmap iconBmp=null;
								try {
									URL url = new URL(iconUrl);
									HttpURLConnection con=(HttpURLConnection)url.openConnection();
									fisIcon = con.getInputStream();
							        if(fisIcon!=null)iconBmp= BitmapFactory.decodeStream(fisIcon);
									
							    }catch(Exception ex) {
							       ex.printStackTrace();
							    }finally{
							    	if(fisIcon!=null)try {
										fisIcon.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
							    }
							    if(iconBmp!=null)contentView.setImageViewBitmap(R.id.imageview, iconBmp);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		        	// A fixed id is used, so each new chat notification replaces the previous one
		        	// instead of stacking.
		        	notifyManager.notify(20111227, notification);
				}
	        	
	        }, url, parameters).start();
	}
}
