/*
 * Makes one HTTP request and always ends by giving the callback a string: the body on status 200,
 * otherwise a message starting with "f:". start() runs it on a new thread, while fetch runs the
 * same code on the calling thread and returns the string.
 */
package com.calviza.love;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 后台线程里请求url，把回复交给回调；有参数时以表单POST，没有参数时GET。
 * 失败时回调收到以"f:"开头的说明。
 */
public class HttpThread extends Thread {

	CallBackable cb;
	String url;
	HashMap<String, String> params;

	public HttpThread(CallBackable cb, String url) {
		this(cb, url, null);
	}

	public HttpThread(CallBackable cb, String url, HashMap<String, String> params) {
		this.cb = cb;
		this.url = url;
		this.params = params;
	}

	@Override
	public void run() {
		String result;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			// An empty map still counts as parameters and sends a POST with an empty body, while
			// null sends a GET.
			if (params != null) {
				byte[] body = encode(params).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length mode sets Content-Length from the encoded bytes and streams the
				// body without buffering it.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				result = UtilTool.readAll(conn.getInputStream());
			} else {
				result = "f:服务器错误(" + code + ")，请稍后再试";
			}
		} catch (IOException e) {
			UtilTool.debug("HttpThread " + url + ":" + e);
			result = "f:网络连接失败，请稍后再试";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		UtilTool.debug(url + " -> " + result);
		if (cb != null) {
			// The callback runs on the thread that executed run, so the receiver must post any UI
			// work itself.
			cb.callback(result);
		}
	}

	/** 在当前线程里请求一次，返回回复，失败时以"f:"开头 **/
	public static String fetch(String url, HashMap<String, String> params) {
		final String[] reply = new String[1];
		new HttpThread(new CallBackable() {
			@Override
			public void callback(String result) {
				reply[0] = result;
			}
		}, url, params).run();
		return reply[0];
	}

	static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
