/*
 * Requests SERVER/update/<table>/<id>/<action>.html on its own thread. The empty map makes
 * HttpThread send a POST with an empty form body, and the reply, including any "f:" failure, is
 * dropped.
 */
package com.thread;

import com.calviza.love.HttpThread;

import java.util.HashMap;

/**
 * Sends one rating of a row to the server: action "zan" (like) or "cai" (unlike) on row id of
 * table. The answer is not needed: the caller has already counted it on screen.
 */
public class PingJia extends Thread {
	String table;
	int id;
	String action;

	public PingJia(String table, int id, String action) {
		this.table = table;
		this.id = id;
		this.action = action;
	}

	@Override
	public void run() {
		HttpThread.fetch(MyThread.SERVER + "/update/" + table + "/" + id + "/"
				+ action + ".html", new HashMap<String, String>());
	}
}
