/*
 * Robolectric tests that start the square's screens and check what a user sees. They cover
 * Guangchang's three tabs and its help overlay, shown only on first start, and a tab loading,
 * reloading, paging and opening Comment. They also cover Comment posting, liking and downloading
 * the source app, and a tapped image opening MyWeb. Every test runs against SquareServer, using
 * the waits and gestures from SquareTestBase.
 */
package com.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bean.Square;
import com.example.uploadimage.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.SquareServer;

/** The square as its screens are started. */
public class SquareScreensTest extends SquareTestBase {

	@Test
	public void guangchangShowsThreeTabsAndHelpOnFirstStartOnly() {
		Guangchang g = Robolectric.buildActivity(Guangchang.class).setup().get();
		ViewPager pager = (ViewPager) g.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("最热", pager.getAdapter().getPageTitle(1));
		// The indicator's first child holds one view per tab.
		assertEquals(3, ((ViewGroup) ((ViewGroup) g.findViewById(R.id.tabpagerindicator)).getChildAt(0)).getChildCount());
		View help = g.findViewById(R.id.new_gc_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
		// A second start in the same test finds the help hidden, so the first dismissal is
		// remembered beyond one activity instance.
		g = Robolectric.buildActivity(Guangchang.class).setup().get();
		assertEquals(View.GONE, g.findViewById(R.id.new_gc_help).getVisibility());
	}

	@Test
	public void textFragmentLoadsReloadsAppendsAndOpensComment() throws Exception {
		for (int i = 1; i <= 20; i++) {
			// Each square's zan equals its index, and the tests read the last argument as its id.
			SquareServer.addSquare("86031102000" + (1000 + i), "图" + i, "连连看", i, 0, i);
		}
		Guangchang g = Robolectric.buildActivity(Guangchang.class).setup().get();
		final TextFragment f = tab(g, 0);
		waitFor(() -> f.list.size() == 15);
		// Rows are newest first, so the first row is id 20.
		assertEquals(20, f.list.get(0).getId());
		assertReadable((TextView) f.listview.getChildAt(0).findViewById(R.id.shareValue));
		pull(f, true);
		waitFor(() -> f.list.size() == 20);
		// After the appended page the last row is the oldest square, id 1.
		assertEquals(1, f.list.get(19).getId());
		pull(f, false);
		waitFor(() -> f.list.size() == 15);
		// After the reload, row 1 is the second newest square, id 19.
		f.listview.performItemClick(f.listview.getChildAt(1), 1, 1);
		Intent intent = shadowOf(g).getNextStartedActivity();
		assertEquals(Comment.class.getName(), intent.getComponent().getClassName());
		assertEquals(19, ((Square) intent.getSerializableExtra("value")).getId());
		assertEquals("趣图广场", intent.getStringExtra("productName"));
	}

	@Test
	public void commentLoadsPostsLikesAndDownloadsTheSourceApp() throws Exception {
		SquareServer.seed();
		final Comment c = openComment(3);
		assertEquals(3, c.list.getAdapter().getCount());
		assertReadable((TextView) c.list.getChildAt(0).findViewById(R.id.shareValue));
		((EditText) c.findViewById(R.id.comment_value)).setText("真好看");
		// Focus is placed on the input, as typing would leave it, before submit is pressed.
		shadowOf(c).setCurrentFocus(c.findViewById(R.id.comment_value));
		c.findViewById(R.id.submit).performClick();
		waitFor(() -> c.list.getAdapter().getCount() == 4);
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		// Square 1 has two seeded comments, so the new one is at index 2.
		assertEquals("真好看", SquareServer.comments(1).get(2));

		View row = c.list.getChildAt(0);
		row.findViewById(R.id.new_gc_rl_like).performClick();
		assertEquals("成功顶了!", ShadowToast.getTextOfLatestToast());
		// The like raises square 1's zan from 12 to 13 on the server.
		waitFor(() -> SquareServer.square(1).zan == 13);

		row.findViewById(R.id.productSrc).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog starts the download, which ends by launching the installer.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		Intent install = shadowOf(c).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The whole served file of 200 KiB must be on disk where the install intent points.
		assertEquals(200 * 1024, new File(install.getData().getPath()).length());
		Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The download's notification ends at full progress.
		assertEquals("100%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void imageOpensMyWebShowingIt() throws Exception {
		SquareServer.seed();
		Comment c = openComment(3);
		c.list.getChildAt(0).findViewById(R.id.value_image).performClick();
		Intent intent = shadowOf(c).getNextStartedActivity();
		MyWeb web = Robolectric.buildActivity(MyWeb.class, intent).setup().get();
		// The image URL is built from the server's base address and the square's image name.
		assertEquals(SquareServer.BASE + "/image/1.png", shadowOf(web.web).getLastLoadedUrl());
	}
}
