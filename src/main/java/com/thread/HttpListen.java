/*
 * Called on the MyThread's own thread with the id it was given.
 */
package com.thread;

/**
 * Gets the reply of a MyThread; a reply starting with "f:" is a failure.
 */
public interface HttpListen {
	public void httpResponse(String result, int threadID);
}
