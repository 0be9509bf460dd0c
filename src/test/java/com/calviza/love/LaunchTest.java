package com.calviza.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the app as the launcher starts it. */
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
}
