/*
 * Runs the same registration flow as the plain sex-choice screen: a button choice, a confirmation
 * dialog, an IP location lookup and then a registration request. On success it forwards the extras
 * it was launched with to UserInfoActivity instead of opening the main tabs. The location callback
 * always continues to init, so province and city codes reach the server as 0 when the lookup fails
 * or no name matches. The progress dialog shown on confirmation is hidden only in init's callback,
 * so a lookup that never calls back leaves it showing.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSexActivity_fuqi extends BaseActivity implements View.OnClickListener {
	/**
	 * Name and code arrays are parallel: index i of each describes the same place.
	 */
	public int[] provinceCodeArray;
	public String[] provinceNameArray;
	public int[] cityCodeArray;
	public String[] cityNameArray;
	/**
	 * Set to 0 by button1 and to 1 by any other clicked view; -1 means nothing was chosen yet.
	 */
	int sex = -1;
	int provinceCode;
	int cityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_choose_sex);
		((Button) findViewById(R.id.button1)).setOnClickListener(this);
		((Button) findViewById(R.id.button2)).setOnClickListener(this);		
		
		provinceNameArray = getResources().getStringArray(R.array.province_name);
		provinceCodeArray = getResources().getIntArray(R.array.province_code);
		cityNameArray = getResources().getStringArray(R.array.area_name);
		cityCodeArray = getResources().getIntArray(R.array.area_code);
	}
	public void qq(View view){
		
	}
	public void weibo(View view){
		
	}
	public void login(String platName,String uid,HashMap<String, Object> userinfo){
		
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.button1)
			sex = 0;
		else
			sex = 1;
		// Choosing again only dismisses; the negative button commits the sex and starts the
		// requests.
		AlertDialog.Builder builder = new AlertDialog.Builder(ChooseSexActivity_fuqi.this)
				.setTitle("性别确认")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("1,性别不能更改\n2,您只能看到异性的信息")
				.setPositiveButton("重新选择",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								UtilTool.debug("sex:"+sex);
								preferencesUserInfo.edit().putInt("sex", sex).commit();
		    	    	        pd.setMessage("初始化数据中......");
		    	    	        // 0 shows the progress dialog
		    	    	        pdHandler.sendEmptyMessage(0);
		    	    	        getLocationCode();

							}
						});
		AlertDialog ad = builder.create();
		// The dialog cannot be closed by back or an outside tap, so the user must decide.
		ad.setCancelable(false);
		ad.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}	
	private void getLocationCode(){
    	String url="http://int.dpool.sina.com.cn/iplookup/iplookup.php";
    	HttpThread ht=new HttpThread(new CallBackable() {									
			@Override
			public void callback(String result) {
				// A result with the "f:" prefix counts as failure; a toast is shown, but init
				// still runs below.
				if(result.startsWith("f:"))
				{
					UtilTool.toastOnUiThread(ChooseSexActivity_fuqi.this, "获取所在省份失败，"+result);
				}
				else
				{
					// The response must hold more than five tab-separated fields; field 4 is used
					// as the province and field 5 as the city.
					String[] location=result.split("\t");
					if(location.length>5)
					{
						String provinceName=location[4];
						String cityName=location[5];
						
						int provinceIdx=UtilTool.getPosition(provinceNameArray, provinceName);
						// The bounds check keeps the previous code, 0 by default, when the name is
						// missing from the array.
						if(provinceIdx>=0 && provinceIdx<provinceCodeArray.length)
							provinceCode=provinceCodeArray[provinceIdx];
						int cityIdx=UtilTool.getPosition(cityNameArray, cityName);
						if(cityIdx>=0 &&cityIdx<cityCodeArray.length)
							cityCode=cityCodeArray[cityIdx];
						
						UtilTool.debug(provinceName+","+provinceCode+","+cityName+","+cityCode);
						preferencesUserInfo.edit()
						.putString("provinceName", provinceName)
						.putInt("provinceCode", provinceCode)
						.putString("cityName", cityName)
						.putInt("cityCode", cityCode)
						.commit();
						// The location is stored a second time under "searchFilter" as the
						// starting search area.
						SharedPreferences preferencesSearchFilter=getSharedPreferences("searchFilter", MODE_PRIVATE);
						preferencesSearchFilter.edit()
						.putString("provinceName", provinceName)
						.putInt("provinceCode", provinceCode)
						.putString("cityName", cityName)
						.putInt("cityCode", cityCode)
						.commit();
					}
				}
				// Registration proceeds whether or not the location was resolved.
				init();
			}
		}, url);
		ht.start();  
    	
    }
	/**
	 * Posts the province, city, sex and IMEI. Success requires a positive userid in the JSON
	 * response; the roomid is then kept in the static UtilTool.roomid.
	 */
	private void init(){
		HashMap<String, String> parameters=new HashMap<String, String>();
		parameters.put("format", "json");
		parameters.put("province", ""+provinceCode);
		parameters.put("city", ""+cityCode);
		parameters.put("sex", ""+sex);
		parameters.put("imei", UtilTool.getIMEI(ChooseSexActivity_fuqi.this));
		
		String url=UtilTool.httpPrefix+"/chat/init.shtml";
    	HttpThread ht=new HttpThread(new CallBackable() {									
			@Override
			public void callback(String result) {
				// 1 dismisses the progress dialog
				pdHandler.sendEmptyMessage(1);
				if(result.startsWith("f:"))
				{
					UtilTool.toastOnUiThread(ChooseSexActivity_fuqi.this, result);
				}
				else
				{
					try {
						JSONObject json = new JSONObject(result);
						int userid = json.getInt("userid");
						if(userid>0){
							int roomid = json.getInt("roomid");
							UtilTool.roomid=roomid;
							preferencesUserInfo.edit().putInt("userid", userid).commit();
							// The incoming extras are forwarded under the same names. Missing int
							// extras arrive as 0.
							Intent intent = new Intent(ChooseSexActivity_fuqi.this, UserInfoActivity.class);
							intent.putExtra("userid", getIntent().getIntExtra("userid", 0));
							intent.putExtra("nickName", getIntent().getStringExtra("nickName"));
							intent.putExtra("city", getIntent().getIntExtra("city", 0));
							intent.putExtra("height", getIntent().getIntExtra("height", 0));							
							intent.putExtra("weight", getIntent().getIntExtra("weight", 0));
							intent.putExtra("age", getIntent().getIntExtra("age", 0));
							intent.putExtra("iconUrl", getIntent().getStringExtra("iconUrl"));
							startActivity(intent);
							// Finishing keeps the user from returning to the sex choice with the
							// back key.
							finish();
						}else{
							UtilTool.toastOnUiThread(ChooseSexActivity_fuqi.this, "系统原因注册失败，请选择性别再注册一次。");
						}
					}catch(JSONException e){
						UtilTool.toastOnUiThread(ChooseSexActivity_fuqi.this, "系统错误，稍后再试");
					}																	
					
				}
				
			}
		}, url,parameters);
		ht.start();  
	}
}
