package com.thread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
		String result;
		try {
			String body = "value=" + URLEncoder.encode(value, "UTF-8")
					+ "&userName=" + URLEncoder.encode(userName, "UTF-8")
					+ "&valueId=" + valueId;
			result = MyThread.request(MyThread.SERVER + "/insert/" + table
					+ ".html", body);
		} catch (UnsupportedEncodingException e) {
			result = "f:" + e;
		}
		listen.upLoadCommentListen(threadID, result);
	}
}
