/*
 * Robolectric tests of the face-match screens: picking and checking photos, the timed scan
 * screens, the result screens with their four-digit score, sharing, and the pages that fetch a
 * user from the local ChatServer. Screens pass data through static Util fields, so setUp clears
 * them and each test sets the fields a screen reads before launching it. Background threads and
 * the server need real time, so waitFor alternates main-looper idling with short sleeps. Timed
 * scans are driven by idling the looper alone.
 */
package com.weldetec.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ChatServer;
import com.calviza.guangchang.new_share_main;
import com.calviza.love.SplashActivity_fuqi;
import com.calviza.love.UtilTool;
import com.weldetec.util.Util;
import com.weldetec.util.body_fuqixiang;
import com.weldetec.util.threadimage_fq;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** The face-match screens and the rules of their score. */
@RunWith(RobolectricTestRunner.class)
public class FaceMatchTest {
	/**
	 * A fresh folder per test holds the generated photos, so nothing carries over from one test to
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Paths of a 480×640 and a 400×300 black PNG, made anew for each test.
	 */
	String me, he;

	/**
	 * Util fields are static and all tests share one sandbox, so every test starts with no picture
	 * paths, no stored face measures and a detector that finds no face.
	 */
	@Before
	public void setUp() throws Exception {
		me = photo("me.png", 480, 640);
		he = photo("he.png", 400, 300);
		Util.fqxmypic = "";
		Util.fqxhepic = "";
		Util.myfuqixiang = Util.heFuqixiang = null;
		DeviceShadows.Detector.eyes = 0;
	}

	@After
	public void tearDown() {
		// Stopping frees ports 9980 and 80 so that the next test calling start can bind them
		// again; gone is reset so that later tests get a canvas again.
		ChatServer.stop();
		DeviceShadows.CanvasSurface.gone = false;
	}

	String photo(String name, int w, int h) throws Exception {
		File f = tmp.newFile(name);
		// A new BufferedImage is all zero, so the file is a black picture of the asked size.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds, each running 50 ms of posted main-thread work and then sleeping 10 ms
		// so background threads get real time. The final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static String started(Activity a) {
		// peek leaves the intent in place, so a later getNextStartedActivity still sees it; null
		// means nothing was started.
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void assertDigits(Activity a, int... digits) {
		int[] rn = { R.drawable.rn0, R.drawable.rn1, R.drawable.rn2, R.drawable.rn3, R.drawable.rn4,
				R.drawable.rn5, R.drawable.rn6, R.drawable.rn7, R.drawable.rn8, R.drawable.rn9 };
		int[] views = { R.id.new_fuqi_jieguo_num0, R.id.new_fuqi_jieguo_num1, R.id.new_fuqi_jieguo_num2,
				R.id.new_fuqi_jieguo_num3 };
		// The four image views show two integer digits and then two decimals, and each must have
		// been made from the rn resource of its expected digit: 87.50 gives 8, 7, 5, 0.
		for (int i = 0; i < 4; i++)
			assertEquals(rn[digits[i]], shadowOf(((android.widget.ImageView) a.findViewById(views[i])).getDrawable())
					.getCreatedFromResId());
	}

	/**
	 * Result reads the two photo paths and the two eye distances from Util when it is created.
	 */
	Result result(float myJuli, float heJuli) {
		Util.fqxmypic = me;
		Util.fqxhepic = he;
		Util.fuqi_my_juli = myJuli;
		Util.fuqi_he_juli = heJuli;
		return Robolectric.setupActivity(Result.class);
	}

	Result_mingxing star(String score) {
		Util.fqxmypic = me;
		// Comma-separated result: the score is in the second field, the third and fourth are shown
		// as percentages, the seventh is left empty where a picture URL goes, and the name is
		// last.
		Util.fuqijieguoString = "ok," + score + ",90,80,70,60,,明星";
		return Robolectric.setupActivity(Result_mingxing.class);
	}

	@Test
	public void showphotoScoresOnlyWithBothPhotos() {
		Util.fqxmypic = me;
		showphoto a = Robolectric.setupActivity(showphoto.class);
		a.jisuan.performClick();
		assertEquals("还需要添加一张照片～", ShadowToast.getTextOfLatestToast());
		assertNull(started(a));
		// The empty second slot opens TakePhotoActivity with xuanze 1, and this screen closes.
		a.phototwo.performClick();
		Intent take = shadowOf(a).getNextStartedActivity();
		assertEquals(TakePhotoActivity.class.getName(), take.getComponent().getClassName());
		assertEquals(1, take.getIntExtra("xuanze", 0));
		assertTrue(a.isFinishing());

		Util.fqxhepic = he;
		Util.fuqi_my_juli = 40;
		Util.fuqi_he_juli = 50;
		a = Robolectric.setupActivity(showphoto.class);
		// The second slot now shows he.png at its own 400-pixel width, and clicking it starts
		// nothing.
		assertEquals(400, ((BitmapDrawable) a.phototwo.getDrawable()).getBitmap().getWidth());
		a.phototwo.performClick();
		assertNull(started(a));
		a.jisuan.performClick();
		assertEquals(SaoMiao.class.getName(), started(a));
		// The score is the smaller eye distance over the larger: 40 / 50 gives 80.
		assertEquals(80, a.xiangsidu, 0.001);
	}

	@Test
	public void takePhotoKeepsOnlyAPhotoWithAFace() throws Exception {
		// xuanze 0 is for my photo: a found face sets fqxmypic and leaves fqxhepic empty.
		final TakePhotoActivity a = Robolectric
				.buildActivity(TakePhotoActivity.class, new Intent().putExtra("xuanze", 0)).setup().get();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Intent picked = new Intent().setData(Uri.fromFile(new File(me)));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
		// Face finding runs off the main thread, hence waitFor. With eyes 0 the detector finds no
		// face, the no-face toast shows and no path is kept.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有找到人脸，请换一张正脸照片", ShadowToast.getTextOfLatestToast());
		assertEquals("", Util.fqxmypic);

		// After a refusal the picker is started again, so the second result answers the new
		// request.
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		DeviceShadows.Detector.eyes = 100;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
		waitFor(a::isFinishing);
		assertEquals(showphoto.class.getName(), started(a));
		// The eye distance is scaled to the width pw: an eye distance of 100 on a picture exactly
		// pw wide gives fuqi_my_juli 100.
		assertEquals(a.pw * 100f / BitmapFactory.decodeFile(Util.fqxmypic).getWidth(), Util.fuqi_my_juli, 0.01);
		assertEquals("", Util.fqxhepic);
	}

	@Test
	public void saoMiaoScansThenOpensResult() {
		Util.fqxmypic = me;
		Util.fqxhepic = he;
		SaoMiao a = Robolectric.setupActivity(SaoMiao.class);
		// Four seconds into the scan, back is ignored and nothing has started. By six seconds
		// Result has opened and the scan has closed, so the scan lasts more than four and at most
		// six seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertNull(started(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Result.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void scansSkipFramesWithoutASurface() throws Exception {
		// With no canvas every frame is skipped, yet all three scan screens must still reach their
		// end and close within waitFor's limit.
		DeviceShadows.CanvasSurface.gone = true;
		Util.fqxmypic = me;
		Util.fqxhepic = he;
		Activity[] scans = { Robolectric.setupActivity(SaoMiao.class), Robolectric.setupActivity(saomiao_mingxing.class),
				Robolectric.buildActivity(saomiao_xiehou.class, new Intent().putExtra("userid", "1")).setup().get() };
		waitFor(() -> Arrays.stream(scans).allMatch(Activity::isFinishing));
	}

	@Test
	public void scansStopWhenTheirScreenIsDestroyed() {
		Util.fqxmypic = me;
		// The screens are destroyed right after setup and then given ten seconds of looper time; a
		// scan that kept running would start its result screen.
		ActivityController<?> m = Robolectric.buildActivity(saomiao_mingxing.class).setup().destroy();
		ActivityController<?> x = Robolectric
				.buildActivity(saomiao_xiehou.class, new Intent().putExtra("userid", "1")).setup().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(started(m.get()));
		assertNull(started(x.get()));
	}

	@Test
	public void takePhotoToldOfAPictureItCannotRead() throws Exception {
		// ShadowBitmapFactory then returns null for the empty bad.jpg instead of a made-up bitmap,
		// and the loader thread must answer with the same no-face toast.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		TakePhotoActivity a = Robolectric.setupActivity(TakePhotoActivity.class);
		new threadimage_fq(a, tmp.newFile("bad.jpg").getPath(), a.pw).start();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有找到人脸，请换一张正脸照片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "de")
	public void xiehouScoresWhereTheDecimalPointIsAComma() {
		Util.fqxmypic = me;
		Util.fqxhepic = he;
		assertTrue(Robolectric.setupActivity(Result_xiehou.class).xiangsidu >= 90);
	}

	@Test
	public void xiehouRetestWithoutAServerCanBeTriedAgain() throws Exception {
		Util.fqxmypic = me;
		Util.fqxhepic = he;
		// No server is started here, so the retest request fails. The button must be enabled
		// again, the failure toast shown and no screen started.
		Result_xiehou r = Robolectric.setupActivity(Result_xiehou.class);
		View receshi = r.findViewById(R.id.receshi);
		receshi.performClick();
		waitFor(receshi::isEnabled);
		assertEquals("f:网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertNull(started(r));
	}

	@Test
	public void resultShowsTheScoreAndSharesTheScreen() {
		// 35 / 40 = 0.875, shown as 87.50.
		Result a = result(35, 40);
		assertDigits(a, 8, 7, 5, 0);
		assertTrue(Arrays.asList(a.pinglunStrings).contains(text(a, R.id.new_fuqi_jieguo_pl_txt)));
		assertTrue(text(a, R.id.new_fuqi_jieguo_zhishu_txt).startsWith("和谐指数："));
		a.btn_fenxiang.performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(new_share_main.class.getName(), share.getComponent().getClassName());
		// The picture handed to the share screen must be a non-empty file.
		assertTrue(new File(share.getStringExtra("picpath")).length() > 0);
		assertEquals("看看我和谁有夫妻相", share.getStringExtra("title"));
	}

	@Test
	public void shareMainSendsThePictureThroughTheChooser() {
		// The sent text joins title and titleurl with a space, and the picture goes as a file URI
		// in EXTRA_STREAM, wrapped in a chooser.
		Intent in = new Intent().putExtra("picpath", me).putExtra("title", "看看")
				.putExtra("titleurl", "http://a.example/app").putExtra("houzhui", "");
		new_share_main a = Robolectric.buildActivity(new_share_main.class, in).setup().get();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(me)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("看看 http://a.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());
	}

	@Test
	public void mingxingScansThenShowsTheStar() throws Exception {
		// The star's picture is served by the local ChatServer, so the result screen can load it
		// over HTTP.
		ChatServer.start();
		String face = ChatServer.saveFile(Files.readAllBytes(new File(he).toPath()), "png");
		Util.fqxmypic = me;
		saomiao_mingxing s = Robolectric.setupActivity(saomiao_mingxing.class);
		// Six seconds of looper time are enough for the star scan to open Result_mingxing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(Result_mingxing.class.getName(), started(s));

		Util.fuqijieguoString = "ok,92.5,90,80,70,60," + face + ",明星甲";
		final Result_mingxing a = Robolectric.setupActivity(Result_mingxing.class);
		assertDigits(a, 9, 2, 5, 0);
		assertEquals("明星甲", text(a, R.id.new_fuqi_jieguom_hename));
		assertTrue(text(a, R.id.new_fuqi_jieguo_zhishu_txt).startsWith("和谐指数：90.00% 幸福指数：80.00%"));
		// The star's picture arrives from the server on another thread, hence waitFor.
		waitFor(() -> a.img_heimg.getDrawable() != null);
	}

	@Test
	public void xiehouWaitsForTheUserThenLooksOrRetests() throws Exception {
		ChatServer.start();
		// The profile is given as tab-separated fields; city 650100 must map to a name through the
		// area_code array.
		final int id = ChatServer.addUser("sex=1\tnickname=阿依\tage=23\theight=166\tweight=98\tprovince=650000"
				+ "\tcity=650100\teducation=4\tfeeling=你好");
		Util.fqxmypic = me;
		Util.fqxhepic = he;
		final saomiao_xiehou s = Robolectric
				.buildActivity(saomiao_xiehou.class, new Intent().putExtra("userid", "" + id)).setup().get();
		// The scan waits for the user's profile from the server, which takes real time.
		waitFor(() -> started(s) != null);
		assertEquals(Result_xiehou.class.getName(), started(s));
		assertEquals(166, Util.height);
		assertEquals(id, Util.userid);

		final Result_xiehou r = Robolectric.setupActivity(Result_xiehou.class);
		int[] codes = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.area_code);
		String city = r.cityNameArray[UtilTool.getPosition(codes, 650100)];
		// The city name comes first, then height and weight, with the spacing the screen uses.
		assertEquals(city + "   166cm  98斤", r.height_text.getText().toString());
		assertTrue(r.xiangsidu >= 90 && r.xiangsidu <= 99);
		View receshi = r.findViewById(R.id.receshi);
		((ViewGroup) receshi.getParent()).getChildAt(0).performClick();
		Intent look = shadowOf(r).getNextStartedActivity();
		assertEquals(SplashActivity_fuqi.class.getName(), look.getComponent().getClassName());
		assertEquals(id, look.getIntExtra("userid", 0));
		// receshi disables itself at once. The screen then closes and starts the scan again for
		// the same user, this time with the userid as a string extra.
		receshi.performClick();
		assertFalse(receshi.isEnabled());
		waitFor(r::isFinishing);
		Intent again = shadowOf(r).getNextStartedActivity();
		assertEquals(saomiao_xiehou.class.getName(), again.getComponent().getClassName());
		assertEquals("" + id, again.getStringExtra("userid"));
	}

	@Test
	public void userDataShowsTheUserAndMakesFriends() throws Exception {
		ChatServer.start();
		String pic = ChatServer.saveFile(Files.readAllBytes(new File(he).toPath()), "png");
		Util.iconUrl = pic;
		// There are two album entries, the second with an empty minUrl; only the first gets a
		// thumbnail in galleryBar.
		Util.album = new JSONArray().put(new JSONObject().put("url", pic).put("minUrl", pic))
				.put(new JSONObject().put("url", pic).put("minUrl", ""));
		Util.feeling = "你好";
		Util.age = 23;
		Util.education = 4;
		Util.city = 650100;
		Util.userid = 1234;
		final UserData a = Robolectric.buildActivity(UserData.class, new Intent().putExtra("result", "")).setup().get();
		assertEquals("你好", text(a, R.id.xiehou_xuanyan));
		assertEquals("23", text(a, R.id.agetext));
		// education 4 is shown as the fourth entry (index 3) of the edu array.
		assertEquals(a.getResources().getStringArray(R.array.edu)[3], text(a, R.id.xueli));
		assertEquals(a.cityNameArray[UtilTool.getPosition(a.cityCodeArray, 650100)], text(a, R.id.adress));
		assertEquals(1, a.galleryBar.getChildCount());
		assertEquals(View.GONE, a.no_photo.getVisibility());
		waitFor(() -> a.userphoto.getDrawable() != null);
		// The 400-pixel he.png arrives as the large photo 800 pixels wide.
		assertEquals(800, ((BitmapDrawable) a.userphoto.getDrawable()).getBitmap().getWidth());
		ViewGroup fields = (ViewGroup) a.galleryBar.getParent().getParent();
		// The last field of the page, two levels above galleryBar, opens SplashActivity_fuqi with
		// the userid.
		fields.getChildAt(fields.getChildCount() - 1).performClick();
		Intent friend = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashActivity_fuqi.class.getName(), friend.getComponent().getClassName());
		assertEquals(1234, friend.getIntExtra("userid", 0));
	}

	@Test
	public void digitsArePaddedToTwoPlacesEachSide() {
		// 3 / 32 is 9.375 percent, shown as 09.37: a leading zero pads it to two places and the
		// third decimal is dropped, not rounded. Equal distances give 100, as does a star score of
		// 100, and both show as 99.99.
		assertDigits(result(3, 32), 0, 9, 3, 7);
		assertDigits(result(40, 40), 9, 9, 9, 9);
		assertDigits(star("85.5"), 8, 5, 5, 0);
		assertDigits(star("100"), 9, 9, 9, 9);
	}

	@Test
	public void commentBandsSplitAt80And91() {
		// 91.0 falls in the high comment band, 90.99 in the middle one and 79.99 in the low one.
		Result_mingxing a = star("91.0");
		assertTrue(Arrays.asList(a.pingStringsgao).contains(text(a, R.id.new_fuqi_jieguo_pl_txt)));
		a = star("90.99");
		assertTrue(Arrays.asList(a.pinglunStrings).contains(text(a, R.id.new_fuqi_jieguo_pl_txt)));
		a = star("79.99");
		assertTrue(Arrays.asList(a.pingStringsdi).contains(text(a, R.id.new_fuqi_jieguo_pl_txt)));
	}

	static body_fuqixiang face(double l1, double rest, double l6) {
		// Every measure except l1 and l6 gets the value rest.
		body_fuqixiang b = new body_fuqixiang();
		b.l1 = l1;
		b.l2 = b.l3 = b.l4 = b.l5 = b.l7 = b.eye_nei_corner = b.nose_chang = b.nose_kuan = b.lian_gao = b.zui_kuan = b.xiaba_gao = rest;
		b.l6 = l6;
		return b;
	}

	@Test
	public void scoreIsTheSmallerOverTheLarger() {
		// Either order gives 40 over 50, which is 80.
		assertEquals(80, result(50, 40).xiangsidu, 0.001);
		assertEquals(80, result(40, 50).xiangsidu, 0.001);
		// his face at twice the size of mine: his measures are halved first, then each ratio is smaller over larger
		for (double hisL6 : new double[] { 100, 400 }) {
			// After halving, only l6 differs: 100 against 50, or 100 against 200. Both give 0.5,
			// so xiangsidu is 65 + 35 × 0.5 = 82.5 and hexie is 50 either way.
			Util.myfuqixiang = face(200, 100, 100);
			Util.heFuqixiang = face(400, 200, hisL6);
			Result a = result(0, 0);
			assertEquals(35 * 0.5 + 65, a.xiangsidu, 0.001);
			assertEquals(50, a.hexie, 0.001);
		}
	}

	@Test
	public void faceScoreStaysTheSameOnEachShowing() {
		// Each showing is checked again, so a showing that changed the shared Util faces would
		// give a different score the next time. showphoto gets a fresh heFuqixiang and must agree.
		Util.myfuqixiang = face(200, 100, 100);
		Util.heFuqixiang = face(400, 200, 100);
		assertEquals(82.5, result(0, 0).xiangsidu, 0.001);
		assertEquals(82.5, result(0, 0).xiangsidu, 0.001);
		Util.heFuqixiang = face(400, 200, 100);
		showphoto s = Robolectric.setupActivity(showphoto.class);
		s.jisuan.performClick();
		assertEquals(82.5, s.xiangsidu, 0.001);
		assertEquals(82.5, result(0, 0).xiangsidu, 0.001);
	}
}
