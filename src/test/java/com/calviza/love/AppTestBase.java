package com.calviza.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import backend.ChatServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat server stand-in started in-process, back at its seed data, and the app's static state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void startBackend() throws Exception {
		ChatServer.start();
		ChatServer.reset();
		UtilTool.membership = UtilTool.level = UtilTool.idCardChecked = UtilTool.roomid = UtilTool.unreadNum = 0;
		UtilTool.avatar = null;
		UtilTool.chatItemArray.clear();
		UtilTool.isTop = false;
		SearchFragment.reSearch = false;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Stores a logged-in user of the seed data as the app keeps it. */
	static void login(int userid, int sex) {
		prefs("userinfo").edit().putInt("userid", userid).putInt("sex", sex).commit();
	}

	/** Runs the main looper until done holds (background threads answer meanwhile), at most 20 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that the given one starts, waited for. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Drags a pull-to-refresh view down (or up) past its loading header, as a finger does, and lets go. */
	static void pull(View v, boolean down) {
		long t = SystemClock.uptimeMillis();
		int d = down ? 1 : -1, y = v.getHeight() / 2;
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 50 },
				{ MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 2000 }, { MotionEvent.ACTION_UP, 2000 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, y + d * step[1], 0));
	}
}
