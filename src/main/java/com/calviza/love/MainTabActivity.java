package com.calviza.love;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prilarex.service.CometReceiver;
import com.prilarex.service.CometService;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainTabActivity extends FragmentActivity {

	private Class fragmentArray[] = {LuckFragment.class, SearchFragment.class, FriendFragment.class, HongniangFragment.class, ChatFragment.class, MoreFragment.class};
	private int mImageViewArray[] = {
			R.drawable.tab_luck, R.drawable.tab_search, R.drawable.tab_friend, R.drawable.tab_hongniang, R.drawable.tab_msg, R.drawable.tab_more};
	private String mTextviewArray[] = {"邂逅", "寻缘", "会员", "红娘", "私信", "更多"};
	private FragmentTabHost mTabHost;
	private LayoutInflater layoutInflater;
	
	boolean fromNotify = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		startService(new Intent(this, CometService.class));
		receiver = new CometReceiver(this);
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.calviza.love.COMET_CHAT");
        filter.addAction("com.calviza.love.SYSTEM_MESSAGE");
        registerReceiver(receiver, filter);
		
		setContentView(R.layout.main_tab_layout);
		fromNotify = getIntent().getBooleanExtra("fromNotify", false);
		initView();
		loadUnReadNum();
		UtilTool.isTop = true;
		preferencesUserInfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		userid = preferencesUserInfo.getInt("userid", 0);
	}


	CometReceiver receiver;
	int userid;
	SharedPreferences preferencesUserInfo;
	
	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		if(fromNotify){
			mTabHost.setCurrentTab(-1);
		}
		int count = fragmentArray.length;	
		for (int i = 0; i < count; i++){	
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_background);
		}
		if(fromNotify){
			mTabHost.setCurrentTab(4);
		}
	}
	
	
	View newsNumView;
	TextView newsNumText;

	private View getTabItemView(int index){
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);
		
		View newsnum = view.findViewById(R.id.newsnum);
		newsnum.setVisibility(View.INVISIBLE);
		// the message tab carries the unread badge
		if(index==4){
			newsNumText = ((TextView)view.findViewById(R.id.textView2));
			newsNumView = view.findViewById(R.id.newsnum);
			if(UtilTool.unreadNum>0){
				newsNumView.setVisibility(View.VISIBLE);
				newsNumText.setText(""+UtilTool.unreadNum);
			}
		}
		
		ImageView img = (ImageView) view.findViewById(R.id.imageView1);
		img.setImageResource(mImageViewArray[index]);
		
		TextView text = (TextView) view.findViewById(R.id.textView1);
		text.setText(mTextviewArray[index]);
		return view;
	}
	
	public int getCurTab(){
		if(mTabHost!=null)
			return mTabHost.getCurrentTab();
		else return -1;
	}
	
	public void setCurTab(int tab){
		if(mTabHost!=null)
			mTabHost.setCurrentTab(tab);
	}
	
	public View getCurTabView(){
		if(mTabHost!=null)
			return mTabHost.getCurrentTabView();
		else return null;
	}
	
	public void loadUnReadNum() {
		DatabaseHelper dh = new DatabaseHelper(this, "mydb", 5);
		SQLiteDatabase db = dh.getReadableDatabase();
		Cursor c = db.query("sender", null, "status" + "<?", new String[] {2+""}, null, null, null);
		updateNewsNum(c.getCount());
		c.close();
		dh.close();
	}
	
	public void updateNewsNum(int count) {
		UtilTool.debug("updateNewsNum num"+count);
		if(count<=0){
			newsNumView.setVisibility(View.INVISIBLE);
		}else{
			newsNumView.setVisibility(View.VISIBLE);
			newsNumText.setText(""+count);
		}
	}

	public void updateChatFragment() {
		ChatFragment chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentByTag("私信");
		if(chatFragment!=null){
			chatFragment.loadItemFromDB();
		}else{
			loadUnReadNum();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UtilTool.isTop = false;
		if(receiver!=null)
			unregisterReceiver(receiver);
		
		boolean isCommet = preferencesUserInfo.getBoolean("isCommet", true);
		if(!isCommet){
			Intent intent = new Intent(this, CometService.class);
			stopService(intent);
		}
	}
	
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出!",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				this.finish();
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	protected ProgressDialog pd;
	protected Handler pdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					pd.hide();
					break;
				case 2:
					Toast.makeText(MainTabActivity.this, (String)msg.obj,Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	
	
	protected void post2Server(final String json, final String url) {

		pd.setMessage("保存到服务器......");
		pdHandler.sendEmptyMessage(0);
		new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.addHeader("Content-Type", "text/html");
				httppost.addHeader("charset", "UTF-8");
				try {
					ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("json", json));
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
					UtilTool.debug(json);
					httppost.setEntity(formEntity);
					HttpResponse response = httpclient.execute(httppost);
					
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						pdHandler.sendEmptyMessage(1);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = "保存到服务器成功！";
						pdHandler.sendMessage(msg);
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

	public void onReceiverSystemMessage(String msg) {
		int currentTab = this.getCurTab();
		if(currentTab==5){
			MoreFragment moreFragment = (MoreFragment)this.getSupportFragmentManager().findFragmentByTag("更多");
			if(moreFragment!=null){
				moreFragment.updateAvatar();
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("系统消息").setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(msg).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
