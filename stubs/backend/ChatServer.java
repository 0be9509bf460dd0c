// Stand-in for the chat server http://www.chat-host.example:9980 (also api.example:9980, for
// getRandomUser.shtml) and for Sina's IP lookup http://int.dpool.sina.com.cn/iplookup/iplookup.php (port 80).
// One JDK-only HTTP server: users and message queues in memory, uploaded files in a temp folder,
// seed users and the IP table read from seed.txt. Run alone: mvn -q compile && java -cp target/classes backend.ChatServer
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {

	/** UtilTool.httpPrefix: the base of the URLs of uploaded files */
	public static final String BASE = "http://www.chat-host.example:9980";
	/** profile fields kept as numbers (getInt on the app side); every other field is a string */
	static final List<String> INTS = Arrays.asList("userid", "sex", "age", "height", "weight", "province", "city",
			"bloodtype", "education", "job", "income", "marriage", "child", "remotelove", "sexfirst", "withparent",
			"charmparts", "smoke", "drink", "idcardchk", "membership", "level", "status", "roomid",
			"mobilepublish", "qqpublish", "privateset");
	static final List<String> STRINGS = Arrays.asList("nickname", "birthday", "feeling", "interest", "style",
			"mobile", "qq", "avatar", "lastlogin", "imei");
	/** fields user_info does not give out */
	static final List<String> HIDDEN = Arrays.asList("imei", "newavatar", "idcard");
	static final int FIRST_ID = 1001;
	/** users a list page holds: few, so that paging shows with the seed users */
	static final int PAGE_SIZE = 4;

	static final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	static final Map<Integer, LinkedBlockingQueue<Map<String, Object>>> queues =
			new ConcurrentHashMap<Integer, LinkedBlockingQueue<Map<String, Object>>>();
	static final Map<String, String[]> ipTable = new HashMap<String, String[]>();
	static final List<Map<String, Object>> qianxianLog = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	static final List<Map<String, Object>> feedbackLog = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	static final Random random = new Random();
	static int nextId = FIRST_ID;
	static int fileNo;
	static File dir;
	static boolean seeded;
	static ChatServer instance;

	HttpServer chat, lookup;

	/** Starts the chat server on 127.0.0.1:9980 and the IP lookup on 127.0.0.1:80 (once; later calls return the running one). */
	public static synchronized ChatServer start() throws IOException {
		if (instance != null)
			return instance;
		if (!seeded)
			reset();
		ChatServer s = new ChatServer();
		s.chat = HttpServer.create(new InetSocketAddress("127.0.0.1", 9980), 0);
		s.chat.createContext("/", ex -> handle(ex, true));
		s.lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.lookup.createContext("/", ex -> handle(ex, false));
		for (HttpServer h : new HttpServer[] { s.chat, s.lookup }) {
			h.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ChatServer");
				t.setDaemon(true);
				return t;
			}));
			h.start();
		}
		return instance = s;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.chat.stop(0);
			instance.lookup.stop(0);
			instance = null;
		}
	}

	/** Back to the seed data: users, queues, logs and uploaded files are dropped, seed.txt is read again. */
	public static synchronized void reset() throws IOException {
		synchronized (users) {
			users.clear();
			queues.clear();
			ipTable.clear();
			qianxianLog.clear();
			feedbackLog.clear();
			nextId = FIRST_ID;
			if (dir != null)
				for (File f : dir.listFiles())
					f.delete();
			else
				dir = Files.createTempDirectory("chatserver").toFile();
			String path = "stubs/backend/seed.txt";
			for (String line : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split("\n")) {
				line = line.trim();
				if (line.startsWith("ip=")) {
					Map<String, String> f = fields(line);
					ipTable.put(f.get("ip"), new String[] { f.get("province"), f.get("city") });
				} else if (line.length() > 0 && !line.startsWith("#")) {
					addUser(line);
				}
			}
			seeded = true;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("chat server on 127.0.0.1:9980, IP lookup on 127.0.0.1:80, files in " + dir
				+ "; run the app with -Djdk.net.hosts.file=stubs/hosts");
	}

	/** Adds a user from tab-separated key=value fields (as in seed.txt, e.g. "sex=1\tnickname=A\tbirthday=1995-01-02"); returns the new userid. */
	public static int addUser(String fields) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		for (String k : INTS)
			u.put(k, 0);
		for (String k : STRINGS)
			u.put(k, "");
		u.put("album", new ArrayList<Map<String, Object>>());
		u.put("lastlogin", now("yyyy-MM-dd HH:mm:ss"));
		store(u, new HashMap<String, Object>(fields(fields)));
		synchronized (users) {
			int id = nextId++;
			u.put("userid", id);
			u.put("roomid", 1 + (id - FIRST_ID) / 100);
			users.put(id, u);
			return id;
		}
	}

	/** The stored profile (live: a test may read or change it), or null. */
	public static Map<String, Object> user(int userid) {
		synchronized (users) {
			return users.get(userid);
		}
	}

	/** What get_message.shtml will hand to this user next, in order. */
	public static LinkedBlockingQueue<Map<String, Object>> queue(int userid) {
		return queues.computeIfAbsent(userid, k -> new LinkedBlockingQueue<Map<String, Object>>());
	}

	/** Queues a chat message (messageType 1) from one user to another, as send_message.shtml does. */
	public static void queueMessage(int to, int from, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("messageType", 1);
		m.put("status", 0);
		m.put("from", from);
		m.put("message", message);
		m.put("stime", now("yyyy-MM-dd HH:mm:ss"));
		queue(to).add(m);
	}

	/** Reviews the avatar last uploaded by the user: accepted, it becomes the avatar (and a man without membership becomes a member); the result is queued as messageType 3. */
	public static void reviewAvatar(int userid, boolean ok) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		synchronized (users) {
			Map<String, Object> u = users.get(userid);
			Object url = u.remove("newavatar");
			if (ok && url != null) {
				u.put("avatar", url);
				if ((Integer) u.get("sex") == 0 && (Integer) u.get("membership") == 0)
					u.put("membership", 1);
			}
			m.put("messageType", 3);
			m.put("status", ok && url != null ? 1 : 0);
			m.put("avatar", u.get("avatar"));
		}
		queue(userid).add(m);
	}

	/** qianxian.shtml requests, oldest first: userid and time. */
	public static List<Map<String, Object>> qianxianLog() {
		return qianxianLog;
	}

	/** feedback.shtml requests, oldest first: the fields of their json (userid, content) and the time. */
	public static List<Map<String, Object>> feedbackLog() {
		return feedbackLog;
	}

	/** Sets the province and city names the IP lookup answers for an address. */
	public static void locate(String ip, String province, String city) {
		synchronized (users) {
			ipTable.put(ip, new String[] { province, city });
		}
	}

	/** Keeps the bytes in the temp folder and returns the http URL this server serves them under. */
	public static String saveFile(byte[] data, String ext) throws IOException {
		String name;
		synchronized (users) {
			name = "f" + (++fileNo) + "." + ext;
		}
		Files.write(new File(dir, name).toPath(), data);
		return BASE + "/files/" + name;
	}

	static void handle(HttpExchange ex, boolean chatPort) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, Object> p = params(ex);
			if (!chatPort) {
				if (!path.equals("/iplookup/iplookup.php"))
					reply(ex, 404, "no such page", "text/plain");
				else {
					String[] loc;
					synchronized (users) {
						loc = ipTable.get(ex.getRemoteAddress().getAddress().getHostAddress());
					}
					reply(ex, 200, loc == null ? "-2" : "1\t-1\t-1\t中国\t" + loc[0] + "\t" + loc[1] + "\t\t", "text/plain");
				}
			} else if (path.startsWith("/files/")) {
				File f = new File(dir, new File(path).getName());
				if (f.isFile())
					reply(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
				else
					reply(ex, 404, "no such file", "text/plain");
			} else if (path.startsWith("/chat/") && path.endsWith(".shtml")) {
				String name = path.substring(6, path.length() - 6);
				String r;
				if (name.equals("get_message")) {
					r = getMessage(p);
				} else {
					synchronized (users) {
						Object o = chat(name, p);
						r = o == null || o instanceof String ? (String) o : json(o);
					}
				}
				if (r == null)
					reply(ex, 404, "no such user or page", "text/plain");
				else
					reply(ex, 200, r, "application/json");
			} else {
				reply(ex, 404, "no such page", "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e), "text/plain");
		}
	}

	/** One endpoint's reply: a Map or List (sent as JSON), a String (sent as it is), or null for 404. */
	static Object chat(String name, Map<String, Object> p) throws IOException {
		synchronized (users) {
			Map<String, Object> u = users.get(toInt(p.get("userid")));
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("status", 0);
			switch (name) {
			case "init":
				int id = addUser("");
				store(users.get(id), p, "sex", "province", "city", "imei");
				r = new LinkedHashMap<String, Object>();
				r.put("userid", id);
				r.put("roomid", users.get(id).get("roomid"));
				return r;
			case "start":
				if (u == null)
					return null;
				u.put("lastlogin", now("yyyy-MM-dd HH:mm:ss"));
				r.put("curDate", now("yyyyMMdd"));
				for (String k : new String[] { "membership", "idcardchk", "level", "status", "roomid", "avatar" })
					r.put(k, u.get(k));
				r.put("version", 1); // the app's own versionCode: no upgrade offered
				r.put("apkUrl", BASE + "/files/love.apk");
				return r;
			case "luck_user_list": {
				// a luck list never runs out: pages go round the users of the asked sex
				List<Map<String, Object>> all = select(toInt(p.get("sex")), 0, 0, 0, 0, 0);
				List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
				int size = PAGE_SIZE, start = (Math.max(toInt(p.get("pageNo")), 1) - 1) * size;
				for (int i = 0; i < Math.min(size, all.size()); i++)
					page.add(all.get((start + i) % all.size()));
				return page;
			}
			case "user_list": {
				List<Map<String, Object>> all = select(toInt(p.get("sex")), toInt(p.get("minAge")), toInt(p.get("maxAge")),
						toInt(p.get("minHeight")), toInt(p.get("maxHeight")), toInt(p.get("province")));
				// members first (they rank higher in search), then the latest login
				all.sort(Comparator.comparing((Map<String, Object> m) -> -(Integer) m.get("membership"))
						.thenComparing(m -> (String) m.get("lastlogin"), Comparator.reverseOrder()));
				int size = PAGE_SIZE, start = (Math.max(toInt(p.get("pageNo")), 1) - 1) * size;
				return new ArrayList<Map<String, Object>>(all.subList(Math.min(start, all.size()), Math.min(start + size, all.size())));
			}
			case "user_info":
				if (u == null)
					return null;
				Map<String, Object> info = new LinkedHashMap<String, Object>(u);
				info.keySet().removeAll(HIDDEN);
				return info;
			case "user_album_list":
				return u == null ? null : u.get("album");
			case "send_message": {
				int to = toInt(p.get("toUserid"));
				if (u == null || !users.containsKey(to)) {
					r.put("status", 1);
					r.put("toast", "用户不存在");
				} else {
					queueMessage(to, (Integer) u.get("userid"), (String) p.get("message"));
					r.put("toast", "发送成功");
				}
				return r;
			}
			case "qianxian":
				if (u == null)
					return null;
				Map<String, Object> q = new LinkedHashMap<String, Object>();
				q.put("userid", u.get("userid"));
				q.put("time", now("yyyy-MM-dd HH:mm:ss"));
				qianxianLog.add(q);
				return r;
			case "feedback":
			case "update_user_base_info":
			case "update_user_shenghuo_info":
			case "update_user_feeling":
			case "update_user_private_info":
			case "update_user_publish_info":
			case "update_user_fromqq": {
				// BaseActivity.post2Server: one form field "json" holding the userid and the fields to store (or the feedback)
				if (!(p.get("json") instanceof String))
					return null;
				@SuppressWarnings("unchecked")
				Map<String, Object> j = (Map<String, Object>) parse((String) p.get("json"), new int[1]);
				u = users.get(toInt(j.remove("userid")));
				if (u == null)
					return null;
				if (name.equals("feedback")) {
					j.put("userid", u.get("userid"));
					j.put("time", now("yyyy-MM-dd HH:mm:ss"));
					feedbackLog.add(j);
					return r;
				}
				store(u, j);
				return r;
			}
			case "upload_avatar":
			case "upload_idcard":
			case "upload_album":
				if (u == null)
					return null;
				if (name.equals("upload_album")) {
					Map<String, Object> pic = new LinkedHashMap<String, Object>();
					pic.put("url", saveFile((byte[]) p.get("album"), "jpg"));
					pic.put("minUrl", saveFile((byte[]) p.get("albumMin"), "jpg"));
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> album = (List<Map<String, Object>>) u.get("album");
					album.add(pic);
					r.putAll(pic);
				} else {
					// an avatar waits for reviewAvatar, an ID card for idcardchk to be set
					String url = saveFile((byte[]) p.get(name.equals("upload_avatar") ? "uploadfile" : "idcard"), "jpg");
					u.put(name.equals("upload_avatar") ? "newavatar" : "idcard", url);
					r.put("url", url);
				}
				return r;
			case "getRandomUser": {
				// any sex when "sex" is not a number; users of the asked province first, if there are any
				String sex = String.valueOf(p.get("sex"));
				List<Map<String, Object>> all = select(sex.matches("\\d+") ? Integer.parseInt(sex) : -1, 0, 0, 0, 0, 0);
				List<Map<String, Object>> here = select(sex.matches("\\d+") ? Integer.parseInt(sex) : -1, 0, 0, 0, 0,
						toInt(p.get("province")));
				if (!here.isEmpty())
					all = here;
				return all.isEmpty() ? null : String.valueOf(all.get(random.nextInt(all.size())).get("userid"));
			}
			}
			return null;
		}
	}

	/** Long poll: the user's next queued message or avatar review, or an empty reply after backend.pollMillis (3000). */
	static String getMessage(Map<String, Object> p) throws InterruptedException {
		int userid = toInt(p.get("userid"));
		synchronized (users) {
			if (users.containsKey(userid))
				users.get(userid).put("lastlogin", now("yyyy-MM-dd HH:mm:ss"));
		}
		Map<String, Object> m = queue(userid).poll(Long.getLong("backend.pollMillis", 3000), TimeUnit.MILLISECONDS);
		return m == null ? "" : json(m);
	}

	/** Users not banned, of the given sex (-1: any), within the bounds (0: no bound), in the province (0: any). */
	static List<Map<String, Object>> select(int sex, int minAge, int maxAge, int minHeight, int maxHeight, int province) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users.values()) {
			int age = (Integer) u.get("age"), height = (Integer) u.get("height");
			if ((Integer) u.get("status") == 0 && (sex < 0 || (Integer) u.get("sex") == sex)
					&& (minAge == 0 || age >= minAge) && (maxAge == 0 || age <= maxAge)
					&& (minHeight == 0 || height >= minHeight) && (maxHeight == 0 || height <= maxHeight)
					&& (province == 0 || (Integer) u.get("province") == province))
				r.add(listEntry(u));
		}
		return r;
	}

	static Map<String, Object> listEntry(Map<String, Object> u) {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "userid", "nickname", "sex", "age", "height", "weight", "province", "city",
				"avatar", "membership", "level", "idcardchk", "feeling", "lastlogin" })
			e.put(k, u.get(k));
		return e;
	}

	/** Stores the values (only the given keys, if any): numbers for INTS (0 when not a number), strings otherwise; a birthday sets the age. */
	static void store(Map<String, Object> u, Map<String, Object> values, String... keys) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			String k = e.getKey();
			if (keys.length > 0 && !Arrays.asList(keys).contains(k) || e.getValue() == null || k.equals("userid"))
				continue;
			u.put(k, INTS.contains(k) ? (Object) toInt(e.getValue()) : String.valueOf(e.getValue()));
			if (k.equals("birthday") && String.valueOf(e.getValue()).matches("\\d{4}-\\d{2}-\\d{2}")
					&& !String.valueOf(e.getValue()).startsWith("0000"))
				u.put("age", Period.between(LocalDate.parse((String) e.getValue()), LocalDate.now()).getYears());
		}
	}

	static int toInt(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	static Map<String, String> fields(String line) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String kv : line.split("\t"))
			if (kv.contains("="))
				f.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
		return f;
	}

	/** The query, and the form fields of a urlencoded or multipart body (file parts as byte[]). */
	static Map<String, Object> params(HttpExchange ex) throws IOException {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		decode(ex.getRequestURI().getRawQuery(), p);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/form-data")) {
			// post2Server sends its form with the header "Content-Type: text/html"
			decode(new String(body, StandardCharsets.UTF_8), p);
			return p;
		}
		byte[] d = concat("\r\n".getBytes(), body);
		byte[] sep = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (int at = indexOf(d, sep, 0); at >= 0 && at + sep.length + 1 < d.length && d[at + sep.length] != '-';) {
			int head = at + sep.length, content = indexOf(d, "\r\n\r\n".getBytes(), head) + 4, end = indexOf(d, sep, content);
			String headers = new String(d, head, content - head, StandardCharsets.UTF_8);
			Matcher m = namePattern.matcher(headers);
			if (content < 4 || end < 0 || !m.find())
				break;
			byte[] value = Arrays.copyOfRange(d, content, end);
			p.put(m.group(1), headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			at = end;
		}
		return p;
	}

	static void decode(String s, Map<String, Object> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static int indexOf(byte[] d, byte[] what, int from) {
		outer: for (int i = from; i <= d.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (d[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static void reply(HttpExchange ex, int code, String body, String type) throws IOException {
		reply(ex, code, body.getBytes(StandardCharsets.UTF_8), type + "; charset=UTF-8");
	}

	static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// No kept-alive connection: a streamed POST that meets one the server has dropped is not sent again.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (List<?>) o)
				sb.append(sb.length() > 1 ? "," : "").append(json(e));
			return sb.append(']').toString();
		}
		if (o == null || o instanceof Number || o instanceof Boolean)
			return String.valueOf(o);
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	/** A small JSON reader: objects (Map), arrays (List), strings, numbers (Long or Double), true, false, null. */
	static Object parse(String s, int[] at) {
		while (Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
		char c = s.charAt(at[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			at[0]++;
			while (true) {
				while (Character.isWhitespace(s.charAt(at[0])))
					at[0]++;
				char d = s.charAt(at[0]);
				if (d == '}' || d == ']') {
					at[0]++;
					return c == '{' ? map : list;
				}
				if (d == ',') {
					at[0]++;
				} else if (c == '[') {
					list.add(parse(s, at));
				} else {
					String key = (String) parse(s, at);
					while (s.charAt(at[0]) != ':')
						at[0]++;
					at[0]++;
					map.put(key, parse(s, at));
				}
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
				char d = s.charAt(at[0]);
				if (d == '\\') {
					d = s.charAt(++at[0]);
					if (d == 'u') {
						d = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					} else {
						d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
					}
				}
				sb.append(d);
			}
			at[0]++;
			return sb.toString();
		}
		int start = at[0];
		while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0)
			at[0]++;
		String w = s.substring(start, at[0]);
		if (w.equals("true") || w.equals("false"))
			return Boolean.valueOf(w);
		if (w.equals("null"))
			return null;
		return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
	}
}
