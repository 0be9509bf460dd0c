// Stand-in for the square server http://www.square-server.example:8099 (the picture square of com.activity): the
// list pages TextFragment builds (/select/square/<offset>/<type>.html), the comment list, comment post and
// zan/cai of com.thread, the images of the squares and the source-app files they link to.
// One JDK-only HTTP server, data in memory (seed() puts in a few squares; tests add their own rows).
// Run alone: mvn -q compile && java -cp target/classes backend.SquareServer
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SquareServer {

	public static final String BASE = "http://www.square-server.example:8099";
	/** rows of one list page */
	public static final int PAGE = 15;

	/** one square: a shared image, the app it came from and its counts */
	public static class Row {
		public int id, zan, cai, hot;
		public String userName, shareValue, productSrc;
	}

	/** one comment on the square valueId */
	public static class Reply {
		public int id, valueId;
		public String userName, value;
	}

	static final List<Row> squares = new ArrayList<Row>();
	static final List<Reply> replies = new ArrayList<Reply>();
	static int nextId = 1, nextReplyId = 1;
	static HttpServer server;
	static ExecutorService pool;

	static final Pattern LIST = Pattern.compile("/select/square/(\\d+)/(\\w+)\\.html");
	static final Pattern COMMENTS = Pattern.compile("/select/comment/(\\d+)\\.html");
	static final Pattern RATE = Pattern.compile("/update/square/(\\d+)/(zan|cai)\\.html");
	static final Pattern IMAGE = Pattern.compile("/image/(\\d+)\\.png");
	static final Pattern APP = Pattern.compile("/app/(\\d+)\\.apk");

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "square-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", SquareServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	/** empties the square: no rows, no comments, ids from 1 */
	public static synchronized void reset() {
		squares.clear();
		replies.clear();
		nextId = 1;
		nextReplyId = 1;
	}

	/** puts in a few squares, one without a user name, with a comment or two */
	public static synchronized void seed() {
		int cat = addSquare("860311020000101", "下班路上看到的猫", "连连看", 12, 1, 20);
		addComment(cat, "860311020000777", "好可爱");
		addComment(cat, "860311020000888", "哈哈哈");
		addSquare("860311020000102", "今天的晚霞", "趣图广场", 5, 0, 9);
		int hike = addSquare(null, "周末爬山", "找你妹", 30, 3, 41);
		addComment(hike, "860311020000999", "风景真好");
		addSquare("860311020000104", "冷笑话一则", "连连看", 0, 2, 2);
	}

	public static synchronized int addSquare(String userName, String shareValue, String productSrc, int zan,
			int cai, int hot) {
		Row r = new Row();
		r.id = nextId++;
		r.userName = userName;
		r.shareValue = shareValue;
		r.productSrc = productSrc;
		r.zan = zan;
		r.cai = cai;
		r.hot = hot;
		squares.add(r);
		return r.id;
	}

	public static synchronized int addComment(int valueId, String userName, String value) {
		Reply c = new Reply();
		c.id = nextReplyId++;
		c.valueId = valueId;
		c.userName = userName;
		c.value = value;
		replies.add(c);
		return c.id;
	}

	public static synchronized Row square(int id) {
		for (Row r : squares) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	/** the texts of the comments on square valueId, oldest first */
	public static synchronized List<String> comments(int valueId) {
		List<String> out = new ArrayList<String>();
		for (Reply c : replies) {
			if (c.valueId == valueId) {
				out.add(c.value);
			}
		}
		return out;
	}

	static void handle(HttpExchange ex) throws IOException {
		// No kept-alive connection: a streamed POST that meets one the server has dropped is not sent again.
		ex.getResponseHeaders().set("Connection", "close");
		try {
			String path = ex.getRequestURI().getPath();
			Matcher m;
			if ((m = LIST.matcher(path)).matches()) {
				send(ex, "text/html", list(Integer.parseInt(m.group(1)), m.group(2)));
			} else if ((m = COMMENTS.matcher(path)).matches()) {
				send(ex, "text/html", commentList(Integer.parseInt(m.group(1))));
			} else if (path.equals("/insert/comment.html")) {
				Map<String, String> form = form(ex.getRequestBody());
				send(ex, "text/html", insertComment(form.get("valueId"), form.get("userName"), form.get("value")));
			} else if ((m = RATE.matcher(path)).matches()) {
				send(ex, "text/html", rate(Integer.parseInt(m.group(1)), m.group(2)));
			} else if ((m = IMAGE.matcher(path)).matches() && square(Integer.parseInt(m.group(1))) != null) {
				send(ex, "image/png", image(Integer.parseInt(m.group(1))));
			} else if ((m = APP.matcher(path)).matches() && square(Integer.parseInt(m.group(1))) != null) {
				send(ex, "application/vnd.android.package-archive", app(square(Integer.parseInt(m.group(1)))));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (RuntimeException e) {
			send(ex, "text/html", "f:" + e);
		} finally {
			ex.close();
		}
	}

	/** one page of rows from offset, the biggest id, zan or hot first */
	static synchronized String list(int offset, String type) {
		Comparator<Row> order;
		if (type.equals("id")) {
			order = Comparator.comparingInt(r -> -r.id);
		} else if (type.equals("zan")) {
			order = Comparator.<Row>comparingInt(r -> -r.zan).thenComparingInt(r -> -r.id);
		} else if (type.equals("hot")) {
			order = Comparator.<Row>comparingInt(r -> -r.hot).thenComparingInt(r -> -r.id);
		} else {
			return "f:unknown order " + type;
		}
		List<Row> sorted = new ArrayList<Row>(squares);
		sorted.sort(order);
		StringBuilder sb = new StringBuilder("[");
		for (int i = offset; i < Math.min(offset + PAGE, sorted.size()); i++) {
			Row r = sorted.get(i);
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append("{\"id\":").append(r.id)
					.append(",\"imageUrl\":").append(quote(BASE + "/image/" + r.id + ".png"))
					.append(",\"zan\":").append(r.zan)
					.append(",\"cai\":").append(r.cai)
					.append(",\"hot\":").append(r.hot)
					.append(",\"productSrc\":").append(quote(r.productSrc))
					.append(",\"downLoadUrl\":").append(quote(BASE + "/app/" + r.id + ".apk"))
					.append(",\"userName\":").append(quote(r.userName))
					.append(",\"shareValue\":").append(quote(r.shareValue))
					.append(",\"comment_count\":").append(comments(r.id).size()).append('}');
		}
		return sb.append(']').toString();
	}

	static synchronized String commentList(int valueId) {
		StringBuilder sb = new StringBuilder("[");
		for (Reply c : replies) {
			if (c.valueId == valueId) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append("{\"id\":").append(c.id).append(",\"userName\":").append(quote(c.userName))
						.append(",\"value\":").append(quote(c.value)).append(",\"valueId\":").append(c.valueId)
						.append('}');
			}
		}
		return sb.append(']').toString();
	}

	/** "true" when stored; an empty text or an unknown square gives "false" */
	static synchronized String insertComment(String valueId, String userName, String value) {
		Row r = valueId == null ? null : square(Integer.parseInt(valueId));
		if (r == null || value == null || value.trim().isEmpty()) {
			return "false";
		}
		addComment(r.id, userName == null || userName.isEmpty() ? "000000" : userName, value);
		r.hot++;
		return "true";
	}

	/** counts one zan (like) or cai (unlike); every rating also makes the square hotter */
	static synchronized String rate(int id, String action) {
		Row r = square(id);
		if (r == null) {
			return "false";
		}
		if (action.equals("zan")) {
			r.zan++;
		} else {
			r.cai++;
		}
		r.hot++;
		return "true";
	}

	/** a picture of its own for each square: two bands in colours taken from the id */
	static byte[] image(int id) throws IOException {
		BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		int top = 0x3F8FD2 ^ (id * 0x2F1B37 & 0xFFFFFF), bottom = 0xF5C542 ^ (id * 0x133A5 & 0xFFFFFF);
		for (int y = 0; y < 180; y++) {
			for (int x = 0; x < 240; x++) {
				img.setRGB(x, y, y < 120 ? top : bottom);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** the source app's file: 200 KB made from the app's name, so a download has something to count */
	static byte[] app(Row r) {
		byte[] name = String.valueOf(r.productSrc).getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[200 * 1024];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (name[i % name.length] + i / name.length);
		}
		return data;
	}

	static void send(HttpExchange ex, String type, String text) throws IOException {
		send(ex, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		start();
		seed();
		System.out.println("square server on " + BASE + " (127.0.0.1:8099)");
	}
}
