/*
 * Turns a list of Square objects into list rows and opens the Comment screen for a tapped row.
 * getView fills a recycled row through its Holder, then showImage takes the picture from an
 * in-memory cache or loads it on a new thread. The loaded bitmap comes back through a Handler, so
 * the cache and the ImageView are only touched on the thread that created the adapter. onItemClick
 * indexes the same list as getView, so a tap opens the Square of the row that was shown.
 */
package com.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activity.Comment;
import com.bean.Square;
import com.example.uploadimage.R;

import java.util.ArrayList;

/**
 * The rows of one square tab; a tap opens Comment with that Square and the name of this app.
 */
public class SquareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/** SharedPreferences file of the user's own counts (likes and unlikes given). */
	public static final String user_info = "user_info";
	Context activity;
	ArrayList<Square> list;
	String product;
	/**
	 * Bound to the looper of the thread that constructs the adapter; loader threads post their
	 * results through it.
	 */
	Handler handler = new Handler();
	// 按图片地址缓存图片
	LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(30);

	public SquareAdapter(Context activity, ArrayList<Square> list, String product) {
		this.activity = activity;
		this.list = list;
		this.product = product;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		// A null view means there is no row to reuse, so a new one is inflated and its child views
		// are looked up once and kept in the tag.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.square_item, null);
			holder = new Holder();
			holder.iv = (ImageView) view.findViewById(R.id.square_image);
			holder.userName = (TextView) view.findViewById(R.id.userName);
			holder.shareValue = (TextView) view.findViewById(R.id.shareValue);
			holder.productSrc = (TextView) view.findViewById(R.id.productSrc);
			holder.like_count = (TextView) view.findViewById(R.id.new_gc_num_like);
			holder.unlike_count = (TextView) view.findViewById(R.id.new_gc_num_unlike);
			holder.comment_count = (TextView) view.findViewById(R.id.new_gc_num_liuyan);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		Square s = list.get(position);
		holder.userName.setText("网友" + s.getUserName());
		holder.shareValue.setText(s.getShareValue());
		holder.productSrc.setText("来源app:" + s.getProductSrc());
		holder.like_count.setText(s.getZan() + "");
		holder.unlike_count.setText(s.getCai() + "");
		holder.comment_count.setText(s.getComment_count() + "");
		showImage(holder.iv, s.getImageUrl());
		return view;
	}

	/**
	 * Shows the image of url in iv, loading it in the background the first time; a reused row
	 * only takes the image that is still its own.
	 */
	private void showImage(final ImageView iv, final String url) {
		// The tag records which url this ImageView currently wants; a recycled row gets a new tag,
		// so a late load for its old url is not shown.
		iv.setTag(url);
		Bitmap bitmap = imageCache.get(url);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}
		iv.setImageBitmap(null);
		new Thread() {
			@Override
			public void run() {
				Bitmap b = LoadImage.loadImageFromUrl(url);
				if (b == null) {
					// A failed load is replaced by the error picture, which is then cached under
					// the url, so that url is not fetched again while it stays in the cache.
					b = BitmapFactory.decodeResource(activity.getResources(),
							R.drawable.cuowu404);
				}
				final Bitmap loaded = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCache.put(url, loaded);
						if (url.equals(iv.getTag())) {
							iv.setImageBitmap(loaded);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, Comment.class);
		intent.putExtra("value", list.get(position));
		intent.putExtra("productName", product);
		activity.startActivity(intent);
	}

	static class Holder {
		ImageView iv;
		TextView userName, shareValue, productSrc, like_count, unlike_count,
				comment_count;
		LinearLayout like, unlike;
	}
}
