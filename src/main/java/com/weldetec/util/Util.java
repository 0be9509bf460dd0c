/*
 * Holds static state shared by every screen and turns face-landmark JSON into measurements.
 * get_fuqixiang_face clears the shared point map and has fx_points_ping_dm fill it with landmarks
 * rescaled to the display width. It then measures thirteen distances between keyed points into a
 * body_fuqixiang and stores it in myfuqixiang when picfone is 0, otherwise in heFuqixiang. A
 * point's key is its group index followed by its index within that group, so "014" is group 0,
 * point 14. The map is one static instance, so one face must be fully processed before the next
 * begins.
 */
package com.weldetec.util;

import android.graphics.PointF;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public final static String APP_ID = "YOUR_APP_ID";
	public final static String APP_KEY = "YOUR_APP_KEY";

	public static String photopath;

	public static String value;

	public static String iconUrl; // 头像地址
	public static String nickName; // 昵称
	public static String gender; // 性别
	public static int provinceCode = 0; // 省份
	public static int city = 0; // 地方
	public static int age = 0; // 年龄
	public static int userid = 0;
	public static JSONArray album; // 图册
	public static String feeling; // 情感状况
	public static int education = 0;
	public static int height = 0; // 身高
	public static int weight = 0; // 体重
	public static String fuqijieguoString = "";// 夫妻相结果
	public static String fqxmypic = "";// 夫妻相-我图片的路径
	public static String fqxhepic = "";// 夫妻相-和他图片的路径
	public static HashMap<String, PointF> fuqi_my_ptf;
	public static HashMap<String, PointF> fuqi_he_ptf;
	public static HashMap<String, PointF> paizhaojson;
	public static String imei;
	public static int shuaigefile = 0;
	/**
	 * Stay null until get_fuqixiang_face runs; showphoto chooses its scoring method by whether
	 * myfuqixiang is null.
	 */
	public static body_fuqixiang myfuqixiang = null;
	public static body_fuqixiang heFuqixiang = null;
	/**
	 * The two distances showphoto compares when myfuqixiang is null.
	 */
	public static float fuqi_my_juli;
	public static float fuqi_he_juli;
	public static int gallerychenggong = 0;

	public static HashMap<String, Object> login_str;

	/**
	 * Scratch map written by fx_points_ping_dm and read by get_fuqixiang_face; it is cleared at
	 * the start of each get_fuqixiang_face call.
	 */
	static HashMap<String, PointF> hashMap = new HashMap<String, PointF>();

	/*
	 * 本地脸型参数json转换
	 */
	public static void fx_points_ping_dm(String faxlsjson, int bmpwidth,
			int bmpheight, int dingwidth, int picfone) {
		// 像素改为本机像素
		// Keeps the aspect ratio: a 1000x1500 image at width 720 gives a height of 1080.
		int phn = (bmpheight * dingwidth / bmpwidth);
		try {
			// ----Json转化
			JSONObject child = new JSONObject(faxlsjson);
			// The loop index becomes the group digit of every key, so this case order decides
			// which points the measurements read. A missing array throws JSONException, which is
			// caught below; the map is then left partly filled and the picfone target is not
			// assigned.
			for (int i = 0; i < 7; i++) {
				JSONArray biao;
				switch (i) {
				case 0: // 脸部轮廓
					biao = child.getJSONArray("lian");
					break;
				case 1: // 左眉毛
					biao = child.getJSONArray("zuoMei");
					break;
				case 2: // 右眉毛
					biao = child.getJSONArray("youMei");
					break;
				case 3: // 左眼睛
					biao = child.getJSONArray("zuoYan");
					break;
				case 4: // 右眼睛
					biao = child.getJSONArray("youYan");
					break;
				case 5: // 鼻子轮廓
					biao = child.getJSONArray("biziLunkuo");
					break;
				case 6: // 嘴巴轮廓
					biao = child.getJSONArray("zui");
					break;
				default:
					biao = null;
					break;
				}
				for (int j = 0; j < biao.length(); j++) {
					JSONObject json = biao.getJSONObject(j);
					PointF p = new PointF();
					// Integer math, multiplying before dividing: x 500 in a 1000-wide bitmap at
					// dingwidth 720 gives 360. For a 1500-tall bitmap, phn is 1080, so y 750 gives
					// 540.
					p.x = json.getInt("x") * dingwidth / bmpwidth;
					p.y = json.getInt("y") * phn / bmpheight;
					// Group 0, point 14 gives the key "0" + "14" = "014". Keys cannot collide,
					// because the group is always one digit.
					hashMap.put(i + "" + j, p);
				}
			}
			// ----判断属于哪一个集合----//
			switch (picfone) {
			case 0:
				fuqi_my_ptf = hashMap;
				break; // 我的图片的关键参数
			case 1:
				fuqi_he_ptf = hashMap;
				break; // 他的图片的关键参数
			default:
				paizhaojson = hashMap;
				break; // 当前拍出来照片的关键参数
			}
			// ----判断属于哪一个集合----//
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	public static void get_fuqixiang_face(String faxlsjson, int bmpwidth,
			int bmpheight, int dingwidth, int picfone) {
		// Clearing first keeps points from a previous face out of this face's lookups.
		hashMap.clear();
		fx_points_ping_dm(faxlsjson, bmpwidth, bmpheight, dingwidth, picfone);
		body_fuqixiang bd_fq = new body_fuqixiang();
		// l1 is the straight-line distance between contour points 0 and 14; for example, (100,400)
		// and (620,400) give 520. l2 to l7 pair the contour points inward, from 1 with 13 to 6
		// with 8.
		double contour_l1 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("00").x - hashMap.get("014").x), 2) + Math
				.pow(Math.abs(hashMap.get("00").y - hashMap.get("014").y), 2)));
		bd_fq.l1 = contour_l1;

		double contour_l2 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("01").x - hashMap.get("013").x), 2) + Math
				.pow(Math.abs(hashMap.get("01").y - hashMap.get("013").y), 2)));
		bd_fq.l2 = contour_l2;

		double contour_l3 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("02").x - hashMap.get("012").x), 2) + Math
				.pow(Math.abs(hashMap.get("02").y - hashMap.get("012").y), 2)));
		bd_fq.l3 = contour_l3;

		double contour_l4 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("03").x - hashMap.get("011").x), 2) + Math
				.pow(Math.abs(hashMap.get("03").y - hashMap.get("011").y), 2)));
		bd_fq.l4 = contour_l4;

		double contour_l5 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("04").x - hashMap.get("010").x), 2) + Math
				.pow(Math.abs(hashMap.get("04").y - hashMap.get("010").y), 2)));
		bd_fq.l5 = contour_l5;

		double contour_l6 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("05").x - hashMap.get("09").x), 2) + Math
				.pow(Math.abs(hashMap.get("05").y - hashMap.get("09").y), 2)));
		bd_fq.l6 = contour_l6;

		double contour_l7 = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("06").x - hashMap.get("08").x), 2) + Math
				.pow(Math.abs(hashMap.get("06").y - hashMap.get("08").y), 2)));
		bd_fq.l7 = contour_l7;

		// Compares point 2 of group 4 with point 2 of group 3.
		double eye_nei_corner = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("42").x - hashMap.get("32").x), 2) + Math
				.pow(Math.abs(hashMap.get("42").y - hashMap.get("32").y), 2)));
		bd_fq.eye_nei_corner = eye_nei_corner;
		// 左鼻子与右鼻子距离
		double nose_kuan = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("52").x - hashMap.get("56").x), 2) + Math
				.pow(Math.abs(hashMap.get("52").y - hashMap.get("56").y), 2)));
		// 鼻子长度：54号点到50、58号点中点的距离
		double nose_chang = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("54").x
						- ((hashMap.get("50").x + hashMap.get("58").x) / 2)), 2) + Math
				.pow(Math.abs(hashMap.get("54").y
						- ((hashMap.get("50").y + hashMap.get("58").y) / 2)), 2)));
		// Key "54" is point 4 of group 5. The midpoint of "50" and "58" is averaged per axis, so x
		// 300 and 340 give 320.
		bd_fq.nose_kuan = nose_kuan;
		bd_fq.nose_chang = nose_chang;
		// 脸的长度：07号点到13、23号点中点的距离
		double lian_gao = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("07").x
						- ((hashMap.get("13").x + hashMap.get("23").x) / 2)), 2) + Math
				.pow(Math.abs(hashMap.get("07").y
						- ((hashMap.get("13").y + hashMap.get("23").y) / 2)), 2)));
		// Key "07" is contour point 7, while "13" and "23" are point 3 of groups 1 and 2, not
		// contour points 13 and 23.
		bd_fq.lian_gao = lian_gao;
		// 嘴的宽度 60- 66
		double zui_kuan = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("66").x - hashMap.get("60").x), 2) + Math
				.pow(Math.abs(hashMap.get("66").y - hashMap.get("60").y), 2)));
		bd_fq.zui_kuan = zui_kuan;
		// 下巴高度 :69点--7号点
		double xiaba_gao = Math.sqrt((Math.pow(
				Math.abs(hashMap.get("69").x - hashMap.get("07").x), 2) + Math
				.pow(Math.abs(hashMap.get("69").y - hashMap.get("07").y), 2)));
		bd_fq.xiaba_gao = xiaba_gao;
		// Any picfone other than 0 stores here, including values that put the points in
		// paizhaojson.
		if (picfone == 0) {
			Util.myfuqixiang = bd_fq;
		} else {
			Util.heFuqixiang = bd_fq;
		}

	}
}
