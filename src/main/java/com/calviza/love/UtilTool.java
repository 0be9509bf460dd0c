/*
 * Holds process-wide static state shared by the chat screens, such as the server prefix, the
 * membership values, the unread count and the chat list. It also has helpers for logging, toasts,
 * lookup in parallel arrays, device information, multipart upload, reading a response and alerting
 * the user. The fields are plain statics with no locking, and their values last only as long as
 * the process.
 */
package com.calviza.love;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局的状态和工具方法
 */
public class UtilTool {

	/** 聊天服务器地址 **/
	public static String httpPrefix = "http://www.chat-host.example:9980";

	/** 当前用户的会员状态、等级、身份证审核状态、房间号和头像，由start.shtml返回 **/
	public static int membership = 0;
	public static int level = 0;
	public static int idCardChecked = 0;
	public static int roomid = 0;
	public static String avatar = null;

	/** 未读的私信数 **/
	public static int unreadNum = 0;

	/** 私信列表，ChatFragment的adapter直接读取 **/
	public static ArrayList<HashMap<String, String>> chatItemArray = new ArrayList<HashMap<String, String>>();

	/** 主界面是否在前台，不在前台时收到私信才发通知 **/
	public static boolean isTop = false;

	public static void debug(String msg) {
		Log.d("love", String.valueOf(msg));
	}

	public static void toastOnUiThread(final Activity activity, final String msg) {
		// A toast must be shown on the UI thread, so callers on background threads go through
		// runOnUiThread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 返回value在array中的位置，找不到返回-1
	 */
	public static int getPosition(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			// Linear scan that returns the first match, so duplicate entries resolve to the lowest
			// index.
			if (array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	public static int getPosition(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 手机的IMEI
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 0 stands for an unknown version when the package lookup fails.
			return 0;
		}
	}

	/**
	 * 以multipart/form-data上传表单字段和文件，返回服务器的回复
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// The boundary includes the current time in milliseconds, so it is unlikely to appear
		// inside the uploaded data.
		String boundary = "----love" + System.currentTimeMillis();
		String lineEnd = "\r\n";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.writeBytes("--" + boundary + lineEnd);
					// writeBytes keeps only the low eight bits of each char, so field names, file
					// names and headers go out correctly only when they are ASCII; values are
					// encoded as UTF-8 bytes.
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
					out.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd + lineEnd);
					out.write(entry.getValue().getBytes("UTF-8"));
					out.writeBytes(lineEnd);
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					out.writeBytes("--" + boundary + lineEnd);
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"; filename=\"" + file.getName() + "\"" + lineEnd);
					out.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
					InputStream in = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						in.close();
					}
					out.writeBytes(lineEnd);
				}
			}
			// Every part begins with --boundary and ends with a line break; the body ends with
			// --boundary-- after the last part.
			out.writeBytes("--" + boundary + "--" + lineEnd);
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Unlike HttpThread, a non-200 status here is thrown as an IOException rather than
				// returned as an "f:" string.
				throw new IOException("upload " + url + " failed: " + code);
			}
			String result = readAll(conn.getInputStream());
			debug("post " + url + ":" + result);
			return result;
		} finally {
			conn.disconnect();
		}
	}

	static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// The stream is read to its end and then decoded as UTF-8 in one step, so multibyte
			// characters split across buffers are kept whole.
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 点亮屏幕，几秒后自动释放
	 */
	@SuppressWarnings("deprecation")
	public static void wakeup(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Nothing is done when the screen is already on or there is no power service.
		if (pm == null || pm.isScreenOn()) {
			return;
		}
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "love:wakeup");
		// The timeout makes the lock release itself after 5000 ms without a release call.
		wl.acquire(5000);
	}

	/**
	 * 播放系统的通知提示音
	 */
	public static void playSound(Context context) {
		Ringtone ringtone = RingtoneManager.getRingtone(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	public static void vibrator(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// The pattern is wait 0 ms, vibrate 200, pause 100, vibrate 200; -1 means it plays
			// once without repeating.
			vibrator.vibrate(new long[] {0, 200, 100, 200}, -1);
		}
	}
}
