package com.prilarex.service;

import android.content.Context;

import com.calviza.love.CallBackable;
import com.calviza.love.UtilTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 长连接取消息：isRunning为true时反复请求url，服务器有消息时才回复；
 * 每个非空的回复交给回调，请求失败时等一会儿再连。
 */
public class CometPush extends Thread {

	public volatile boolean isRunning = true;

	Context ctx;
	CallBackable cb;
	String url;
	HashMap<String, String> params;

	/** 失败后的等待时间 **/
	static final long RETRY_DELAY = 5000;

	public CometPush(Context ctx, CallBackable cb, String url, HashMap<String, String> params) {
		this.ctx = ctx;
		this.cb = cb;
		this.url = url;
		this.params = params;
	}

	@Override
	public void run() {
		while (isRunning) {
			String result = null;
			try {
				result = poll();
			} catch (IOException e) {
				UtilTool.debug("CometPush " + e);
			}
			if (result == null) {
				pause();
			} else if (result.trim().length() > 0) {
				cb.callback(result);
			}
		}
		UtilTool.debug("CometPush end");
	}

	/** 一次长连接，返回服务器的回复，服务器出错时为null **/
	private String poll() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		byte[] body = sb.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			// 服务器没有消息时会一直挂着，读超时要比它挂起的时间长
			conn.setReadTimeout(90000);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				UtilTool.debug("CometPush " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void pause() {
		long end = System.currentTimeMillis() + RETRY_DELAY;
		while (isRunning && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
