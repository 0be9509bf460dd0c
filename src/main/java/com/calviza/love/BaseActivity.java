/*
 * Base for the app's screens. onCreate sets up the shared ImageLoader once and reads userid and
 * sex from the "userinfo" preferences. It picks a default avatar by sex as the placeholder for
 * every image load and builds the spinner dialog. Background threads report through pdHandler:
 * message 0 shows the spinner, 1 hides it, and 2 toasts msg.obj. onDestroy dismisses pd and sets
 * it to null.
 */
package com.calviza.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BaseActivity extends Activity {

	/**
	 * 0 when no userid is stored.
	 */
	public int userid;
	
	protected DisplayImageOptions options;
	
	protected int imgid;
	
	protected int sex; //是女的，还是男的
	
	protected ProgressDialog pd;

	/** 存储用户信息 **/
	protected SharedPreferences preferencesUserInfo; // 引用程序全员共享资源
	
	/**
	 * ImageLoader.getInstance() is one process-wide instance that all screens share.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen's onCreate reaches this line, but the shared loader is initialized only
		// once.
		if(!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		preferencesUserInfo = getSharedPreferences("userinfo", Context.MODE_PRIVATE); 
		userid = preferencesUserInfo.getInt("userid", 0);
		// A sex of 0 gives the man avatar. Any other value keeps the women avatar.
		imgid = R.drawable.defaultavatar_women;
		sex = preferencesUserInfo.getInt("sex", 0);
		if(sex == 0){
			imgid = R.drawable.defaultavatar_man;
		}
		// Subclasses pass these options to every displayImage call. The avatar stands in while an
		// image loads, for an empty Uri and on failure.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(imgid) // 设置图片在下载期间显示的图片  
		.showImageForEmptyUri(imgid) // 设置图片Uri为空或是错误的时候显示的图片  
		.showImageOnFail(imgid) // 设置图片加载/解码过程中错误时候显示的图片  
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中  
		.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中 
		.build(); // 创建配置过得DisplayImageOption对象
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
	}
	
	public void back(View view) {
		finish();
	}
	
	/**
	 * Sends json as the single form field "json". On HTTP 200 it hides the spinner, toasts success
	 * and finishes the screen. On any other status or an IOException it hides the spinner and
	 * toasts the failure text.
	 */
	protected void post2Server(final String json, final String url){
		pd.setMessage("保存到服务器......");
		pdHandler.sendEmptyMessage(0);
		new Thread(){
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.addHeader("Content-Type", "text/html");
				httppost.addHeader("charset", "UTF-8");
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("json", json));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
					UtilTool.debug(json);
					httppost.setEntity(entity);
					HttpResponse response = httpclient.execute(httppost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						pdHandler.sendEmptyMessage(1);
						Message msg = new Message(); 
						msg.what = 2;
						msg.obj = "保存到服务器成功！";
						pdHandler.sendMessage(msg);
						finish();
					} else {
						pdHandler.sendEmptyMessage(1);
						Message msg = new Message(); 
						msg.what = 2;
						msg.obj = "更新到服务器失败请稍后再试！";
						pdHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					pdHandler.sendEmptyMessage(1);
					pdHandler.obtainMessage(2, "更新到服务器失败请稍后再试！").sendToTarget();
				}
			}
		}.start();
	}
	
	/**
	 * Created while the activity is being built, so its messages are handled on that thread, which
	 * lets worker threads drive the dialog and toasts.
	 */
	protected Handler pdHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// pd is null once onDestroy has run: a reply that comes later has no dialog to show
				case 0:
					if (pd != null) pd.show();
					break;
				case 1:
					if (pd != null) pd.hide();
					break;
				case 2:
					Toast.makeText(BaseActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	DatabaseHelper dbHelper = new DatabaseHelper(this, "mydb", 5);

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. The upgrade button opens
	 * FeeActivity.
	 */
	public void feeDialog(String msg){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this)
		.setTitle("升级会员")
		.setMessage(msg)
		// 设置一个PositiveButton
		.setPositiveButton("升级会员",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				Intent intent = new Intent(BaseActivity.this, FeeActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		})
		// 设置一个NegativeButton
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		android.app.AlertDialog ad = builder.create();
		ad.setCancelable(false);
		ad.show();
	}
}
