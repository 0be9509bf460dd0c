/*
 * Lets the user pick an ID-card photo, stores a resized copy as idcard.jpg in the app's external
 * files directory, and uploads it for review. onCreate sets the status text from
 * UtilTool.idCardChecked and, for unchecked users, treats an existing idcard.jpg as pending.
 * Tapping the tab opens a confirmation dialog that launches an image picker with request code 102.
 * onActivityResult scales and writes the file on the UI thread, then uploads it on a background
 * thread and updates the views back on the UI thread.
 */
package com.calviza.love;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IDcardActivity extends BaseActivity implements View.OnClickListener {
	ImageView cardImage;
	TextView statusText;
	File externalDir = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_idcard);

		findViewById(R.id.rl_idcard_tab).setOnClickListener(this);

		// Every idcard.jpg read and write in this class uses this directory; getExternalFilesDir
		// returns null when external storage is unavailable.
		externalDir = getExternalFilesDir("");

		statusText = (TextView) findViewById(R.id.tv_idcard_status);
		cardImage = (ImageView) findViewById(R.id.cardImage);
		// Only status 0 looks for a local file and status 1 shows completion; any other value
		// keeps the layout's default text.
		if(UtilTool.idCardChecked == 0) {
			statusText.setText("未认证");
			File idcardFile = new File(externalDir, "idcard.jpg");
			// The file is kept after an upload and deleted when the upload throws, so its presence
			// is shown as pending review.
			if(idcardFile.exists()) {
				statusText.setText("审核中...");
				Bitmap bmp = BitmapFactory.decodeFile(idcardFile.getPath());
				cardImage.setImageBitmap(bmp);
			}
		}
		else if(UtilTool.idCardChecked == 1) {
			statusText.setText("完成认证");
		}
	}
	
	public void save(View view) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(IDcardActivity.this)
		.setTitle("上传身份证")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage("上传身份证照片，最好是包含反正两面！")
		.setPositiveButton("选择", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent album = new Intent(Intent.ACTION_GET_CONTENT); 
				album.setType("image/*"); 
				startActivityForResult(album, 102); 
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Any other result code, such as a cancelled picker, is ignored.
		if (resultCode == BaseActivity.RESULT_OK) {
			if (requestCode == 102) { //GET_CONTENT
				ContentResolver resolver = getContentResolver();  
				Uri originalUri = data.getData();  
				try {  	  
					Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
					int w = photo.getWidth();
					int h = photo.getHeight();
					// Scaling the longer side to 720 keeps the aspect ratio: a 1440x1080 photo
					// gets scale 0.5 and becomes 720x540, while a 360x240 photo gets scale 2 and
					// is enlarged to 720x480.
					int max = Math.max(w, h);
					UtilTool.debug("max:"+max+","+w+","+h);
					final float michuli = 720;
					float scale = michuli / max; 
					UtilTool.debug("scale:"+scale);
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					Bitmap resizeBmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
							photo.getHeight(), matrix, true);
					final File idcardFile = new File(externalDir, "idcard.jpg");
					UtilTool.debug("album:"+idcardFile.getPath());
					FileOutputStream fos;
					// Overwrites any earlier idcard.jpg, written as JPEG at quality 100.
					fos = new FileOutputStream(idcardFile);
					resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Returning here means a failed read or write never starts the upload thread.
					UtilTool.toastOnUiThread(this, "处理照片失败，请重试。");
					return;
				}

				pd.setMessage("上传照片...");
				pdHandler.sendEmptyMessage(0);
				// The upload runs off the UI thread; pdHandler receives 0 before it starts and 1
				// on either outcome.
				new Thread() {
					public void run() {						
						String uploadUrl = UtilTool.httpPrefix+"/chat/upload_idcard.shtml";
						Map<String, String> params = new HashMap<String, String>();
						params.put("userid", ""+userid);
						Map<String, File> files = new HashMap<String, File>();
						File idcardFile = new File(externalDir, "idcard.jpg");
						files.put("idcard", idcardFile);
						try {
							UtilTool.post(uploadUrl, params, files);
						} catch (IOException e) {  
							e.printStackTrace();
							// Deleting the file makes the next onCreate show 未认证 again instead of
							// the pending state.
							idcardFile.delete();
							pdHandler.sendEmptyMessage(1);
							UtilTool.toastOnUiThread(IDcardActivity.this, "上传失败，请稍后再试。");
							return;
						} 
						pdHandler.sendEmptyMessage(1);
						// Views must be touched on the UI thread. The status is set to pending
						// after an upload that went through.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								statusText.setText("审核中...");
								Bitmap bmp = BitmapFactory.decodeFile(idcardFile.getPath());
								cardImage.setImageBitmap(bmp);
							}
						});
					};
				}.start();	  
			}
		}
	}
}
