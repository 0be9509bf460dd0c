package com.calviza.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
	}

	/** Stores a logged-in user of the seed data as the app keeps it. */
	static void login(int userid, int sex) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putInt("userid", userid).putInt("sex", sex).commit();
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
}
