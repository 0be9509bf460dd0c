/*
 * Lists the user's chat partners from the local SQLite table "sender" and keeps them in the shared
 * static list UtilTool.chatItemArray, which the adapter reads directly. onCreate opens the
 * database helper, picks a default avatar from the stored sex and builds the image-loading
 * options. onStart reloads the list on every start, refreshes the adapter and passes the unread
 * count to the hosting MainTabActivity. Tapping a row opens MessageActivity for that partner, and
 * a row's delete icon asks for confirmation before removing the partner from the list and from
 * both the "sender" and "msg" tables.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class ChatFragment extends Fragment implements AdapterView.OnItemClickListener {
		
	/**
	 * Holds no data of its own: every count and row comes from UtilTool.chatItemArray, so that
	 * list must be filled before notifyDataSetChanged is called.
	 */
	MyListAdapter mAdapter;
	private View rootView;
	ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Default avatar resource, used as the image-loader placeholder and reset into every row
	 * before a remote avatar is loaded.
	 */
	int imgid;
	DisplayImageOptions options;
	DatabaseHelper dbHelper=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DatabaseHelper(getActivity(), "mydb", 5);
		// A missing "sex" preference reads as 0, so an unset value gets the man avatar; any
		// non-zero value keeps the women avatar.
		int sex = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("sex", 0);        
		imgid=R.drawable.defaultavatar_women;
		if(sex==0)
			imgid=R.drawable.defaultavatar_man;
	        
		// The same default avatar is shown while loading, for an empty URI and on failure, and
		// loaded images are cached in memory and on disk.
		options=new DisplayImageOptions.Builder()
		.showImageOnLoading(imgid)
		.showImageForEmptyUri(imgid)
		.showImageOnFail(imgid)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();	
		mAdapter = new MyListAdapter();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		// The root view is inflated only once and reused on later calls. A reused view may still
		// be attached to the container from its last use, and a view can have only one parent, so
		// it is detached before being returned.
		if (rootView == null) {			
			rootView = inflater.inflate(R.layout.fragment_chat, null);
			ListView listView = (ListView) rootView.findViewById(R.id.listView1);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(this);
		}		
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	@Override
	public void onStart() {		
		super.onStart();
		UtilTool.debug("chatfragment onStart()");
		// Reloading here, not in onCreate, means returning from MessageActivity shows current
		// statuses and unread counts.
		loadItemFromDB();		
	}
	public void loadItemFromDB() {
		// Both the global counter and the global list are reset first so that repeated loads do
		// not accumulate duplicates.
		UtilTool.unreadNum=0;
		UtilTool.chatItemArray.clear();	
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Ordering by status ascending, then utime descending, puts lower-status rows first and
		// the newest first within each status. For example, rows (status 2, newer) and (status 0,
		// older) come out with the status 0 row on top.
		Cursor cursor = db.query("sender", null, null, null, null, null, "status asc,utime desc");
		// On an empty table moveToFirst returns false, so the list stays empty and the unread
		// count stays 0.
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				HashMap<String, String> bean = new HashMap<String, String>();
				bean.put("userid", cursor.getString(cursor.getColumnIndex("userid")));
				bean.put("nickname", cursor.getString(cursor.getColumnIndex("nickname")));
				bean.put("avatar", cursor.getString(cursor.getColumnIndex("avatar")));
				bean.put("province", cursor.getString(cursor.getColumnIndex("province")));
				bean.put("city", cursor.getString(cursor.getColumnIndex("city")));
				bean.put("age", cursor.getString(cursor.getColumnIndex("age")));
				bean.put("height", cursor.getString(cursor.getColumnIndex("height")));
				bean.put("utime", cursor.getString(cursor.getColumnIndex("utime")));
				// status 0 and 1 count as unread
				int status=cursor.getInt(cursor.getColumnIndex("status"));
				bean.put("status", String.valueOf(status));
				if(status<2)
					UtilTool.unreadNum++;
				UtilTool.chatItemArray.add(bean);
				cursor.moveToNext();
			}
		}
		cursor.close();
		// The activity cast requires this fragment to be hosted by MainTabActivity.
		mAdapter.notifyDataSetChanged();
		((MainTabActivity)getActivity()).updateNewsNum(UtilTool.unreadNum);
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position indexes the same list the adapter displays, so the bean matches the
		// row tapped.
		HashMap<String, String> bean=UtilTool.chatItemArray.get(position);
		String userid = bean.get("userid");
		Intent intent = new Intent(getActivity(), MessageActivity.class);
		// parseInt throws NumberFormatException if the stored userid is null or not numeric.
		int iuserid=Integer.parseInt(userid);
		intent.putExtra("userid", iuserid);
		intent.putExtra("nickname",bean.get("nickname"));
		intent.putExtra("avatar",bean.get("avatar"));
		startActivity(intent);
	}
	/**
	 * getItem and getItemId both return the position itself; callers look rows up in
	 * UtilTool.chatItemArray instead.
	 */
	class MyListAdapter extends BaseAdapter {		
		@Override
		public int getCount() {
			return UtilTool.chatItemArray.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;		
			ViewHolder holder;
			// New rows get their view lookups cached in a ViewHolder and the delete listener
			// attached once. The listener reads the row index from the icon's tag at click time,
			// because a recycled view shows a different position each time it is bound.
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.chat_list_item, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.textView1);
				holder.text2 = (TextView) view.findViewById(R.id.textView2);
				holder.text3 = (TextView) view.findViewById(R.id.textview);
				holder.image = (ImageView) view.findViewById(R.id.imageview);
				holder.image2 = (ImageView) view.findViewById(R.id.imageView2);
				holder.deleteImageView = (ImageView) view.findViewById(R.id.imageView1);
										
				holder.deleteImageView.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						final int id = (Integer) v.getTag();
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("提醒")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("是否删除该聊天记录？")
						.setPositiveButton("是",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// The row is removed from the list and the adapter
										// refreshed before the database rows for that userid are
										// deleted from both tables.
										HashMap<String, String> bean=UtilTool.chatItemArray.remove(id);
										mAdapter.notifyDataSetChanged();
										SQLiteDatabase db=dbHelper.getReadableDatabase();
										db.delete("sender", "userid=?", new String[]{bean.get("userid")});
										db.delete("msg", "userid=?", new String[]{bean.get("userid")});
									}
								})
						.setNegativeButton("否", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								});
										AlertDialog ad = builder.create();
										ad.show();
					}
				});
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			String nickname=UtilTool.chatItemArray.get(position).get("nickname");
			String iconUrl=UtilTool.chatItemArray.get(position).get("avatar");
			String province=UtilTool.chatItemArray.get(position).get("province");
			String city=UtilTool.chatItemArray.get(position).get("city");
			String status=UtilTool.chatItemArray.get(position).get("status");
			String age=UtilTool.chatItemArray.get(position).get("age");
			String height=UtilTool.chatItemArray.get(position).get("height");
			String utime=UtilTool.chatItemArray.get(position).get("utime");
			holder.text.setText(nickname);
			// An empty or missing city falls back to the province name.
			if(city==null || city.length()<=0)
				city=province;
			// City, age and height are joined with unit suffixes; a missing value prints as
			// "null".
			holder.text2.setText(""+city+age+"岁"+height+"cm");	
			// The default avatar is set first so a recycled row never shows the previous partner's
			// picture; only URLs starting with "http" are handed to the image loader.
			holder.image.setImageResource(imgid);
			if(iconUrl!=null && iconUrl.startsWith("http")){
				imageLoader.displayImage(iconUrl, holder.image, options, null);
			}
			if("0".equals(status)){
				holder.image2.setImageResource(R.drawable.msg_unread);
			}else if("2".equals(status)){
				holder.image2.setImageResource(R.drawable.msg_read);
			}else if("1".equals(status)){
				holder.image2.setImageResource(R.drawable.lock);
			}
			holder.text3.setText(utime);
			// Re-tagged on every bind so the shared delete listener gets this row's current
			// position.
			holder.deleteImageView.setTag(position);
			return view;
		}	
		private class ViewHolder {
			public TextView text;
			public TextView text2;
			public TextView text3;
			public ImageView image;
			public ImageView image2;
			public ImageView deleteImageView;
		}

	}
}
