/*
 * Tests for registration through ChooseSexActivity, the six main tabs with their unread badge and
 * double-back exit, and the chat list's order, opening and deletion. register taps a sex button,
 * confirms with the dialog's negative button and returns the screen started next. senders logs in
 * user 1008 and stores three senders with statuses 2, 0 and 1 plus one message from the read one,
 * which mainTabs and chatList both start from.
 */
package com.calviza.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.ChatServer;

import com.prilarex.service.CometService;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The registration, the main tabs and the chat list. */
public class RegisterAndTabsTest extends AppTestBase {

	/** Sex chosen and confirmed; returns the screen the registration opened. */
	static Intent register(int button) throws Exception {
		ChooseSexActivity act = Robolectric.setupActivity(ChooseSexActivity.class);
		act.findViewById(button).performClick();
		// The negative button is the confirming one here; chooseAgainAndUnknownLocation shows that
		// the positive one only closes the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return nextStarted(act);
	}

	@Test
	public void registerBySex() throws Exception {
		// button2 registers sex 1; the server looks up the city from the address, and the province
		// code is kept in the searchFilter preferences.
		Intent next = register(R.id.button2);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences p = prefs("userinfo");
		Map<String, Object> user = ChatServer.user(p.getInt("userid", 0));
		assertEquals(1, user.get("sex"));
		assertEquals(440300, user.get("city")); // 深圳, looked up from the address
		assertEquals(1, p.getInt("sex", -1));
		assertEquals(440000, prefs("searchFilter").getInt("provinceCode", 0));
	}

	@Test
	public void chooseAgainAndUnknownLocation() throws Exception {
		ChooseSexActivity act = Robolectric.setupActivity(ChooseSexActivity.class);
		act.findViewById(R.id.button1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button closes the dialog without registering, so no userid is stored.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertFalse(dialog.isShowing());
		assertEquals(0, prefs("userinfo").getInt("userid", 0));

		// names not in the arrays: the codes stay 0 and registration goes on
		ChatServer.locate("127.0.0.1", "火星", "某城");
		register(R.id.button1);
		Map<String, Object> user = ChatServer.user(prefs("userinfo").getInt("userid", 0));
		assertEquals(0, user.get("province"));
		assertEquals(0, user.get("sex"));
		assertEquals("火星", prefs("searchFilter").getString("provinceName", null));
	}

	/** Senders as the push service stores them: 1001 read, 1002 unread, 1003 locked, with a city code not in the arrays. */
	static void senders() throws Exception {
		login(1008, 0);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "mydb", 5);
		// The unknown city code is set before the rows are written, so it is stored in sender
		// 1003's row.
		ChatServer.user(1003).put("city", 999999);
		// Each entry is userid and sender status.
		int[][] rows = { { 1001, 2 }, { 1002, 0 }, { 1003, 1 } };
		for (int[] r : rows)
			db.writeSenderDB(new JSONObject(ChatServer.user(r[0])), r[1]);
		db.writeMsgDB(1001, 1, "你好", "2024-01-01 10:00:00");
	}

	@Test
	public void mainTabs() throws Exception {
		senders();
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(6, tabs.getTabWidget().getTabCount());
		// Child 4 is the chat tab; its badge reads 2 for 1002 (status 0) and 1003 (status 1), not
		// counting the read 1001.
		View badge = tabs.getTabWidget().getChildAt(4);
		assertEquals(View.VISIBLE, badge.findViewById(R.id.newsnum).getVisibility());
		assertEquals("2", ((TextView) badge.findViewById(R.id.textView2)).getText().toString());
		assertEquals(CometService.class.getName(),
				shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the press-again toast; the second finishes the activity.
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出!", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void chatList() throws Exception {
		senders();
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		main.setCurTab(4);
		waitFor(() -> true);
		ListView list = (ListView) main.findViewById(R.id.listView1);
		assertEquals(3, list.getAdapter().getCount());
		// unread first: status 0, then 1, then 2
		String order = "";
		for (Map<String, String> row : UtilTool.chatItemArray)
			order += row.get("userid") + ",";
		assertEquals("1002,1003,1001,", order);
		// an unknown city code leaves the city empty: the row shows the province
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.textView2)).getText().toString().startsWith("广东"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1002, chat.getIntExtra("userid", 0));

		// Row 2 is 1001; confirming the delete removes both its sender row and its msg rows.
		list.getChildAt(2).findViewById(R.id.imageView1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(2, list.getAdapter().getCount());
		DatabaseHelper db = new DatabaseHelper(main, "mydb", 5);
		assertEquals(0, db.getReadableDatabase().query("sender", null, "userid=1001", null, null, null, null).getCount());
		assertEquals(0, db.getReadableDatabase().query("msg", null, "userid=1001", null, null, null, null).getCount());
	}
}
