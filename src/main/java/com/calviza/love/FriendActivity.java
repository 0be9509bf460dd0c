/*
 * Shows the rows of the local "friend" table as a full-screen list, opens a friend's profile on
 * tap, and lets each row be deleted after a confirmation dialog. loadItemFromDB fills itemArray
 * from the database and notifies the adapter, and MyListAdapter renders straight from that shared
 * list, so adapter position n always means itemArray entry n. A row tap reads the userid at that
 * position and starts UserInfoActivity, while the delete icon removes the entry from itemArray
 * first and then from the table.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * One map per friend row, keyed by column name; the adapter, the item click handler and the
	 * delete dialog all index into it by list position.
	 */
	ArrayList<HashMap<String, String>> itemArray = new ArrayList<HashMap<String, String>>();
	MyListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
		.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_friend);

		ListView listView = (ListView)findViewById(R.id.listView1);
		// The adapter must exist before loadItemFromDB runs, because that method ends by calling
		// notifyDataSetChanged on it.
		mAdapter = new MyListAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		loadItemFromDB();
	}

	public void loadItemFromDB() {
		// Clearing first makes repeated calls replace the list instead of appending duplicate
		// rows.
		itemArray.clear();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("friend", null, null, null, null, null, null);
		// On an empty table moveToFirst returns false and itemArray stays empty; otherwise the
		// loop walks exactly getCount rows, advancing the cursor at the end of each pass.
		if(c.moveToFirst() == true) {
			for(int i = 0; i < c.getCount(); i++) {
				HashMap<String, String> bean = new HashMap<String, String>();
				bean.put("userid", c.getString(c.getColumnIndex("userid")));
				bean.put("nickname", c.getString(c.getColumnIndex("nickname")));
				bean.put("avatar", c.getString(c.getColumnIndex("avatar")));
				bean.put("province", c.getString(c.getColumnIndex("province")));
				bean.put("city", c.getString(c.getColumnIndex("city")));
				bean.put("age", c.getString(c.getColumnIndex("age")));
				bean.put("height", c.getString(c.getColumnIndex("height")));
				itemArray.add(bean);
				c.moveToNext();
			}
		}
		c.close();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes itemArray directly because getView binds row n to entry n; parseInt
		// throws NumberFormatException if the stored userid is null or not a decimal integer.
		String userid = itemArray.get(position).get("userid");
		int iuserid = Integer.parseInt(userid);
		UtilTool.debug("FriendActivity onItemClick " + userid);
		Intent intent = new Intent(this, UserInfoActivity.class);
		intent.putExtra("userid", iuserid);
		// The profile screen receives the numeric userid together with a "from" value of 3.
		intent.putExtra("from", 3);
		startActivity(intent);
	}

	class MyListAdapter extends BaseAdapter {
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
			final ViewHolder holder;
			// A row view is inflated and wired only when no recycled view is offered; recycled
			// views reuse the ViewHolder kept in their tag, so the delete listener is attached
			// once per view, not once per bind.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.chat_list_item, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.textView1);
				holder.text2 = (TextView)convertView.findViewById(R.id.textView2);
				holder.text3 = (TextView)convertView.findViewById(R.id.textview);
				holder.text3.setText("");
				holder.image = (ImageView)convertView.findViewById(R.id.imageview);
				holder.image2 = (ImageView)convertView.findViewById(R.id.imageView2);
				holder.image2.setVisibility(View.INVISIBLE);
				holder.deleteImageView = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.deleteImageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The tag holds the position set at the end of getView, so it follows
						// whichever row this recycled view currently shows rather than the row it
						// was created for.
						int id = (Integer) v.getTag();
						AlertDialog.Builder builder = new AlertDialog.Builder(FriendActivity.this)
							.setTitle("提醒")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage("是否删除该收藏？")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The entry leaves the in-memory list and the adapter
									// refreshes before the table row with the same userid is
									// deleted; later rows shift down one position and receive new
									// tags when they are next bound.
									HashMap<String, String> friend = itemArray.remove(id);
									mAdapter.notifyDataSetChanged();
									SQLiteDatabase db = dbHelper.getReadableDatabase();
									db.delete("friend", "userid=?", new String[]{friend.get("userid")});
								}
							})
							.setNegativeButton("否", new DialogInterface.OnClickListener() {	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						AlertDialog ad = builder.create();
						ad.show();
					}
				});
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			String nickname = itemArray.get(position).get("nickname");
			String iconUrl = itemArray.get(position).get("avatar");		
			String province = itemArray.get(position).get("province");
			String city = itemArray.get(position).get("city");
			String age = itemArray.get(position).get("age");
			String height = itemArray.get(position).get("height");
			
			holder.text.setText(nickname);
			
			// A non-empty city replaces the province, so a row with city X, age 25 and height 170
			// reads X25岁170cm.
			if(city!=null && city.length()>0)province = city;
			holder.text2.setText(province +age+"岁"+height+"cm");

			// The placeholder is set before any load so a recycled row never keeps the previous
			// friend's avatar; only avatar values starting with http are handed to imageLoader.
			holder.image.setImageResource(imgid);
			if(iconUrl!=null && iconUrl.startsWith("http")) {
				imageLoader.displayImage(iconUrl, holder.image, options, null);
			}

			holder.deleteImageView.setTag(position);

			return convertView;
		}
		private class ViewHolder {
			public ImageView image,deleteImageView;
			public ImageView image2;
			public TextView text,text2,text3;
		}
	}

}
