/*
 * Loads row images off the UI thread and keeps them in a memory cache keyed by list position.
 * loadBitmap answers from the cache when it can; otherwise it starts a thread that downloads and
 * decodes the URL, falls back to a bundled error image, caches the result and passes it through a
 * Handler to the CallbackImage. The Handler is created inside loadBitmap, so loadBitmap must run
 * on a thread with a Looper, such as the UI thread, for the callback to run there.
 */
package com.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import com.example.uploadimage.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadImage {
	/**
	 * The cache limit is an eighth of the heap limit in bytes, so 256 MB gives 32 MB; sizeOf
	 * counts each bitmap's bytes against that limit.
	 */
	int maxSize = (int) Runtime.getRuntime().maxMemory();//手机最大的分配 单位字节
	int cacheSize = maxSize/8;
	// 按列表位置缓存图片
	private LruCache<Integer,Bitmap> imageCache=
			new LruCache<Integer, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(Integer key, Bitmap value) {
					return value.getByteCount();
				}
			};
	
	// 针对url下载
	public Bitmap loadBitmap(final Activity activity,final int position, final CommentAdapter.Sholder holder,
			final String imageUrl, final CallbackImage imageCallback) {
		if (imageCache != null) {
			// Keys are positions, not URLs, so a later request for the same position gets the
			// bitmap cached there, whatever its URL.
			Bitmap bitmap = imageCache.get(position);
			if (bitmap != null) {
				return bitmap;
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(position, holder,
						(Bitmap) message.obj, imageUrl);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl);// 线程耗时操作

				if(bitmap==null){
					bitmap = BitmapFactory.decodeResource(activity.getResources(), 
							   R.drawable.cuowu404);
				}
				// Only the first load that finishes for a position is cached; later ones are still
				// delivered to the callback.
				if (imageCache != null && imageCache.get(position)==null) {
					imageCache.put(position, bitmap);
				}
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			};

		}.start();
		return null;
	}

	/**
	 * Returns the decoded body of an HTTP GET; a bad URL or failed connection is printed and
	 * leaves the stream null before decoding.
	 */
	public static Bitmap loadImageFromUrl(String path) {
		// 图片转化为输入流
		InputStream is=null;
		HttpURLConnection conn = null;
		URL url;
		try {
			url = new URL(path);
			try {
			    
				conn = (HttpURLConnection) url
						.openConnection();
				is = conn.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is);// 图片对象
		if (conn != null) {
			conn.disconnect();
		}
		return bitmap;
	}

	// 回调接口
	public interface CallbackImage {
		public void imageLoaded(int position, CommentAdapter.Sholder holder, Bitmap imageBitmap,
				String imageUrl);
	}

}
