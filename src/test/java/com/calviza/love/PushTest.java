/*
 * Tests for CometService, the push service. Starting MainTabActivity requests it, creating it
 * starts exactly one CometPush thread, and messages queued on ChatServer for the logged-in user
 * become msg and sender rows, the unread badge, vibration or a notification; destroying the
 * service ends the thread. The helpers find live CometPush threads anywhere in the JVM, read the
 * shadow vibrator's last pattern and count posted notifications.
 */
package com.calviza.love;

import static com.calviza.love.ProfileChatTest.db;
import static com.calviza.love.ProfileChatTest.dialogMessage;
import static com.calviza.love.ProfileChatTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import backend.ChatServer;

import com.prilarex.service.CometPush;
import com.prilarex.service.CometService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** CometService polls get_message and hands messages and avatar reviews on. */
public class PushTest extends AppTestBase {

	/**
	 * All live threads are scanned, so threads left over from earlier tests can appear; the caller
	 * subtracts a snapshot taken before creating the service.
	 */
	static List<Thread> polls() {
		List<Thread> r = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof CometPush && t.isAlive())
				r.add(t);
		return r;
	}

	static long[] vibration() {
		// Null when nothing has vibrated, which the second test asserts.
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}

	static int notifications() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void messagesAndAvatarReviewReachTheMainTabs() throws Exception {
		login(1007, 0);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Robolectric only records the start request, so the test creates the service itself from
		// that same intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CometService.class.getName(), start.getComponent().getClassName());
		List<Thread> before = polls();
		ServiceController<CometService> service = Robolectric.buildService(CometService.class, start).create();
		List<Thread> poll = polls();
		// After removing the earlier snapshot, only threads started by this create remain; exactly
		// one is expected.
		poll.removeAll(before);
		assertEquals(1, poll.size());

		// unknown senders get their row from user_info; two unread
		ChatServer.queueMessage(1007, 1002, "你好呀");
		ChatServer.queueMessage(1007, 1002, "在吗");
		ChatServer.queueMessage(1007, 1003, "嗨");
		// Three messages from two senders: three type-1 rows, but the badge reads 2, one per
		// sender.
		waitFor(() -> "3".equals(query("select count(*) from msg where type=1")) && "2".equals(main.newsNumText.getText()));
		assertEquals("2", main.newsNumText.getText());
		assertEquals("晓静", query("select nickname from sender where userid=1002 and status=0"));
		assertEquals("2", query("select count(*) from msg where userid=1002"));
		// The message vibrated with a four-entry pattern and posted no notification.
		assertEquals(4, vibration().length);
		assertEquals(0, notifications());
		// The server-side name changes after the sender row exists; the stored nickname stays,
		// showing the row is not fetched again.
		ChatServer.user(1002).put("nickname", "改名"); // a known sender's row is not fetched again
		ChatServer.queueMessage(1007, 1002, "人呢");
		waitFor(() -> "4".equals(query("select count(*) from msg where type=1")));
		assertEquals("晓静", query("select nickname from sender where userid=1002"));

		// an accepted avatar makes a man a member, and the main tabs say so
		ChatServer.user(1007).put("newavatar", ChatServer.saveFile(new byte[] { 1 }, "jpg"));
		// The review is accepted after a new avatar is set; the service then shows the dialog,
		// sets membership 1 and takes over the server's avatar.
		ChatServer.reviewAvatar(1007, true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("头像审核通过,您已经是会员了。", dialogMessage());
		assertEquals(1, UtilTool.membership);
		assertEquals(ChatServer.user(1007).get("avatar"), UtilTool.avatar);

		service.destroy();
		// The thread ends after destroy but not at once, hence the wait.
		waitFor(() -> !poll.get(0).isAlive());
		assertFalse(poll.get(0).isAlive());
	}

	@Test
	public void notificationWhenNotOnTopAndSettingsOff() throws Exception {
		login(1007, 0);
		// Sound and vibration are off and the sender is stored as read (status 2); no activity is
		// built, so the new message posts one notification, sets the status back to 0 and does not
		// vibrate.
		prefs("userinfo").edit().putBoolean("sound", false).putBoolean("vibrator", false).commit();
		db().writeSenderDB(new JSONObject("{userid:1001,nickname:'小雨'}"), 2);
		ServiceController<CometService> service = Robolectric.buildService(CometService.class).create();
		ChatServer.queueMessage(1007, 1001, "在吗");
		waitFor(() -> notifications() == 1);
		service.destroy();
		assertEquals(1, notifications());
		assertEquals("0", query("select status from sender where userid=1001"));
		assertNull(vibration());
	}
}
