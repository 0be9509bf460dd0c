/*
 * Because this runs off the UI thread, views must be updated by posting back to it.
 */
package com.thread;

import android.graphics.Bitmap;

/**
 * ImageThread hands the loaded bitmap here, on its own thread, with the id it was started with.
 */
public interface ImageListen {
	public void imageCallBack(Bitmap bitmap, int threadID);
}
