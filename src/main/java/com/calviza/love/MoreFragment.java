/*
 * Shows the profile menu and manages the user's avatar, which is kept in three places: a private
 * avatar.jpg, the URL in UtilTool.avatar, and the server. onCreate loads avatar.jpg and opens the
 * avatar dialog when neither the file nor a remote URL exists. onCreateView builds the layout once
 * and shows the local bitmap first, otherwise the URL through ImageLoader. Camera and gallery
 * picks go through a 150x150 crop into onActivityResult, which saves the crop as avatar.jpg and
 * uploads it on a background thread. The QZone choice sets UtilTool.avatar, posts it to the server
 * and downloads the image into the same avatar.jpg.
 */
package com.calviza.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qzone.QZone;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	/**
	 * Shared ImageLoader singleton; every display call in this class goes through it with the
	 * options built in onCreate.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	int userid;
	/**
	 * Path the camera writes the full photo to. It is set in onCreate, read after capture, and
	 * deleted once the crop has been saved.
	 */
	String fileName=null;
	/**
	 * Null when avatar.jpg is missing or cannot be decoded; onCreateView then falls back to the
	 * remote URL.
	 */
	Bitmap localAvatar=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences preferencesUserInfo = getActivity().getSharedPreferences(
				"userinfo", Context.MODE_PRIVATE);
		// A missing key gives 0. A sex of 0 picks the man default image and any other value picks
		// the women one.
		userid = preferencesUserInfo.getInt("userid", 0);
		sex = preferencesUserInfo.getInt("sex", 0);
		imgid = R.drawable.defaultavatar_women;
		if (sex == 0) {
			imgid = R.drawable.defaultavatar_man;
		}
		// The path sits in the app's external files directory rather than private storage, so the
		// camera app that receives it through EXTRA_OUTPUT can write there.
		fileName=this.getActivity().getExternalFilesDir("")+"/"+ "avatar_all.png";
		FileInputStream fis=null;
		try {
			// Reads from the app's private files directory. Both the crop handler and the QZone
			// download write this file, so on a first run it is normally absent and the exception
			// is only logged.
			fis=this.getActivity().openFileInput("avatar.jpg");
			localAvatar=BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			UtilTool.debug(e.toString());
		} finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The dialog opens only when there is no local file and UtilTool.avatar is null, empty or
		// the literal "empty". A non-empty URL counts as an avatar and skips the prompt.
		if(localAvatar==null){
			if(UtilTool.avatar!=null && UtilTool.avatar.length()>0
					&&!"empty".equals(UtilTool.avatar)){
			}else{
				showSetAvatar();
			}
		}
		// The drawable chosen by sex appears while loading, for an empty URL and on failure.
		// Results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(imgid) 
				.showImageForEmptyUri(imgid) 
				.showImageOnFail(imgid)
				.cacheInMemory(true)
				.cacheOnDisc(true) 
				.build();
	}

	DisplayImageOptions options;
	int imgid;
	int sex;
	/**
	 * Both views are assigned only in onCreateView, so updateAvatar and the crop result need that
	 * method to have run first.
	 */
	ImageView avatarView;
	TextView avatarStatus;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so the click listeners are wired only
		// once.
		if (rootView == null) {
			
			rootView = inflater.inflate(R.layout.fragment_more, null);
			
			rootView.findViewById(R.id.myinfo_rl_mydetail).setOnClickListener(this);
			rootView.findViewById(R.id.myinfo_rl_myfeeling).setOnClickListener(this);
			rootView.findViewById(R.id.myinto_rl_mylifestyle).setOnClickListener(this);
			rootView.findViewById(R.id.myinfo_ll_avatar).setOnClickListener(this);
			
			rootView.findViewById(R.id.myinfo_rl_msgsetting).setOnClickListener(this);
			rootView.findViewById(R.id.myinfo_rl_feedback).setOnClickListener(this);
			rootView.findViewById(R.id.myinfo_rl_mypic).setOnClickListener(this);
			rootView.findViewById(R.id.myinfo_rl_friend).setOnClickListener(this);
			avatarView=(ImageView)rootView.findViewById(R.id.myinfo_iv_avatar);
			avatarStatus=(TextView)rootView.findViewById(R.id.myinfo_tv_avatar_status_promot);
		}
		// A kept view may still be attached to the previous container, and a view can have only
		// one parent. Detaching it here avoids an IllegalStateException when the fragment adds it
		// again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// The status prompt shows only when a local bitmap exists but the server URL is missing or
		// "empty". For example, a freshly cropped avatar whose upload has not set UtilTool.avatar
		// yet.
		avatarStatus.setVisibility(View.INVISIBLE);
		if(localAvatar!=null){
			avatarView.setImageBitmap(localAvatar);
			if(UtilTool.avatar==null||UtilTool.avatar.length()<=0 ||"empty".equals(UtilTool.avatar)){
				avatarStatus.setVisibility(View.VISIBLE);
			}
		}else if(UtilTool.avatar!=null && UtilTool.avatar.startsWith("http")){
			imageLoader.displayImage(UtilTool.avatar, avatarView, options, null);
		}
		return rootView;
	}
	/**
	 * Call this after UtilTool.avatar changes: it hides the status prompt and reloads the view
	 * from the URL. It needs onCreateView to have run.
	 */
	public void updateAvatar(){
		avatarStatus.setVisibility(View.INVISIBLE);
		UtilTool.debug("updateAvatar:"+UtilTool.avatar);
		if(UtilTool.avatar!=null && UtilTool.avatar.startsWith("http"))
			imageLoader.displayImage(UtilTool.avatar, avatarView, options, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		UtilTool.debug("onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		UtilTool.debug("onResume");
	}

	@Override
	public void onClick(View v) {
		// Each row id maps to one activity. The avatar row opens the dialog instead and leaves
		// intent null, so nothing is started for it.
		int viewid = v.getId();
		Intent intent = null;
		if (viewid==R.id.myinfo_rl_mydetail) {
			intent = new Intent(getActivity(), SetDetailActivity.class);
		}
		if (viewid== R.id.myinfo_rl_myfeeling) {
			intent = new Intent(getActivity(), SetFeelingActivity.class);
		}
		if (viewid== R.id.myinto_rl_mylifestyle) {
			intent = new Intent(getActivity(), SetShenghuoActivity.class);
		}
		if (viewid== R.id.myinfo_rl_msgsetting) {
			intent = new Intent(getActivity(), SetSoundActivity.class);
		}
		if (viewid== R.id.myinfo_rl_feedback) {
			intent = new Intent(getActivity(), FeedbackActivity.class);
		}
		if (viewid== R.id.myinfo_rl_mypic) {
			intent = new Intent(getActivity(), AlbumActivity.class);
		}
		if (viewid== R.id.myinfo_rl_friend) {
			intent = new Intent(getActivity(), FriendActivity.class);
		}
		if(viewid==R.id.myinfo_ll_avatar){
			showSetAvatar();
		}
		
		if (intent != null) {
			startActivity(intent);
		}
	}
	public void showSetAvatar(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("设置头像").setIcon(
				android.R.drawable.ic_dialog_alert).setMessage("头像要求正面照，五官清楚。\n不要全身照，侧面照，戴墨镜的头像，不要重复上传。").setPositiveButton(
				"拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The camera output file lives on external storage, so capture is refused
						// unless that storage is mounted.
						if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
							Toast.makeText(getActivity(), "sd卡不存在，无法拍照。", Toast.LENGTH_SHORT).show();
						}else{
							Intent takephoto=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full photo to fileName, and onActivityResult
							// reads it from there rather than from the result intent.
							takephoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName))); 
							startActivityForResult(takephoto, INTENT_TAKE_PHOTO); 
						}
					}
				}).setNeutralButton("从相册选择", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The picked image comes back as a Uri in data.getData(), which the album
						// branch of onActivityResult hands to the crop.
						Intent album=new Intent(Intent.ACTION_GET_CONTENT); 
						album.setType("image/*");  
						startActivityForResult(album, INTENT_ALBUM);
					}
				}).setNegativeButton("QQ关联",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						QZone qzone=new QZone(getActivity());
						qzone.setPlatformActionListener(new PlatformActionListener() {
							public void onError(Platform platform, int action, Throwable t) {
								
							}
							@Override
							public void onComplete(Platform platform, int action,
									HashMap<String, Object> userInfo) {
								platform.getDb().getUserId();
								System.out.println(userInfo);
								String nickname=(String)userInfo.get("nickname");
								String figureurl_2=(String)userInfo.get("figureurl_2");
								String figureurl_qq_2=(String)userInfo.get("figureurl_qq_2");
								if(figureurl_qq_2!=null && figureurl_qq_2.length()>0){
									figureurl_2=figureurl_qq_2;
								}
								SharedPreferences preferencesUserInfo = getActivity().getSharedPreferences(
										"userinfo", Context.MODE_PRIVATE);
								// A stored nickname is kept and sent. When none is stored, for
								// example an empty string, the QQ nickname is saved locally and
								// overwrites the "nickname" key in the JSON.
								String curLocalNickName=preferencesUserInfo.getString("nickName", null);
								
								String url=UtilTool.httpPrefix+"/chat/update_user_fromqq.shtml";
								JSONObject json = new JSONObject();
								try {
									json.put("userid", userid);
									json.put("avatar", figureurl_2);
									json.put("nickname", curLocalNickName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(curLocalNickName==null || curLocalNickName.length()<=0){
									preferencesUserInfo.edit().putString("nickName", nickname).commit();
									try {
										json.put("nickname", nickname);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Setting the global URL makes later onCreateView and updateAvatar
								// calls show the QQ image. The display itself is posted to the UI
								// thread, so it works whichever thread delivers this callback.
								UtilTool.avatar=figureurl_2;
								// The cast requires the host activity to be MainTabActivity; any
								// other host throws ClassCastException here.
								MainTabActivity currentActivity=(MainTabActivity)getActivity();
								currentActivity.runOnUiThread(new Runnable() {
									public void run() {
										imageLoader.displayImage(UtilTool.avatar, avatarView, options, null);
									}
								});
								currentActivity.post2Server(json.toString(),url);
								//把qq头像保存到本地
								InputStream fisIcon=null;
								FileOutputStream fos=null;
								try{
									// Opening the file truncates it before the download starts. If
									// the download then fails, the next decode returns null and
									// the view falls back to the URL.
									fos=getActivity().openFileOutput("avatar.jpg",Context.MODE_PRIVATE);
									URL avatarUrl=new URL(UtilTool.avatar);
									HttpURLConnection conn=(HttpURLConnection)avatarUrl.openConnection();
									fisIcon=conn.getInputStream();
									if(fisIcon!=null){
										Bitmap bmpIcon=BitmapFactory.decodeStream(fisIcon);
										if(bmpIcon!=null){
											bmpIcon.compress(Bitmap.CompressFormat.JPEG, 50, fos);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}finally{
									if(fisIcon!=null){
										try {
											fisIcon.close();
										} catch (IOException e) {
											e.printStackTrace();
										}fisIcon=null;
									}
									if(fos!=null){
										try {
											fos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
							public void onCancel(Platform platform, int action) {
								
							}
							
						});
						qzone.SSOSetting(true);
						qzone.showUser(null);
					}
				}).create().show();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, picker or crop stops the chain here and changes nothing.
		if(resultCode!=Activity.RESULT_OK){
			return;
		}
		if(requestCode==INTENT_TAKE_PHOTO){
			File file=new File(fileName);
			try {
				// only the size is read, not the full photo
				BitmapFactory.Options bounds=new BitmapFactory.Options();
				bounds.inJustDecodeBounds=true;
				FileInputStream fis=new FileInputStream(file);
				BitmapFactory.decodeStream(fis, null, bounds);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both sources go into the same square crop with a 150x150 output. Because return-data
			// is true, the cropped bitmap comes back inside the result intent as the "data" extra.
			Intent imageCapture=new Intent("com.android.camera.action.CROP");
			imageCapture.setDataAndType(Uri.fromFile(file), "image/*");
			imageCapture.putExtra("outputX", 150);
			imageCapture.putExtra("outputY", 150);
			imageCapture.putExtra("aspectX", 1);
			imageCapture.putExtra("aspectY", 1);
			imageCapture.putExtra("scale", true); 
			imageCapture.putExtra("return-data", true);
			startActivityForResult(imageCapture, INTENT_CUT_PHOTO); 
		}else if(requestCode==INTENT_ALBUM){
			Intent imageCapture=new Intent("com.android.camera.action.CROP");
			imageCapture.setType("image/*"); 
			// The gallery result gives a content Uri, while the camera branch crops the file at
			// fileName.
			imageCapture.setData(data.getData()); 
			imageCapture.putExtra("outputX", 150);
			imageCapture.putExtra("outputY", 150);
			imageCapture.putExtra("aspectX", 1);
			imageCapture.putExtra("aspectY", 1);
			imageCapture.putExtra("scale", true); 
			imageCapture.putExtra("return-data", true);
			startActivityForResult(imageCapture, INTENT_CUT_PHOTO); 
		}else if(requestCode==INTENT_CUT_PHOTO){
			 // This is the bitmap the crop returned through return-data, shown at once in the
			 // view.
			 Bitmap bitmap = data.getParcelableExtra("data");
			 avatarView.setImageBitmap(bitmap);
			 FileOutputStream fos=null;
			 try {
				// The crop is stored at quality 100 over any earlier avatar.jpg, and then the
				// full-size camera file is no longer kept.
				fos=this.getActivity().openFileOutput("avatar.jpg",Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				File file=new File(fileName);
				if(file.exists()){
					file.delete();
				}
			} catch (FileNotFoundException e2) {
			} finally{
				if(fos!=null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			 // The prompt stays visible until updateAvatar or a later onCreateView hides it.
			 avatarStatus.setVisibility(View.VISIBLE);
			 // The upload does network I/O, so it runs on its own thread. It sends the userid and
			 // the same private avatar.jpg, since getFilesDir is where openFileOutput writes.
			 new Thread(){
				 public void run() {
					String url=UtilTool.httpPrefix+"/chat/upload_avatar.shtml";
					Map<String, String> params = new HashMap<String, String>();
					params.put("userid", userid+"");
					Map<String, File> files = new HashMap<String, File>();
					File file=new File(getActivity().getFilesDir(), "avatar.jpg");
					files.put("uploadfile", file);
					try {
						UtilTool.post(url, params, files);
					}catch (IOException e) {
						e.printStackTrace();
					}
					
				 };
			 }.start();
		}
	}

	/**
	 * These request codes tell onActivityResult which step of the camera/gallery → crop → save
	 * chain returned.
	 */
	private static final int INTENT_ALBUM = 102;
	private static final int INTENT_TAKE_PHOTO = 101;
	private static final int INTENT_CUT_PHOTO = 103;
}
