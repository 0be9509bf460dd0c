package com.thread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a url in the background and hands the reply, with this thread's id, to the listener. A
 * failed request is reported as "f:" and the reason.
 */
public class MyThread extends Thread {
	/** The square server; TextFragment builds its list urls on the same address. */
	static final String SERVER = "http://www.square-server.example:8099";
	String url;
	HttpListen listen;
	int threadID;

	public MyThread(String url, HttpListen listen, int threadID) {
		this.url = url;
		this.listen = listen;
		this.threadID = threadID;
	}

	@Override
	public void run() {
		listen.httpResponse(request(url, null), threadID);
	}

	/**
	 * GET the url, or POST the form body when there is one; the reply as text, or "f:" and the
	 * reason.
	 */
	static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setUseCaches(false);
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return "f:服务器错误" + code;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			return "f:" + e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
