/*
 * Drives the luck grid, the search list and the search filter of the main screen against the test
 * backend. Most tests begin with main, which logs in man 1008, stores a nickname and a 广东 filter,
 * and opens a tab. A pull on a PullToRefreshBase then starts a refresh, and pullAndWait or
 * pullInSteps waits it out. Row counts on the search list always include the header and footer
 * rows the pull list adds, written as n + 2. Backend data is changed through ChatServer between
 * loads, and a restart of the screen makes the search tab search again with the stored filter.
 */
package com.calviza.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.ChatServer;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.prilarex.service.CometService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The luck grid, the search list and the search filter. */
public class ListsTest extends AppTestBase {

	/** A man logged in (the lists show women), his search filter as registration left it, the main screen on a tab. */
	static ActivityController<MainTabActivity> main(int tab, String nickName) throws InterruptedException {
		login(1008, 0);
		// A null nickName removes the key, as SharedPreferences.Editor.putString does for null.
		// searchList relies on this to get the profile reminder.
		prefs("userinfo").edit().putString("nickName", nickName).commit();
		// Only the province is set, so the first search lists the three women of 广东 in the
		// backend's seed and every other filter part reads 不限.
		prefs("searchFilter").edit().putString("provinceName", "广东").putInt("provinceCode", 440000).commit();
		ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
		c.get().setCurTab(tab);
		// An always-true condition: the call stands between steps for whatever waitFor runs before
		// its check, not for a real wait. The same pattern recurs below.
		waitFor(() -> true);
		return c;
	}

	/** Pulls, checks that a refresh began, and waits until its rows are in. */
	static void pullAndWait(PullToRefreshBase<?> v, boolean down) throws InterruptedException {
		pull(v, down);
		// The refresh must have begun at once, or the wait that follows would pass without any
		// request being made.
		assertTrue(v.isRefreshing());
		waitFor(() -> !v.isRefreshing());
	}

	/** Pulls and runs the main looper in steps until the refresh ends; between steps the list has seen every change to its rows. */
	static int pullInSteps(PullToRefreshBase<?> v, boolean down) throws InterruptedException {
		AbsListView rows = (AbsListView) v.getRefreshableView();
		pull(v, down);
		// At most 400 steps of 25 ms, about 10 s, then the count is returned even if the refresh
		// still runs. Before each idle, the list's own count must equal its adapter's. If the rows
		// changed off the main thread or without notifying the list, the two differ and the test
		// fails at that step.
		for (int i = 0; i < 400 && v.isRefreshing(); i++) {
			Thread.sleep(25);
			assertEquals(rows.getCount(), rows.getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This count includes the header and footer rows.
		return rows.getCount();
	}

	@Test
	public void repliesChangeTheRowsWhereTheListsSeeIt() throws Exception {
		ActivityController<MainTabActivity> c = main(1, "阿伟");
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) c.get().findViewById(R.id.pull_refresh_list);
		// 3 + 2: the three women of 广东 plus the header and footer rows.
		waitFor(() -> ((ListView) list.getRefreshableView()).getCount() == 3 + 2);
		ChatServer.addUser("sex=1\tprovince=440000"); // a woman of 广东 joins
		// After the new woman, the pull-down must show 4 + 2 rows.
		assertEquals(4 + 2, pullInSteps(list, true));
		c.get().setCurTab(0);
		waitFor(() -> true);
		LuckFragment luck = (LuckFragment) c.get().getSupportFragmentManager().findFragmentByTag("邂逅");
		waitFor(() -> luck.itemArray.size() == 4);
		// The luck grid held 4 users after its first load, and a pull-up must append the next
		// page, giving 8.
		assertEquals(8, pullInSteps((PullToRefreshBase<?>) c.get().findViewById(R.id.pull_refresh_grid), false));
	}

	@Test
	public void unreadableReplyEndsTheRefreshAndKeepsTheRows() throws Exception {
		ActivityController<MainTabActivity> c = main(1, "阿伟");
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) c.get().findViewById(R.id.pull_refresh_list);
		ListView rows = (ListView) list.getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 3 + 2);
		ChatServer.user(1001).remove("city"); // 小雨's row comes without its city
		// The refresh has to end even though one row cannot be read, and the adapter must still
		// hold the 3 + 2 rows it had before.
		pullAndWait(list, true);
		assertEquals(3 + 2, rows.getAdapter().getCount());
	}

	@Test
	public void leavingBeforeTheRepliesIsNoCrash() throws Exception {
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] crash = new Throwable[1];
		// Any exception thrown on another thread lands in crash[0] instead of ending the run, and
		// the old handler comes back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		ChatServer.stop();
		try {
			try (ServerSocket silent = new ServerSocket(9980, 9, InetAddress.getByName("127.0.0.1"))) {
				ActivityController<MainTabActivity> c = main(0, "阿伟");
				c.get().setCurTab(1);
				waitFor(() -> true);
				// The screen is destroyed while its requests are still held. The socket closes at
				// the end of the try block, so their failures arrive only after the fragments are
				// gone.
				c.pause().stop().destroy();
			} // the requests held there fail now
			// The failed requests are let finish before crash[0] is read, so a crash in their
			// handling would be caught here.
			finishRequests();
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void luckGrid() throws Exception {
		ActivityController<MainTabActivity> c = main(0, "阿伟");
		PullToRefreshBase<?> grid = (PullToRefreshBase<?>) c.get().findViewById(R.id.pull_refresh_grid);
		LuckFragment luck = (LuckFragment) c.get().getSupportFragmentManager().findFragmentByTag("邂逅");
		waitFor(() -> luck.itemArray.size() == 4);
		// A pull-down reloads and keeps 4 users. A pull-up appends the next 4.
		pullAndWait(grid, true);
		assertEquals(4, luck.itemArray.size());
		pullAndWait(grid, false);
		assertEquals(8, luck.itemArray.size());
		// The logged-in user is a man, so every user in the grid must have sex 1.
		for (JSONObject user : luck.itemArray)
			assertEquals(1, user.getInt("sex"));

		CheckBox push = (CheckBox) c.get().findViewById(R.id.checkBox1);
		assertTrue(push.isChecked());
		// Unticking the push box must store isCommet false, and once the screen is destroyed the
		// next stopped service must be CometService.
		push.performClick();
		assertFalse(prefs("userinfo").getBoolean("isCommet", true));
		c.pause().stop().destroy();
		assertEquals(CometService.class.getName(),
				shadowOf(c.get().getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void searchList() throws Exception {
		ActivityController<MainTabActivity> c = main(1, null);
		// nickName was stored as null, so the tab opens a reminder about the 个人资料. Its positive
		// button must start SetDetailActivity.
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(reminder).getMessage().toString().contains("个人资料"));
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(SetDetailActivity.class.getName(), nextStarted(c.get()).getComponent().getClassName());

		PullToRefreshBase<?> list = (PullToRefreshBase<?>) c.get().findViewById(R.id.pull_refresh_list);
		ListView rows = (ListView) list.getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() > 2 + 2); // header and footer rows of the pull list
		// With only the province set, the summary line shows 不限 for age and height.
		assertEquals("广东  不限-不限岁  不限-不限cm", ((TextView) c.get().findViewById(R.id.textView1)).getText().toString());
		assertEquals(3 + 2, rows.getAdapter().getCount()); // the three women of 广东
		pullAndWait(list, true);
		assertEquals(3 + 2, rows.getAdapter().getCount());
		// Position 2 counts the header row at 0, so it is the second woman. The Intent carries
		// userid, the id list and arrayIdx, and the assert checks that arrayIdx points at that
		// userid in the list.
		rows.performItemClick(null, 2, 0); // the second woman: "change one" goes on from her place in the list
		Intent profile = nextStarted(c.get());
		assertEquals("" + profile.getIntExtra("userid", 0),
				profile.getStringArrayListExtra("itemUseridArray").get(profile.getIntExtra("arrayIdx", -1)));
	}

	@Test
	public void searchFilter() throws Exception {
		ActivityController<MainTabActivity> c = main(1, "阿伟");
		ListView rows = (ListView) c.get().findViewById(android.R.id.list);
		waitFor(() -> rows.getAdapter().getCount() == 3 + 2); // the first load is in
		c.get().findViewById(R.id.buttonSearch).performClick();
		Intent intent = shadowOf(c.get()).getNextStartedActivity();
		// The started Intent is handed to a fresh SearchActivity, so the filter opens as the tab
		// asked.
		SearchActivity filter = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		Spinner province = (Spinner) filter.findViewById(R.id.filter_sp_province);
		Spinner city = (Spinner) filter.findViewById(R.id.filter_sp_city);
		waitFor(() -> true);
		// The filter opens on the stored province 广东 with 广州 as its city.
		assertEquals("广东", province.getSelectedItem());
		assertEquals("广州", city.getSelectedItem());
		// Province 0 and minimum-age index 3 are chosen. The later summary shows 20 as the minimum
		// age.
		province.setSelection(0);
		((Spinner) filter.findViewById(R.id.filter_sp_age_min)).setSelection(3);
		waitFor(() -> true);
		assertEquals("北京", city.getSelectedItem()); // a province without cities offers its own name
		ArrayList<View> buttons = new ArrayList<View>();
		// Every view whose text contains 搜索 is gathered, and only the one whose text is exactly 搜索
		// is clicked.
		filter.getWindow().getDecorView().findViewsWithText(buttons, "搜索", View.FIND_VIEWS_WITH_TEXT);
		for (View b : buttons)
			if (((TextView) b).getText().equals("搜索"))
				b.performClick();
		assertTrue(filter.isFinishing());
		// The 北京 choice must be stored with city code 110000.
		assertEquals(110000, prefs("searchFilter").getInt("cityCode", 0));

		// Restarting the main screen makes the search tab use the new filter: one woman in 北京 plus
		// the header and footer rows.
		c.pause().stop().restart().start().resume();
		waitFor(() -> rows.getAdapter().getCount() == 1 + 2);
		assertEquals("北京  20-不限岁  不限-不限cm", ((TextView) c.get().findViewById(R.id.textView1)).getText().toString());
		assertEquals(1 + 2, rows.getAdapter().getCount()); // 陈思
	}

	@Test
	public void heightLimitIsKeptWithoutAnAgeLimit() throws Exception {
		prefs("searchFilter").edit().putString("provinceName", "广东").commit(); // as registration leaves it
		SearchActivity filter = Robolectric.setupActivity(SearchActivity.class);
		((Spinner) filter.findViewById(R.id.filter_sp_height_min)).setSelection(5);
		waitFor(() -> true);
		filter.search(null); // the minimum age left at 不限
		assertEquals(160, prefs("searchFilter").getInt("heightMin", 0));
	}

	@Test
	public void searchWithoutProvinceSendsNoRequest() throws Exception {
		ActivityController<MainTabActivity> c = main(1, "阿伟");
		ListView rows = (ListView) c.get().findViewById(android.R.id.list);
		waitFor(() -> rows.getAdapter().getCount() == 3 + 2);
		prefs("searchFilter").edit().clear().commit();
		SearchFragment.reSearch = true;
		// With the filter cleared and reSearch set, the restart must give the no-region toast
		// instead of a search.
		c.pause().stop().restart().start().resume();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("未检测到你所在的地区"));
		// The one-second sleep gives any request that was sent time to return, so the count of 2
		// below shows that none was.
		Thread.sleep(1000);
		waitFor(() -> true);
		assertEquals(2, rows.getAdapter().getCount()); // only the header and footer rows
	}
}
