/*
 * Streams one file to disk on its own thread and posts progress and a final result to the UI
 * thread through the activity. callback is always called exactly once, on success or failure.
 */
package com.catdog.hql.thread;

import android.app.Activity;

import com.catdog.hql.callback.DownloadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into the folder dir, under the last part of the url as its name, and reports to
 * the callback on the activity's UI thread.
 */
public class DownloadThread extends Thread {
	Activity act;
	DownloadCallBack cb;
	String url, dir;

	public DownloadThread(Activity act, DownloadCallBack cb, String url, String dir) {
		this.act = act;
		this.cb = cb;
		this.url = url;
		this.dir = dir;
	}

	@Override
	public void run() {
		String[] cs = url.split("/");
		// A url ending in "/files/app.apk" gives "app.apk"; the file is written straight into dir
		// under that name, replacing any existing file.
		String filename = cs[cs.length - 1];
		String result;
		HttpURLConnection conn = null;
		try {
			File folder = new File(dir);
			// When the folder cannot be created, opening the output file throws an IOException,
			// which ends as an "f:" result.
			folder.mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("服务器错误" + conn.getResponseCode());
			}
			// getContentLength gives -1 when the server sends no length, and then no progress is
			// reported.
			final int max = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(new File(folder, filename));
			byte[] buf = new byte[8192];
			int n, done = 0, percent = -1;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// one report for each whole percent, not for every block
				if (max > 0 && done * 100L / max != percent) {
					// The long multiply keeps done*100 from overflowing int. With max 200000 and
					// reads of 8192 bytes, the reports come at 4, 8, 12 percent and so on.
					percent = (int) (done * 100L / max);
					processed(max, done);
				}
			}
			out.close();
			in.close();
			result = "ok:" + filename;
		} catch (IOException e) {
			result = "f:" + e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		final String r = result;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cb.callback(r);
			}
		});
	}

	private void processed(final int max, final int done) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cb.processed(max, done);
			}
		});
	}
}
