/*
 * Builds an ACTION_SEND intent from its own extras, hands it to the system chooser and then closes
 * itself at once. The chooser runs as its own activity, so finishing here does not cancel it.
 */
package com.calviza.guangchang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Shares a saved picture through the system share chooser. Extras: picpath (the picture, may be
 * null), title, titleurl (the link), houzhui (text after the title); imgurl, pronum and proname
 * name the sharing product and are not sent. The screen closes once the chooser is open.
 */
public class new_share_main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String picpath = in.getStringExtra("picpath");
		String title = in.getStringExtra("title");
		String houzhui = in.getStringExtra("houzhui");
		String titleurl = in.getStringExtra("titleurl");

		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		// The text is the title, then houzhui if present, a space and the link: title "A", houzhui
		// null and titleurl "u" give "A u".
		send.putExtra(Intent.EXTRA_TEXT, title + (houzhui == null ? "" : houzhui)
				+ " " + titleurl);
		// 有截图时带上图片，否则只分享文字
		if (picpath != null) {
			send.setType("image/png");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picpath)));
		} else {
			send.setType("text/plain");
		}
		startActivity(Intent.createChooser(send, title));
		finish();
	}
}
