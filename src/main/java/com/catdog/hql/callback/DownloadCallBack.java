/*
 * Both methods are called through runOnUiThread, so implementations may touch views directly.
 */
package com.catdog.hql.callback;

/**
 * Hears from a DownloadThread on the UI thread: processed while the file comes in (bytes of max),
 * then callback once with "ok:" and the file name, or "f:" and the reason.
 */
public interface DownloadCallBack {
	public void callback(String result);

	public void processed(int max, int processed);
}
