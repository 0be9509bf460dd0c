/*
 * Checks the member features reached from tab 2, and the matchmaker on tab 3, for both members and
 * free users. Tests set UtilTool.membership, level and idCardChecked directly. They open a tab or
 * screen through the inherited tab and open helpers, click, then read the started screen, the
 * latest toast or the backend's user table. A free user's tap on a member entry must start
 * FeeActivity with the members-only toast. The matchmaker also keeps a 30 s gap between taps,
 * stored as qianxianTime in the prefs.
 */
package com.calviza.love;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import backend.ChatServer;
import com.billing.BillingService;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The member page, the matchmaker, the ID card, the contacts, the privacy settings and the upgrade, and their rules. */
public class MemberTest extends TabTestBase {

	/**
	 * The toast every members-only entry must show to a free user.
	 */
	static final String MEMBERS_ONLY = "会员功能，先升级到会员才能使用。";

	static String screen(Intent i) {
		// The class name without the package prefix as the component stores it, such as
		// ".FeeActivity", so the asserts stay short.
		return i.getComponent().getShortClassName();
	}

	@Test
	public void memberPageOpensMemberScreens() throws Exception {
		// Membership and level are set before the tab is built, so the page draws a member. Level
		// 3 must give the vip_2 drawable and hide the upgrade button.
		UtilTool.membership = 1;
		UtilTool.level = 3;
		MainTabActivity main = tab(1008, 0, 2);
		assertEquals("1008", text(main, R.id.tv_memberid));
		ImageView vip = main.findViewById(R.id.iv_vip_level);
		assertEquals(R.drawable.vip_2, shadowOf(vip.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_right).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Each member entry must open its own screen, and no prompt may have come up first.
		assertEquals(".IDcardActivity", screen(click(main, R.id.rl_certification)));
		assertEquals(".PublishActivity", screen(click(main, R.id.rl_publishcontact)));
		assertEquals(".PrivateActivity", screen(click(main, R.id.rl_private)));
		// The hidden upgrade button still handles a click: it starts nothing and only shows the
		// already-member toast.
		assertNull(click(main, R.id.btn_right));
		assertEquals("你已经是会员了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeManIsSentToUpgradeAndToHisProfile() throws Exception {
		// 1009 is a free man, so no VIP badge shows.
		MainTabActivity main = tab(1009, 0, 2);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_vip_level).getVisibility());
		for (int id : new int[] { R.id.rl_certification, R.id.rl_publishcontact, R.id.rl_private }) {
			// The toast is reset each pass so the assert sees this click's toast, not one left
			// over from the previous entry.
			ShadowToast.reset();
			assertEquals(".FeeActivity", screen(click(main, id)));
			assertEquals(MEMBERS_ONLY, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(".FeeActivity", screen(click(main, R.id.btn_right)));
		answer(BUTTON_POSITIVE); // 填写: to 更多, where the avatar and the profile are
		// Tab 5 is 更多, and its fragment must be showing after the answer.
		assertEquals(5, main.getCurTab());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("更多").isVisible());
	}

	@Test
	public void promptOnlyForFreeMen() throws Exception {
		tab(1001, 1, 2); // a free woman
		// A woman gets no prompt even when she is free.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeGoesToBillingThatAnswersUnpaid() throws Exception {
		FeeActivity fee = open(FeeActivity.class, 1009, 0, 2, R.id.btn_right);
		// Billing answers unpaid by default, so membership stays 0, the toast says so and the
		// screen stays open.
		click(fee, R.id.fee_btn_buy);
		assertEquals(0, UtilTool.membership);
		assertEquals("支付未完成，您还不是会员。", ShadowToast.getTextOfLatestToast());
		assertFalse(fee.isFinishing());
		// Paid is switched on only around the second click and off again in finally, so no later
		// test meets a paid billing.
		BillingService.setPaid(true);
		try {
			click(fee, R.id.fee_btn_buy);
		} finally {
			BillingService.setPaid(false);
		}
		assertEquals(1, UtilTool.membership);
		assertTrue(fee.isFinishing());
	}

	@Test
	public void matchmakerPairsMembers() throws Exception {
		UtilTool.membership = 1;
		MainTabActivity main = tab(1008, 0, 3);
		click(main, R.id.imageView1);
		assertEquals("小红娘已经为您牵线，请等待对方回复。", ShadowToast.getTextOfLatestToast());
		// The matchmaker request reaches the backend after the toast. The log must hold one entry
		// with the member's id.
		waitFor(() -> ChatServer.qianxianLog().size() == 1);
		assertEquals(1008, ChatServer.qianxianLog().get(0).get("userid"));
	}

	@Test
	public void matchmakerThirtySecondRule() throws Exception {
		MainTabActivity main = tab(1009, 0, 3);
		// a free account is sent to the upgrade, and its tap starts the 30 s too
		assertEquals(".FeeActivity", screen(click(main, R.id.imageView1)));
		assertEquals("请升级会员使用牵线功能。", ShadowToast.getTextOfLatestToast());
		UtilTool.membership = 1;
		// The member's first tap follows the free tap at once, so it is refused and starts no
		// screen.
		assertNull(click(main, R.id.imageView1));
		assertEquals("您使唤小红娘的频率过快，等待30秒以后继续！", ShadowToast.getTextOfLatestToast());
		// a refused tap counts as the last tap: 20 s after it is still too soon
		prefs(main).edit().putLong("qianxianTime", System.currentTimeMillis() - 20000).commit();
		click(main, R.id.imageView1);
		assertEquals("您使唤小红娘的频率过快，等待30秒以后继续！", ShadowToast.getTextOfLatestToast());
		// 31 s back is past the 30 s limit, so this tap goes through and is the only one logged.
		prefs(main).edit().putLong("qianxianTime", System.currentTimeMillis() - 31000).commit();
		click(main, R.id.imageView1);
		waitFor(() -> ChatServer.qianxianLog().size() == 1);
		assertEquals(1, ChatServer.qianxianLog().size());
	}

	@Test
	public void idCardPhotoIsScaledAndUploaded() throws Exception {
		UtilTool.membership = 1;
		IDcardActivity card = open(IDcardActivity.class, 1008, 0, 2, R.id.rl_certification);
		assertEquals("未认证", text(card, R.id.tv_idcard_status));
		click(card, R.id.rl_idcard_tab);
		answer(BUTTON_POSITIVE); // 选择
		Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A 1440×960 picture comes back as picked. The stored idcard.jpg must be 720×480, half of
		// each side.
		shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked(card, 1440, 960)));
		waitFor(() -> "审核中...".equals(text(card, R.id.tv_idcard_status)));
		// The backend must hold an idcard link under ChatServer.BASE once the status reads 审核中...
		assertTrue(String.valueOf(ChatServer.user(1008).get("idcard")).startsWith(ChatServer.BASE));
		int[] size = size(new File(card.getExternalFilesDir(""), "idcard.jpg"));
		assertEquals(720, size[0]);
		assertEquals(480, size[1]);

		// With idCardChecked 1, a freshly opened screen must read 完成认证.
		UtilTool.idCardChecked = 1;
		assertEquals("完成认证", text(Robolectric.setupActivity(IDcardActivity.class), R.id.tv_idcard_status));
	}

	@Test
	public void idCardUploadFailureIsShown() throws Exception {
		UtilTool.membership = 1;
		IDcardActivity card = open(IDcardActivity.class, 1008, 0, 2, R.id.rl_certification);
		click(card, R.id.rl_idcard_tab);
		answer(BUTTON_POSITIVE);
		// The backend stops after the source is chosen but before the picture comes back, so the
		// upload has nowhere to go.
		ChatServer.stop(); // the network is gone
		Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
		shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked(card, 1440, 960)));
		waitFor(() -> "上传失败，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("未认证", text(card, R.id.tv_idcard_status));
		// Neither the open screen nor a new one may show anything but 未认证 after the failed upload.
		assertEquals("未认证", text(Robolectric.setupActivity(IDcardActivity.class), R.id.tv_idcard_status));
	}

	@Test
	public void contactsArePublished() throws Exception {
		UtilTool.membership = 1;
		PublishActivity pub = open(PublishActivity.class, 1008, 0, 2, R.id.rl_publishcontact);
		((EditText) pub.findViewById(R.id.pubcontact_ed_mobile)).setText("13900000001");
		((EditText) pub.findViewById(R.id.pubcontact_ed_qq)).setText("778899");
		((CheckBox) pub.findViewById(R.id.pubcontact_cb_qq)).setChecked(true);
		// Only the QQ box is ticked. The backend must get qqpublish 1 and mobilepublish 0 with
		// both numbers stored, and the prefs must hold qqpublish true.
		pub.save(null);
		waitFor(pub::isFinishing); // finish() follows the reply, so every value is stored by now
		Map<String, Object> u = ChatServer.user(1008);
		assertEquals("778899", u.get("qq"));
		assertEquals("13900000001", u.get("mobile"));
		assertEquals(1, u.get("qqpublish"));
		assertEquals(0, u.get("mobilepublish"));
		assertTrue(prefs(pub).getBoolean("qqpublish", false));
		assertTrue(pub.isFinishing());
	}

	@Test
	public void privacyIsSavedOnClick() throws Exception {
		UtilTool.membership = 1;
		PrivateActivity priv = open(PrivateActivity.class, 1008, 0, 2, R.id.rl_private);
		// A click on the member option alone must send privateset 1 to the backend and keep
		// privateSet 1 in the prefs.
		click(priv, R.id.rb_publish_member);
		waitFor(() -> ChatServer.user(1008).get("privateset").equals(1));
		assertEquals(1, ChatServer.user(1008).get("privateset"));
		assertEquals(1, prefs(priv).getInt("privateSet", 0));
	}
}
