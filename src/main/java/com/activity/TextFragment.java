/*
 * Shows one server-sorted list of squares, with pull-to-refresh and load-more. Each request runs
 * in MyThread with an id: 1 for the first load, 2 for a header refresh and 3 for a footer load.
 * httpResponse stores the parsed JSONArray and posts that id, or posts 4 on an error.
 * handleMessage then has notifyData turn the array into Square objects in cache, and moves cache
 * into list, replacing the rows for ids 1 and 2 and appending them for 3. Message 4 shows a timed
 * dialog that message 5 closes.
 */
package com.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adapter.SquareAdapter;
import com.bean.Square;
import com.example.uploadimage.R;
import com.thread.HttpListen;
import com.thread.MyThread;
import com.view.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class TextFragment extends Fragment implements PullToRefreshView.OnRefreshListener,
		HttpListen {
	ListView listview;
	SquareAdapter myAdapter;
	PullToRefreshView ptv;
	String url, type, product;
	JSONArray array;
	ArrayList<Square> list = new ArrayList<Square>();
	Square imageAndText;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first parses the pending array into cache, then drops it so no reply is
			// parsed twice.
			pb.setVisibility(View.GONE);
			notifyData();
			array = null;
			switch (msg.what) {
			case 1:
				// Ids 1 and 2 replace the shown rows, so a reload drops the pages added by earlier
				// footer loads.
				list.clear();
				list.addAll(cache);
				cache.clear();
				myAdapter.notifyDataSetChanged();
				break;
			case 2:
				list.clear();
				list.addAll(cache);
				cache.clear();
				myAdapter.notifyDataSetChanged();
				ptv.onHeaderRefreshComplete();
				ptv.setRefreshTime(time);
				break;
			case 3:
				// Id 3 appends, so rows from the offset page follow the current ones.
				list.addAll(cache);
				cache.clear();
				myAdapter.notifyDataSetChanged();
				ptv.onFooterRefreshComplete();
				break;
			case 4:
				// Both indicators are finished because an error reply can come from either kind of
				// refresh.
				ptv.onHeaderRefreshComplete();
				ptv.onFooterRefreshComplete();
				pd = new ProgressDialog(activity);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage("未知错误,正在提交错误报告请稍候......");
				pd.setIndeterminate(false);
				pd.setCancelable(true);
				pd.show();
				// The dialog text changes after 2500 ms, and message 5 dismisses the dialog 2500
				// ms later, about 5 s after the error.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pd.setMessage("上传成功,对您造成的不便深感歉意");
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 5;
								handler.sendMessage(msg);
							}
						}, 2500);
					}
				}, 2500);
				break;
			case 5:
				pd.dismiss();
				break;
			}
		}
	};
	/**
	 * Filled by notifyData and emptied by each success case, so it holds rows only between parsing
	 * and display.
	 */
	ArrayList<Square> cache = new ArrayList<Square>();
	ProgressDialog pd;
	int count = 0;
	/**
	 * Formatted once when the fragment object is built and never reassigned here, so every header
	 * refresh shows this same moment.
	 */
	private String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			.format(new Date(System.currentTimeMillis())) + "";
	TextView tv;
	Context activity;

	public static TextFragment newInstance(Context activity, String product,
			String type) {
		TextFragment textFragment = new TextFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("product", product);
		textFragment.setArguments(args);
		System.out.println("type=" + type);
		return textFragment;
	}

	ProgressBar pb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		type = getArguments().getString("type");
		product = getArguments().getString("product");
		// The 0 in the path is the row offset; footer loads replace it with list.size().
		url = "http://www.square-server.example:8099/select/square/0/"
				+ type + ".html";
		View view = inflater.inflate(R.layout.ziyemian, null);
		ptv = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		pb = (ProgressBar) view.findViewById(R.id.progressBar1);
		ptv.setRefreshTime(time);
		ptv.setOnRefreshListener(this);
		tv = (TextView) view.findViewById(R.id.textView5);
		listview = (ListView) ptv.findViewById(android.R.id.list);
		myAdapter = new SquareAdapter(activity, list, product);
		listview.setAdapter(myAdapter);
		listview.setOnItemClickListener(myAdapter);
		count = 0;
		// Id 1 makes the reply replace the list in case 1.
		new MyThread(url, this, 1).start();
		return view;
	}

	public void notifyData() {
		// A missing key or wrong type ends the loop; rows parsed before it stay in cache and are
		// still shown.
		if (array != null && array.length() > 0) {
			try {
				for (int i = 0; i < array.length(); i++) {
					String imageUrl = array.getJSONObject(i).getString(
							"imageUrl");
					int id = array.getJSONObject(i).getInt("id");
					int zan = array.getJSONObject(i).getInt("zan");
					int cai = array.getJSONObject(i).getInt("cai");
					String productSrc = array.getJSONObject(i).getString(
							"productSrc");
					String downLoadUrl = array.getJSONObject(i).getString(
							"downLoadUrl");
					String userName = array.getJSONObject(i).getString(
							"userName");
					int hot = array.getJSONObject(i).getInt("hot");
					String shareValue = array.getJSONObject(i).getString(
							"shareValue");
					int comment_count = array.getJSONObject(i).getInt(
							"comment_count");
					// A literal "null" name becomes 000000; any other name keeps its last six
					// characters, so abcdef123456 gives 123456.
					if (userName.equals("null") || userName == null) {
						userName = "000000";
					} else {
						userName = userName.substring(userName.length() - 6,
								userName.length());
					}
					imageAndText = new Square(id, imageUrl, zan, cai,
							downLoadUrl, productSrc, userName, hot, shareValue,
							comment_count, 1);
					cache.add(imageAndText);
				}
			} catch (Exception e) {
			}
		} else {
			// With no rows to parse, an empty list switches to the empty-state text. After an
			// error reply array is null, so a failed first load also ends here.
			if (list.size() == 0) {
				ptv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
			}
			pb.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The reload starts one second after the pull, runs from the handler and requests offset
		// 0.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// the reload shows page 0 again, so the next load-more asks for offset 15
				count = 0;
				new MyThread(url, TextFragment.this, 2).start();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The offset is the number of rows shown: after a full first page it is 15, then 30.
				// A failed load-more leaves it as it was, so the next one asks for the same page.
				count = list.size();
				String path = "http://www.square-server.example:8099/select/square/" + count + "/"
						+ type + ".html";
				new MyThread(path, TextFragment.this, 3).start();
			}
		}, 1000);
	}

	@Override
	public void httpResponse(String result, int threadID) {
		System.out.println(result);
		Message msg = new Message();
		try {
			// A reply starting with "f:" or one that is not a JSON array is an error and raises
			// message 4.
			if (!result.startsWith("f:")) {
				// array is set on this callback's thread and read by the next handled message,
				// which then clears it.
				array = new JSONArray(result);
				msg.what = threadID;
				handler.sendMessage(msg);
			} else {
				msg.what = 4;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg.what = 4;
			handler.sendMessage(msg);
		}
	}
}
