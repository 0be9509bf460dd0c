/*
 * Callback through which an UpLoadComment hands back its thread id and the server's reply.
 */
package com.thread;

/**
 * Gets the server's answer to an UpLoadComment: "true" when the comment was stored.
 */
public interface UpLoadCommentListen {
	public void upLoadCommentListen(int threadID, String result);
}
