/*
 * Keeps private-message contacts, messages and favourites in SQLite and adds a few read and write
 * helpers. Contact and favourite rows are written through save, which updates the row whose userid
 * matches and inserts only when none did, so the UNIQUE userid column holds one row per user.
 * Profile fields come from a server JSON user object through userValues, which turns province and
 * city codes into names from resource arrays.
 */
package com.calviza.love;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 本地数据库：sender 私信联系人，msg 私信内容，friend 收藏。
 * sender.status：0 未读，1 锁定，2 已读；sender.sendcount 是自己发给对方的私信数。
 * 构造时只保存context（BaseActivity在字段初始化时就创建它），用到时才打开数据库。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	Context context;

	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sender (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER UNIQUE, "
				+ "nickname TEXT, avatar TEXT, province TEXT, city TEXT, age INTEGER, height INTEGER, "
				+ "status INTEGER DEFAULT 0, utime TEXT, sendcount INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE msg (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, "
				+ "type INTEGER, content TEXT, stime TEXT)");
		db.execSQL("CREATE TABLE friend (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER UNIQUE, "
				+ "nickname TEXT, avatar TEXT, province TEXT, city TEXT, age INTEGER, height INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all three tables and recreates them empty, so stored messages
		// and favourites are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS sender");
		db.execSQL("DROP TABLE IF EXISTS msg");
		db.execSQL("DROP TABLE IF EXISTS friend");
		onCreate(db);
	}

	/**
	 * 把user_info返回的用户写入sender表（已有则更新），status为它的新状态，utime为当前时间
	 */
	public void writeSenderDB(JSONObject user, int status) {
		// sendcount is not in these values, so an update keeps the count already stored and a new
		// row starts at the column default of 0.
		ContentValues values = userValues(user);
		values.put("status", status);
		values.put("utime", now());
		save("sender", values);
	}

	/**
	 * 收到from的私信：sender表里已有此人时标为未读、更新时间，回调"db_ok"；
	 * 没有时取user_info.shtml，把回复（或"f:"开头的失败说明）交给回调。
	 */
	public void writeSenderDB(int from, CallBackable cb) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("utime", now());
		// Only status and utime are touched here, so the profile stored earlier stays as it was.
		int rows = db.update("sender", values, "userid=?", new String[] {"" + from});
		if (rows > 0) {
			cb.callback("db_ok");
		} else {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("format", "json");
			parameters.put("userid", "" + from);
			// A non-null parameter map makes HttpThread send a form POST; its reply reaches cb on
			// that background thread, not on the caller's.
			new HttpThread(cb, UtilTool.httpPrefix + "/chat/user_info.shtml", parameters).start();
		}
	}

	/**
	 * 写一条私信，type 0 是自己发出的，1 是收到的
	 */
	public void writeMsgDB(int userid, int type, String content, String stime) {
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("type", type);
		values.put("content", content);
		values.put("stime", stime);
		getWritableDatabase().insert("msg", null, values);
	}

	/**
	 * 收藏一个用户，已收藏则更新资料
	 */
	public void writeFriendDB(JSONObject user) {
		save("friend", userValues(user));
	}

	/**
	 * 自己发给userid的私信数，没有此人时为0
	 */
	public int getSenderCount(String userid) {
		Cursor c = getReadableDatabase().query("sender", new String[] {"sendcount"}, "userid=?",
				new String[] {userid}, null, null, null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	public void addSenderCount(String userid) {
		// For a userid not in sender the UPDATE matches nothing, so the count is only kept for
		// contacts already saved.
		getWritableDatabase().execSQL("UPDATE sender SET sendcount=sendcount+1 WHERE userid=?",
				new Object[] {userid});
	}

	private void save(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		String userid = values.getAsString("userid");
		// update returns the number of rows changed; 0 means there is no row for this userid yet.
		if (db.update(table, values, "userid=?", new String[] {userid}) == 0) {
			db.insert(table, null, values);
		}
	}

	/**
	 * 列表显示的资料；省份、城市代码换成名称，找不到的留空（城市为空时列表显示省份）
	 */
	private ContentValues userValues(JSONObject user) {
		ContentValues values = new ContentValues();
		values.put("userid", user.optInt("userid"));
		values.put("nickname", user.optString("nickname"));
		values.put("avatar", user.optString("avatar"));
		values.put("age", user.optInt("age"));
		values.put("height", user.optInt("height"));

		Resources res = context.getResources();
		String province = "";
		// optInt gives 0 for a missing code. The code's index in the code array picks the name at
		// the same index in the name array, and -1 leaves the field empty.
		int pos = UtilTool.getPosition(res.getIntArray(R.array.province_code), user.optInt("province"));
		if (pos >= 0) {
			province = res.getStringArray(R.array.province_name)[pos];
		}
		String city = "";
		pos = UtilTool.getPosition(res.getIntArray(R.array.area_code), user.optInt("city"));
		if (pos >= 0) {
			city = res.getStringArray(R.array.area_name)[pos];
		}
		values.put("province", province);
		values.put("city", city);
		return values;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
