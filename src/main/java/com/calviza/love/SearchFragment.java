/*
 * Shows a paged, pull-to-refresh list of user profiles fetched from the server with the filter
 * that SearchActivity saved in the "searchFilter" preferences. onCreate reads the user's sex to
 * pick the placeholder avatar, loads the region arrays and prompts when no nickname is set.
 * onCreateView builds the view only once. Pulling down reloads page 1 and pulling up fetches the
 * next page. onStart consumes the static reSearch flag and reloads from scratch. httpLoad builds
 * the filter label and request, converts region codes in each returned row to names, and then
 * hands the rows to the adapter on the UI thread. A click opens UserInfoActivity with that row's
 * details and the full id list.
 */
package com.calviza.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment
  implements AdapterView.OnItemClickListener
{
  /**
   * Reads itemArray directly, so that list may only be changed on the UI thread, followed by
   * notifyDataSetChanged.
   */
  MyListAdapter mAdapter;
  PullToRefreshListView mPullRefreshListView;
  TextView searchFilterText;
  /**
   * Holds one JSON row per list entry and stays index-aligned with itemUseridArray: both are
   * cleared together and appended together.
   */
  private ArrayList<JSONObject> itemArray = new ArrayList<JSONObject>();

  private ArrayList<String> itemUseridArray = new ArrayList<String>();
  ImageLoader imageLoader = ImageLoader.getInstance();
  DisplayImageOptions options;
  /**
   * Number of the last page requested; httpLoad sets it to 1 on refresh and adds 1 for each
   * further page.
   */
  int pageNo;
  /**
   * Static, so SearchActivity can raise it without holding this fragment; onStart lowers it again.
   */
  public static boolean reSearch = false;
  String nickName;
  String provinceName;
  int sex;
  /**
   * Placeholder avatar for loading, empty and failed images, and the first image set on every row
   * before a remote load.
   */
  int imgid;
  int ageMin;
  int ageMax;
  int heightMin;
  int heightMax;
  int provinceCode;
  private View rootView;
  public int[] provinceCodeArray;
  public int[] cityCodeArray;
  public String[] provinceNameArray;
  public String[] cityNameArray;
  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  this.pageNo = 0;	  
	  SharedPreferences preUserInfo = this.getActivity().getSharedPreferences("userinfo",Context.MODE_PRIVATE);
	  sex=preUserInfo.getInt("sex", 0);
	  this.imgid = R.drawable.defaultavatar_women;
	  // Sex 0 picks the "defaultavatar_man" drawable; any other value keeps "defaultavatar_women".
	  if(sex==0){
		  this.imgid = R.drawable.defaultavatar_man;
	  }
	  // Uses the same placeholder for all three image states and caches loaded avatars in memory
	  // and on disk.
	  options = new DisplayImageOptions.Builder()
		  .showImageOnLoading(imgid)
          .showImageForEmptyUri(imgid)
          .showImageOnFail(imgid)
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .build();
	  this.itemArray.clear();
	  this.itemUseridArray.clear();
	  this.mAdapter = new MyListAdapter();	  
	  nickName= preUserInfo.getString("nickName", null);	  
	  // Runs on every creation of the fragment, so the prompt returns until a non-empty nickname
	  // is stored.
	  this.checkInfoSet();	  
		this.provinceNameArray = getResources().getStringArray(R.array.province_name);
		this.provinceCodeArray = getResources().getIntArray(R.array.province_code);
		this.cityNameArray = getResources().getStringArray(R.array.area_name);
		this.cityCodeArray = getResources().getIntArray(R.array.area_code);
  }
  /**
   * Shows a prompt only when the stored nickname is null or empty; the positive button opens
   * SetDetailActivity and the negative one just dismisses.
   */
  public void checkInfoSet(){
	  if(nickName == null || nickName.length() <= 0){
		  AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		  builder.setTitle("\u63d0\u9192").
		  setIcon(android.R.drawable.ic_dialog_alert).
		  setMessage("\u4f60\u8fd8\u6ca1\u8bbe\u7f6e\u597d\u4e2a\u4eba\u8d44\u6599\n\u8bbe\u7f6e\u4e2a\u4eba\u8d44\u6599\u53ef\u4ee5\u589e\u52a0\u8bda\u4fe1\u5ea6\u4e5f\u8ba9\u4eba\u66f4\u5bb9\u6613\u641c\u7d22\u5230\u3002").
		  setPositiveButton("\u786e\u5b9a",
	              new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, 
	                		  int which) {
	                	  Intent intent = new Intent(getActivity(), 
	                			  SetDetailActivity.class);		   			
		   				getActivity().startActivity(intent);
	                      dialog.dismiss();
	                  }
	              });
		  builder.setNegativeButton("\u53d6\u6d88",
		          new DialogInterface.OnClickListener() {
		              @Override
		              public void onClick(DialogInterface dialog, 
		            		  int which) {
		            	  dialog.dismiss();
		              }
		          });
		  final AlertDialog ad = builder.create();
		  // Back and outside taps cannot close the dialog, so one of its two buttons must be
		  // pressed.
		  ad.setCancelable(false);
		  ad.show();
	  }
  }
  @Override
  public View onCreateView(LayoutInflater inflater,
          ViewGroup container, Bundle savedInstanceState) {
	  // Built once and reused, so the listeners and the first load below run only the first time
	  // the view is created.
	  if(rootView == null){
		 rootView = inflater.inflate(R.layout.fragment_search, null);
		 this.searchFilterText = (TextView) rootView.findViewById(R.id.textView1);
		 Button buttonSearch = (Button) rootView.findViewById(R.id.buttonSearch);
		 // Opens the filter screen; its search() sets reSearch, which onStart picks up on return.
		 buttonSearch.setOnClickListener(new View.OnClickListener() {
		 
		 @Override
		 public void onClick(View v) {
			 Intent intent = new Intent(
					 getActivity(),
					 SearchActivity.class);
			 startActivity(intent);
		 }
		 });
		this.mPullRefreshListView = ((PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list));
		TextView tv = new TextView(this.getActivity());
	    tv.setGravity(Gravity.CENTER);
	    tv.setText("\u8bbe\u7f6e\u641c\u7d22\u6761\u4ef6\u641c\u7d22");
	    // The text view is shown when the adapter has no rows, for example after onStart clears
	    // the list.
	    mPullRefreshListView.setEmptyView(tv);
	    // Pulling down passes true, restarting at page 1 and replacing the rows; pulling up passes
	    // false and appends the next page.
	    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	    	@Override
		    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	    		httpLoad(true);
		    }
		    @Override
		    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		    	httpLoad(false);
		    }
		});
		final ListView mListView = this.mPullRefreshListView.getRefreshableView();
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setAdapter(mAdapter);		
		// set click listener
		mListView.setOnItemClickListener(this);	
		// The first load uses whatever filter is stored, even when no province has been chosen
		// yet.
		this.httpLoad(true);
	  }
	  //缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
	    ViewGroup parent = (ViewGroup) rootView.getParent();
	    if (parent != null) {
	        parent.removeView(rootView);
	    }
	    
        return rootView;
    }
  @Override
  public void onStart()
  {
    super.onStart();
    // The list is cleared whenever the flag was set, even when no search follows.
    if (reSearch) {
      reSearch = false;
      this.itemArray.clear();
      this.itemUseridArray.clear();
      this.mAdapter.notifyDataSetChanged();
      this.provinceCode= this.getActivity().getSharedPreferences("searchFilter", Context.MODE_PRIVATE)
              .getInt("provinceCode", 0);
      // A stored province code of 0 means no province was resolved, so a hint is shown and no
      // request is made.
      if (this.provinceCode == 0) {
    	  Toast.makeText(this.getActivity(), "\u7cfb\u7edf\u672a\u68c0\u6d4b\u5230\u4f60\u6240\u5728\u7684\u5730\u533a\uff0c\u8bf7\u70b9\u51fb\u641c\u7d22\u6761\u4ef6\u8bbe\u7f6e\u641c\u7d22\u3002", Toast.LENGTH_SHORT).show();
      }
      else
        httpLoad(true);
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  /**
   * Re-reads the filter from preferences on each call, so a pull refresh always uses the last
   * saved search.
   */
  private void httpLoad(final boolean isRefresh)
  {
	  SharedPreferences pre = this.getActivity().getSharedPreferences("searchFilter", Context.MODE_PRIVATE);
	  this.provinceName=pre.getString("provinceName","");
	  this.provinceCode=pre.getInt("provinceCode",0);
	  
	  this.ageMax=pre.getInt("ageMax",0);
	  this.ageMin=pre.getInt("ageMin",0);
	  this.heightMax=pre.getInt("heightMax",0);
	  this.heightMin=pre.getInt("heightMin",0);
	  // Example: province "P", ages 20 and 0, heights 0 and 180 give "P  20-" plus the fixed "no
	  // limit" text, the age unit, two spaces, the fixed text again, then "-180cm". Each 0 is
	  // replaced by that fixed text instead of a number.
	  String searchFilterString = 
			  this.provinceName +"  ";
	  if (this.ageMin != 0){
		  searchFilterString = searchFilterString 
		  		+ this.ageMin;
	  }
	  else{
		  searchFilterString = searchFilterString
				  +"\u4e0d\u9650"; 
	  } 
	  searchFilterString = searchFilterString+"-"; 
	  if (this.ageMax != 0){
		  searchFilterString = searchFilterString 
		  		+ this.ageMax;
	  }
	  else{
		  searchFilterString = searchFilterString
				  +"\u4e0d\u9650"; 
	  }
	  searchFilterString = searchFilterString+"\u5c81  "; 
	  if (this.heightMin != 0){
		  searchFilterString = searchFilterString 
		  		+ this.heightMin;
	  }
	  else{
		  searchFilterString = searchFilterString
				  +"\u4e0d\u9650"; 
	  } 
	  searchFilterString = searchFilterString+"-"; 
	  if (this.heightMax != 0){
		  searchFilterString = searchFilterString 
		  		+ this.heightMax;
	  }
	  else{
		  searchFilterString = searchFilterString
				  +"\u4e0d\u9650"; 
	  }
	  searchFilterString = searchFilterString+"cm"; 
	  this.searchFilterText.setText(searchFilterString);

	  // Refresh: 0 then +1, so page 1. Load more: previous page + 1. The counter moves before the
	  // request is sent.
	  if (isRefresh)
	      pageNo = 0;
	    pageNo=pageNo+1;
	    HashMap<String, String> parameters = new HashMap<String, String>();
	    parameters.put("format", "json");
	    parameters.put("pageNo", "" + pageNo);    
	    int sex=this.getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE)
	    		.getInt("sex", 0);
	    // Requests the other sex: a stored 0 sends 1, and a stored 1 sends 0.
	    parameters.put("sex", ""+(1-sex));
	    parameters.put("minAge", ""+this.ageMin);
	    parameters.put("maxAge", ""+this.ageMax);
	    parameters.put("maxHeight",""+this.heightMax);
	    parameters.put("minHeight",""+this.heightMin);
	    parameters.put("province", ""+this.provinceCode);
	    String url = UtilTool.httpPrefix+"/chat/user_list.shtml";
	    // The callback touches views and the adapter's lists only inside runOnUiThread, and checks
	    // getActivity() first in case the fragment was detached.
	    new HttpThread(new CallBackable() {
      @Override
      public void callback(final String result) {
          // The screen is gone when the reply comes after the user left it.
          final Activity activity = getActivity();
          if (activity == null)
              return;
          // Results starting with "f:" are treated as an error message and shown as-is. All view
          // work, and every change to the lists the adapter reads, is posted with runOnUiThread.
          if (result.startsWith("f:")) {
              activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      if (mPullRefreshListView != null) {
                          mPullRefreshListView.onRefreshComplete();
                      }
                      Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                  }
              });
          } else {
              try {
            	  JSONArray jsonArray =
                          new JSONArray(result);
                  // The rows go to the lists only after the whole response parses, so a failed
                  // refresh keeps the current rows.
                  final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
                  final ArrayList<String> userids = new ArrayList<String>();
                  for (int i = 0; i < jsonArray.length(); i++) {
                      JSONObject json = jsonArray
                              .getJSONObject(i);
                      // getInt throws when a row lacks "province", "city" or "userid". The catch
                      // below then treats the whole response as failed.
                      int pc=json.getInt("province");
                      int cc=json.getInt("city");
                      // 把省份、城市代码换成名称显示
                      int cpos = UtilTool.getPosition(provinceCodeArray, pc);
                      if(cpos >= 0 && cpos < provinceNameArray.length){
	                      String province = provinceNameArray[cpos];
	                      // Replaces the numeric code with its name for display and keeps the code
	                      // under "provincecode". An unknown code stays numeric.
	                      json.put("province", province);
	                      json.put("provincecode", pc);
                      }
                      cpos = UtilTool.getPosition(cityCodeArray, cc);
                      if(cpos >= 0 && cpos < cityNameArray.length){
	                      String city = cityNameArray[cpos];
	                      json.put("city", city);
	                      json.put("citycode", cc);
                      }
                      items.add(json);
                      // Each id is added in step with its row, which keeps the two lists
                      // index-aligned.
                      userids.add(""
                              + json.getInt("userid"));
                  }
                  activity.runOnUiThread(
                      new Runnable() {
                          @Override
                          public void run() {
                              // Cleared only here, on the UI thread, after the new page has
                              // parsed, so a refresh replaces the rows and a load-more appends
                              // them.
                              if (isRefresh) {
                                  itemArray.clear();
                                  itemUseridArray.clear();
                              }
                              itemArray.addAll(items);
                              itemUseridArray.addAll(userids);
                              Toast.makeText(activity,
                                      "\u52a0\u8f7d\u5b8c\u6210!",
                                      Toast.LENGTH_SHORT).show();
                              mAdapter.notifyDataSetChanged();
                              mPullRefreshListView
                                      .onRefreshComplete();
                          }
                      });
              } catch (JSONException e) {
                  e.printStackTrace();
                  // A reply that does not parse ends the refresh as a failed request does.
                  callback("f:\u670d\u52a1\u5668\u6570\u636e\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
              }
          }

      }
  }, url, parameters).start();
  }
  @Override
  public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
      // Retrieve the clicked item from mListView
      Intent intent = new Intent(getActivity(),UserInfoActivity.class);		        
      // Passes all loaded ids, so the detail screen can move through the same list starting at
      // arrayIdx.
      intent.putStringArrayListExtra("itemUseridArray", this.itemUseridArray);
      // ListView positions here start at 1, so item position-1 of itemArray is the clicked row.
      JSONObject json = itemArray.get(position - 1);
      try {
    	  // If a field is missing, the exception skips the extras after it, but "from" and
    	  // "arrayIdx" below are still set.
    	  intent.putExtra("userid", json.getInt("userid"));
          intent.putExtra("nickName", json.getString("nickname"));
          // Holds the converted city name, or the numeric code as text when no name matched.
          intent.putExtra("city", json.getString("city"));
          intent.putExtra("height", json.getInt("height"));
          intent.putExtra("weight", json.getInt("weight"));
          intent.putExtra("age", json.getInt("age"));
          intent.putExtra("iconUrl", json.getString("avatar"));
          
      } catch (JSONException e) {
          e.printStackTrace();
      }

      intent.putExtra("from", 1);
		intent.putExtra("arrayIdx", position - 1);// 列表里的的是从1开始的
		getActivity().startActivity(intent);
    }
  /**
   * Shows nickname, city, age and height for each row, plus the avatar when its URL starts with
   * "http".
   */
  class MyListAdapter  extends BaseAdapter {

      @Override
      public int getCount() {
          return itemArray.size();
      }

      @Override
      public Object getItem(int position) {
          // Returns the index, not the JSON row; callers that need the data read itemArray
          // themselves.
          return position;
      }

      @Override
      public long getItemId(int position) {
          return position;
      }

      @Override
      public View getView(int position, View convertView,
              ViewGroup parent) {
          ViewHolder holder;
          // Inflates a row only when there is no recycled view, and caches its three child views
          // in a ViewHolder tag.
          if (convertView == null) {
              convertView = getActivity().getLayoutInflater()
                      .inflate(R.layout.list_item_view, parent, false);
              holder = new ViewHolder();
              holder.text = (TextView) convertView
                      .findViewById(R.id.textview);
              holder.text1 = (TextView) convertView
                      .findViewById(R.id.textView1);
              holder.image = (ImageView) convertView
                      .findViewById(R.id.imageview);
              convertView.setTag(holder);
          } else {
              holder = (ViewHolder) convertView.getTag();
          }
          String iconUrl = null;
          String nickName = null;
          String city = null;
          int height = 0;
          int age = 0;
          // A missing field leaves the ones after it at null or 0, which then show as "null" or 0
          // in the row.
          try {
        	  nickName = itemArray.get(position)
                      .getString("nickname");
              itemArray
                      .get(position)
                      .getString("province");
              city = itemArray
                      .get(position)
                      .getString("city");
              height = itemArray
                      .get(position)
                      .getInt("height");
              age = itemArray
                      .get(position)
                      .getInt("age");
              iconUrl = itemArray
                      .get(position).getString("avatar");
          } catch (JSONException e) {
              e.printStackTrace();
          }
          holder.text1.setText(nickName);
          holder.text.setText(city+"  "+age+"\u5c81"+"  "+height+"cm");
    	  // Reset before any remote load, so a recycled row never keeps the previous user's
    	  // picture when the URL is missing or not http.
    	  holder.image.setImageResource(imgid);   
    	  if (iconUrl!= null&& iconUrl.startsWith("http")) {
              imageLoader.displayImage(iconUrl, holder.image,options,null);
          }
          return convertView;
      }

      /**
       * Caches a row's views so getView avoids findViewById on recycled rows.
       */
      private class ViewHolder {
          public TextView text, text1;
          public ImageView image;
      }
  }
}
