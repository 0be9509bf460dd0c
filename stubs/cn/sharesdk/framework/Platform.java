// Stand-in for the ShareSDK sign-in service. No account service can be reached here: the account
// that a sign-in reports is the one a test or a run has put in with holdAccount; with none the
// sign-in reports an error.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;

	private static String heldUserId;
	private static HashMap<String, Object> heldUserInfo;

	/** Puts in the account that the next sign-ins report (null takes it out). */
	public static void holdAccount(String userId, HashMap<String, Object> userInfo) {
		heldUserId = userId;
		heldUserInfo = userInfo;
	}

	protected final Context context;
	private PlatformActionListener listener;
	private final PlatformDb db = new PlatformDb();

	protected Platform(Context context) {
		this.context = context;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The argument is ignored here; in ShareSDK, true turns off single sign-on through the
	 * installed client.
	 */
	public void SSOSetting(boolean disable) {
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Signs in and reports the account's user info to the listener. */
	public void showUser(String account) {
		if (listener == null) {
			return;
		}
		if (heldUserId == null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no account signed in"));
			return;
		}
		db.userId = heldUserId;
		listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>(heldUserInfo));
	}

	public static class PlatformDb {
		String userId;

		public String getUserId() {
			return userId;
		}
	}
}
