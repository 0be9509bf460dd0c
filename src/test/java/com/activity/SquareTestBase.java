/*
 * Shared base for the square tests: SquareServer is started and reset before each test and stopped
 * after it. Static helpers run Robolectric's main looper while background threads reply and find a
 * pager tab's fragment. Others simulate a pull with raw touch events, open Comment from a row, and
 * check text contrast.
 */
package com.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.uploadimage.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.SquareServer;

/** The square against SquareServer in this process: start it, wait for its replies, open its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class SquareTestBase {

	@Before
	public void startServer() throws Exception {
		SquareServer.start();
		// Reset after start, so each test begins from the server's empty data.
		SquareServer.reset();
	}

	@After
	public void stopServer() {
		SquareServer.stop();
	}

	/** runs the main looper until cond holds (background replies come in meanwhile), at most 10 s */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 500 rounds of 20 ms give the limit; a condition already true ends the loop before any
		// sleep.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check fails the test when the condition still does not hold after the last
		// round.
		assertTrue(cond.getAsBoolean());
	}

	/** the tab at position of a Guangchang the host has started */
	static TextFragment tab(Guangchang g, int position) {
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so the
		// fragment is found without touching the adapter.
		return (TextFragment) g.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.viewpager + ":" + position);
	}

	/** a finger pulling the tab's list down at its top (up: up at its end), then the refresh's one second delay */
	static void pull(TextFragment f, boolean up) {
		// Selecting the last or first row puts the list at its end or top, where a pull can start.
		f.listview.setSelection(up ? f.list.size() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The small first move lets the intercept check start the pull; the large second move
		// carries it past the release point.
		int y0 = up ? 300 : 20, y1 = up ? 0 : 350;
		f.ptv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y0, 0));
		f.ptv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y0 + (up ? -10 : 10), 0));
		f.ptv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, y1, 0));
		f.ptv.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Guangchang, first tab, tap on row: the Comment that tap opens */
	static Comment openComment(int row) throws Exception {
		Guangchang g = Robolectric.buildActivity(Guangchang.class).setup().get();
		final TextFragment f = tab(g, 0);
		// Waiting for more than row entries guarantees that the row exists.
		waitFor(() -> f.list.size() > row);
		ListView lv = f.listview;
		// getView builds a fresh row view, so the row need not be on screen.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		Intent intent = shadowOf(g).getNextStartedActivity();
		final Comment c = Robolectric.buildActivity(Comment.class, intent).setup().get();
		// Returns only after the comment list has rows on screen and more than one comment loaded.
		waitFor(() -> c.list.getChildCount() > 0 && c.comments.size() > 1);
		return c;
	}

	/** the nearest colour behind t's text differs enough from it to read it */
	static void assertReadable(TextView t) {
		// Walks from the text view up through its parents until one has a plain colour background.
		for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getBackground() instanceof ColorDrawable) {
				int background = ((ColorDrawable) v.getBackground()).getColor();
				// Luminance runs from 0 to 1, so white text at 1.0 passes only on a background
				// below 0.5.
				assertTrue(Math.abs(Color.luminance(background) - Color.luminance(t.getCurrentTextColor())) > 0.5);
				return;
			}
		}
		fail("no colour behind " + t.getText());
	}
}
