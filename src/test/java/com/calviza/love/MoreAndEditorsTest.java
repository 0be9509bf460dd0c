/*
 * Checks the 更多 tab of free man ME and the screens it opens. These are the avatar dialog with
 * camera, gallery and QQ, the album, the profile, signature, lifestyle and sound editors, the
 * account screen and the feedback. Each editor test fills the fields, calls save and waits for
 * finish, which comes after the backend's reply, then reads ChatServer.user and the prefs.
 * Pictures are written with photo or picked at a chosen size, and the stored files are measured
 * with size, so the scaling rules show as numbers. Free-user rules such as digit limits are tested
 * before and after UtilTool.membership is set to 1.
 */
package com.calviza.love;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import backend.ChatServer;
import cn.sharesdk.framework.Platform;
import com.prilarex.service.CometService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 更多 tab, my album, the editors, the feedback, and the rules of the editors. */
public class MoreAndEditorsTest extends TabTestBase {

	static final int ME = 1009; // 王磊, a free man of the seed

	/**
	 * Opens the given screen as ME from an entry on tab 5, the 更多 tab.
	 */
	static <T extends Activity> T editor(Class<T> screen, int entry) {
		return open(screen, ME, 0, 5, entry);
	}

	@Test
	public void moreTabOpensEditors() throws Exception {
		UtilTool.avatar = ChatServer.BASE + "/files/f1.jpg"; // an avatar: no dialog
		MainTabActivity main = tab(ME, 0, 5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// entries and screens are paired by index: a click on entry i must start screen i.
		int[] entries = { R.id.myinfo_rl_mydetail, R.id.myinfo_rl_myfeeling, R.id.myinto_rl_mylifestyle,
				R.id.myinfo_rl_msgsetting, R.id.myinfo_rl_feedback, R.id.myinfo_rl_mypic, R.id.myinfo_rl_friend };
		Class<?>[] screens = { SetDetailActivity.class, SetFeelingActivity.class, SetShenghuoActivity.class,
				SetSoundActivity.class, FeedbackActivity.class, AlbumActivity.class, FriendActivity.class };
		for (int i = 0; i < entries.length; i++)
			assertEquals(screens[i].getName(), click(main, entries[i]).getComponent().getClassName());
	}

	@Test
	public void cameraAvatarIsCroppedUploadedAndReviewed() throws Exception {
		camera();
		MainTabActivity main = tab(ME, 0, 5);
		answer(BUTTON_POSITIVE); // 拍照: the dialog opens by itself while there is no avatar
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 600×800 picture is written to the file the capture Intent named. The capture result
		// then comes back without data.
		photo(new File(shot.getPath()), 600, 800);
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		// The capture result must start a crop of that same file, 150 pixels wide.
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shot, crop.getData());
		assertEquals(150, crop.getIntExtra("outputX", 0));
		// The crop returns a 150×150 bitmap in data. It must be kept as avatar.jpg, 150 wide, and
		// the status line must show while the new avatar awaits review.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		assertEquals(150, size(new File(main.getFilesDir(), "avatar.jpg"))[0]);
		View status = main.findViewById(R.id.myinfo_tv_avatar_status_promot);
		assertEquals(View.VISIBLE, status.getVisibility());
		waitFor(() -> ChatServer.user(ME).get("newavatar") != null);

		// the review comes through the push service
		ChatServer.reviewAvatar(ME, true);
		// The poll interval is set before the service is created. It is cleared in finally
		// together with destroying the service, so later tests get the default.
		System.setProperty("backend.pollMillis", "200");
		ServiceController<CometService> push = Robolectric.buildService(CometService.class).create();
		try {
			waitFor(() -> status.getVisibility() == View.INVISIBLE);
		} finally {
			push.destroy();
			System.clearProperty("backend.pollMillis");
		}
		// After the approved review, the local avatar must equal the backend's, and a dialog must
		// say so.
		assertEquals(ChatServer.user(ME).get("avatar"), UtilTool.avatar);
		assertEquals("头像审核通过,您已经是会员了。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void cameraPhotoIsNotLeftOpen() throws Exception {
		camera();
		MainTabActivity main = tab(ME, 0, 5);
		answer(BUTTON_POSITIVE); // 拍照
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		File shot = photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 800);
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		// /proc/self/fd lists the descriptors this process holds open. None may resolve to the
		// photo after the capture result was handled, so the stream must have been closed. The
		// check needs a Linux /proc.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(shot.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void albumAvatarGoesToCrop() throws Exception {
		MainTabActivity main = tab(ME, 0, 5);
		answer(BUTTON_NEUTRAL); // 从相册选择
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The chosen file need not exist: the pick result must only lead to a crop of that Uri.
		Uri chosen = Uri.fromFile(new File(main.getCacheDir(), "chosen.png"));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(chosen, crop.getData());
	}

	@Test
	public void qqSignInGivesAvatarAndNickname() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		// A black 100×100 PNG is saved on the backend, and its link stands as the QQ picture.
		String face = ChatServer.saveFile(png.toByteArray(), "png");
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("nickname", "QQ小王");
		info.put("figureurl_2", "http://qzapp.qlogo.example/40");
		info.put("figureurl_qq_2", face); // the QQ picture wins
		// The account is held only while the tab opens and the QQ choice is answered, and is
		// released in finally.
		Platform.holdAccount("qq-open-id", info);
		MainTabActivity main;
		try {
			main = tab(ME, 0, 5);
			answer(BUTTON_NEGATIVE); // QQ关联
		} finally {
			Platform.holdAccount(null, null);
		}
		// Name and picture both come from info: the backend, the prefs and the 100-wide avatar.jpg
		// must all reflect them.
		waitFor(() -> face.equals(ChatServer.user(ME).get("avatar")));
		assertEquals("QQ小王", ChatServer.user(ME).get("nickname"));
		assertEquals("QQ小王", prefs(main).getString("nickName", null));
		assertEquals(100, size(new File(main.getFilesDir(), "avatar.jpg"))[0]);
	}

	static final String NOT_SAVED = "更新到服务器失败请稍后再试！";

	@Test
	public void qqAvatarThatIsNotSavedEndsTheProgress() throws Exception {
		Platform.holdAccount("qq-open-id", new HashMap<String, Object>());
		try {
			MainTabActivity main = tab(9999, 0, 5); // a user the server does not know: the save is answered 404
			answer(BUTTON_NEGATIVE); // QQ关联
			waitFor(() -> ShadowToast.showedToast(NOT_SAVED));
			// The progress dialog must be gone once the save failure is shown.
			assertFalse(main.pd.isShowing());
			ShadowToast.reset();
			ChatServer.stop(); // then no server at all
			// Tapping the avatar row opens the same dialog again for a second try.
			click(main, R.id.myinfo_ll_avatar);
			answer(BUTTON_NEGATIVE);
			waitFor(() -> ShadowToast.showedToast(NOT_SAVED));
			assertFalse(main.pd.isShowing());
		} finally {
			Platform.holdAccount(null, null);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void albumListsAndUploadsScaledPhotos() throws Exception {
		camera();
		((List<Object>) ChatServer.user(ME).get("album")).add(Map.of("url", "", "minUrl", "")); // no thumbnail: not listed
		AlbumActivity album = editor(AlbumActivity.class, R.id.myinfo_rl_mypic);
		LinearLayout bar = album.findViewById(R.id.galleryBar);
		File dir = album.getExternalFilesDir("");
		album.upload(null);
		answer(BUTTON_POSITIVE); // 拍照
		Intent capture = shadowOf(album).getNextStartedActivityForResult().intent;
		// A 1280×960 shot must give album.jpg 640 wide and album_min.jpg 150 high. The 400×800
		// pick below must give 640 high and 100 wide. Both pairs fit a longer side of 640 for the
		// photo and 200 for the thumbnail when the shape is kept.
		photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1280, 960);
		shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
		// One thumbnail only: the blank entry added above is not listed.
		waitFor(() -> bar.getChildCount() == 1);
		assertEquals(640, size(new File(dir, "album.jpg"))[0]);
		assertEquals(150, size(new File(dir, "album_min.jpg"))[1]);
		album.upload(null);
		answer(BUTTON_POSITIVE); // a shot that left no picture: nothing is uploaded
		capture = shadowOf(album).getNextStartedActivityForResult().intent;
		new File(dir, "album_cache.png").delete(); // the empty file the host made for it
		shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);
		// A shot that left no file shows the processing toast and adds nothing.
		assertTrue(ShadowToast.showedToast("处理照片失败，请重试。"));

		album.upload(null);
		answer(BUTTON_NEGATIVE); // 从相册选择
		Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked(album, 400, 800)));
		waitFor(() -> bar.getChildCount() == 2);
		assertEquals(640, size(new File(dir, "album.jpg"))[1]);
		assertEquals(100, size(new File(dir, "album_min.jpg"))[0]);
		// 3 is the blank entry plus the two uploads. The failed shot added none.
		assertEquals(3, ((List<?>) ChatServer.user(ME).get("album")).size());
		bar.getChildAt(1).performClick(); // the second listed picture: the one from the gallery
		// The gallery picture's album.jpg is 320×640, and the large view must show it 320 wide.
		waitFor(() -> ProfileChatTest.width(album.imageView1) == 320);
	}

	@Test
	public void soundSwitchesAreKept() throws Exception {
		SetSoundActivity sound = editor(SetSoundActivity.class, R.id.myinfo_rl_msgsetting);
		// The click turns sound off while vibrator stays on. A new screen must then show the box
		// unchecked.
		click(sound, R.id.msgsetting_cb_sound);
		assertEquals(false, prefs(sound).getBoolean("sound", true));
		assertEquals(true, prefs(sound).getBoolean("vibrator", false));
		CheckBox again = Robolectric.setupActivity(SetSoundActivity.class).findViewById(R.id.msgsetting_cb_sound);
		assertEquals(false, again.isChecked());
	}

	@Test
	public void basicProfileIsSaved() throws Exception {
		SetDetailActivity d = editor(SetDetailActivity.class, R.id.myinfo_rl_mydetail);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the city is chosen after its list
		Spinner city = d.findViewById(R.id.mydetail_sp_city);
		assertEquals("深圳", city.getSelectedItem());
		city.setSelection(0); // 广州, the first city of 广东
		((Spinner) d.findViewById(R.id.mydetail_sp_edu)).setSelection(3);
		((EditText) d.findViewById(R.id.mydetail_et_name)).setText("阿磊");
		d.chooseBirthday(null);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 1, 5);
		answer(BUTTON_POSITIVE);
		d.save(null);
		waitFor(d::isFinishing); // finish() follows the reply, so every value is stored by now
		Map<String, Object> u = ChatServer.user(ME);
		assertEquals("阿磊", u.get("nickname"));
		assertEquals("1990-02-05", u.get("birthday"));
		// Choosing 广州 keeps province 440000 and sends city 440100.
		assertEquals(440000, u.get("province"));
		assertEquals(440100, u.get("city"));
		assertEquals(4, u.get("education"));
		assertEquals("广州", prefs(d).getString("cityName", null));
		assertTrue(d.isFinishing());
	}

	@Test
	public void basicProfileOpensWithNoSavedPlace() throws Exception {
		login(ME, 0);
		prefs("userinfo").edit().remove("provinceName").remove("cityName").commit(); // the IP lookup found none
		SetDetailActivity d = Robolectric.setupActivity(SetDetailActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// With no saved place, the city list falls back to 北京.
		assertEquals("北京", ((Spinner) d.findViewById(R.id.mydetail_sp_city)).getSelectedItem());
	}

	@Test
	public void nicknameRules() throws Exception {
		SetDetailActivity d = editor(SetDetailActivity.class, R.id.myinfo_rl_mydetail);
		EditText name = d.findViewById(R.id.mydetail_et_name);
		// refused pairs each input with its toast, hence the step of 2. A blank name counts as
		// empty, and the six digits in q1q2q3q4q5q6 count as a possible contact for a free user.
		String[] refused = { " ", "昵称不能为空", "q1q2q3q4q5q6", "您的昵称可能包含私密联系方式，请修改后再发，会员无限制。" };
		for (int i = 0; i < refused.length; i += 2) {
			name.setText(refused[i]);
			d.save(null);
			assertEquals(refused[i + 1], ShadowToast.getTextOfLatestToast());
		}
		// Neither refused name may reach the prefs.
		assertNull(prefs(d).getString("nickName", null));
		name.setText("阿磊12345"); // five digits pass
		d.save(null);
		assertEquals("阿磊12345", prefs(d).getString("nickName", null));
		UtilTool.membership = 1; // members have no digit limit
		name.setText("qq123456789");
		d.save(null);
		assertEquals("qq123456789", prefs(d).getString("nickName", null));
	}

	@Test
	public void signatureIsSaved() throws Exception {
		SetFeelingActivity f = editor(SetFeelingActivity.class, R.id.myinfo_rl_myfeeling);
		((EditText) f.findViewById(R.id.myfeeling_ed_feeling)).setText("周末一起爬山吧");
		f.save(null);
		waitFor(() -> "周末一起爬山吧".equals(ChatServer.user(ME).get("feeling")));
		assertEquals("周末一起爬山吧", prefs(f).getString("feeling", null));
	}

	@Test
	public void signatureLengthAndDigitRules() throws Exception {
		SetFeelingActivity f = editor(SetFeelingActivity.class, R.id.myinfo_rl_myfeeling);
		EditText text = f.findViewById(R.id.myfeeling_ed_feeling);
		// 70 copies of 好. One more makes 71, which is refused for length.
		String seventy = new String(new char[70]).replace('\0', '好');
		String[] refused = { seventy + "好", "字数超过70个字了，请降低到70个字再保存。",
				"加我qq12345678", "您的签名可能保护私密联系方式，请修改后再发，会员无限制。" };
		for (int i = 0; i < refused.length; i += 2) {
			text.setText(refused[i]);
			f.save(null);
			assertEquals(refused[i + 1], ShadowToast.getTextOfLatestToast());
			// The prefs must stay empty after each refusal.
			assertNull(prefs(f).getString("feeling", null));
		}
		// Exactly 70 characters pass.
		text.setText(seventy);
		f.save(null);
		assertEquals(seventy, prefs(f).getString("feeling", null));
		// A member may save the digits a free user could not.
		UtilTool.membership = 1;
		text.setText("加我qq12345678");
		f.save(null);
		assertEquals("加我qq12345678", prefs(f).getString("feeling", null));
	}

	@Test
	public void failedOrLeftSaveEndsTheProgress() throws Exception {
		login(9999, 0); // a user the server does not know: a save is answered 404
		ActivityController<SetFeelingActivity> c = Robolectric.buildActivity(SetFeelingActivity.class).setup();
		// The first pass meets a 404 and the second no server at all after stop(). Both must end
		// with the toast and the progress dialog closed.
		for (int i = 0; i < 2; i++) {
			c.get().save(null);
			waitFor(() -> ShadowToast.showedToast(NOT_SAVED));
			assertFalse(c.get().pd.isShowing());
			ShadowToast.reset();
			ChatServer.stop(); // then no server at all
		}
		c.get().save(null);
		// A save still pending when the screen is destroyed must cause no failure once
		// finishRequests lets its reply be handled.
		c.destroy(); // left before the reply
		finishRequests();
	}

	@Test
	public void lifestyleIsSavedAndShownAgain() throws Exception {
		SetShenghuoActivity s = editor(SetShenghuoActivity.class, R.id.myinto_rl_mylifestyle);
		((Spinner) s.findViewById(R.id.mydetail_st_wantchild)).setSelection(1);
		((Spinner) s.findViewById(R.id.mydetail_sp_part)).setSelection(2);
		((CheckBox) s.findViewById(R.id.mydetail_cb_smoke)).setChecked(true);
		s.styleDialog(null);
		AlertDialog style = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(style).clickOnItem(3); // in the order checked: 稳重, then 温柔
		shadowOf(style).clickOnItem(0);
		answer(BUTTON_POSITIVE);
		s.interestDialog(null);
		// Interest item 4 is checked and confirmed. The later check of item 1 is cancelled, so
		// only 4 remains.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		answer(BUTTON_POSITIVE);
		s.interestDialog(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // checked, then cancelled
		answer(BUTTON_NEGATIVE);
		// The style text lists the names in the order they were checked, each followed by a space.
		assertEquals("稳重 温柔 ", text(s, R.id.mydetail_tv_mold));
		s.save(null);
		waitFor(s::isFinishing); // finish() follows the reply, so every value is stored by now
		Map<String, Object> u = ChatServer.user(ME);
		// Styles go out as indexes joined by a comma in the order checked. Spinner indexes 1 and 2
		// arrive as 2 and 3, one above each, and the ticked smoke box as 1.
		assertEquals("3,0", u.get("style"));
		assertEquals("4", u.get("interest"));
		assertEquals(2, u.get("child"));
		assertEquals(3, u.get("charmparts"));
		assertEquals(1, u.get("smoke"));
		// A new screen must rebuild the texts and the box from what was saved.
		SetShenghuoActivity again = Robolectric.setupActivity(SetShenghuoActivity.class);
		assertEquals("稳重 温柔 ", text(again, R.id.mydetail_tv_mold));
		assertEquals("运动 ", text(again, R.id.mydetail_tv_hobby));
		assertTrue(((CheckBox) again.findViewById(R.id.mydetail_cb_smoke)).isChecked());
	}

	@Test
	public void accountScreenShowsItsLayout() throws Exception {
		SetAccountActivity a = Robolectric.setupActivity(SetAccountActivity.class);
		ArrayList<View> title = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(title, "帐号设置", View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view carries the 帐号设置 title, and back(null) must finish the screen.
		assertEquals(1, title.size());
		a.back(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackIsSentButNotEmpty() throws Exception {
		FeedbackActivity fb = editor(FeedbackActivity.class, R.id.myinfo_rl_feedback);
		// An empty text must be refused with a toast before any request.
		click(fb, R.id.feedback_btn_send);
		assertEquals("反馈内容不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) fb.findViewById(R.id.feedback_et_content)).setText("希望能按城市搜索");
		click(fb, R.id.feedback_btn_send);
		waitFor(() -> ChatServer.feedbackLog().size() == 1);
		waitFor(fb::isFinishing); // finish() only follows the reply
		assertEquals("希望能按城市搜索", ChatServer.feedbackLog().get(0).get("content"));
		// The feedback must reach the backend's log with its text and ME as the user.
		assertEquals(ME, ChatServer.feedbackLog().get(0).get("userid"));
		assertTrue(fb.isFinishing());
	}
}
