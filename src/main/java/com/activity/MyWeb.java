/*
 * Fills the screen with a WebView that loads the address passed as the "imageUrl" extra. The wide
 * viewport and overview mode make the page start zoomed out to fit the width, and the zoom
 * controls let the user zoom in.
 */
package com.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.example.uploadimage.R;

/**
 * Shows a square image full size (zoomable) from its "imageUrl" extra.
 */
public class MyWeb extends Activity {
	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags are set before setContentView, so the layout is laid out without the
		// status bar.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.myweb);
		web = (WebView) findViewById(R.id.web);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.loadUrl(getIntent().getStringExtra("imageUrl"));
	}
}
