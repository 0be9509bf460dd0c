/*
 * Sends one comment to the server on a background thread: run builds a form of value, userName and
 * valueId, posts it to SERVER/insert/<table>.html through HttpThread.fetch and passes the reply,
 * tagged with threadID, to the listener.
 */
package com.thread;

import com.calviza.love.HttpThread;

import java.util.HashMap;

/**
 * Posts one comment: table names where it goes ("comment"), value is the text, userName the
 * poster's device id and valueId the Square it belongs to.
 */
public class UpLoadComment extends Thread {
	UpLoadCommentListen listen;
	String table, value, userName;
	int valueId;
	int threadID;

	public UpLoadComment(UpLoadCommentListen listen, String table, String value,
			String userName, int valueId, int threadID) {
		this.listen = listen;
		this.table = table;
		this.value = value;
		this.userName = userName;
		this.valueId = valueId;
		this.threadID = threadID;
	}

	@Override
	public void run() {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("value", value);
		form.put("userName", userName);
		// valueId goes as its decimal text, so 3 becomes "3".
		form.put("valueId", "" + valueId);
		// The listener is called on the thread that runs run(), so a listener that touches views
		// must post back to the UI thread.
		listen.upLoadCommentListen(threadID,
				HttpThread.fetch(MyThread.SERVER + "/insert/" + table + ".html", form));
	}
}
