/*
 * Fetches SERVER plus /select/comment/<squareId>.html as a GET on its own thread and passes the
 * reply to the listener on that same thread, with threadId echoed so the listener can tell
 * requests apart.
 */
package com.thread;

import com.calviza.love.HttpThread;

/**
 * Loads the comments of one Square (by its id) and hands the reply to the listener.
 */
public class CommentThread extends Thread {
	CommentThreadListen listen;
	int squareId;
	int threadId;

	public CommentThread(CommentThreadListen listen, int squareId, int threadId) {
		this.listen = listen;
		this.squareId = squareId;
		this.threadId = threadId;
	}

	@Override
	public void run() {
		String result = HttpThread.fetch(MyThread.SERVER + "/select/comment/"
				+ squareId + ".html", null);
		listen.httpResponse(threadId, result);
	}
}
