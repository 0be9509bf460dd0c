package com.calviza.love;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	ArrayList<JSONObject> itemArray = new ArrayList<JSONObject>();
	ArrayList<String> itemUseridArray = new ArrayList<String>();
	
	MyListAdapter mAdapter;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private View rootView;
    SharedPreferences preferencesUserInfo;
    
    int sex;
    int imgid;
    
    public int[] provinceCodeArray;
    public String[] provinceNameArray;
    
    public int[] cityCodeArray;
    public String[] cityNameArray;
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	provinceNameArray = getResources().getStringArray(R.array.province_name);
		provinceCodeArray = getResources().getIntArray(R.array.province_code);
		cityNameArray = getResources().getStringArray(R.array.area_name);
		cityCodeArray = getResources().getIntArray(R.array.area_code);
    	preferencesUserInfo =  getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    	sex = preferencesUserInfo.getInt("sex", 0);
    	isCommet = preferencesUserInfo.getBoolean("isCommet", true);
    	imgid = R.drawable.defaultavatar_women;
		if(sex==0){
			imgid = R.drawable.defaultavatar_man;
		}
		options = new DisplayImageOptions.Builder().showImageOnLoading(imgid).showImageForEmptyUri(imgid).showImageOnFail(imgid)
			.cacheInMemory(true).cacheOnDisc(true).build();
		itemArray.clear();
		itemUseridArray.clear();
		mAdapter = new MyListAdapter();
    	httpLoad(true);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	if(rootView==null){
	    	rootView = inflater.inflate(R.layout.fragment_luck, null);
	    	mPullRefreshGridView  = (PullToRefreshGridView) rootView.findViewById(R.id.pull_refresh_grid);
	    	CheckBox checkBox1 = (CheckBox)rootView.findViewById(R.id.checkBox1);
	    	checkBox1.setChecked(isCommet);
	    	checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isCommet) {
					preferencesUserInfo.edit().putBoolean("isCommet", isCommet).commit();
				}
			});
	    	TextView tv = new TextView(getActivity());
	        tv.setGravity(Gravity.CENTER);
	        tv.setText("数据加载中稍等。。。");
	        mPullRefreshGridView.setEmptyView(tv);
	        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
	        	@Override
	        	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
	        		httpLoad(true);
	        	}
	        
	        	@Override
	        	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
	        		httpLoad(false);
	        	}
	        });
	        GridView mGridView = mPullRefreshGridView.getRefreshableView();
	        mGridView.setCacheColorHint(Color.TRANSPARENT);
	        mGridView.setAdapter(mAdapter);
	        mGridView.setOnItemClickListener(this);
    	}
    	// the cached root view may still be attached to a previous container
    	ViewGroup parent = (ViewGroup) rootView.getParent();
    	if (parent != null) {
    		parent.removeView(rootView);
    	}
    	return rootView;
    }
    

    
    boolean isCommet = true;
   
    
	PullToRefreshGridView mPullRefreshGridView;
    
    Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
	    		case 1:
	    			Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
	    		break;
    		}
    	}
    };
    
    int pageNo = 0;
    private void httpLoad(final boolean isRefresh) {
    	// a refresh starts from a random page
    	if(isRefresh){
    		Random random = (new Random());
    		pageNo = random.nextInt(20);
    	}
    	pageNo++;
    	HashMap<String, String> parameters = new HashMap<String, String>();
    	parameters.put("format", "json");
    	parameters.put("pageNo", pageNo+"");
    	parameters.put("sex", (1-sex)+"");
    	String url = UtilTool.httpPrefix+"/chat/luck_user_list.shtml";
    	HttpThread hthread = new HttpThread(new CallBackable() {
			@Override
			public void callback(final String result){
				 // the screen is gone when the reply comes after the user left it
				 final Activity activity = getActivity();
				 if(activity==null) return;
				 if(result.startsWith("f:")){ //fail
					 activity.runOnUiThread(new Runnable() {
 				 		@Override
 				 		public void run() {
 				 			if(mPullRefreshGridView!=null) mPullRefreshGridView.onRefreshComplete();
 				 			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
 				 		}
 				 	});	
				 } else {
					 try {
						JSONArray jsonArray = new JSONArray(result);
						// the adapter reads the lists on the UI thread, so they change there too
						final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
						final ArrayList<String> userids = new ArrayList<String>();
						for(int i=0;i<jsonArray.length();i++){
							JSONObject json = jsonArray.getJSONObject(i);
							int provincecode = json.getInt("province");
							int citycode = json.getInt("city");
							int pos = UtilTool.getPosition(provinceCodeArray,provincecode);
							if (pos>=0&&pos<provinceNameArray.length) {
								String provincestr = provinceNameArray[pos];
								json.put("province", provincestr);
								json.put("provincecode", provincecode);
								json.put("city", provincestr);
							}
							
							int cityPos = UtilTool.getPosition(cityCodeArray,citycode);
							if (cityPos>=0 && cityPos<cityNameArray.length) {
								String citystr = cityNameArray[cityPos];
								json.put("city", citystr);
								json.put("citycode", citycode);
							}
							items.add(json);
							userids.add(""+json.getInt("userid"));
						}
						activity.runOnUiThread(new Runnable() {
		    				   @Override
		    				   public void run() {
		    					   if(isRefresh){
		    						   itemArray.clear();
		    						   itemUseridArray.clear();
		    					   }
		    					   itemArray.addAll(items);
		    					   itemUseridArray.addAll(userids);
		    					   Toast.makeText(activity, "加载完成!", Toast.LENGTH_SHORT).show();
		    					   if(mAdapter!=null) mAdapter.notifyDataSetChanged();
		    					   if(mPullRefreshGridView!=null) mPullRefreshGridView.onRefreshComplete();
		    				   }
		    			   });
					 } catch (JSONException e) {
						e.printStackTrace();
						// a reply that does not parse ends the refresh as a failed request does
						callback("f:服务器数据错误，请稍后再试");
					 }
				 }
			}
    	}, url, parameters);
    	hthread.start();
    	
    }
    
    class MyListAdapter extends BaseAdapter{
    	
        @Override
        public int getCount() {
            return itemArray.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            if (convertView == null) {
            	convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_item_view, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.textview);
                holder.image = (ImageView)convertView.findViewById(R.id.imageview);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            String address = null, city = null, icon=null;
			try {
				address = itemArray.get(position).getString("province");
				city = itemArray.get(position).getString("city");
				icon = itemArray.get(position).getString("avatar");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (city==null || city.length()==0 || "市辖区".equals(city)) {
				holder.text.setText(address);
			} else {
				holder.text.setText(city);
			}

			holder.image.setImageResource(imgid);
			if(icon!=null && icon.startsWith("http")){
				imageLoader.displayImage(icon, holder.image ,options,null);
			}
            return convertView;
        }

        private class ViewHolder
        {
            public TextView text;
            public ImageView image;
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), UserInfoActivity.class);
		
		intent.putStringArrayListExtra("itemUseridArray", itemUseridArray);
		JSONObject json = itemArray.get(position);
		try {
			int userid = json.getInt("userid");
			intent.putExtra("userid", userid);
			String nickName = json.getString("nickname");
			intent.putExtra("nickName", nickName);
			String city = json.getString("city");
			intent.putExtra("city", city);
			int height = json.getInt("height");
			intent.putExtra("height", height);
			int weight = json.getInt("weight");
			intent.putExtra("weight", weight);
			int age = json.getInt("age");
			intent.putExtra("age", age);
			String iconUrl = json.getString("avatar");
			intent.putExtra("iconUrl", iconUrl);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	intent.putExtra("from", 0);
    	intent.putExtra("arrayIdx", position);
		getActivity().startActivity(intent);
	}
}
