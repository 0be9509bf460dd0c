// Stand-in for the ShareSDK sign-in and share service: nothing to set up without the service.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
