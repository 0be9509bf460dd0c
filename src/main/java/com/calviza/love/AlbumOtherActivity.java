/*
 * Shows an album handed over by the caller. The intent supplies parallel lists of full-size and
 * thumbnail URLs, plus idx, the position to show first. loadData builds one thumbnail per usable
 * entry with its list position as its id. onClick shows the full image at that position.
 */
package com.calviza.love;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AlbumOtherActivity extends BaseActivity implements View.OnClickListener{

	LinearLayout galleryBar ;
	ImageView imageView1;
	
	int idx;
	
	ArrayList<String> urlArray = new ArrayList<String>();
	ArrayList<String> urlMinArray = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_album);
		
		Intent intent = getIntent();
		if(intent!=null){
			idx = intent.getIntExtra("idx", 0);
			// The intent's lists replace the empty defaults.
			urlArray = intent.getStringArrayListExtra("urlArray");
			urlMinArray = intent.getStringArrayListExtra("urlMinArray");
		}
		
		galleryBar = (LinearLayout)findViewById(R.id.galleryBar);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		
		loadData();
	}

	public void loadData(){
		// The loop is bounded by urlMinArray but reads urlArray at the same index, so urlArray
		// must be at least as long.
		for(int i=0; i<urlMinArray.size(); i++){
			String url = urlArray.get(i);
			String minUrl = urlMinArray.get(i);
			UtilTool.debug(url + "," + minUrl);
			if(minUrl == null || !minUrl.startsWith("http"))
				continue;			
			// If the entry at idx is skipped above, the large view starts empty.
			if(i==idx){
				imageLoader.displayImage(url, imageView1, options, null);
			}
			ImageView image = new ImageView(AlbumOtherActivity.this);
			image.setFocusable(true);
			imageLoader.displayImage(minUrl, image, options, null);
			// The id keeps the original list position even after skipped entries, so onClick still
			// picks the matching full URL.
			image.setId(i);
			image.setOnClickListener(AlbumOtherActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			params.setMargins(3, 1, 3, 1); 
			galleryBar.addView(image, params);
		}
	}
	
	public void onClick(View view) {
		int id = view.getId();
		imageLoader.displayImage(urlArray.get(id), imageView1, options, null);
	}
}
