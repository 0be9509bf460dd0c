/*
 * Base for the app's Robolectric tests against ChatServer. Before each test the server is started
 * and reset, and static fields in UtilTool and SearchFragment go back to their start values. After
 * each test the app's own worker threads are joined and the looper drained. Static helpers store a
 * login, run the looper until a condition holds, fetch the next started activity and drive a pull
 * gesture.
 */
package com.calviza.love;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import backend.ChatServer;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.prilarex.service.CometPush;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
		// Static fields can carry over from one test to the next, so they are cleared here before
		// each test.
		UtilTool.membership = UtilTool.level = UtilTool.idCardChecked = UtilTool.roomid = UtilTool.unreadNum = 0;
		UtilTool.avatar = null;
		UtilTool.chatItemArray.clear();
		UtilTool.isTop = false;
		SearchFragment.reSearch = false;
	}

	/** Replies still on their way reach the main looper inside this test, not at the start of the next one. */
	@After
	public void finishRequests() throws InterruptedException {
		// Threads whose class name starts with com. are the app's own thread subclasses; CometPush
		// is not waited for, and each join waits at most 5 s.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("com.") && !(t instanceof CometPush))
				t.join(5000);
		// Runs whatever the joined threads posted to the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Stores a logged-in user of the seed data as the app keeps it. */
	static void login(int userid, int sex) {
		// commit writes synchronously, so the screen started next already reads the login.
		prefs("userinfo").edit().putInt("userid", userid).putInt("sex", sex)
				.putString("provinceName", "广东").putString("cityName", "深圳").commit(); // as the sign-up's IP lookup keeps them
	}

	/** Runs the main looper until done holds (background threads answer meanwhile); fails after 20 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// ok holds the last check, so after 400 rounds of about 100 ms the assert below fails.
		for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
			// idleFor advances the looper clock by 50 ms as well, so delayed messages fire
			// alongside the real sleep.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// One more idle runs messages posted by the reply that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", ok);
	}

	/** The next activity that the given one starts, waited for. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it consumed, because
		// getNextStartedActivity removes it from the queue.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Drags a pull-to-refresh view down (or up) by 400 px in small steps and lets go, as a finger does; when that
	 * only scrolled the list to its end, a second drag pulls the loading row out.
	 */
	static void pull(PullToRefreshBase<?> v, boolean down) {
		// Example: a view 800 px tall is dragged from 400 to 800 when pulling down.
		int y = v.getHeight() / 2, d = down ? 10 : -10;
		// At most two drags, and none after the view has started refreshing.
		for (int n = 0; n < 2 && !v.isRefreshing(); n++) {
			// Each drag gets its own down time, so its events form a separate gesture.
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
			for (int i = 1; i <= 40; i++)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, y + i * d, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 41, MotionEvent.ACTION_UP, 100, y + 40 * d, 0));
		}
	}
}
