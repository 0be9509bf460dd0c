/*
 * Binds a Square post and its comments to list rows and handles taps on them. getView fills row 0
 * with the post's image, text and like/unlike counts, and every later row with one comment from
 * the list. It stores the views and data each tap needs as view tags, and onClick reads an Integer
 * tag to choose the action. Like and unlike state persists in the "zan" and "cai" preference files
 * keyed by Square id, and per-user totals persist in the SquareAdapter.user_info file. Images come
 * through LoadImage, and the source-app link can download and open a package, showing progress as
 * a notification.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activity.Guangchang;
import com.activity.MyWeb;
import com.bean.CommentBean;
import com.bean.Square;
import com.catdog.hql.callback.DownloadCallBack;
import com.catdog.hql.thread.DownloadThread;
import com.example.uploadimage.R;
import com.thread.PingJia;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Comment list taken from the Square; index 0 is never read as a comment, because row 0 shows
	 * the Square itself.
	 */
	ArrayList<CommentBean> list = new ArrayList<CommentBean>();
	/**
	 * Download folder for source-app packages; the install step builds its file path from it.
	 */
	String sucaiPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/jtemp/";// sd的目录
	String squareId;
	Activity act;
	String squareTempPath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/square/temp/";
	SharedPreferences comment_d;
	/**
	 * Preference files keyed by Square id: an id present in zan marks a like given here, an id in
	 * cai marks a dislike, and the stored value is the count shown after the tap.
	 */
	SharedPreferences zan, cai;
	SharedPreferences.Editor myzan, mycai;
	SharedPreferences user_info_d;
	SharedPreferences.Editor user_info_w;
	private final String ZAN = "zan";
	private final String CAI = "cai";
	Square s;
	String productName;
	private LoadImage asyncImageLoader;// 快速加载图片

	/**
	 * Opens all preference files and editors up front so getView and onClick can read and write
	 * them directly; the Activity serves as the context for inflating, toasts, dialogs and
	 * starting activities.
	 */
	public CommentAdapter(Square value, Activity activity, String productName) {
		super();
		list = value.getComment();
		this.s = value;
		this.productName = productName;
		act = activity;
		comment_d = act.getSharedPreferences("comment_count",
				Context.MODE_PRIVATE);
		zan = act.getSharedPreferences(ZAN, Context.MODE_PRIVATE);
		cai = act.getSharedPreferences(CAI, Context.MODE_PRIVATE);
		myzan = act.getSharedPreferences(ZAN, Context.MODE_PRIVATE)
				.edit();
		mycai = act.getSharedPreferences(CAI, Context.MODE_PRIVATE)
				.edit();
		user_info_d = act.getSharedPreferences(SquareAdapter.user_info,
				Context.MODE_PRIVATE);
		user_info_w = act.getSharedPreferences(SquareAdapter.user_info,
				Context.MODE_PRIVATE).edit();
		asyncImageLoader = new LoadImage();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Rows are not selectable, so taps only reach the child views that have this adapter as their
	 * click listener.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Sholder holder;
		// A recycled row keeps its Sholder in the view tag, so findViewById runs only when a row
		// is first inflated.
		if (view == null) {
			view = LayoutInflater.from(act)
					.inflate(R.layout.comment_value, null);
			holder = new Sholder();
			holder.comment_count = (TextView) view
					.findViewById(R.id.new_gc_num_liuyan);
			holder.iv = (ImageView) view.findViewById(R.id.value_image);
			holder.like = (LinearLayout) view.findViewById(R.id.new_gc_rl_like);
			holder.unlike = (LinearLayout) view
					.findViewById(R.id.new_gc_rl_unlike);
			holder.like_count = (TextView) view
					.findViewById(R.id.new_gc_num_like);
			holder.loading = (ProgressBar) view.findViewById(R.id.jiazaitupian);
			holder.unlike_count = (TextView) view
					.findViewById(R.id.new_gc_num_unlike);
			holder.productSrc = (TextView) view.findViewById(R.id.productSrc);
			holder.user = (TextView) view.findViewById(R.id.userName);
			holder.sayhi = (ImageView) view.findViewById(R.id.new_gc_btn_dazhaohu);
			holder.shareValue = (TextView) view.findViewById(R.id.shareValue);
			holder.userName = (TextView) view.findViewById(R.id.userName);
			holder.posi = (TextView) view.findViewById(R.id.louceng);
			holder.value = (TextView) view.findViewById(R.id.pl_value);
			holder.comment_layout = (LinearLayout) view
					.findViewById(R.id.comment_layout);
			holder.value_layout = (LinearLayout) view
					.findViewById(R.id.value_layout);

			view.setTag(holder);
		} else {
			holder = (Sholder) view.getTag();
		}

		// Row 0 is the post, so the comment layout is hidden and the post layout shown; other rows
		// do the reverse, because a recycled view may have been either kind.
		if (position == 0) {
			holder.comment_layout.setVisibility(View.GONE);
			holder.value_layout.setVisibility(View.VISIBLE);
			String imageUrl = s.getImageUrl();
			String shareValue = s.getShareValue();
			String downLoadUrl = s.getDownLoadUrl();
			String productSrc = s.getProductSrc();
			String userName = s.getUserName();
			squareId = s.getId() + "";
			// The first list slot belongs to the post row, so a list of 5 gives a count of 4,
			// which is also written back into the Square.
			int comment_c = list.size()-1;
			holder.comment_count.setText(comment_c+ "");
			s.setComment_count(comment_c);
			Map<String, ?> myzan = zan.getAll();
			// The like tag is true while this id is absent from the zan file, meaning a like is
			// still allowed; onClick sets it to false after a like.
			if (myzan.get(s.getId() + "") != null) {//已经顶过该条目
				holder.like.setTag(R.id.c_islike, false);
			} else {
				holder.like.setTag(R.id.c_islike, true);
			}

			Map<String, ?> mycai = cai.getAll();
			if (mycai.get(s.getId() + "") != null) {//已经踩过该条目
				holder.unlike.setTag(R.id.c_isunlike, false);
			} else {
				holder.unlike.setTag(R.id.c_isunlike, true);
			}
			
			// Both buttons carry the Square so onClick can update its counts without knowing the
			// row position.
			holder.like.setTag(R.id.c_list, s);
			holder.unlike.setTag(R.id.c_list, s);
			
			// Returns a cached bitmap at once, or null while a background load runs; the callback
			// then sets the image and hides the progress bar.
			final Bitmap bitmap = asyncImageLoader.loadBitmap(act, position,
					holder, imageUrl, new LoadImage.CallbackImage() {
						@Override
						public void imageLoaded(int position, Sholder holder,
								Bitmap imageBitmap, String imageUrl) {
							if (holder.iv != null) {
								holder.loading.setVisibility(View.GONE);
								holder.iv.setImageBitmap(imageBitmap);
							} else {
								list.remove(position);
								notifyDataSetChanged();// 修正数据源和界面的位置问题 刷新当前列表
							}
						}
					});
			if (bitmap != null) {
				holder.iv.setImageBitmap(bitmap);
				holder.loading.setVisibility(View.GONE);
			}
			// Integer tags 1 to 4 select a case in onClick; no case matches 7, so a tap on this
			// button does nothing there.
			holder.sayhi.setTag(7);
			holder.sayhi.setOnClickListener(this);
			
			holder.shareValue.setText(shareValue);
			holder.userName.setText(userName);
			holder.like_count.setText(s.getZan() + "");
			holder.unlike_count.setText(s.getCai() + "");
			holder.productSrc.setText("来源app:" + productSrc);
			
			
			holder.productSrc.setOnClickListener(this);
			holder.productSrc.setTag(4);
			// The download URL and source app name ride on the view for case 4.
			holder.productSrc.setTag(R.id.imageUrl, downLoadUrl);
			holder.productSrc.setTag(R.id.id, productSrc);
			
			holder.iv.setOnClickListener(this);
			holder.iv.setTag(3);
			holder.iv.setTag(R.id.c_list, s);
			
			
			// Each button also carries the other button and both count views, so a like can check
			// the unlike state and the reverse.
			holder.like.setOnClickListener(this);
			holder.like.setTag(1);
			holder.like.setTag(R.id.c_likecount, holder.like_count);
			holder.like.setTag(R.id.c_like_ll, holder.unlike);
			holder.like.setTag(R.id.c_unlikecount, holder.unlike_count);
			
			holder.unlike.setTag(2);
			holder.unlike.setOnClickListener(this);
			holder.unlike.setTag(R.id.c_likecount, holder.like_count);
			holder.unlike.setTag(R.id.c_unlikecount, holder.unlike_count);
			holder.unlike.setTag(R.id.c_unlike_ll, holder.like);
		} else {
			// Comment rows show the poster name, the text, and the position as the floor number.
			holder.comment_layout.setVisibility(View.VISIBLE);
			holder.value_layout.setVisibility(View.GONE);
			holder.userName.setText("网友" + list.get(position).getUserName()
					+ "留言：");
			holder.value.setText(list.get(position).getValue());
			holder.posi.setText(position + "");
		}
		return view;
	}

	/**
	 * Dispatches on the Integer tag set in getView; the SquareAdapter.Holder only gathers views
	 * read back from tags.
	 */
	@Override
	public void onClick(View v) {
		// Snapshot of user totals taken before any write, so the counters below start from the
		// stored value, or from 0 when absent.
		Map<String, ?> map = user_info_d.getAll();
		SquareAdapter.Holder holder = new SquareAdapter.Holder();
		Square s;
		switch ((Integer) v.getTag()) {
		case 1: {// 顶操作
			s = (Square) v.getTag(R.id.c_list);
			final int idInt = s.getId();
			holder.like_count = (TextView) v.getTag(R.id.c_likecount);

			boolean like_zhuangtai = (Boolean) v.getTag(R.id.c_islike);
			holder.unlike = (LinearLayout) v.getTag(R.id.c_like_ll);

			// A like needs both conditions: not already liked (its own tag) and not disliked (the
			// unlike button's tag).
			if (like_zhuangtai) {
				if ((Boolean) holder.unlike.getTag(R.id.c_isunlike)) {
					// PingJia sends the like for this Square id on its own thread; the local count
					// is raised without waiting for it.
					new PingJia("square", idInt,
							"zan").start();

					v.setTag(R.id.c_islike, false);
					// The new count comes from the shown text, so "12" becomes 13, and it is saved
					// in the Square so a redraw keeps it.
					int i = Integer.parseInt(holder.like_count.getText() + "");
					i++;
					holder.like_count.setText(i + "");
					s.setZan(i);
					notifyDataSetChanged();
					Toast.makeText(act, "成功顶了!", Toast.LENGTH_LONG).show();
					int likesGiven = 0;
					if (map.get("user_ljdl") != null) {
						likesGiven = (Integer) map.get("user_ljdl");
					}
					likesGiven++;
					user_info_w.putInt("user_ljdl", likesGiven);
					user_info_w.commit();
					// Putting the id in zan and removing it from cai makes the next getView mark
					// this post as liked.
					myzan.putString(idInt + "", holder.like_count.getText()
							+ "");
					myzan.commit();
					mycai.remove(idInt + "");
					mycai.commit();
				} else {
					Toast.makeText(act, "亲,已经踩过了,不能顶了哦!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(act, "亲,已经顶过了,不能顶了",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case 2: {
			s = (Square) v.getTag(R.id.c_list);
			final int idInt = s.getId();

			holder.unlike_count = (TextView) v.getTag(R.id.c_unlikecount);

			boolean unlike_zhuangtai = (Boolean) v.getTag(R.id.c_isunlike);

			holder.like = (LinearLayout) v.getTag(R.id.c_unlike_ll);
			if (unlike_zhuangtai) {
				// Disliking mirrors case 1: it is allowed only while the like button's tag still
				// permits a like.
				if ((Boolean) holder.like.getTag(R.id.c_islike)) {
					int i = Integer
							.parseInt(holder.unlike_count.getText() + "");
					i++;
					holder.unlike_count.setText(i + "");
					Toast.makeText(act, "成功踩了!", Toast.LENGTH_LONG).show();

					new PingJia("square", idInt,
							"cai").start();

					s.setCai(i);
					notifyDataSetChanged();

					v.setTag(R.id.c_isunlike, false);

					int unlikesGiven = 0;
					if (map.get("user_ljcl") != null) {
						unlikesGiven = (Integer) map.get("user_ljcl");
					}
					unlikesGiven++;
					user_info_w.putInt("user_ljcl", unlikesGiven);
					user_info_w.commit();
					// The id moves into cai and out of zan, the reverse of a like.
					mycai.putString(idInt + "",
							holder.unlike_count.getText() + "");
					mycai.commit();
					myzan.remove(idInt + "");
					myzan.commit();
				} else {
					Toast.makeText(act, "已经顶过了,不能踩了哦!",
							Toast.LENGTH_LONG).show();
				}
			} else {

				holder.like.setTag(R.id.c_isunlike, true);
				Toast.makeText(act, "亲,已经踩过了不能在踩哦!",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case 3: {// 显示图片大图
			// Opens MyWeb with the image URL, download URL and source app name taken from the
			// Square.
			s = (Square) v.getTag(R.id.c_list);
			String imaUrl = s.getImageUrl();
			Intent intent = new Intent(act, MyWeb.class);
			String product = s.getProductSrc();
			String downLoadUrl = s.getDownLoadUrl();
			intent.putExtra("imageUrl", imaUrl);
			intent.putExtra("downLoadUrl", downLoadUrl);
			intent.putExtra("productSrc", product);
			act.startActivity(intent);
			break;
		}
		case 4: {
			// 点击来源app直接下载
			final String downLoadUrl = (String) v.getTag(R.id.imageUrl);
			final String productSrc = (String) v.getTag(R.id.id);
			// No download is offered when the source app equals the productName passed to the
			// constructor; a toast is shown instead.
			if (!productSrc.equals(productName)) {
				new AlertDialog.Builder(act).setTitle("提 示").setMessage("您要下载" + productSrc)
						.setPositiveButton("下载", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// DownloadThread saves downLoadUrl into sucaiPath and reports
									// progress and a final result string to this callback.
									new DownloadThread(act, new DownloadCallBack() {

										@Override
										public void callback(String result) {
											// On a result starting with "ok:", the file name is
											// the last segment of the download URL, so
											// .../files/game.apk gives game.apk, and that file is
											// opened with the package-archive type.
											if (result.startsWith("ok:")) {
												String filename = result.substring("ok:".length());
												String cs[] = downLoadUrl.split("/");
												filename = cs[cs.length - 1];
												// 安装
												Intent i = new Intent(Intent.ACTION_VIEW);
												String filePath = sucaiPath + "/" + filename;
												i.setDataAndType(Uri.parse("file://" + filePath),
														"application/vnd.android.package-archive");
												act.startActivity(i);
											}
										}

										@Override
										public void processed(int max, int processed) {
											// Every progress report posts a notification under the
											// same id 1, so each one replaces the previous one
											// instead of stacking.
											try {
												NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

												CharSequence tickerText = "下载进度";
												long when = System.currentTimeMillis();// 通知产生的时间，会在通知信息里显示
												// 用上面的属性生成Notification对象
												int icon = R.drawable.ic_launcher;
												Notification n = new Notification(icon, tickerText, when);
												Context context = act.getApplicationContext();
												CharSequence contentTitle = "下载进度";
												// The cast to long happens before multiplying so
												// large byte counts such as 30,000,000 × 100 don't
												// overflow int; 15 of 60 gives "25%". Any exception
												// here, including a max of 0, is caught and ignored.
												CharSequence contentText = (long) processed * 100 / max + "%";
												Intent notificationIntent = new Intent(act, Guangchang.class);
												PendingIntent contentIntent = PendingIntent.getActivity(act, 0,
														notificationIntent, 0);
												n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
												final int NOTIFICATION_ID = 1;

												nm.notify(NOTIFICATION_ID, n);
												if (nm != null) {
													// Calls a method named expand on the manager by
													// reflection; if the class has none, getMethod
													// throws and the empty catch ends this report.
													Method expand = nm.getClass().getMethod("expand");
													expand.invoke(nm);
												}
											} catch (Exception e) {
											}

										}

										
									}, downLoadUrl, sucaiPath).start();
								} catch (Exception e) {
								}
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();
			} else {
				Toast.makeText(act, "您现在玩的就是" + productSrc + "哦", Toast.LENGTH_LONG).show();
			}
			break;
		}
		}
	}

	/**
	 * Views of one row, kept in the row's tag; LoadImage's callback receives it to set the image
	 * when loading finishes.
	 */
	static class Sholder {
		ImageView iv, sayhi;
		TextView like_count, unlike_count, productSrc, user, hot, comment_count,
				userName, posi, value, yulan_tx, shareValue;
		ProgressBar loading;
		LinearLayout like, unlike, comment, comment_layout, value_layout;
	}
}
