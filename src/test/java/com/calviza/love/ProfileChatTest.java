/*
 * Robolectric tests that drive the other-user profile, its album, the chat and the favourites list
 * against the in-process ChatServer and the app's SQLite database. The static helpers build each
 * screen with the same intent extras the app passes, and read back database rows, view texts, the
 * latest toast and the latest dialog; PushTest reuses db, query and dialogMessage. Each test logs
 * a user in first, then seeds server or database state before building an activity, because the
 * screens load that state during setup. UtilTool.membership and UtilTool.isTop are set directly to
 * choose the member or foreground branches.
 */
package com.calviza.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.ChatServer;

import com.prilarex.service.CometService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile and album, the chat with them, the favourites. */
public class ProfileChatTest extends AppTestBase {

	/** A profile as the luck grid opens it: the list's ids, the tapped one first. */
	static UserInfoActivity profile(int userid, String... ids) throws Exception {
		// from 0 and arrayIdx 0 put the tapped user at index 0 of itemUseridArray, so the first
		// change-one moves to ids[1] and a second one runs past the end.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
				.putStringArrayListExtra("itemUseridArray", new ArrayList<String>(Arrays.asList(ids)))
				.putExtra("userid", userid).putExtra("from", 0).putExtra("arrayIdx", 0);
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		// buttonChangeOne is enabled once loading has ended, whether it succeeded or not;
		// profileThatFailsToLoadLetsTheUserGoOn relies on that for a missing user.
		waitFor(() -> a.buttonChangeOne.isEnabled());
		return a;
	}

	/** The chat as UserInfoActivity.chat opens it. */
	static MessageActivity chat(int userid) {
		// The nickname extra is the same for every userid; the chat tests check only history and
		// sends, which go by userid.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("userid", userid)
				.putExtra("nickname", "小雨");
		return Robolectric.buildActivity(MessageActivity.class, i).setup().get();
	}

	static DatabaseHelper db() {
		// The name and version passed here are the app's own, so the rows written through this
		// helper are the ones the screens read.
		return new DatabaseHelper(RuntimeEnvironment.getApplication(), "mydb", 5);
	}

	/** The first column of the first row of a query on the app's database, as a string (null: no row). */
	static String query(String sql, String... args) {
		DatabaseHelper h = db();
		Cursor c = h.getReadableDatabase().rawQuery(sql, args);
		// An empty result gives null; count(*) always returns one row, so counts come back as
		// strings such as "0".
		String r = c.moveToFirst() ? c.getString(0) : null;
		h.close();
		return r;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static int width(ImageView v) {
		Drawable d = v.getDrawable();
		// A view with no drawable yet counts as width 0, so a wait on a width keeps waiting
		// instead of throwing while the picture loads.
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void addPicture(int userid, int width) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The picture is a blank width x 20 PNG; its width is the only mark, which width() later
		// reads back to tell which album entry is shown.
		ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		((List) ChatServer.user(userid).get("album")).add(Map.of("url", ChatServer.saveFile(png.toByteArray(), "png"),
				"minUrl", ChatServer.saveFile(png.toByteArray(), "png")));
	}

	@Test
	public void profileFieldsAlbumAndChangeOne() throws Exception {
		// User 1007 views user 1001 with the two-entry list 1001, 1002; the seeded fields of 1001
		// are checked, and the QQ field is hidden while 1007 is not a member.
		login(1007, 0);
		addPicture(1001, 30);
		addPicture(1001, 40);
		UserInfoActivity a = profile(1001, "1001", "1002");
		assertEquals("小雨", text(a, R.id.textView1));
		assertEquals("深圳", text(a, R.id.other_tv_city));
		assertEquals("大专", text(a, R.id.other_tv_education));
		assertEquals("未填", text(a, R.id.other_tv_blood));
		assertEquals("旅游 电影 ", text(a, R.id.other_tv_interest));
		assertEquals("开朗 ", text(a, R.id.other_tv_style));
		assertEquals("只对会员公开", text(a, R.id.other_tv_qq));

		// a thumbnail opens the album on that picture; another thumbnail shows its own
		a.galleryBar.getChildAt(1).performClick();
		AlbumOtherActivity album = Robolectric.buildActivity(AlbumOtherActivity.class, nextStarted(a)).setup().get();
		assertEquals(2, album.galleryBar.getChildCount());
		waitFor(() -> width(album.imageView1) == 40);
		album.galleryBar.getChildAt(0).performClick();
		waitFor(() -> width(album.imageView1) == 30);
		assertEquals(30, width(album.imageView1));

		// a member sees the published contacts; the next of the list, then the end
		UtilTool.membership = 1;
		a.buttonChangeOne.performClick();
		waitFor(() -> text(a, R.id.textView1).equals("晓静"));
		assertEquals("12345678", text(a, R.id.other_tv_qq));
		assertEquals("未公开", text(a, R.id.other_tv_mobile));
		a.buttonChat.performClick();
		assertEquals(1002, nextStarted(a).getIntExtra("userid", 0));
		// With two ids, this second change-one passes the end of the list: the screen shows the
		// load-more toast and finishes.
		a.buttonChangeOne.performClick();
		assertEquals("请上拉加载更多。", toast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void profileThatFailsToLoadLetsTheUserGoOn() throws Exception {
		login(1007, 0);
		// The missing user leaves the progress dialog dismissed and chat disabled, yet change-one
		// still loads the next id.
		UserInfoActivity a = profile(4242, "4242", "1002"); // no such user: the server answers 404
		assertFalse(a.pd.isShowing());
		assertFalse(a.buttonChat.isEnabled());
		a.buttonChangeOne.performClick();
		waitFor(() -> text(a, R.id.textView1).equals("晓静"));
	}

	@Test
	public void sayHelloChatAndFavourites() throws Exception {
		login(1007, 0);
		UserInfoActivity a = profile(1003, "1003");
		// A hello shows the success toast, queues a message from 1007 for 1003 on the server, and
		// stores it locally as a msg row of type 0.
		a.buttonSayHello.performClick();
		assertEquals("打招呼发送成功！", toast());
		waitFor(() -> !ChatServer.queue(1003).isEmpty());
		assertEquals(1007, ChatServer.queue(1003).peek().get("from"));
		assertEquals("[打招呼]可以认识一下吗？", query("select content from msg where userid=1003 and type=0"));

		a.buttonChat.performClick();
		Intent chat = nextStarted(a);
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1003, chat.getIntExtra("userid", 0));
		assertEquals("林琳", chat.getStringExtra("nickname"));
		// Opening the chat from the profile has set the sender's status to 2.
		assertEquals("2", query("select status from sender where userid=1003"));

		// favourites: the row, a tap opens the profile, delete after the confirmation
		a.addFriend(null);
		FriendActivity f = Robolectric.setupActivity(FriendActivity.class);
		ListView list = (ListView) f.findViewById(R.id.listView1);
		// populateItems lays the rows out, so getChildAt(0) returns a row view.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("林琳", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText());
		// The second line joins the city, the server-side age and the height.
		assertEquals("珠海" + ChatServer.user(1003).get("age") + "岁158cm",
				((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent open = nextStarted(f);
		assertEquals(1003, open.getIntExtra("userid", 0));
		// from 3 is the same value that the chat screen's space button sends to the profile.
		assertEquals(3, open.getIntExtra("from", 0));
		// imageView1 in the row is the delete control; the positive button confirms it, and the
		// main looper is idled so the list refresh runs before the counts are read.
		list.getChildAt(0).findViewById(R.id.imageView1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("0", query("select count(*) from friend"));
	}

	@Test
	public void chatHistorySendPhrasesFeeSpaceAndLive() throws Exception {
		login(1007, 0);
		UtilTool.membership = 1;
		// A sender row and one received message (type 1) are written before the chat is built, so
		// the history shows one row and opening the chat marks the sender status 2.
		db().writeSenderDB(new JSONObject("{userid:1001,nickname:'小雨'}"), 0);
		db().writeMsgDB(1001, 1, "你好", "2024-01-01 10:00:00");
		MessageActivity m = chat(1001);
		assertEquals(1, m.messageList.getChildCount());
		assertEquals("2", query("select status from sender where userid=1001"));

		m.message.setText("晚上好");
		m.send((View) null);
		waitFor(() -> "发送成功".equals(toast()));
		assertEquals("晚上好", ChatServer.queue(1001).poll().get("message"));
		// The first send emptied the input field, so this one is refused with the empty-message
		// toast.
		m.send((View) null);
		assertEquals("发送消息不能为空!", toast());
		m.openRobot(null);
		// Item 3 of the phrase dialog is sent as a message; the list now holds the history row,
		// the sent message and the phrase, and sendcount is 2 for the two sent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(3, m.messageList.getChildCount());
		waitFor(() -> !ChatServer.queue(1001).isEmpty());
		assertEquals("你好，交个朋友吗？", ChatServer.queue(1001).poll().get("message"));
		assertEquals("2", query("select sendcount from sender where userid=1001"));

		// Even for a member, fee opens the upgrade dialog, and space opens the profile with from
		// 3.
		m.fee(null);
		assertTrue(dialogMessage().startsWith("升级成为会员"));
		m.space(null);
		Intent space = nextStarted(m);
		assertEquals(UserInfoActivity.class.getName(), space.getComponent().getClassName());
		assertEquals(3, space.getIntExtra("from", 0));

		// a message pushed while the chat is open (the main tabs under it) shows at once and leaves the sender read
		UtilTool.isTop = true;
		// The service is destroyed right after the wait, so its polling thread does not outlive
		// the test.
		ServiceController<CometService> service = Robolectric.buildService(CometService.class).create();
		ChatServer.queueMessage(1007, 1001, "在吗");
		waitFor(() -> m.messageList.getChildCount() == 4);
		service.destroy();
		assertEquals("在吗", ((TextView) m.messageList.getChildAt(3).findViewById(R.id.textView1)).getText());
		assertEquals("2", query("select status from sender where userid=1001"));
	}

	@Test
	public void freeAccountLimits() throws Exception {
		// A free account: the hello checks run first, then the message checks, with counters read
		// from the userinfo preferences.
		login(1007, 0);
		// hello: 30 s between two, 10 a day
		UserInfoActivity a = profile(1001, "1001");
		a.buttonSayHello.performClick();
		a.buttonSayHello.performClick();
		assertEquals("您打招呼的频率过快，等待30秒以后继续！", toast());
		// Setting the stored daily count to 10 reaches the daily hello limit without sending ten
		// hellos.
		prefs("userinfo").edit().putInt("sayHelloCount", 10).commit();
		a.buttonSayHello.performClick();
		assertEquals("你当天免费打招呼的次数已经用完，升级会员无限制。", dialogMessage());

		// messages: 5 a day, six digits refused, input locked after two own messages (the hello is one)
		a.buttonChat.performClick();
		MessageActivity m = Robolectric.buildActivity(MessageActivity.class, nextStarted(a)).setup().get();
		// A stored count of 5 hits the daily message limit; it is reset to 0 so the next sends
		// reach the content check.
		prefs("userinfo").edit().putInt("sendMessageCount", 5).commit();
		m.send("你好");
		assertEquals("你当天免费发私信的次数已经用完，升级会员无限制。", dialogMessage());
		prefs("userinfo").edit().putInt("sendMessageCount", 0).commit();
		m.send("电话138 0013 8000");
		assertEquals("您的信息可能包含私密联系方式，请修改后再发（会员无限制）。", toast());
		// The refused phone number is not sent, so the input stays open.
		assertEquals(View.VISIBLE, m.sendLayout.getVisibility());
		// Only five digits, so this one goes through; with the earlier hello it is the second own
		// message, which locks the input and shows the fee layout.
		m.send("住12345号");
		assertEquals(2, m.messageList.getChildCount());
		assertEquals(View.GONE, m.sendLayout.getVisibility());
		assertEquals(View.VISIBLE, m.feeLayout.getVisibility());

		// three sent to someone lock a chat with no history at once
		db().writeSenderDB(new JSONObject("{userid:1003}"), 2);
		for (int i = 0; i < 3; i++)
			db().addSenderCount("1003");
		assertEquals(View.GONE, chat(1003).sendLayout.getVisibility());
	}
}
