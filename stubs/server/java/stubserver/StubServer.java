// Stand-in for the app's servers (news, api, portal, comments, poll, source, ask.news hosts and the UGC socket server).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One in-memory server for every URL the app calls. Requests come in as proxy requests (absolute
 * URL) and are dispatched on the `json` parameter, the plugin.php `id` parameter or the last path
 * segment, whatever the host. Any image URL gets the one PNG. State is seeded from
 * /stub-data.json on the class path and changed by what the app sends.
 */
public class StubServer {

	/** A received file: a multipart part or a UGC package attachment (name image/audio/video there). */
	public static class Part {
		public final String name;
		public final String filename;
		public final byte[] data;

		Part(String name, String filename, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.data = data;
		}
	}

	/** A received report: its text fields and its files. */
	public static class Upload {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<Part> files = new ArrayList<Part>();
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final int UGC_FLAG = 0x07091750;
	private static final int UGC_CMD_TASK = 0x100001;
	private static final int UGC_CMD_UPLOAD = 0x100002;

	private final Map<String, Object> data;
	private final byte[] png;
	private final int perpage;
	private final Map<Integer, Map<String, Object>> categories = new LinkedHashMap<Integer, Map<String, Object>>();
	private final List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> polls;
	private final List<Map<String, Object>> topics;
	private final List<Map<String, Object>> users = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> pushArticles = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> comments = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> votes = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> feedback = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mails = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> phoneBindings = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
	private final List<Upload> ugcPackages = new CopyOnWriteArrayList<Upload>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	private String captcha;
	private final Random random = new Random();

	private HttpServer http;
	private ExecutorService pool;
	private ServerSocket ugcSocket;

	@SuppressWarnings("unchecked")
	private StubServer() throws IOException {
		data = (Map<String, Object>) Json.parse(new String(resource("/stub-data.json"), StandardCharsets.UTF_8));
		png = resource("/image.png");
		perpage = num(data.get("perpage"));
		polls = (List<Map<String, Object>>) data.get("polls");
		topics = (List<Map<String, Object>>) data.get("topics");
		users.addAll((List<Map<String, Object>>) data.get("users"));
		pushArticles.addAll((List<Map<String, Object>>) data.get("push"));
		smsCodes.putAll((Map<String, String>) data.get("sms"));
		// Posts without an id get one from 1000 up; each is listed newest first, three hours apart.
		int nextId = 1000;
		LocalDateTime base = LocalDateTime.of(2024, 5, 1, 10, 0);
		for (Map<String, Object> c : (List<Map<String, Object>>) data.get("categories")) {
			categories.put(num(c.get("id")), c);
			List<Object> list = (List<Object>) c.get("posts");
			for (int i = 0; list != null && i < list.size(); i++) {
				Object o = list.get(i);
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				if (o instanceof Map) {
					p.putAll((Map<String, Object>) o);
				} else {
					p.put("title", o);
				}
				if (!p.containsKey("id")) {
					p.put("id", nextId++);
				}
				p.put("fid", c.get("id"));
				p.put("publishtime", base.minusHours(3 * i).format(TIME));
				List<Map<String, Object>> seeded = (List<Map<String, Object>>) p.remove("comments");
				for (int k = 0; seeded != null && k < seeded.size(); k++) {
					addComment(num(p.get("id")), (String) seeded.get(k).get("userName"), "",
							(String) seeded.get(k).get("content"), base.minusHours(2 - k).format(TIME));
				}
				posts.add(p);
			}
		}
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " is not on the class path");
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** Starts the HTTP server on 127.0.0.1:port (0 = a free port) and the UGC listener on a free port. */
	public static StubServer start(int port) throws IOException {
		final StubServer s = new StubServer();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		s.http = HttpServer.create(new InetSocketAddress(lo, port), 0);
		s.http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				s.handle(ex);
			}
		});
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.start();
		s.ugcSocket = new ServerSocket(0, 50, lo);
		Thread t = new Thread("ugc-listener") {
			public void run() {
				s.acceptUgc();
			}
		};
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int ugcPort() {
		return ugcSocket.getLocalPort();
	}

	/** Points the JVM's HTTP proxy and the UGC setting at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("ugc.server.host", "127.0.0.1");
		System.setProperty("ugc.server.port", String.valueOf(ugcPort()));
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
		try {
			ugcSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] a) throws IOException {
		StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8088);
		System.out.println("stub server: http proxy 127.0.0.1:" + s.port() + ", UGC socket 127.0.0.1:" + s.ugcPort());
	}

	/*********************************** kept state ***********************************/

	/** Users: uid, username, password, email, mobile, shakeuid (all strings). */
	public List<Map<String, Object>> users() {
		return users;
	}

	/** Comments: id, post_id, userName, email, content, publishtime. */
	public List<Map<String, Object>> comments() {
		return comments;
	}

	/** Votes: poll_id, answers (comma-separated option numbers), uid, username. */
	public List<Map<String, Object>> votes() {
		return votes;
	}

	/** Polls as seeded; each option's "votes" counts up. */
	public List<Map<String, Object>> polls() {
		return polls;
	}

	/** Feedback: the posted form fields. */
	public List<Map<String, Object>> feedback() {
		return feedback;
	}

	/** Mails the server "sent": uid, to, kind ("confirm" or "reset"). */
	public List<Map<String, Object>> mails() {
		return mails;
	}

	/** Phone bindings: uid, mobile, shakeuid. */
	public List<Map<String, Object>> phoneBindings() {
		return phoneBindings;
	}

	/** The captcha code last given out: the seeded one first, a new one on every later request. */
	public synchronized String captcha() {
		return captcha;
	}

	/** SMS codes per phone number (seeded ones and those made when the app asks for one). */
	public Map<String, String> smsCodes() {
		return smsCodes;
	}

	/** Multipart reports (api_post_brokenews): fields uid, username, subject, ...; files image[] / audio[] / video[]. */
	public List<Upload> uploads() {
		return uploads;
	}

	/** UGC socket packages: fields from the task request plus title/content; files image / audio / video. */
	public List<Upload> ugcPackages() {
		return ugcPackages;
	}

	/*********************************** HTTP ***********************************/

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "" : uri.getPath();
			Map<String, String> p = new LinkedHashMap<String, String>();
			form(uri.getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			List<Part> files = new ArrayList<Part>();
			if (ctype != null && ctype.startsWith("multipart/")) {
				multipart(body, ctype.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			if (path.toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
				send(ex, 200, "image/png", png);
				return;
			}
			String key = p.get("json");
			if (key == null && path.endsWith("plugin.php") && p.get("id") != null) {
				key = p.get("id").substring(p.get("id").indexOf(':') + 1);
			}
			if (key == null) {
				key = path.substring(path.lastIndexOf('/') + 1);
			}
			Object answer;
			synchronized (this) {
				answer = answer(key, p, files);
			}
			if (answer == null) {
				send(ex, 404, "text/plain; charset=utf-8", ("no such endpoint: " + uri).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Adds the pairs of a query or urlencoded body; a value that is not valid %-encoding is kept raw. */
	private static void form(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			// A pair without '=' or with an empty name is dropped, and a repeated name keeps only
			// its last value, whereas standard form decoding keeps every pair in order and gives a
			// pair without '=' an empty value.
			if (eq > 0) {
				p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Text parts go into p, parts with a filename into files. */
	private static void multipart(byte[] body, String boundary, Map<String, String> p, List<Part> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2; // past the boundary and its CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = header(head, "name");
			String filename = header(head, "filename");
			if (filename == null) {
				p.put(name, new String(content, StandardCharsets.UTF_8));
			} else {
				files.add(new Part(name, filename, content));
			}
			at = next;
		}
	}

	private static String header(String head, String attr) {
		// Only quoted parameter values are found; an unquoted name=value, which
		// Content-Disposition also allows, gives null here.
		Matcher m = Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/*********************************** endpoints ***********************************/

	private Object answer(String key, Map<String, String> p, List<Part> files) {
		switch (key) {
		// lists
		case "get_category_posts":
			return categoryList(num(p.get("id")), p.get("page"));
		case "api_get_articles":
			return categoryList(num(p.get("fid")), p.get("page"));
		case "cloud_list_news.php":
			return categoryList(num(p.get("catid")), p.get("page"));
		case "get_search_results":
			return search(p.get("search"), p.get("page"));
		case "api_get_category":
			return subCategories(num(p.get("fid")));
		case "api_get_article_info":
			return articleInfo(num(p.get("tid")));
		case "submit_comment":
			return submitComment(p);
		case "api_get_topics":
			return topics();
		case "api_get_banner":
			return banner(num(p.get("fid")));
		case "api_get_push_article":
			return push(p.get("dateline"));
		// polls
		case "api_get_polltids":
			return pollTids();
		case "api_get_poll":
			return poll(num(p.get("tid")), str(p.get("uid")));
		case "api_post_poll":
			return postPoll(p);
		case "poll/get_poll_list":
			return pollList();
		case "poll/get_poll_detail":
			return pollDetail(num(p.get("poll_id")));
		case "poll/vote_poll":
			return votePoll(num(p.get("poll_id")), num(p.get("poll_aid")));
		// accounts
		case "api_user_login":
			return ucLogin(p);
		case "api_user_register":
			return ucRegister(p);
		case "api_user_password":
			return ucPassword(p);
		case "api_user_mobile":
			return ucMobile(p);
		case "user/login":
			return dsLogin(p);
		case "user/register":
			return dsRegister(p);
		case "user/send_email":
			return dsSendEmail(p);
		case "user/reset":
			return dsReset(p);
		// phone
		case "api_get_verify_code":
			captcha = captcha == null ? str(data.get("captcha")) : String.valueOf(1000 + (num(captcha) - 999) % 9000);
			return map("status", "", "message", "", "code", captcha,
					"codeurl", "http://api.example/captcha/" + captcha + ".png");
		case "api_get_verify_sms":
			return sendSms(str(p.get("mobile")), str(p.get("code")));
		case "api_get_verify_register":
			return verifySms(str(p.get("mobile")), str(p.get("code")));
		// reports
		case "api_post_feedback":
			return postFeedback(p);
		case "api_post_brokenews":
			return postReport(p, files);
		default:
			return null;
		}
	}

	/** A post as the app's NewsInfo fields, its stored comments included. */
	private Map<String, Object> item(Map<String, Object> post) {
		int id = num(post.get("id"));
		String title = (String) post.get("title");
		String type = post.get("type") == null ? "news" : (String) post.get("type");
		Map<String, Object> m = map("id", id, "fid", post.get("fid"), "title", title, "publishtime", post.get("publishtime"),
				"source", data.get("source"), "thumburl", "http://news.example/img/" + id + ".png", "desc", title,
				"type", type, "pictures", "", "picpath", "", "playurl", "", "downurl", "", "detailurl", "",
				"duration", "", "size", "", "content", "<p>" + title + "</p><p>" + data.get("body") + "</p>",
				"staticfile", "http://news.example/p/" + id + ".html", "picnum", 0, "thumbnum", 0, "userName", "",
				"previewimages", "", "width", 600, "height", 400 + id % 4 * 100);
		if ("picture".equals(type)) {
			int n = post.get("picnum") == null ? 3 : num(post.get("picnum"));
			StringBuilder pics = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				pics.append(i > 1 ? "," : "").append("http://news.example/img/").append(id).append('_').append(i).append(".png");
			}
			m.put("pictures", pics.toString());
			m.put("picnum", n);
		}
		if ("video".equals(type)) {
			String play = post.get("playurl") == null ? "http://live.news.example/vod/" + id + ".m3u8" : (String) post.get("playurl");
			m.put("playurl", play);
			m.put("downurl", play);
			m.put("duration", "02:30");
			m.put("size", "12MB");
			m.put("content", "<p><a href=\"" + play + "\">" + title + "</a></p><p>" + title + "。" + data.get("body") + "</p>");
		}
		for (Map.Entry<String, Object> e : post.entrySet()) {
			if (!"top".equals(e.getKey())) {
				m.put(e.getKey(), e.getValue());
			}
		}
		List<Map<String, Object>> cs = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments) {
			if (num(c.get("post_id")) == id) {
				cs.add(c);
			}
		}
		m.put("comment_count", String.valueOf(cs.size()));
		m.put("comments", cs);
		return m;
	}

	/** The list envelope of the given items; without a page parameter everything is one page. */
	private Map<String, Object> envelope(List<Map<String, Object>> all, String pageParam) {
		boolean paged = pageParam != null && !"".equals(pageParam);
		int pages = paged ? Math.max(1, (all.size() + perpage - 1) / perpage) : 1;
		int page = paged ? Math.max(1, num(pageParam)) : 1;
		int from = paged ? Math.min(all.size(), (page - 1) * perpage) : 0;
		int to = paged ? Math.min(all.size(), from + perpage) : all.size();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(all.subList(from, to));
		return map("status", "ok", "page", page, "pages", pages, "count", items.size(), "count_total", all.size(), "posts", items);
	}

	/**
	 * Posts of a category; page 1 also carries "top": the post marked "top" (then left out of the
	 * list) or else the first post, so a list's top row always has a post.
	 */
	private Map<String, Object> categoryList(int fid, String page) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> top = null;
		for (Map<String, Object> post : posts) {
			if (num(post.get("fid")) == fid) {
				if (Boolean.TRUE.equals(post.get("top"))) {
					top = post;
				} else {
					list.add(item(post));
				}
			}
		}
		Map<String, Object> env = envelope(list, page);
		if (num(env.get("page")) == 1 && (top != null || !list.isEmpty())) {
			env.put("top", top != null ? item(top) : list.get(0));
		}
		return env;
	}

	private Map<String, Object> search(String words, String page) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String w = words == null ? "" : words.trim();
		for (Map<String, Object> post : posts) {
			if (!"".equals(w) && ((String) post.get("title")).contains(w)) {
				list.add(item(post));
			}
		}
		return envelope(list, page);
	}

	private Map<String, Object> subCategories(int fid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : categories.values()) {
			if (c.get("parent") != null && num(c.get("parent")) == fid) {
				list.add(map("id", c.get("id"), "title", c.get("title"), "listurl", ""));
			}
		}
		return map("status", "ok", "categories", list);
	}

	private Map<String, Object> articleInfo(int tid) {
		Map<String, Object> post = post(tid);
		return post == null ? map("status", "error", "error", "no such post") : map("status", "ok", "post", item(post));
	}

	private Map<String, Object> post(int id) {
		for (Map<String, Object> post : posts) {
			if (num(post.get("id")) == id) {
				return post;
			}
		}
		return null;
	}

	private void addComment(int postId, String name, String email, String content, String time) {
		comments.add(map("id", comments.size() + 1, "post_id", postId, "userName", name, "email", email,
				"content", content, "publishtime", time));
	}

	private Map<String, Object> submitComment(Map<String, String> p) {
		String content = str(p.get("content")).trim();
		if ("".equals(content)) {
			return map("status", "error", "error", "missing content");
		}
		if (post(num(p.get("post_id"))) == null) {
			return map("status", "error", "error", "no such post");
		}
		addComment(num(p.get("post_id")), str(p.get("name")), str(p.get("email")), content, LocalDateTime.now().format(TIME));
		return map("status", "pending", "id", comments.size());
	}

	private Map<String, Object> topics() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : topics) {
			list.add(map("fid", t.get("fid"), "name", t.get("name"), "description", t.get("description"), "icon", t.get("icon")));
		}
		return map("status", "ok", "topics", list);
	}

	private Map<String, Object> banner(int fid) {
		for (Map<String, Object> t : topics) {
			if (num(t.get("fid")) == fid) {
				return map("status", "ok", "banner", t.get("banner"));
			}
		}
		return map("status", "ok", "banner", "");
	}

	/** The oldest push article newer than the dateline the app last saw. */
	private Map<String, Object> push(String dateline) {
		long seen = str(dateline).trim().matches("\\d+") ? Long.parseLong(dateline.trim()) : 0;
		Map<String, Object> next = null;
		for (Map<String, Object> a : pushArticles) {
			long d = Long.parseLong(String.valueOf(a.get("dateline")));
			if (d > seen && (next == null || d < Long.parseLong(String.valueOf(next.get("dateline"))))) {
				next = a;
			}
		}
		if (next == null) {
			return map("status", "ok", "dateline", "");
		}
		return map("status", "ok", "tid", String.valueOf(next.get("tid")), "subject", next.get("subject"),
				"type", next.get("type"), "dateline", String.valueOf(next.get("dateline")));
	}

	/*********************************** polls ***********************************/

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> options(Map<String, Object> poll) {
		return (List<Map<String, Object>>) poll.get("options");
	}

	private Map<String, Object> pollById(int id) {
		for (Map<String, Object> poll : polls) {
			if (num(poll.get("id")) == id) {
				return poll;
			}
		}
		return null;
	}

	private static int total(Map<String, Object> poll) {
		int n = 0;
		for (Map<String, Object> o : options(poll)) {
			n += num(o.get("votes"));
		}
		return n;
	}

	private Map<String, Object> pollTids() {
		List<Object> tids = new ArrayList<Object>();
		for (Map<String, Object> poll : polls) {
			tids.add(poll.get("id"));
		}
		return map("status", "ok", "tids", tids);
	}

	private Map<String, Object> poll(int tid, String uid) {
		Map<String, Object> poll = pollById(tid);
		if (poll == null) {
			return map("status", "error", "message", "");
		}
		int mine = 0;
		for (Map<String, Object> v : votes) {
			if (num(v.get("poll_id")) == tid && !"".equals(uid) && !"0".equals(uid) && uid.equals(v.get("uid"))) {
				mine++;
			}
		}
		List<Map<String, Object>> opts = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> os = options(poll);
		for (int i = 0; i < os.size(); i++) {
			opts.add(map("polloptionid", String.valueOf(i + 1), "polloption", os.get(i).get("text"),
					"votes", String.valueOf(num(os.get(i).get("votes"))), "imageUrl", ""));
		}
		return map("status", "ok", "id", tid, "title", poll.get("title"), "content", poll.get("content"),
				"attachment", "http://api.example/img/poll" + tid + ".png", "maxchoices", poll.get("maxchoices"),
				"expiration", Boolean.TRUE.equals(poll.get("expired")) ? "1" : "0", "visible", 1, "votecount", mine,
				"total", total(poll), "options", opts);
	}

	/** Counts one vote for the given option numbers (1-based); null when the vote is not allowed. */
	private String vote(Map<String, Object> poll, String answers, String uid, String username) {
		if (poll == null || Boolean.TRUE.equals(poll.get("expired")) || "".equals(answers)) {
			return null;
		}
		String[] ids = answers.split(",");
		List<Map<String, Object>> os = options(poll);
		if (ids.length > Math.max(1, num(poll.get("maxchoices")))) {
			return null;
		}
		for (String id : ids) {
			if (num(id) < 1 || num(id) > os.size()) {
				return null;
			}
		}
		for (String id : ids) {
			Map<String, Object> o = os.get(num(id) - 1);
			o.put("votes", num(o.get("votes")) + 1);
		}
		votes.add(map("poll_id", poll.get("id"), "answers", answers, "uid", uid, "username", username));
		return answers;
	}

	private Map<String, Object> postPoll(Map<String, String> p) {
		String uid = str(p.get("uid"));
		Map<String, Object> poll = pollById(num(p.get("tid")));
		boolean voted = poll != null && num(poll(num(p.get("tid")), uid).get("votecount")) > 0;
		if ("".equals(uid) || "0".equals(uid) || voted
				|| vote(poll, str(p.get("pids")).trim(), uid, str(p.get("username"))) == null) {
			return map("status", "error", "message", "");
		}
		return map("status", "ok", "message", "投票成功");
	}

	private Map<String, Object> pollList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> poll : polls) {
			int id = num(poll.get("id"));
			list.add(map("id", id, "title", poll.get("title"), "publishtime", poll.get("time"),
					"thumburl", "http://portal.example/img/poll" + id + ".png", "desc", poll.get("content"),
					"comment_count", String.valueOf(total(poll)), "userName", ""));
		}
		return envelope(list, null);
	}

	private Map<String, Object> pollDetail(int id) {
		Map<String, Object> poll = pollById(id);
		if (poll == null) {
			return map("status", "error", "error", "no such poll");
		}
		List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> os = options(poll);
		for (int i = 0; i < os.size(); i++) {
			answers.add(map("polla_aid", i + 1, "polla_qid", id, "polla_answers", os.get(i).get("text"),
					"polla_votes", String.valueOf(num(os.get(i).get("votes")))));
		}
		return map("status", "ok", "answers", answers);
	}

	private Map<String, Object> votePoll(int id, int aid) {
		if (vote(pollById(id), String.valueOf(aid), "", "") == null) {
			return map("status", "error", "error", "vote refused");
		}
		return map("status", "ok");
	}

	/*********************************** accounts ***********************************/

	/** The user whose username, mobile or e-mail is name. */
	private Map<String, Object> user(String name) {
		for (Map<String, Object> u : users) {
			if (!"".equals(name) && (name.equals(u.get("username")) || name.equals(u.get("mobile")) || name.equals(u.get("email")))) {
				return u;
			}
		}
		return null;
	}

	private Map<String, Object> userByUid(String uid) {
		for (Map<String, Object> u : users) {
			if (u.get("uid").equals(uid)) {
				return u;
			}
		}
		return null;
	}

	private Map<String, Object> login(Map<String, String> p) {
		Map<String, Object> u = user(str(p.get("username")));
		return u != null && u.get("password").equals(p.get("password")) ? u : null;
	}

	/** A new user, or null when the name is empty or taken. */
	private Map<String, Object> register(String name, String password, String email, String mobile) {
		if ("".equals(name) || "".equals(password) || user(name) != null) {
			return null;
		}
		int uid = 0;
		for (Map<String, Object> u : users) {
			uid = Math.max(uid, num(u.get("uid")));
		}
		Map<String, Object> u = map("uid", String.valueOf(uid + 1), "username", name, "password", password,
				"email", email, "mobile", mobile, "shakeuid", "");
		users.add(u);
		return u;
	}

	private Map<String, Object> ucLogin(Map<String, String> p) {
		Map<String, Object> u = login(p);
		if (u == null) {
			return map("status", "error", "message", "用户名或密码错误");
		}
		return map("status", "ok", "message", "登录成功", "uid", u.get("uid"), "mobile", u.get("mobile"), "shakeuid", u.get("shakeuid"));
	}

	private Map<String, Object> ucRegister(Map<String, String> p) {
		Map<String, Object> u = register(str(p.get("username")), str(p.get("password")), str(p.get("email")), "");
		if (u == null) {
			return map("status", "error", "message", "用户名已存在或为空");
		}
		return map("status", "ok", "message", "注册成功", "uid", u.get("uid"), "telephone", "", "shakeid", "");
	}

	private Map<String, Object> ucPassword(Map<String, String> p) {
		Map<String, Object> u = userByUid(str(p.get("uid")));
		if (u == null || !u.get("password").equals(p.get("oldpassword")) || "".equals(str(p.get("newpassword")))) {
			return map("status", "error", "message", "原密码错误");
		}
		u.put("password", p.get("newpassword"));
		return map("status", "", "message", "修改成功", "username", u.get("username"), "mobile", u.get("mobile"), "shakeuid", u.get("shakeuid"));
	}

	private Map<String, Object> ucMobile(Map<String, String> p) {
		Map<String, Object> u = userByUid(str(p.get("uid")));
		String mobile = str(p.get("mobile"));
		if (u == null || "".equals(mobile)) {
			return map("status", "error", "message", "绑定失败");
		}
		if (user(mobile) != null && user(mobile) != u) {
			return map("status", "error", "message", "该手机号已绑定其他账号");
		}
		u.put("mobile", mobile);
		u.put("shakeuid", str(p.get("shakeuid")));
		phoneBindings.add(map("uid", u.get("uid"), "mobile", mobile, "shakeuid", u.get("shakeuid")));
		return map("status", "", "message", "绑定成功", "mobile", mobile, "shakeuid", u.get("shakeuid"));
	}

	private Map<String, Object> dsLogin(Map<String, String> p) {
		Map<String, Object> u = login(p);
		if (u == null) {
			return map("ErrorCode", "1", "ErrorMessage", "用户名或密码错误");
		}
		return map("ErrorCode", "0", "ErrorMessage", "登录成功", "UID", u.get("uid"));
	}

	private Map<String, Object> dsRegister(Map<String, String> p) {
		String name = str(p.get("username"));
		Map<String, Object> u = register(name, str(p.get("password")), name.contains("@") ? name : "",
				name.matches("\\d+") ? name : "");
		if (u == null) {
			return map("ErrorCode", "2", "ErrorMessage", "该账号已注册");
		}
		return map("ErrorCode", "0", "ErrorMessage", "注册成功", "UID", u.get("uid"));
	}

	private Map<String, Object> dsSendEmail(Map<String, String> p) {
		Map<String, Object> u = userByUid(str(p.get("uid")));
		if (u == null || "".equals(u.get("email"))) {
			return map("ErrorCode", "3", "ErrorMessage", "用户不存在");
		}
		mails.add(map("uid", u.get("uid"), "to", u.get("email"), "kind", "confirm"));
		return map("ErrorCode", "0", "ErrorMessage", "邮件已发送");
	}

	private Map<String, Object> dsReset(Map<String, String> p) {
		Map<String, Object> u = user(str(p.get("username")));
		if (u == null || "".equals(u.get("email"))) {
			return map("ErrorCode", "4", "ErrorMessage", "该邮箱未注册");
		}
		mails.add(map("uid", u.get("uid"), "to", u.get("email"), "kind", "reset"));
		return map("ErrorCode", "0", "ErrorMessage", "重置密码邮件已发送，请查收");
	}

	/*********************************** phone ***********************************/

	private Map<String, Object> sendSms(String mobile, String code) {
		if (!code.equals(captcha())) {
			return map("status", "1", "message", "图形验证码错误");
		}
		if (!mobile.matches("1\\d{10}")) {
			return map("status", "1", "message", "手机号码有误");
		}
		if (!smsCodes.containsKey(mobile)) {
			smsCodes.put(mobile, String.valueOf(100000 + random.nextInt(900000)));
		}
		System.out.println("stub server: SMS code for " + mobile + " is " + smsCodes.get(mobile));
		return map("status", "", "message", "短信已发送");
	}

	private Map<String, Object> verifySms(String mobile, String code) {
		if ("".equals(code) || !code.equals(smsCodes.get(mobile))) {
			return map("status", "1", "message", "验证码错误");
		}
		return map("status", "", "message", "验证成功", "shakeuid", "s" + mobile);
	}

	/*********************************** reports ***********************************/

	private Map<String, Object> postFeedback(Map<String, String> p) {
		if ("".equals(str(p.get("content")).trim())) {
			return map("status", "error", "message", "");
		}
		feedback.add(new LinkedHashMap<String, Object>(p));
		return map("status", "ok", "message", "感谢您的反馈");
	}

	private Map<String, Object> postReport(Map<String, String> p, List<Part> files) {
		if ("".equals(str(p.get("subject")).trim())) {
			return map("status", "error", "message", "");
		}
		Upload u = new Upload();
		u.fields.putAll(p);
		u.fields.remove("id");
		u.files.addAll(files);
		uploads.add(u);
		return map("status", "ok", "message", "提交成功，感谢您的爆料");
	}

	/*********************************** UGC socket ***********************************/

	private void acceptUgc() {
		while (!ugcSocket.isClosed()) {
			try {
				final Socket s = ugcSocket.accept();
				Thread t = new Thread("ugc-session") {
					public void run() {
						try {
							ugcSession(s);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								s.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * Messages are a 20-byte big-endian header (flag, length incl. header, command, version,
	 * reserved) and a body. The task request's body is XML; the upload's body is totalsize and
	 * offset (big-endian ints) and then the package. Each gets an XML response whose result "0" means
	 * go on / received; a package without an attachment is refused, as the app asks for one.
	 */
	private void ugcSession(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		Map<String, String> task = null;
		while (true) {
			int length;
			try {
				in.readInt();
				length = in.readInt();
			} catch (EOFException e) {
				return;
			}
			int cmd = in.readInt();
			in.readInt();
			in.readInt();
			byte[] body = new byte[length - 20];
			in.readFully(body);
			String result = "1";
			if (cmd == UGC_CMD_TASK) {
				task = new LinkedHashMap<String, String>();
				// Only elements without attributes and without '<' in their text are read, and
				// only the five predefined entities are decoded, so numeric character references
				// stay as written and CDATA sections are skipped, unlike an XML parser.
				Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(new String(body, StandardCharsets.UTF_8));
				while (m.find()) {
					task.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
							.replace("&apos;", "'").replace("&amp;", "&"));
				}
				result = task.get("taskid") != null && num(task.get("totalsize")) > 0 ? "0" : "1";
			} else if (cmd == UGC_CMD_UPLOAD && task != null) {
				ByteBuffer b = ByteBuffer.wrap(body);
				int totalsize = b.getInt();
				int offset = b.getInt();
				if (offset == 0 && totalsize == body.length - 8 && totalsize == num(task.get("totalsize"))) {
					Upload u = unpack(Arrays.copyOfRange(body, 8, body.length));
					if (u != null && !u.files.isEmpty()) {
						u.fields.putAll(task);
						ugcPackages.add(u);
						result = "0";
					}
				}
			}
			byte[] reply = ("<response><result>" + result + "</result><offset>0</offset></response>").getBytes(StandardCharsets.UTF_8);
			out.writeInt(UGC_FLAG);
			out.writeInt(20 + reply.length);
			out.writeInt(cmd);
			out.writeInt(1);
			out.writeInt(0);
			out.write(reply);
			out.flush();
		}
	}

	/**
	 * A package is "UGCPKG", a version byte, a little-endian entry count and offset table, and
	 * entries of type, flag byte, name length, name, data length, data (lengths little-endian).
	 * Types 1 and 2 are the title and content texts, 3/4/5 image/audio/video files.
	 */
	private static Upload unpack(byte[] pkg) {
		try {
			if (!new String(pkg, 0, 6, StandardCharsets.ISO_8859_1).equals("UGCPKG")) {
				return null;
			}
			ByteBuffer b = ByteBuffer.wrap(pkg).order(ByteOrder.LITTLE_ENDIAN);
			int count = b.getInt(7);
			Upload u = new Upload();
			for (int i = 0; i < count; i++) {
				b.position(b.getInt(11 + 4 * i));
				int type = b.get();
				b.get();
				byte[] name = new byte[b.getInt()];
				b.get(name);
				byte[] content = new byte[b.getInt()];
				b.get(content);
				String n = new String(name, StandardCharsets.UTF_8);
				if (type == 1 || type == 2) {
					u.fields.put(n, new String(content, StandardCharsets.UTF_8));
				} else {
					String kind = type == 4 ? "audio" : type == 5 ? "video" : "image";
					u.files.add(new Part(kind, n, content));
				}
			}
			return u;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*********************************** helpers ***********************************/

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static int num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}
}
