package com.calviza.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The main tabs opened for a logged-in user, and what the screens there start. */
public abstract class TabTestBase extends AppTestBase {

	/** MainTabActivity of the user, on the given tab (0..5: 邂逅 寻缘 会员 红娘 私信 更多). */
	static MainTabActivity tab(int userid, int sex, int tab) {
		login(userid, sex);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.setCurTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Clicks the view and returns what the activity started then. */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** The screen the view of the tab opens, started with the intent the app gives it. */
	static <T extends Activity> T open(Class<T> screen, int userid, int sex, int tab, int id) {
		Intent next = click(tab(userid, sex, tab), id);
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a button (DialogInterface.BUTTON_*) of the dialog shown last. */
	static void answer(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A w x h picture that the gallery gives (the host's MediaStore reads its size from the hint). */
	static Uri picked(Context c, int w, int h) throws Exception {
		Uri uri = Uri.fromFile(photo(new File(c.getCacheDir(), "picked" + w + "x" + h + ".png"), w, h));
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, w, h);
		return uri;
	}

	/** A w x h PNG in a temp file, as a camera or the gallery gives it. */
	static File photo(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
