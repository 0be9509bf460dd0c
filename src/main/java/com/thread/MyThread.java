/*
 * Performs a GET through HttpThread.fetch on its own thread and calls the listener on that thread.
 * SERVER is package-private, so CommentThread and PingJia build their urls from it too.
 */
package com.thread;

import com.calviza.love.HttpThread;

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
		listen.httpResponse(HttpThread.fetch(url, null), threadID);
	}
}
