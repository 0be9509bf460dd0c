/*
 * Runs on its own thread and calls cb on that thread, not on the UI thread. Another thread stops
 * it by setting isRunning to false, and volatile makes that write visible here.
 */
package com.prilarex.service;

import android.content.Context;

import com.calviza.love.CallBackable;
import com.calviza.love.HttpThread;
import com.calviza.love.UtilTool;

import java.util.HashMap;

/**
 * 长连接取消息：isRunning为true时反复请求url，服务器有消息时才回复；
 * 每个非空的回复交给回调，请求失败时等一会儿再连。
 */
public class CometPush extends Thread {

	public volatile boolean isRunning = true;

	CallBackable cb;
	String url;
	HashMap<String, String> params;

	/** 失败后的等待时间 **/
	static final long RETRY_DELAY = 5000;

	public CometPush(Context ctx, CallBackable cb, String url, HashMap<String, String> params) {
		this.cb = cb;
		this.url = url;
		this.params = params;
	}

	@Override
	public void run() {
		while (isRunning) {
			// 服务器有消息或挂起超时时才回复
			String reply = HttpThread.fetch(url, params);
			if (reply.startsWith("f:")) {
				// pause checks isRunning every 200 ms, so a stop during the wait takes effect
				// within about that time; a fetch already in progress still runs to its end first.
				pause();
			} else if (reply.trim().length() > 0) {
				cb.callback(reply);
			}
		}
		UtilTool.debug("CometPush end");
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
