/*
 * Tests for two alternative splash screens and the sign-up one of them leads to. matched builds
 * the intent a face-match result opens the splash with, carrying fixed profile extras of seed user
 * 1001, and assertForwarded checks that every one of those extras reaches the next screen
 * unchanged. With no logged-in user each splash goes to its sex-choice screen; with one,
 * Splashxiehou opens the main tabs and SplashActivity_fuqi opens the matched user's profile,
 * unless the account is banned.
 */
package com.calviza.love;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import backend.ChatServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash variants of the face-match app and their sign-up. */
public class SplashVariantsTest extends TabTestBase {

	/** What the face match's 交友 gives SplashActivity_fuqi: the matched user (小雨 of the seed). */
	static Intent matched(Class<?> screen) {
		// The class name is set with the app's package so the same intent can open either the
		// splash or the sign-up screen.
		return new Intent().setClassName("com.calviza.love", screen.getName()).putExtra("userid", 1001)
				.putExtra("nickName", "小雨").putExtra("city", 440300).putExtra("height", 162)
				.putExtra("weight", 96).putExtra("age", 28).putExtra("iconUrl", ChatServer.BASE + "/files/f9.jpg");
	}

	static void assertForwarded(Intent next, Class<?> screen) {
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(1001, next.getIntExtra("userid", 0));
		assertEquals("小雨", next.getStringExtra("nickName"));
		assertEquals(440300, next.getIntExtra("city", 0));
		assertEquals(162, next.getIntExtra("height", 0));
		assertEquals(96, next.getIntExtra("weight", 0));
		assertEquals(28, next.getIntExtra("age", 0));
		assertEquals(ChatServer.BASE + "/files/f9.jpg", next.getStringExtra("iconUrl"));
	}

	@Test
	public void xiehouSplashStartsAndOpensTabs() throws Exception {
		// Nothing is logged in yet, so the first start goes to sex choice.
		Intent first = nextStarted(Robolectric.setupActivity(Splashxiehou.class));
		assertEquals(ChooseSexActivity.class.getName(), first.getComponent().getClassName());
		login(1008, 0);
		ChatServer.user(1008).put("status", 1); // this variant has no ban check
		// fromNotify is handed on to the main tabs, and this login path leaves membership at 1.
		Intent next = nextStarted(Robolectric.buildActivity(Splashxiehou.class,
				new Intent().putExtra("fromNotify", true)).setup().get());
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromNotify", false));
		assertEquals(1, UtilTool.membership);
	}

	@Test
	public void fuqiSplashForwardsTheMatch() throws Exception {
		// The match is forwarded twice: to sex choice before login, then to the profile after it.
		assertForwarded(nextStarted(Robolectric.buildActivity(SplashActivity_fuqi.class,
				matched(SplashActivity_fuqi.class)).setup().get()), ChooseSexActivity_fuqi.class);
		login(1008, 0);
		assertForwarded(nextStarted(Robolectric.buildActivity(SplashActivity_fuqi.class,
				matched(SplashActivity_fuqi.class)).setup().get()), UserInfoActivity.class);
		assertEquals(3, UtilTool.level);
	}

	@Test
	public void fuqiSplashStopsBannedUsers() throws Exception {
		login(1008, 0);
		// Status 1 on the server marks the account banned; the splash shows the ban dialog and
		// starts nothing.
		ChatServer.user(1008).put("status", 1);
		SplashActivity_fuqi splash = Robolectric.buildActivity(SplashActivity_fuqi.class,
				matched(SplashActivity_fuqi.class)).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您得帐号已经因违规被封号，请联系客服。QQ:123456789",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void fuqiSignUpRegistersAndShowsTheMatch() throws Exception {
		ChooseSexActivity_fuqi choose = Robolectric.buildActivity(ChooseSexActivity_fuqi.class,
				matched(ChooseSexActivity_fuqi.class)).setup().get();
		((Button) choose.findViewById(R.id.button2)).performClick();
		answer(BUTTON_NEGATIVE); // 确定
		assertForwarded(nextStarted(choose), UserInfoActivity.class);
		// The new account has sex 1 and the province and city codes, and its province name is
		// stored in the preferences.
		int me = prefs(choose).getInt("userid", 0);
		assertEquals(1, ChatServer.user(me).get("sex"));
		assertEquals(440000, ChatServer.user(me).get("province"));
		assertEquals(440300, ChatServer.user(me).get("city"));
		assertEquals("广东", prefs(choose).getString("provinceName", null));
	}
}
