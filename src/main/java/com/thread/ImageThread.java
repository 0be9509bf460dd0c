/*
 * Runs LoadImage.loadImageFromUrl on a new thread and calls imageCallBack on that thread, so a
 * listener waiting for an image gets no signal at all when loading fails.
 */
package com.thread;

import android.graphics.Bitmap;

import com.adapter.LoadImage;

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
		Bitmap bitmap = LoadImage.loadImageFromUrl(url);
		// 解码失败时不回调
		if (bitmap != null) {
			listen.imageCallBack(bitmap, threadID);
		}
	}
}
