/*
 * Shows the signed-in user's own album and lets them add to it. loadData asks the server for the
 * album list on an HttpThread, then on the UI thread fills the thumbnail bar and shows the first
 * full-size image; tapping a thumbnail shows the full image whose index is stored in that
 * thumbnail's view id. upload offers the camera or the image picker. onActivityResult scales the
 * chosen photo into a 640-pixel and a 200-pixel JPEG in externalDir, posts both on a worker
 * thread, then calls loadData again. urlArray and galleryBar must always be cleared and refilled
 * together, because thumbnail ids index into urlArray.
 */
package com.calviza.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Holds one ImageView per kept album entry, in the same order as urlArray.
	 */
	LinearLayout galleryBar ;
	ImageView imageView1;
	
	/**
	 * Set in onCreate. It holds the camera's cache file and the two JPEGs that the upload thread
	 * reads back by name.
	 */
	File externalDir = null;
	
	/**
	 * Full-size image URLs. The thumbnail whose view id is i shows the entry at position i.
	 */
	ArrayList<String> urlArray = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_album);
		
		externalDir = getExternalFilesDir("");
		
		galleryBar = (LinearLayout)findViewById(R.id.galleryBar);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		
		// Runs last because its UI work needs galleryBar and imageView1 to be found first.
		loadData();
	}

	public void loadData(){
		// The clearing is posted to the UI thread because loadData is also called from the upload
		// worker thread. It is queued before the request thread starts, so it runs before the fill
		// that the result posts later.
		this.runOnUiThread(new Runnable() {
			public void run() {
				urlArray.clear();
				galleryBar.removeAllViews();
			}
		});
		final String url = UtilTool.httpPrefix + "/chat/user_album_list.shtml";
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("format", "json");
		parameters.put("userid", "" + this.userid);
		// A result starting with "f:" is taken as a failure and shown as a toast unchanged. Any
		// other result must be a JSON array of objects with url and minUrl.
		HttpThread thread = new HttpThread(new CallBackable(){
			public void callback(String result) {
				if(result.startsWith("f:")){
					UtilTool.toastOnUiThread(AlbumActivity.this, result);
				} else {
					try {
						// A result that is not a JSON array throws here and ends in the toast in
						// the outer catch.
						final JSONArray jsonArray = new JSONArray(result);
						AlbumActivity.this.runOnUiThread(new Runnable(){
							public void run() {
								for(int i=0; i<jsonArray.length(); i++){
									try {
										JSONObject json = jsonArray.getJSONObject(i);
										String url = json.getString("url");
										String minUrl = json.getString("minUrl");
										UtilTool.debug(url + "," + minUrl);
										// Entries without an http thumbnail are dropped entirely.
										// A kept entry's position in urlArray can therefore be
										// lower than its position in the JSON array.
										if(minUrl == null || !minUrl.startsWith("http"))
											continue;			
										// urlArray is filled in this same loop, so only the first
										// kept entry reaches the large view.
										if(urlArray.isEmpty()){
											imageLoader.displayImage(url, imageView1, options, null);
										}
										urlArray.add(url);
										ImageView image = new ImageView(AlbumActivity.this);
										image.setBackgroundResource(R.drawable.bg_album_bar_item);
										image.setFocusable(true);
										imageLoader.displayImage(minUrl, image, options, null);
										// The id is the index just added: the third kept entry
										// gets id 2, which onClick uses to pick its URL.
										image.setId(urlArray.size() - 1);
										image.setOnClickListener(AlbumActivity.this);
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
										params.setMargins(3, 1, 3, 1); 
										galleryBar.addView(image, params);
									} catch (JSONException e) {
										// A single entry missing a key shows a toast, and the loop
										// goes on to the next entry.
										UtilTool.toastOnUiThread(AlbumActivity.this, "系统错误，稍后再试");
									}
								}
							}
						});
					} catch (JSONException e) {
						UtilTool.toastOnUiThread(AlbumActivity.this, "系统错误，稍后再试");
					}
				}
			}
		}, url, parameters);
		thread.start();
	}
	
	/**
	 * Only thumbnails register this listener, so the id is always a position in urlArray.
	 */
	public void onClick(View view) {
		int id = view.getId();
		imageLoader.displayImage(urlArray.get(id), imageView1, options, null);
	}
	
	/**
	 * Both choices report back to onActivityResult: request code 101 for the camera and 102 for
	 * the picker.
	 */
	public void upload(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("上传相册")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("上传照片，增加魅力。")
                // 设置一个PositiveButton
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The camera writes into externalDir, so it is offered only when external
                    	// storage is mounted.
                    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    			        	Intent takephoto = new Intent("android.media.action.IMAGE_CAPTURE");
    						// The camera writes the full photo to album_cache.png, and the 101
    						// branch reads that same file back.
    						takephoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(externalDir, "album_cache.png")));
    						startActivityForResult(takephoto, 101);
    			        } else {
    			        	Toast.makeText(AlbumActivity.this, "sd卡不存在，无法拍照。", Toast.LENGTH_SHORT).show();
    			        }
                    }
                })
                // 设置一个NegativeButton
                .setNegativeButton("从相册选择", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	Intent album = new Intent(Intent.ACTION_GET_CONTENT);
						album.setType("image/*");  
						startActivityForResult(album, 102);
                    }
                });
        AlertDialog ad = builder.create();
        ad.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the files untouched and uploads nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 101) {
			File cache = new File(externalDir, "album_cache.png");
			try {
				FileInputStream is = new FileInputStream(cache);
				Bitmap photo = BitmapFactory.decodeStream(is);
				is.close();
				int w = photo.getWidth();
				int h = photo.getHeight();
				// The longest side sets the scale, so the result fits within 640 pixels and keeps
				// its aspect ratio. For example, 3264x2448 gives 640/3264 ≈ 0.196, about 640x480.
				// A smaller photo is enlarged: 320x240 gives scale 2.
				int max = Math.max(w, h);
				float scale;
				UtilTool.debug("max:"+max+","+w+","+h);
				scale = ((float) 640) / max;
				UtilTool.debug("scale:"+scale);
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap resizeBmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
				File album = new File(externalDir, "album.jpg");
				UtilTool.debug("album:"+album.getPath());
				FileOutputStream fos = new FileOutputStream(album);
				// Quality 50 of 100. The stream is closed before the second file is made.
				resizeBmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.close();
				
				// The same longest side is used for the thumbnail: 3264x2448 gives 200/3264 ≈
				// 0.061, about 200x150.
				scale = ((float) 200) / max;
				UtilTool.debug("scale:"+scale);
				Matrix matrixMin = new Matrix();
				matrixMin.postScale(scale, scale);
				resizeBmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrixMin, true);
				File albumMin = new File(externalDir, "album_min.jpg");
				UtilTool.debug("albumMin:"+albumMin.getPath());
				FileOutputStream fosMin = new FileOutputStream(albumMin);
				resizeBmp.compress(Bitmap.CompressFormat.JPEG, 50, fosMin);
				fosMin.close();
				
				// The cache is deleted only after both JPEGs are written. On an IOException the
				// return skips both the deletion and the upload.
				if (cache.exists()) {
					cache.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "处理照片失败，请重试。", Toast.LENGTH_SHORT).show();
				return;
			} 
		} else if (requestCode == 102) {
			ContentResolver resolver = this.getContentResolver();
			// The picker returns the chosen image's content Uri, which is decoded through the
			// ContentResolver and then scaled the same two ways.
			Uri originalUri = data.getData();
			try {
				Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
						originalUri);
				int w = photo.getWidth();
				int h = photo.getHeight();
				int max = Math.max(w, h);
				float scale;
				UtilTool.debug("max:"+max+","+w+","+h);
				scale = ((float) 640) / max;
				UtilTool.debug("scale:"+scale);
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap resizeBmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
				File album = new File(externalDir, "album.jpg");
				UtilTool.debug("album:"+album.getPath());
				FileOutputStream fos = new FileOutputStream(album);
				resizeBmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.close();
				
				scale = ((float) 200) / max;
				UtilTool.debug("scale:"+scale);
				Matrix matrixMin = new Matrix();
				matrixMin.postScale(scale, scale);
				resizeBmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrixMin, true);
				File albumMin = new File(externalDir, "album_min.jpg");
				UtilTool.debug("albumMin:"+albumMin.getPath());
				FileOutputStream fosMin = new FileOutputStream(albumMin);
				resizeBmp.compress(Bitmap.CompressFormat.JPEG, 50, fosMin);
				fosMin.close();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "处理照片失败，请重试。", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Message 0 shows the spinner through BaseActivity's pdHandler.
		pd.setMessage("上传照片...");
		pdHandler.sendEmptyMessage(0);
		// Network work runs off the UI thread. Toasts and spinner changes go through helpers that
		// post back to it.
		new Thread(){
			public void run() {
				String uploadUrl = UtilTool.httpPrefix + "/chat/upload_album.shtml";
				Map<String, String> params = new HashMap<String, String>();
				params.put("userid", "" + userid);
				Map<String, File> files = new HashMap<String, File>();
				// The files are found by name, so these are the ones that one of the branches
				// above just wrote.
				File albumMin = new File(externalDir, "album_min.jpg");
				// "albumMin" and "album" are the form field names the files are sent under.
				files.put("albumMin", albumMin);
				File album = new File(externalDir, "album.jpg");
				files.put("album", album);
				try {
					UtilTool.post(uploadUrl, params, files);
				} catch (IOException e) {
					e.printStackTrace();
					UtilTool.toastOnUiThread(AlbumActivity.this, "上传失败，请稍后再试。");
				}
				// The spinner is hidden whether or not the post succeeded.
				pdHandler.sendEmptyMessage(1);
				// Reloads the list so the new photo appears. This works from the worker thread
				// because loadData posts its view changes to the UI thread.
				loadData();
			}
		}.start();
	}
}
