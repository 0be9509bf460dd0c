// Stand-in for Umeng's analytics SDK (MobclickAgent): the app only reports screen sessions to it,
// so here the calls do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/**
	 * Umeng's own call starts timing the screen session; here it does nothing.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
