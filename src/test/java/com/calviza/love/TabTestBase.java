package com.calviza.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** The main tabs opened for a logged-in user, and what the screens there start. */
public abstract class TabTestBase extends AppTestBase {

	/** MainTabActivity of the user, on the given tab (0..5: 邂逅 寻缘 会员 红娘 私信 更多). */
	static MainTabActivity tab(int userid, int sex, int tab) {
		login(userid, sex);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.setCurTab(tab);
		// Idling runs the work the tab switch posted before the activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Clicks the view and returns what the activity started then. */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The screen the view of the tab opens, started with the intent the app gives it. */
	static <T extends Activity> T open(Class<T> screen, int userid, int sex, int tab, int id) {
		Intent next = click(tab(userid, sex, tab), id);
		// The screen is built with the intent exactly as the app started it, so it sees the real
		// extras.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("userinfo", 0);
	}

	/** Width and height of a picture file. */
	static int[] size(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded
		// and no bitmap is returned.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return new int[] { o.outWidth, o.outHeight };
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

	/** The camera is there: storage mounted, and the media scanner that a capture's file output goes through. */
	static void camera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is MediaStore's authority, so the app's MediaStore calls reach this provider.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
	}

	/** The device's media scanner as far as a capture needs it: the scanned file keeps its own uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * The other provider operations do nothing and return null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A w x h picture that the gallery gives (the host's MediaStore reads its size from the hint). */
	static Uri picked(Context c, int w, int h) throws Exception {
		// The size is in the file name, so pictures of different sizes do not overwrite each
		// other.
		Uri uri = Uri.fromFile(photo(new File(c.getCacheDir(), "picked" + w + "x" + h + ".png"), w, h));
		// The hint gives ShadowBitmapFactory the w x h that decoding this uri reports.
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, w, h);
		return uri;
	}

	/** A w x h PNG in a temp file, as a camera or the gallery gives it. */
	static File photo(File f, int w, int h) throws Exception {
		// The parent directory is created first, since ImageIO writes only into an existing
		// directory; the picture is a blank RGB PNG.
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
