/*
 * Robolectric tests of the rules behind the square's screens: zan-ordered paging, a tab rebuilt
 * from page zero, rotation, a failed load, the empty list, comment validation, and one like or
 * unlike per square. Each test drives Guangchang, TextFragment or Comment against SquareServer,
 * using SquareTestBase to wait for background replies and to simulate pulls. The tests expect 15
 * rows per page, so counts of 15, 20 and 30 mark a first page and appended pages.
 */
package com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.uploadimage.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.SquareServer;

/** The rules the square's screens rest on. */
public class SquareRulesTest extends SquareTestBase {

	@Test
	public void zanTabPagesByZanAndAReloadStartsAgainAtPageZero() throws Exception {
		for (int i = 1; i <= 20; i++) {
			// Since 7 and 20 share no factor, i * 7 % 20 for i = 1..20 is a shuffle of 0 to 19, so
			// the descending order checked below cannot come from insertion order.
			SquareServer.addSquare("86031102000" + (1000 + i), "图" + i, "连连看", i * 7 % 20, 0, i);
		}
		final TextFragment f = tab(Robolectric.buildActivity(Guangchang.class).setup().get(), 1);
		waitFor(() -> f.list.size() == 15);
		for (int i = 1; i < 15; i++) {
			assertTrue(f.list.get(i - 1).getZan() >= f.list.get(i).getZan());
		}
		pull(f, true);
		waitFor(() -> f.list.size() == 20);
		// A pull down reloads: the list drops back to one page of 15 instead of growing to 35.
		pull(f, false);
		waitFor(() -> f.list.size() == 15);
		pull(f, true);
		waitFor(() -> f.list.size() == 20);
		// Zan 0 is the lowest value, so finding it on row 20 shows that the appended page keeps
		// the order.
		assertEquals(0, f.list.get(19).getZan());
		// A further pull up on a fully loaded list must stop the footer spinner without adding
		// rows, and the empty text stays hidden.
		pull(f, true);
		waitFor(() -> f.ptv.findViewById(R.id.refresh_footer_progress).getVisibility() == View.GONE);
		assertEquals(20, f.list.size());
		assertEquals(View.GONE, f.tv.getVisibility());
	}

	@Test
	public void aTabWhoseViewIsRebuiltPagesOnFromPageZero() throws Exception {
		// 38 rows fill pages of 15, 15 and 8.
		for (int i = 1; i <= 38; i++) {
			SquareServer.addSquare("86031102000" + (1000 + i), "图" + i, "连连看", 0, 0, i);
		}
		Guangchang g = Robolectric.buildActivity(Guangchang.class).setup().get();
		final TextFragment f = tab(g, 0);
		waitFor(() -> f.list.size() == 15);
		pull(f, true);
		waitFor(() -> f.list.size() == 30);
		ViewPager pager = (ViewPager) g.findViewById(R.id.viewpager);
		// Page 2 lies beyond the pager's default offscreen limit of one page from page 0, so the
		// fragment's view is destroyed.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(f.getView());
		pager.setCurrentItem(0, false);
		waitFor(() -> f.getView() != null && f.list.size() == 15);
		pull(f, true);
		waitFor(() -> f.list.size() == 30);
		// Ids run newest first: page one holds 38 down to 24, so a second page starting at 23
		// shows paging restarted at zero; continuing at page 2 would have started at 8.
		assertEquals(23, f.list.get(15).getId());
	}

	@Test
	public void aTabRestoredAfterRotationLoadsAndOpensItsRows() throws Exception {
		SquareServer.seed();
		// recreate tears the activity down and builds it again, as a rotation does.
		Guangchang g = Robolectric.buildActivity(Guangchang.class).setup().recreate().get();
		final TextFragment f = tab(g, 1);
		waitFor(() -> f.list.size() == 4 && f.listview.getChildCount() > 0);
		assertEquals(30, f.list.get(0).getZan());
		f.listview.performItemClick(f.listview.getChildAt(0), 0, 0);
		assertEquals("趣图广场", shadowOf(g).getNextStartedActivity().getStringExtra("productName"));
	}

	@Test
	public void aFailedLoadShowsTheErrorDialogUntilItHides() throws Exception {
		// The server is stopped before the activity starts, so its first load fails.
		SquareServer.stop();
		Robolectric.buildActivity(Guangchang.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		assertEquals("未知错误,正在提交错误报告请稍候......", shadowOf(pd).getMessage().toString());
		// idleFor advances the looper clock, so each 2600 ms step fires the activity's delayed
		// message without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertEquals("上传成功,对您造成的不便深感歉意", shadowOf(pd).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertFalse(pd.isShowing());
	}

	@Test
	public void anEmptySquareShowsTheEmptyText() throws Exception {
		// The server was reset with no squares, so the tab's load comes back empty.
		final TextFragment f = tab(Robolectric.buildActivity(Guangchang.class).setup().get(), 0);
		waitFor(() -> f.tv.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, f.ptv.getVisibility());
	}

	@Test
	public void anEmptyRepeatedOrFailedCommentIsNotAdded() throws Exception {
		SquareServer.seed();
		final Comment c = openComment(3);
		EditText value = (EditText) c.findViewById(R.id.comment_value);
		shadowOf(c).setCurrentFocus(value);
		c.submit.performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		value.setText("好");
		c.submit.performClick();
		// Square 1 has two seeded comments; the third is the square row plus them, and the new one
		// makes four.
		waitFor(() -> c.comments.size() == 4);
		value.setText("好");
		c.submit.performClick();
		assertEquals("评论内容不能重复", ShadowToast.getTextOfLatestToast());
		// The sleep gives any request the repeat might have sent time to reach the server before
		// the server's count is checked.
		Thread.sleep(300);
		assertEquals(3, SquareServer.comments(1).size());
		// With the server down the post fails, and the local list keeps its four entries.
		SquareServer.stop();
		value.setText("再来");
		c.submit.performClick();
		waitFor(() -> "留言失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, c.comments.size());
	}

	@Test
	public void aSquareIsLikedOrUnlikedOnceOnly() throws Exception {
		SquareServer.seed();
		Comment c = openComment(3);
		// Row 3 of the first tab is square 1 and row 1 is square 3, as the server checks below
		// show.
		click(c, R.id.new_gc_rl_like, "成功顶了!");
		click(c, R.id.new_gc_rl_like, "亲,已经顶过了,不能顶了");
		click(c, R.id.new_gc_rl_unlike, "已经顶过了,不能踩了哦!");
		c = openComment(1);
		click(c, R.id.new_gc_rl_unlike, "成功踩了!");
		click(c, R.id.new_gc_rl_unlike, "亲,已经踩过了不能在踩哦!");
		click(c, R.id.new_gc_rl_like, "亲,已经踩过了,不能顶了哦!");
		// Square 1 gains exactly one zan and square 3 exactly one cai; after the sleep, the
		// asserts confirm that the rejected clicks changed nothing.
		waitFor(() -> SquareServer.square(1).zan == 13 && SquareServer.square(3).cai == 4);
		Thread.sleep(300);
		assertEquals(1, SquareServer.square(1).cai);
		assertEquals(30, SquareServer.square(3).zan);
		assertEquals("4", ((TextView) c.list.getChildAt(0).findViewById(R.id.new_gc_num_unlike)).getText());
	}

	static void click(Comment c, int id, String toast) {
		// Idling first lets the row's views and any earlier toast settle; only the latest toast is
		// compared.
		shadowOf(Looper.getMainLooper()).idle();
		c.list.getChildAt(0).findViewById(id).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}
}
