package com.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture at url on its own thread and hands it to listen with threadID. When the
 * picture cannot be loaded the listener is not called.
 */
public class ImageThread extends Thread {
	String url;
	ImageListen listen;
	int threadID;

	public ImageThread(String url, ImageListen listen, int threadID) {
		this.url = url;
		this.listen = listen;
		this.threadID = threadID;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			// 解码失败时不回调
			if (bitmap != null) {
				listen.imageCallBack(bitmap, threadID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
