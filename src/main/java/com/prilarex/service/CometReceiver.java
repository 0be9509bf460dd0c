/*
 * Dispatches three broadcast actions by name. Each one is acted on only when the registering
 * activity is of the matching type, and any other action or activity is ignored.
 */
package com.prilarex.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.calviza.love.MainTabActivity;
import com.calviza.love.MessageActivity;
import com.calviza.love.UtilTool;

/**
 * CometService发出的广播交给注册它的界面：MainTabActivity刷新私信列表、弹出系统消息，
 * MessageActivity显示收到的私信。
 */
public class CometReceiver extends BroadcastReceiver {

	/** 注册它的界面 **/
	Activity activity;

	public CometReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		UtilTool.debug("CometReceiver " + action);
		if ("com.calviza.love.COMET_CHAT".equals(action)) {
			if (activity instanceof MainTabActivity) {
				((MainTabActivity) activity).updateChatFragment();
			}
		} else if ("com.calviza.love.SYSTEM_MESSAGE".equals(action)) {
			if (activity instanceof MainTabActivity) {
				((MainTabActivity) activity).onReceiverSystemMessage(intent.getStringExtra("msg"));
			}
		} else if ("com.calviza.love.COMET_MESSAGE".equals(action)) {
			// The message extras are copied into a Bundle and sent as Message what 1 to
			// MessageActivity's myHandler, which delivers it on that handler's thread. A missing
			// from becomes 0 and a missing type becomes 1, the value DatabaseHelper uses for a
			// received message.
			if (activity instanceof MessageActivity) {
				Bundle data = new Bundle();
				data.putInt("from", intent.getIntExtra("from", 0));
				data.putInt("type", intent.getIntExtra("type", 1));
				data.putString("content", intent.getStringExtra("content"));
				data.putString("stime", intent.getStringExtra("stime"));
				Message msg = new Message();
				msg.what = 1;
				msg.setData(data);
				((MessageActivity) activity).myHandler.sendMessage(msg);
			}
		}
	}
}
