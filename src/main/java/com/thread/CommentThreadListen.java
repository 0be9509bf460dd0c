/*
 * Called on the CommentThread's own thread, not the UI thread.
 */
package com.thread;

/**
 * Gets the comment list a CommentThread loaded (a JSON array), or a reply starting with "f:".
 */
public interface CommentThreadListen {
	public void httpResponse(int threadId, String result);
}
