// Stand-in for the app's backend server (config, API, content store, icons), in memory, started empty.
// Catalogues come from stubs/backend-data/ (or the directory named by -Dbackend.data).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The backend stand-in. Tests use {@link #start(int)} and then the methods below to arrange state the
 * way a test's own call may, and to read what the server holds. {@link #creditCoins} and
 * {@link #giveSubscription} exist only for a test's own arranging calls; the app gets coins and
 * subscriptions only through the purchase calls (Purchase/Notify*).
 */
public class BackendServer {

	public static class Message {
		public final long id;
		public final int conversationId;
		public final String from, to, type;
		public final String text, contentId, icon;
		public final long time;
		public boolean read, deletedBySender, deletedByRecipient;

		Message(long id, int conv, String from, String to, String type, String text, String contentId, String icon, long time) {
			this.id = id;
			this.conversationId = conv;
			this.from = from;
			this.to = to;
			this.type = type;
			this.text = text;
			this.contentId = contentId;
			this.icon = icon;
			this.time = time;
		}
	}

	public static class Notification {
		public final String to, from, type, text, message;
		public final long time;
		public boolean read;

		Notification(String to, String from, String type, String text, String message, long time) {
			this.to = to;
			this.from = from;
			this.type = type;
			this.text = text;
			this.message = message;
			this.time = time;
		}
	}

	public static class Image {
		public final long id;
		public final String owner, contentId;
		public int status = 1, gallery = 1;

		Image(long id, String owner, String contentId) {
			this.id = id;
			this.owner = owner;
			this.contentId = contentId;
		}
	}

	public static class Content {
		public final String id, owner, mime;
		public final int kind;
		public final byte[] data;

		Content(String id, String owner, String mime, int kind, byte[] data) {
			this.id = id;
			this.owner = owner;
			this.mime = mime;
			this.kind = kind;
			this.data = data;
		}
	}

	public static class ChatRoom {
		public final int id;
		public final long created;
		public String owner, guest;
		public boolean closed;
		public final List<String> users = new ArrayList<String>();
		public final Set<String> kicked = new HashSet<String>();
		public final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

		ChatRoom(int id, long created) {
			this.id = id;
			this.created = created;
		}
	}

	static final class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(String type, byte[] body) {
			if (type != null)
				this.type = type;
			this.body = body;
		}
	}

	static final String PLACEHOLDER = "c0";
	private static BackendServer running;

	final int port;
	final String root;
	private HttpServer http;
	private final Api api = new Api(this);

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<String, Long> sessionExpiry = new HashMap<String, Long>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<String, Integer> conversations = new HashMap<String, Integer>();
	final List<Notification> notifications = new ArrayList<Notification>();
	final Map<String, Content> contents = new LinkedHashMap<String, Content>();
	final List<ChatRoom> rooms = new ArrayList<ChatRoom>();
	final Map<String, ChatRoom> roomOf = new HashMap<String, ChatRoom>();
	final Map<Long, String[]> purchaseTokens = new HashMap<Long, String[]>();
	final Set<String> transactions = new LinkedHashSet<String>();
	final List<Map<String, Object>> ledger = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> abuseReports = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> pushRegistrations = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> invites = new ArrayList<Map<String, Object>>();
	Map<String, Object> catalogues;
	List<Object> towns;
	boolean inApp;
	boolean messagesNeedSubscription;
	int messagePrice;
	boolean followsNeedSubscription;
	int followPrice;
	String upgradeNeeded;
	/** Requests whose path ends with this lose their connection unanswered, as on a network failure. */
	volatile String unreachable;
	long nextId;
	private final Map<String, byte[]> generated = new HashMap<String, byte[]>();

	private BackendServer(int port) {
		this.port = port;
		this.root = "http://appconfig.example" + (port == 80 ? "" : ":" + port) + "/";
		reset();
	}

	/** Starts the server where appconfig.example points (the hosts setting), or returns the one already running. */
	public static synchronized BackendServer start(int port) throws IOException {
		if (running == null) {
			System.setProperty("java.awt.headless", "true");
			BackendServer s = new BackendServer(port);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("appconfig.example"), port), 50);
			s.http.createContext("/", s::exchange);
			s.http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}));
			s.http.start();
			running = s;
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("backend stand-in listening on " + s.http.getAddress() + ", config " + s.root + "MM3/mde");
	}

	// ---- API for tests ------------------------------------------------------------------------

	/** Drops every account, session, message and log, reloads the catalogues and resets the config flags. */
	public synchronized void reset() {
		accounts.clear();
		sessions.clear();
		sessionExpiry.clear();
		messages.clear();
		conversations.clear();
		notifications.clear();
		contents.clear();
		rooms.clear();
		roomOf.clear();
		purchaseTokens.clear();
		transactions.clear();
		ledger.clear();
		abuseReports.clear();
		events.clear();
		pushRegistrations.clear();
		invites.clear();
		inApp = false;
		messagesNeedSubscription = false;
		messagePrice = 0;
		followsNeedSubscription = false;
		followPrice = 0;
		upgradeNeeded = "NO";
		unreachable = null;
		nextId = 1;
		String dir = System.getProperty("backend.data", "stubs/backend-data");
		try {
			catalogues = Json.map(Json.parse(new String(Files.readAllBytes(Paths.get(dir, "catalogues.json")), StandardCharsets.UTF_8)));
			towns = Json.list(Json.parse(new String(Files.readAllBytes(Paths.get(dir, "towns.json")), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new IllegalStateException("backend data not found in " + Paths.get(dir).toAbsolutePath(), e);
		}
	}

	/** Creates an account as the registration call does, without its bonus; returns its absoluteProfileId. */
	public synchronized String registerProfile(String nickname, String password, String gender, String targetGender, int age, double lat, double lon) {
		Map<String, Object> b = Json.obj("nickname", nickname, "password", password, "gender", gender, "targetGender", targetGender,
				"birthdate", date(now() - (long) ((age + 0.5) * 365.2425 * 86400000L)), "lastLocation", Json.obj("lat", lat, "lon", lon));
		return api.register(b).id;
	}

	/** Logs in as the app does; returns the session token, or null for bad credentials. */
	public synchronized String login(String nickname, String password) {
		Account a = accountByNickname(nickname);
		return a == null || a.deleted || !a.password.equals(password) ? null : newSession(a);
	}

	/** Runs one API call in-process as the holder of token would (path after the base URL, e.g. "DO_PROFILE"). */
	public synchronized String request(String token, String method, String path, String body) {
		String p = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		String q = path.contains("?") ? path.substring(path.indexOf('?') + 1) : null;
		return new String(api.call(method, p.replaceAll("/{2,}", "/").replaceAll("^/", ""), query(q), token,
				body == null ? "" : body).body, StandardCharsets.UTF_8);
	}

	/** Stores a photo as the upload and PUT_IMAGE calls do and makes it the profile photo; returns its content id. */
	public synchronized String addPhoto(String id, byte[] jpeg) {
		String cid = store(id, jpeg, 16, "image.jpg");
		api.putImage(accounts.get(id), cid);
		return cid;
	}

	/** For a test's own arranging call only: credits coins to an account. */
	public synchronized void creditCoins(String id, int n) {
		credit(accounts.get(id), n, "test");
	}

	/** For a test's own arranging call only: gives an account a subscription for some days. */
	public synchronized void giveSubscription(String id, int days) {
		Account a = accounts.get(id);
		a.subscribedUntil = Math.max(a.subscribedUntil, now()) + days * 86400000L;
	}

	/** The optional economy rule of Communication/Messages: a subscription (else 400) and a price in coins (else 401). */
	public synchronized void setMessageRule(boolean needSubscription, int price) {
		messagesNeedSubscription = needSubscription;
		messagePrice = price;
	}

	/** The same rule for Profile/Follow (POST). */
	public synchronized void setFollowRule(boolean needSubscription, int price) {
		followsNeedSubscription = needSubscription;
		followPrice = price;
	}

	/** The chat settings the login hands to the account's app (both off for a new account). */
	public synchronized void setAutoChat(String id, boolean enter, boolean exit) {
		accounts.get(id).autoEnterChat = enter;
		accounts.get(id).autoExitChat = exit;
	}

	public synchronized void setInApp(boolean v) {
		inApp = v;
	}

	/** Cuts requests whose path ends with pathEnd without an answer, until set back to null. */
	public void setUnreachable(String pathEnd) {
		unreachable = pathEnd;
	}

	/** "NO", "SUGGESTED" or "NEEDED". */
	public synchronized void setUpgradeNeeded(String v) {
		upgradeNeeded = v;
	}

	public synchronized Account account(String id) {
		return accounts.get(id);
	}

	public synchronized Account accountByNickname(String nickname) {
		for (Account a : accounts.values())
			if (a.nickname.equalsIgnoreCase(nickname))
				return a;
		return null;
	}

	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages);
	}

	public synchronized List<Notification> notifications() {
		return new ArrayList<Notification>(notifications);
	}

	public synchronized List<ChatRoom> rooms() {
		return new ArrayList<ChatRoom>(rooms);
	}

	public synchronized Content content(String contentId) {
		return contents.get(contentId);
	}

	/** Entries {profile, delta, reason, time}. */
	public synchronized List<Map<String, Object>> ledger() {
		return new ArrayList<Map<String, Object>>(ledger);
	}

	public synchronized List<Map<String, Object>> abuseReports() {
		return new ArrayList<Map<String, Object>>(abuseReports);
	}

	public synchronized List<Map<String, Object>> events() {
		return new ArrayList<Map<String, Object>>(events);
	}

	public synchronized List<Map<String, Object>> pushRegistrations() {
		return new ArrayList<Map<String, Object>>(pushRegistrations);
	}

	public synchronized List<Map<String, Object>> invites() {
		return new ArrayList<Map<String, Object>>(invites);
	}

	// ---- shared helpers -----------------------------------------------------------------------

	/** Wall-clock time, read through java.util so Robolectric's clock shadows never change it. */
	static long now() {
		return new Date().getTime();
	}

	static String date(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/** Parses yyyy-MM-ddTHH:mm:ssZ (UTC); def when missing or unreadable. */
	static long parseDate(Object s, long def) {
		if (s == null)
			return def;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s.toString()).getTime();
		} catch (ParseException e) {
			return def;
		}
	}

	String newSession(Account a) {
		String t = "t-" + UUID.randomUUID();
		sessions.put(t, a.id);
		sessionExpiry.put(t, now() + 86400000L);
		a.lastOnline = now();
		return t;
	}

	/** The account of a live session, or null (no token, empty, unknown, expired, deleted). */
	Account session(String token) {
		if (token == null || !sessions.containsKey(token) || sessionExpiry.get(token) < now())
			return null;
		Account a = accounts.get(sessions.get(token));
		return a == null || a.deleted ? null : a;
	}

	void credit(Account a, int delta, String reason) {
		a.coins += delta;
		ledger.add(Json.obj("profile", a.id, "delta", delta, "reason", reason, "time", now()));
	}

	String store(String owner, byte[] data, int kind, String name) {
		String id = "c" + (nextId++);
		String mime = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "image/jpeg"
				: data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "image/png"
				: data.length > 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p' ? (name.endsWith(".3gp") ? "video/3gpp" : "video/mp4")
				: kind == 18 ? "video/mp4" : "image/jpeg";
		contents.put(id, new Content(id, owner, mime, kind, data));
		return id;
	}

	/** crBaseUrl with /cru/ turned into /cr/c/, as the app builds download URLs. */
	String crRoot() {
		return root + "cr/c/";
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				if (kv.isEmpty())
					continue;
				q.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
			}
		return q;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Bodies are UTF-8 except for some Latin-1 strings the app sends: try UTF-8 strictly, then Latin-1. */
	static String text(byte[] body) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
		} catch (CharacterCodingException e) {
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	static Reply json(Object o) {
		return new Reply(null, Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	static Reply plain(String s) {
		return new Reply("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	// ---- HTTP ---------------------------------------------------------------------------------

	private void exchange(HttpExchange ex) throws IOException {
		String cut = unreachable;
		if (cut != null && ex.getRequestURI().getRawPath().endsWith(cut)) {
			ex.close();
			return;
		}
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				r = dispatch(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("X-Session-Token"), ex.getRequestHeaders().getFirst("Content-Type"),
						ex.getRequestHeaders().getFirst("Range"), body);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = json(Json.obj("status", 500, "message", "Server error"));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		for (Map.Entry<String, String> h : r.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(r.body);
		os.close();
	}

	Reply dispatch(String method, String rawPath, String rawQuery, String token, String contentType, String range, byte[] body) {
		String path = rawPath.replaceAll("/{2,}", "/");
		Map<String, String> q = query(rawQuery);
		if (path.startsWith("/api/"))
			return api.call(method, path.substring(5), q, token, text(body));
		if (path.equals("/MM3/mde"))
			return json(config());
		if (path.startsWith("/cru/"))
			return upload(path, token, contentType, body);
		if (path.startsWith("/cr/c/"))
			return content(path, range);
		if (path.startsWith("/img/"))
			return icon(path.substring(5));
		if (path.startsWith("/web/purchase"))
			return purchasePage(q);
		return plain("");
	}

	Map<String, Object> config() {
		return Json.obj("adMobId", "", "bannerTimeToLive", 0, "baseUrl", root + "api/", "crBaseUrl", root + "cru/",
				"messageShareId", 0, "serviceId", 1, "shareId", 7, "upgradeNeeded", upgradeNeeded,
				"parameters", Json.obj("BUNDLE", "com.priverex.android", "TXT", "A new version is available.",
						"URLCC", root + "web/purchase", "IMGBASEURL", root + "img/", "INAPP", inApp, "REVIEW", 3,
						"BEINTOO", false, "MEDIALETSAPPID", "", "GOOGLEANALYTICSACCOUNTID", "", "FIKSU", false,
						"OLSAFETIME", "0", "OLSAFETIMEOK", "600", "OLDELAY", "3000"));
	}

	/** POST {cru}16|18/{shareId}/20/{name}: one multipart file part; answers the new content id as a JSON string. */
	private Reply upload(String path, String token, String contentType, byte[] body) {
		Account a = session(token);
		String[] seg = path.split("/");
		if (a == null || seg.length < 6) {
			Reply r = json(Json.obj("status", 200, "message", "Not logged in"));
			r.code = 403;
			return r;
		}
		byte[] data = body;
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (m.find()) {
			String s = new String(body, StandardCharsets.ISO_8859_1);
			String b = "--" + m.group(1);
			int start = s.indexOf("\r\n\r\n", s.indexOf(b)) + 4;
			int end = s.indexOf("\r\n" + b, start);
			data = s.substring(start, end < 0 ? s.length() : end).getBytes(StandardCharsets.ISO_8859_1);
		}
		return json(store(a.id, data, "18".equals(seg[2]) ? 18 : 16, seg[seg.length - 1]));
	}

	/** GET /cr/c/{id}/s/{size}/{name} (images) or /cr/c/{id}/{name} (videos), with Range support. */
	private Reply content(String path, String range) {
		String[] seg = path.split("/");
		String id = seg.length > 3 ? seg[3] : PLACEHOLDER;
		Content c = contents.get(id);
		boolean wantsImage = path.contains("/s/");
		if (c == null || (c.kind == 18 && wantsImage))
			return new Reply("image/jpeg", picture("avatar-" + id, 240, 240, "jpg"));
		byte[] data = c.data;
		Reply r;
		if (range != null && range.contains("=")) {
			String[] ft = range.substring(range.indexOf('=') + 1).trim().split("-", -1);
			int from = Integer.parseInt(ft[0].trim());
			int to = ft.length > 1 && !ft[1].trim().isEmpty() ? Math.min(Integer.parseInt(ft[1].trim()), data.length - 1) : data.length - 1;
			byte[] part = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(data, from, part, 0, part.length);
			r = new Reply(c.mime, part);
			r.code = 206;
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		} else {
			r = new Reply(c.mime, data);
		}
		r.headers.put("Accept-Ranges", "bytes");
		return r;
	}

	/** Icons under IMGBASEURL: a PNG drawn at the WxH the path ends with (48x48 otherwise). */
	private Reply icon(String rel) {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)\\.png$").matcher(rel);
		int w = 48, h = 48;
		if (m.find()) {
			w = Math.min(512, Integer.parseInt(m.group(1)));
			h = Math.min(512, Integer.parseInt(m.group(2)));
		}
		boolean jpg = rel.endsWith(".jpg");
		return new Reply(jpg ? "image/jpeg" : "image/png", picture(rel, jpg ? 320 : w, jpg ? 240 : h, jpg ? "jpg" : "png"));
	}

	/** A generated picture: a colour from the key's hash with a lighter disc, cached. */
	private byte[] picture(String key, int w, int h, String format) {
		String k = key + w + "x" + h + format;
		byte[] b = generated.get(k);
		if (b == null) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			Color c = new Color(Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
			g.setColor(c);
			g.fillRect(0, 0, w, h);
			g.setColor(c.brighter().brighter());
			g.fillOval(w / 4, h / 6, w / 2, h / 2);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, format, out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			b = out.toByteArray();
			generated.put(k, b);
		}
		return b;
	}

	/** The urlCC page (WebView): lists the coin packs or offers. It takes no payment and credits nothing. */
	private Reply purchasePage(Map<String, String> q) {
		boolean coins = "coins".equals(q.get("type"));
		StringBuilder b = new StringBuilder("<html><body><h1>").append(coins ? "Coins" : "Subscriptions").append("</h1><ul>");
		for (Object o : Json.list(catalogues.get(coins ? "coinPacks" : "commOffers")))
			b.append("<li>").append(Json.map(o).get("description")).append("</li>");
		b.append("</ul><p>Purchases are made in the app.</p></body></html>");
		return new Reply("text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}
}
