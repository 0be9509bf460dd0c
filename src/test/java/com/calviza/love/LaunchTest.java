/*
 * Starts the app through SplashActivity against the test backend and checks where the splash
 * leads. With no user stored it goes to the sex choice, and a known user reaches the six-tab main
 * screen. A banned user gets a dialog that cannot be cancelled, and a failed start request gives a
 * toast while the splash stays open. Each test stores its user with the inherited login and edits
 * the backend's user table through ChatServer, and that table decides the case. The last test
 * drives the daily counters kept in the userinfo prefs.
 */
package com.calviza.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;

import backend.ChatServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app as the launcher starts it. */
public class LaunchTest extends AppTestBase {

	@Test
	public void withoutUserOpensSexChoice() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent next = nextStarted(splash);
		assertEquals(ChooseSexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withUserStartsAndOpensSixTabs() throws Exception {
		// 1008 is a user the backend knows, so the splash must pass on to MainTabActivity, and
		// membership must read 1 by the time its Intent is out.
		login(1008, 0);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent next = nextStarted(splash);
		assertNotNull(next);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, UtilTool.membership);

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(6, tabs.getTabWidget().getTabCount());
	}

	@Test
	public void bannedUserGetsDialogOnly() throws Exception {
		login(1008, 0);
		// Status 1 on the backend user makes the splash show the 封号 dialog, which cannot be
		// cancelled, and start nothing.
		ChatServer.user(1008).put("status", 1);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("封号"));
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void failedStartKeepsSplashWithToast() throws Exception {
		login(9999, 0); // a user the server does not know: start.shtml answers 404
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("f:"));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void dailyCountersResetOnNewServerDay() throws Exception {
		login(1008, 0);
		SharedPreferences p = prefs("userinfo");
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Two passes. A stored curdate of 20000101 is an old day, so the splash must write today
		// and zero both counters, 3 and 2 become 0. A stored curdate of today must leave 3 and 2
		// as they are. Today comes from the local clock here.
		for (String stored : new String[] { "20000101", today }) {
			p.edit().putString("curdate", stored).putInt("sendMessageCount", 3).putInt("sayHelloCount", 2).commit();
			nextStarted(Robolectric.setupActivity(SplashActivity.class));
			assertEquals(today, p.getString("curdate", null));
			assertEquals(stored.equals(today) ? 3 : 0, p.getInt("sendMessageCount", -1));
			assertEquals(stored.equals(today) ? 2 : 0, p.getInt("sayHelloCount", -1));
		}
	}
}
