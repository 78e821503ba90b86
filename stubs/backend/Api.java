// Stand-in for the app's backend server: the JSON API under baseUrl (../shared/ref/api.md).
package backend;

import static backend.BackendServer.PLACEHOLDER;
import static backend.BackendServer.date;
import static backend.BackendServer.json;
import static backend.BackendServer.now;
import static backend.BackendServer.plain;
import static backend.Json.bool;
import static backend.Json.list;
import static backend.Json.map;
import static backend.Json.num;
import static backend.Json.obj;
import static backend.Json.str;

import backend.BackendServer.ChatRoom;
import backend.BackendServer.Image;
import backend.BackendServer.Message;
import backend.BackendServer.Notification;
import backend.BackendServer.Reply;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Answers the app's JSON calls against the shared BackendServer state. call splits the path into a
 * name (two segments for names in GROUPS, such as Chat/Room) and trailing arguments, parses the
 * body and falls back to an empty map when parsing fails, and refreshes lastOnline when the token
 * gives an account. A first switch serves calls that need no session, such as login, registration
 * and catalogues; for every other name, a caller without a session gets the status-200
 * session-expired reply. Handlers read and change the server's accounts, messages, notifications,
 * chat rooms and tokens, and answer through err, json or plain. Coin balances change only through
 * the server's credit, called directly or through charge.
 */
final class Api {

	private static final Set<String> GROUPS = Set.of("Profile", "Feedback", "StatusPost", "Communication", "Chat", "Report", "Purchase");
	private static final String[] OTHER_INFO = { "feelings", "lookingFor", "maybe", "noWant", "eyes", "hair", "height", "food", "book", "film", "music" };
	private final BackendServer s;

	Api(BackendServer s) {
		this.s = s;
	}

	Reply call(String method, String path, Map<String, String> q, String token, String text) {
		String[] seg = path.split("/");
		String name = seg[0];
		int first = 1;
		if (GROUPS.contains(name) && seg.length > 1) {
			name += "/" + seg[1];
			first = 2;
		}
		String[] args = Arrays.copyOfRange(seg, Math.min(first, seg.length), seg.length);
		Map<String, Object> b = body(text);
		Account me = s.session(token);
		if (me != null)
			me.lastOnline = now();
		switch (name) {
		case "LOGIN_EXT": {
			Account a = s.accountByNickname(str(b.get("nickname"), ""));
			if (a == null || a.deleted || !a.password.equals(str(b.get("password"), "")))
				return err(304, "Wrong nickname or password");
			return loginReply(a, 0);
		}
		case "REGISTRATION": {
			String nick = str(b.get("nickname"), "").trim();
			if (nick.isEmpty() || str(b.get("password"), "").isEmpty())
				return err(406, "Nickname and password are required");
			if (s.accountByNickname(nick) != null)
				return err(409, "The nickname " + nick + " is already taken");
			Account a = register(b);
			int bonus = (int) num(s.catalogues.get("registrationBonus"), 0);
			s.credit(a, bonus, "registration bonus");
			return loginReply(a, bonus);
		}
		case "GET_SUGGESTED_NICKNAME": {
			String nick = str(q.get("nickname"), "");
			String free = null;
			for (int n = 1; s.accountByNickname(nick) != null && (free == null || s.accountByNickname(free) != null); n++)
				free = nick + "_" + n;
			return json(obj("nickname", free));
		}
		case "LOG_OUT":
			s.sessions.remove(token);
			return json(obj("token", ""));
		case "GET_LOCATION":
		case "FIND_LOCATION": {
			Map<String, Object> t = nearestTown(num(q.get("lat"), 0), num(q.get("lon"), 0));
			return json(obj("country", t.get("country"), "countryCode", t.get("cc"), "locationId", t.get("id"), "town", t.get("town")));
		}
		case "GET_LOCATIONS":
			return json(towns(str(q.get("name"), ""), num(q.get("lat"), 0), num(q.get("lon"), 0)));
		case "PAGE_PROFILES":
		case "GET_PROFILES":
		case "ADVANCED_SEARCH":
			if (b.containsKey("search") && !"ADVANCED_SEARCH".equals(name))
				return page(me, base(me, b, false), args, bool(map(b.get("search")).get("returnVip"), false));
			if (me == null)
				return redo();
			if (!me.isSubscribed(now()))
				return err(400, "Advanced search needs a subscription");
			return page(me, advanced(me, b), args, false);
		case "GET_PROFILE_COUNT":
			return json(obj("countOfProfiles", base(me, b, false).size()));
		case "GET_GEO_PROFILES":
			return geo(me, b, args);
		case "GET_PROFILE":
			return profile(me, q.get("absoluteProfileId"));
		case "GET_FRIENDS":
			return friends(me, args);
		case "GET_ICE_BREAKERS": {
			List<Object> r = new ArrayList<Object>();
			for (Object o : cat("iceBreakers"))
				if (me == null || (me.gender.equals(map(o).get("gender")) && me.targetGender.equals(map(o).get("targetGender"))))
					r.add(o);
			return json(r);
		}
		case "GET_BGIFT_CAT":
			return json(cat("giftCategories"));
		case "GET_BGIFT":
			return json(gifts(q.get("cat"), args.length > 0 ? args[0] : null));
		case "GET_BBOMB":
			return json(cat("bombs"));
		case "GET_BVIP":
			return json(cat("vipBundles"));
		case "GET_COINSPACKS":
			return json(cat("coinPacks"));
		case "GET_COMM_OFF":
			return json(cat("commOffers"));
		case "CLICK_VIP": {
			Account v = s.accounts.get(q.get("absoluteProfileId"));
			if (v != null)
				v.vipClicks++;
			return plain("");
		}
		case "LOG_EVENT":
			s.events.add(obj("profile", me == null ? null : me.id, "event", b.get("event"), "why", b.get("why"), "time", now()));
			return json(obj());
		}
		if (me == null)
			return redo();
		switch (name) {
		case "UNSUBSCRIPTION":
			chatLeave(me);
			me.deleted = true;
			s.sessions.values().removeIf(me.id::equals);
			return json(obj());
		case "ACCESS":
			s.pushRegistrations.add(obj("profile", me.id, "token", b.get("token"), "serviceId", map(b.get("push_params")).get("service_id"),
					"devId", b.get("dev_id"), "time", now()));
			return json(obj());
		case "REFRESH_PROFILE": {
			moveTo(me, map(b.get("currGPSLocation")));
			Map<String, Object> w = wrapper(me, me);
			w.put("preferences", new LinkedHashMap<String, Object>(me.preferences));
			return json(w);
		}
		case "MINI_REFRESH":
			moveTo(me, map(b.get("currGPSLocation")));
			return json(obj("totUnreadNotif", unreadNotifications(me), "isSubscribed", me.isSubscribed(now()), "totUnreadMessages",
					unread(me, null), "totalCoins", me.coins));
		case "UPDATE_PROFILE": {
			String nick = str(b.get("nickname"), "").trim();
			Account other = s.accountByNickname(nick);
			if (other != null && other != me)
				return err(409, "The nickname " + nick + " is already taken");
			update(me, b);
			return json(obj());
		}
		case "REFRESH_PREFERENCES":
			for (String k : new String[] { "sounds", "push", "autoUpdate", "iceBreaker" })
				if (b.containsKey(k))
					me.preferences.put(k, bool(b.get(k), false));
			return json(obj());
		case "POST_STATUS":
			setStatus(me, str(map(b.get("profile")).get("lastStatusUpdate"), ""));
			moveTo(me, map(map(b.get("linkLayer")).get("currGPSLocation")));
			return plain("");
		case "StatusPost/Status":
			setStatus(me, str(b.get("text"), ""));
			return json(obj());
		case "PUT_IMAGE": {
			BackendServer.Content c = s.contents.get(str(b.get("profileImageUrl"), ""));
			if (c == null || c.kind != 16 || !c.owner.equals(me.id))
				return err(404, "Image not found");
			putImage(me, c.id);
			return plain("");
		}
		case "DO_PROFILE":
			return relation(me, str(b.get("absoluteProfileId"), ""), str(b.get("action"), ""));
		case "Profile/Follow": {
			Account a = s.accounts.get("DELETE".equals(method) ? q.get("absoluteProfileId") : str(b.get("absoluteProfileId"), ""));
			if (a == null || a.deleted)
				return err(404, "Profile not found");
			if ("DELETE".equals(method)) {
				me.follows.remove(a.id);
				return json(obj("alertMessage", "You no longer follow " + a.nickname));
			}
			if (me.blockedWith(a))
				return err(403, "You cannot follow " + a.nickname);
			Reply no = charge(me, s.followsNeedSubscription, s.followPrice, "Following needs a subscription", "Follow " + a.id);
			if (no != null)
				return no;
			if (me.follows.add(a.id))
				notify(a, me, "FOLLOW", null);
			return json(obj("alertMessage", "You now follow " + a.nickname));
		}
		case "Feedback/Vote": {
			Account a = s.accounts.get(str(b.get("targetAbsoluteProfileId"), ""));
			if (a == null || a.deleted)
				return err(404, "Profile not found");
			int vote = num(b.get("vote"), 0) > 0 ? 1 : -1;
			Integer old = me.votes.put(a.id, vote);
			if (vote > 0 && (old == null || old < 0))
				notify(a, me, "FEEDBACK_VOTE_OK", null);
			return json(obj());
		}
		case "GET_MESSAGES":
			return inbox(me, bool(b.get("onlyPhoto"), false), bool(map(b.get("criteria")).get("neverReply"), false));
		case "GET_CONVERSATION":
			return conversation(me, str(b.get("absoluteProfileId"), ""));
		case "Communication/Messages":
			return sendMessage(me, str(b.get("absoluteProfileId"), ""), str(b.get("text"), ""), (String) b.get("contentId"));
		case "DELETE_CONVERSATION":
			hide(me, str(b.get("absoluteProfileId"), ""));
			return plain("");
		case "REMOVE_CONVERSATIONS":
			for (Object id : list(b.get("absoluteProfileIds")))
				hide(me, str(id, ""));
			return plain("");
		case "MARK_CONVERSATIONS_AS_READ":
			for (Object id : list(b.get("absoluteProfileIds")))
				for (Message m : s.messages)
					if (m.to.equals(me.id) && m.from.equals(id))
						m.read = true;
			return plain("");
		case "COUNT_SPAM":
			return plain(String.valueOf(spam(me, b).size()));
		case "ON_SPAM": {
			List<String> ids = spam(me, map(b.get("criteria")));
			if (num(b.get("action"), 0) == 1)
				for (String id : ids)
					hide(me, id);
			return plain(String.valueOf(ids.size()));
		}
		case "Chat/Room": {
			ChatRoom left = s.roomOf.get(me.id);
			chatLeave(me);
			if ("DELETE".equals(method))
				return plain("");
			return json(roomJson(chatJoin(me, left), 0));
		}
		case "Chat/Messages":
			return chatMessages(me, "POST".equals(method), b, (int) num(q.get("lastMessageId"), 0));
		case "Chat/Kick":
			return chatKick(me, str(b.get("absoluteProfileId"), ""));
		case "SEND_GIFT":
			return sendGift(me, str(b.get("absoluteProfileId"), ""), (long) num(b.get("bundleId"), -1));
		case "SEND_BOMB":
			return sendBomb(me, b);
		case "BECOME_VIP": {
			Map<String, Object> v = find("vipBundles", "id", str(b.get("bundleId"), ""));
			if (v == null)
				return err(404, "Unknown bundle");
			int price = (int) num(v.get("price"), 0);
			Reply no = charge(me, false, price, null, "VIP " + v.get("id"));
			if (no != null)
				return no;
			me.vipUntil = Math.max(me.vipUntil, now()) + (long) num(v.get("durata"), 0) * 86400000L;
			me.role = "V";
			return json(obj("message", "You are VIP until " + date(me.vipUntil), "coin", obj("delta", -price)));
		}
		case "VIP_INFO":
			return json(obj("numberOfImpression", me.vipImpressions, "numberOfClick", me.vipClicks, "expirationDate", date(me.vipUntil)));
		case "GET_GALLERY":
			return json(gallery(me, me.images));
		case "GET_PUBLIC_GALLERY": {
			Account a = s.accounts.get(args.length > 0 ? args[0] : "");
			if (a == null)
				return err(404, "Profile not found");
			if (a != me && me.blockedWith(a))
				return err(403, "Gallery is private");
			List<Image> ok = new ArrayList<Image>();
			for (Image i : a.images)
				if (i.status == 1 && i.gallery == 1)
					ok.add(i);
			Map<String, Object> g = gallery(a, ok);
			g.put("visible", a == me || me.isSubscribed(now()));
			return json(g);
		}
		case "GALLERY_AUTH":
			return plain(me.isSubscribed(now()) ? "1" : "0");
		case "PROFILE_IMAGE_UPDATE":
			for (Image i : me.images)
				if (args.length > 0 && String.valueOf(i.id).equals(args[0]) && i.status == 1 && i.gallery == 1) {
					setPhoto(me, i.contentId);
					return plain("");
				}
			return err(404, "Image not found");
		case "REMOVE_IMAGE":
			for (Image i : me.images)
				if (args.length > 0 && String.valueOf(i.id).equals(args[0])) {
					me.images.remove(i);
					if (i.contentId.equals(me.imageContentId))
						setPhoto(me, null);
					return plain("");
				}
			return err(404, "Image not found");
		case "GET_NOTIFICATION_COUNT": {
			List<Object> r = new ArrayList<Object>();
			for (Object o : cat("notificationTypes")) {
				Map<String, Object> t = map(o);
				int n = 0;
				for (Notification x : s.notifications)
					if (x.to.equals(me.id) && !x.read && x.type.equals(t.get("type")))
						n++;
				r.add(obj("type", t.get("type"), "count", n, "icon", t.get("icon"), "text", t.get("title"), "whyId", t.get("whyId"), "whyCode", t.get("whyCode")));
			}
			return json(r);
		}
		case "GET_NOTIFICATION":
			return notifications(me, q.get("type"), "true".equals(q.get("onlyUnread")));
		case "Purchase/NonceToken":
		case "Purchase/TransactionToken":
		case "TRANSACTION_TOKEN": {
			long t = (long) (Math.random() * 1e15) + 1;
			s.purchaseTokens.put(t, new String[] { me.id, q.get("type"), q.get("product_id") });
			return json(obj(name.endsWith("NonceToken") ? "nonceToken" : name.startsWith("Purchase") ? "purchaseTransactionToken" : "transactionToken", t));
		}
		case "Purchase/NotifyCoinsPack":
		case "Purchase/NotifyCommercialOffer":
		case "NOTIFY_COINS_PACK":
		case "NOTIFY_COMMERCIAL_OFFER":
			return purchase(me, name.toUpperCase(Locale.US).contains("COINS") ? 2 : 1, b);
		case "Report/Abuse": {
			Map<String, Object> r = new LinkedHashMap<String, Object>(b);
			r.put("reporter", me.id);
			r.put("time", now());
			s.abuseReports.add(r);
			return json(obj("alertMessage", "Thank you, we will check"));
		}
		case "FACEBOOK_INVITE": {
			List<Object> ids = list(b.get("facebookIds"));
			s.invites.add(obj("profile", me.id, "facebookIds", ids, "time", now()));
			return json(obj("alertTitle", "Invites sent", "alertMessage", ids.size() + " friends invited"));
		}
		}
		return err(404, "Unknown call " + name);
	}

	// ---- accounts and sessions ----------------------------------------------------------------

	private Reply loginReply(Account a, int coins) {
		String t = s.newSession(a);
		Map<String, Object> ll = obj("token", t, "absoluteProfileId", a.id, "targetGender", a.targetGender, "coin", obj("delta", coins));
		if (a.status.isEmpty())
			ll.put("updateStatusRequestText", "What are you doing?");
		Reply r = json(obj("linkLayer", ll, "autoEnterChat", a.autoEnterChat, "autoExitChat", a.autoExitChat,
				"placeTypes", cat("placeTypes"), "coins", cat("coinPacks"), "commOffer", cat("commOffers"), "abuseTypes", cat("abuseTypes")));
		r.headers.put("X-Token-Expire", localDate(s.sessionExpiry.get(t)));
		return r;
	}

	/** A new account: no coins, no subscription. */
	Account register(Map<String, Object> b) {
		Account a = new Account("p" + (s.nextId++));
		a.nickname = str(b.get("nickname"), "").trim();
		a.password = str(b.get("password"), "");
		a.registrationDate = a.lastOnline = now();
		s.accounts.put(a.id, a);
		update(a, b);
		return a;
	}

	private void update(Account a, Map<String, Object> b) {
		if (!str(b.get("nickname"), "").trim().isEmpty())
			a.nickname = str(b.get("nickname"), "").trim();
		if (!str(b.get("password"), "").isEmpty())
			a.password = str(b.get("password"), "");
		a.email = str(b.get("email"), a.email);
		a.gender = str(b.get("gender"), a.gender);
		a.targetGender = str(b.get("targetGender"), a.targetGender);
		a.birthdate = BackendServer.parseDate(b.get("birthdate"), a.birthdate);
		a.city = str(b.get("city"), a.city);
		a.country = str(b.get("country"), a.country);
		a.countryCode = str(b.get("countryCode"), a.countryCode);
		a.locationId = (int) num(b.get("locationId"), a.locationId);
		a.affinityChat = bool(b.get("affinityChat"), a.affinityChat);
		a.profileDetails = str(b.get("profileDetails"), a.profileDetails);
		Map<String, Object> oi = map(b.get("otherInfo"));
		for (String k : OTHER_INFO)
			if (oi.containsKey(k))
				a.otherInfo.put(k, (int) num(oi.get(k), 0));
		Map<String, Object> loc = map(b.get("lastLocation"));
		if (loc.containsKey("lat")) {
			a.lat = num(loc.get("lat"), a.lat);
			a.lon = num(loc.get("lon"), a.lon);
			a.alt = num(loc.get("alt"), a.alt);
			if (a.city.isEmpty()) {
				Map<String, Object> t = nearestTown(a.lat, a.lon);
				a.city = str(t.get("town"), "");
				a.country = str(t.get("country"), "");
				a.countryCode = str(t.get("cc"), "");
				a.locationId = (int) num(t.get("id"), 0);
			}
		}
	}

	private void moveTo(Account a, Map<String, Object> gps) {
		double lat = num(gps.get("lat"), 0), lon = num(gps.get("lon"), 0);
		if (Math.abs(lat) >= 0.2 || Math.abs(lon) >= 0.2) {
			a.lat = lat;
			a.lon = lon;
		}
	}

	private void setStatus(Account a, String text) {
		a.status = text;
		a.statusTime = now();
	}

	void putImage(Account a, String contentId) {
		a.images.add(new Image(s.nextId++, a.id, contentId));
		setPhoto(a, contentId);
	}

	private void setPhoto(Account a, String contentId) {
		a.imageContentId = contentId;
		a.profileImageValid = contentId != null;
	}

	// ---- profiles and search ------------------------------------------------------------------

	Map<String, Object> wrapper(Account a, Account v) {
		long now = now();
		boolean own = a == v;
		String cid = a.hasPhoto() ? a.imageContentId : PLACEHOLDER;
		int pos = 0, neg = 0, photos = 0;
		for (Account o : s.accounts.values()) {
			Integer vote = o.votes.get(a.id);
			if (vote != null && vote > 0)
				pos++;
			else if (vote != null)
				neg++;
		}
		for (Image i : a.images)
			if (i.status == 1 && i.gallery == 1)
				photos++;
		Map<String, Object> p = obj("absoluteProfileId", a.id, "nickname", a.nickname, "gender", a.gender, "targetGender", a.targetGender,
				"isFollowed", v != null && v.follows.contains(a.id), "lastStatusUpdate", a.status, "totUnreadMessages", own ? unread(a, null) : v == null ? 0 : unread(v, a),
				"birthdate", date(a.birthdate), "lastOnline", date(a.lastOnline), "lastStatusUpdateTime", date(a.statusTime),
				"thumbImageUrl", s.crRoot() + cid + "/s/600/image.jpg", "profileImageUrl", s.crRoot() + cid + "/s/593/image.jpg",
				"city", a.city, "country", a.country, "countryCode", a.countryCode, "locationId", a.locationId,
				"email", own ? a.email : "", "password", own ? a.password : "");
		p.put("profileDetails", a.profileDetails == null ? "" : a.profileDetails);
		p.put("lastLocation", obj("lat", a.lat, "lon", a.lon, "alt", a.alt));
		p.put("otherInfo", new LinkedHashMap<String, Object>(a.otherInfo));
		p.putAll(obj("iconFrameId", 0, "affinityChat", a.affinityChat, "knownType", known(v, a), "isProfileImageValid", a.profileImageValid,
				"imageContentId", cid, "role", a.isVip(now) ? "V" : "V".equals(a.role) ? null : a.role, "numberPhoto", photos,
				"isDeleted", a.deleted, "isSubscribed", a.isSubscribed(now), "myVote", v == null ? 0 : v.votes.getOrDefault(a.id, 0),
				"countPositiveVote", pos, "countNegativeVote", neg));
		if (own) {
			p.put("totalCoins", a.coins);
			p.put("registrationDate", date(a.registrationDate));
		}
		// my own unread inbox; for another viewer, what a sent to the viewer and the viewer has not read
		Account to = own ? a : v;
		boolean gift = false, kiss = false;
		for (Message m : s.messages)
			if (to != null && m.to.equals(to.id) && (own || m.from.equals(a.id)) && !m.read) {
				gift |= "GIFT".equals(m.type);
				kiss |= "KISS".equals(m.type);
			}
		return obj("profile", p, "pstatus", obj("absoluteProfileId", a.id, "lastStatusUpdate", a.status, "lastStatusUpdateTime", date(a.statusTime),
				"online", now - a.lastOnline < 15 * 60000L, "hasNewMessages", to != null && unread(to, own ? null : a) > 0, "hasNewKiss", kiss, "hasNewGift", gift));
	}

	/** The viewer's relation to a: 0 anonymous, 1 none, 2 in my flirts, 3 mutual, 4 blocked by me. */
	private static int known(Account v, Account a) {
		if (v == null || v == a)
			return 0;
		if (v.blocks.contains(a.id))
			return 4;
		if (v.flirts.contains(a.id))
			return a.flirts.contains(v.id) ? 3 : 2;
		return 1;
	}

	/** Profiles others may see from me: not me, not deleted, no block either way; nearest to (lat, lon) first. */
	private List<Account> visible(Account me, double lat, double lon, Predicate<Account> ok) {
		List<Account> r = new ArrayList<Account>();
		for (Account a : s.accounts.values())
			if (a != me && !a.deleted && !a.blockedWith(me) && ok.test(a))
				r.add(a);
		r.sort(Comparator.comparingDouble(a -> km(lat, lon, a.lat, a.lon)));
		return r;
	}

	private List<Account> base(Account me, Map<String, Object> b, boolean geo) {
		Map<String, Object> se = map(b.get("search")), ll = map(b.get("linkLayer")), gps = map(ll.get("currGPSLocation"));
		double lat = num(gps.get("lat"), 0), lon = num(gps.get("lon"), 0);
		long cutoff = BackendServer.parseDate(se.get("lastOnline"), 0), now = now();
		String tg = str(ll.get("targetGender"), "");
		boolean world = bool(se.get("worldSearch"), false);
		double range = num(se.get("range"), 0), latSpan = num(se.get("latSpan"), 0), lonSpan = num(se.get("lonSpan"), 0);
		int affinity = (int) num(se.get("affinity"), -1);
		return visible(me, lat, lon, a -> (tg.isEmpty() || tg.equals(a.gender)) && a.lastOnline >= cutoff
				&& (geo ? Math.abs(a.lat - lat) <= latSpan / 2 && Math.abs(a.lon - lon) <= lonSpan / 2 : world || km(lat, lon, a.lat, a.lon) <= range)
				&& (me == null || affinity <= 0 || me.birthdate == 0 || Math.abs(a.age(now) - me.age(now)) <= affinity));
	}

	private List<Account> advanced(Account me, Map<String, Object> b) {
		double lat = num(b.get("lat"), me.lat), lon = num(b.get("lon"), me.lon), range = num(b.get("range"), 50000);
		long cutoff = BackendServer.parseDate(b.get("lastOnline"), 0), now = now();
		String tg = str(b.get("targetGender"), "");
		int minAge = (int) num(b.get("minAge"), 0), maxAge = (int) num(b.get("maxAge"), 0);
		int minH = (int) num(b.get("minHeight"), 0), maxH = (int) num(b.get("maxHeight"), 0), zodiak = (int) num(b.get("zodiak"), -1);
		boolean photo = bool(b.get("photoGallery"), false);
		return visible(me, lat, lon, a -> {
			if (!tg.isEmpty() && !tg.equals(a.gender) || a.lastOnline < cutoff || km(lat, lon, a.lat, a.lon) > range || photo && !a.hasPhoto())
				return false;
			int age = a.age(now), h = a.otherInfo.getOrDefault("height", 0);
			if (minAge > 0 && age < minAge || maxAge > 0 && age > maxAge || minH > 0 && h < minH || maxH > 0 && h > maxH)
				return false;
			if (zodiak >= 0 && zodiac(a.birthdate) != zodiak)
				return false;
			for (String k : new String[] { "lookingFor", "feelings", "noWant", "maybe", "eyes", "hair", "books", "food", "music", "film" }) {
				int want = (int) num(b.get(k), 0);
				if (want != 0 && a.otherInfo.getOrDefault(k.equals("books") ? "book" : k, 0) != want)
					return false;
			}
			return true;
		});
	}

	/** As Profile.ZODIAK_*: 0 = Aries, 1 = Gemini, 2 = Taurus, then calendar order to 11 = Pisces. */
	private static int zodiac(long birth) {
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(birth);
		int md = (c.get(java.util.Calendar.MONTH) + 1) * 100 + c.get(java.util.Calendar.DAY_OF_MONTH);
		int[] starts = { 321, 420, 521, 621, 723, 823, 923, 1023, 1122, 1222 };
		for (int i = starts.length - 1; i >= 0; i--)
			if (md >= starts[i])
				return i == 1 || i == 2 ? 3 - i : i;
		return md >= 220 ? 11 : md >= 120 ? 10 : 9;
	}

	/** One page of n: a VIP first when asked and one exists, then n-1 others; without a VIP one extra that the app drops. */
	private Reply page(Account me, List<Account> found, String[] args, boolean returnVip) {
		int n = args.length > 0 ? Integer.parseInt(args[0]) : 91, p = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		long now = now();
		Account vip = null;
		if (returnVip)
			for (Account a : found)
				if (a.isVip(now)) {
					vip = a;
					break;
				}
		List<Account> rest = new ArrayList<Account>(found);
		rest.remove(vip);
		int from = Math.min(rest.size(), p * (n - 1)), to = Math.min(rest.size(), from + n - (vip == null ? 0 : 1));
		List<Object> out = new ArrayList<Object>();
		if (vip != null) {
			vip.vipImpressions++;
			out.add(wrapper(vip, me));
		}
		for (Account a : rest.subList(from, to))
			out.add(wrapper(a, me));
		return json(obj("count", (long) found.size(), "profiles", out));
	}

	private Reply geo(Account me, Map<String, Object> b, String[] args) {
		List<Account> found = base(me, b, true);
		Map<String, Object> se = map(b.get("search")), gps = map(map(b.get("linkLayer")).get("currGPSLocation"));
		double lat = num(gps.get("lat"), 0), lon = num(gps.get("lon"), 0), latSpan = num(se.get("latSpan"), 0), lonSpan = num(se.get("lonSpan"), 0);
		int n = args.length > 0 ? Integer.parseInt(args[0]) : 100;
		for (Account a : found)
			if (bool(se.get("returnVip"), false) && a.isVip(now())) {
				found.remove(a);
				found.add(0, a);
				break;
			}
		List<Object> profiles = new ArrayList<Object>(), places = new ArrayList<Object>();
		for (Account a : found.subList(0, Math.min(n, found.size())))
			profiles.add(wrapper(a, me));
		for (Object o : cat("places")) {
			Map<String, Object> pos = map(map(o).get("position"));
			if (Math.abs(num(pos.get("lat"), 0) - lat) <= latSpan / 2 && Math.abs(num(pos.get("lon"), 0) - lon) <= lonSpan / 2)
				places.add(o);
		}
		return json(obj("count", found.size(), "profiles", profiles, "places", places));
	}

	private Reply profile(Account me, String id) {
		Account a = s.accounts.get(id);
		if (a == null)
			return err(404, "Profile not found");
		if (me != null && me != a && !a.deleted && !a.blockedWith(me)) {
			a.visitors.add(me.id);
			boolean pending = false;
			for (Notification x : s.notifications)
				pending |= x.to.equals(a.id) && x.from.equals(me.id) && !x.read && "PROFILE_VISIT".equals(x.type);
			if (!pending)
				notify(a, me, "PROFILE_VISIT", null);
		}
		return json(wrapper(a, me));
	}

	private Reply friends(Account me, String[] args) {
		List<Object> out = new ArrayList<Object>();
		if (me == null)
			return json(out);
		List<Account> f = new ArrayList<Account>();
		for (String id : me.flirts)
			if (!s.accounts.get(id).deleted)
				f.add(s.accounts.get(id));
		int n = args.length > 1 ? Integer.parseInt(args[0]) : f.size(), p = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		for (Account a : f.subList(Math.min(f.size(), n * p), Math.min(f.size(), n * p + n)))
			out.add(wrapper(a, me));
		return json(out);
	}

	private Reply relation(Account me, String id, String action) {
		Account a = s.accounts.get(id);
		if (a == null || a == me)
			return err(404, "Profile not found");
		switch (action) {
		case "ADD":
			if (a.deleted)
				return err(410, a.nickname + " has deleted the profile");
			me.blocks.remove(a.id);
			if (me.flirts.add(a.id))
				notify(a, me, "RELATIONSHIP_FRIEND", null);
			break;
		case "REMOVE":
			me.flirts.remove(a.id);
			me.blocks.remove(a.id);
			break;
		case "BLOCK":
			me.blocks.add(a.id);
			me.flirts.remove(a.id);
			me.follows.remove(a.id);
			break;
		default:
			return err(406, "Unknown action " + action);
		}
		return plain("");
	}

	// ---- messages -----------------------------------------------------------------------------

	private static boolean seenBy(Message m, Account me) {
		return m.from.equals(me.id) && !m.deletedBySender || m.to.equals(me.id) && !m.deletedByRecipient;
	}

	/** Unread messages to me (from one partner, or from anyone when partner is null). */
	private int unread(Account me, Account partner) {
		int n = 0;
		for (Message m : s.messages)
			if (m.to.equals(me.id) && !m.read && !m.deletedByRecipient && (partner == null || m.from.equals(partner.id)))
				n++;
		return n;
	}

	Message addMessage(Account from, Account to, String type, String text, String contentId, String icon) {
		String key = from.id.compareTo(to.id) < 0 ? from.id + "|" + to.id : to.id + "|" + from.id;
		Integer conv = s.conversations.get(key);
		if (conv == null)
			s.conversations.put(key, conv = s.conversations.size() + 1);
		Message m = new Message(s.nextId++, conv, from.id, to.id, type, text, contentId, icon, now());
		s.messages.add(m);
		return m;
	}

	private Map<String, Object> messageJson(Message m, Account me, Account shown, String lastType, boolean isNew, int unread) {
		Account partner = s.accounts.get(m.from.equals(me.id) ? m.to : m.from);
		String cid = shown.hasPhoto() ? shown.imageContentId : PLACEHOLDER;
		BackendServer.Content c = m.contentId == null ? null : s.contents.get(m.contentId);
		String contentUrl = c == null ? "null" : c.kind == 18 ? s.crRoot() + c.id + "/video.mp4" : s.crRoot() + c.id + "/s/600/image.jpg";
		String icon = c != null && c.kind == 18 ? s.crRoot() + c.id + "/s/600/thumb.jpg" : m.icon == null ? "" : m.icon;
		return obj("messageId", "m" + m.id, "conversationId", m.conversationId, "messageType", m.type, "lastMessageType", lastType,
				"align", m.from.equals(me.id) ? "RIGHT" : "LEFT", "new", isNew, "senderAbsoluteProfileId", shown.id, "nickname", shown.nickname,
				"thumbnail", s.crRoot() + cid + "/s/600/image.jpg", "text", m.text, "contentUrl", contentUrl, "icon", icon,
				"knownType", known(me, partner), "timestamp", date(m.time), "messageUnread", unread,
				"isPartnerOnline", now() - partner.lastOnline < 15 * 60000L);
	}

	private Reply inbox(Account me, boolean onlyPhoto, boolean neverReply) {
		Map<String, Message> last = new LinkedHashMap<String, Message>();
		List<Message> all = new ArrayList<Message>(s.messages);
		Collections.reverse(all);
		for (Message m : all)
			if (seenBy(m, me))
				last.putIfAbsent(m.from.equals(me.id) ? m.to : m.from, m);
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<String, Message> e : last.entrySet()) {
			Account p = s.accounts.get(e.getKey());
			if (onlyPhoto && !p.hasPhoto() || neverReply && !neverReplied(me, p.id))
				continue;
			int n = unread(me, p);
			out.add(messageJson(e.getValue(), me, p, e.getValue().type, n > 0, n));
			if (out.size() == 80)
				break;
		}
		return json(out);
	}

	private boolean neverReplied(Account me, String partner) {
		boolean wrote = false;
		for (Message m : s.messages)
			if (seenBy(m, me) && m.from.equals(me.id) && m.to.equals(partner))
				return false;
			else if (seenBy(m, me) && m.from.equals(partner) && m.to.equals(me.id))
				wrote = true;
		return wrote;
	}

	private Reply conversation(Account me, String partner) {
		List<Object> out = new ArrayList<Object>();
		for (Message m : s.messages)
			if (seenBy(m, me) && (m.from.equals(partner) || m.to.equals(partner))) {
				out.add(messageJson(m, me, s.accounts.get(m.from), m.type, !m.read, -1));
				if (m.to.equals(me.id))
					m.read = true;
			}
		return json(out);
	}

	/** Refusal for contacting a, or null when allowed. */
	private Reply refusal(Account me, Account a) {
		if (a == null || a == me)
			return err(404, "Profile not found");
		if (a.deleted)
			return err(410, a.nickname + " has deleted the profile");
		if (me.blockedWith(a))
			return err(403, "You cannot contact " + a.nickname);
		return null;
	}

	/** The economy rule: 400 without a needed subscription, 401 short of price coins, else debits the price and gives null. */
	private Reply charge(Account me, boolean needSubscription, int price, String needs, String entry) {
		if (needSubscription && !me.isSubscribed(now()))
			return err(400, needs);
		if (me.coins < price)
			return err(401, "Not enough coins");
		if (price > 0)
			s.credit(me, -price, entry);
		return null;
	}

	private Reply sendMessage(Account me, String to, String text, String contentId) {
		Account a = s.accounts.get(to);
		Reply no = refusal(me, a);
		if (no != null)
			return no;
		BackendServer.Content c = contentId == null ? null : s.contents.get(contentId);
		if (contentId != null && (c == null || !c.owner.equals(me.id)))
			return err(404, "The attachment was not found");
		no = charge(me, s.messagesNeedSubscription, s.messagePrice, "Messages need a subscription", "Message to " + a.id);
		if (no != null)
			return no;
		addMessage(me, a, c == null ? "TEXT" : "MULTIMEDIA", text, contentId, null);
		return json(obj("alertTitle", "Sent", "alertMessage", "Message sent to " + a.nickname, "coin", obj("delta", -s.messagePrice)));
	}

	private void hide(Account me, String partner) {
		for (Message m : s.messages) {
			if (m.from.equals(me.id) && m.to.equals(partner))
				m.deletedBySender = true;
			if (m.to.equals(me.id) && m.from.equals(partner)) {
				m.deletedByRecipient = true;
				m.read = true;
			}
		}
	}

	private List<String> spam(Account me, Map<String, Object> c) {
		boolean neverReply = bool(c.get("neverReply"), false), notFriend = bool(c.get("myFriend"), false), noPhoto = bool(c.get("noPhoto"), false);
		List<String> r = new ArrayList<String>();
		for (Message m : s.messages) {
			String p = m.from.equals(me.id) ? m.to : m.from;
			if (seenBy(m, me) && !r.contains(p) && (!neverReply || neverReplied(me, p)) && (!notFriend || !me.flirts.contains(p))
					&& (!noPhoto || !s.accounts.get(p).hasPhoto()))
				r.add(p);
		}
		return r;
	}

	// ---- gifts, bombs, purchases --------------------------------------------------------------

	private List<Object> gifts(String catCode, String id) {
		List<Object> r = new ArrayList<Object>();
		for (Object o : cat("gifts")) {
			Map<String, Object> g = new LinkedHashMap<String, Object>(map(o));
			if (catCode != null && !catCode.equals(g.get("category")) || id != null && !id.equals(str(g.get("id"), "")))
				continue;
			g.put("category", find("giftCategories", "code", str(g.get("category"), "")));
			r.add(g);
		}
		return r;
	}

	private Reply sendGift(Account me, String to, long bundle) {
		Map<String, Object> g = find("gifts", "id", String.valueOf(bundle));
		Account a = s.accounts.get(to);
		Reply no = g == null ? err(404, "Unknown gift") : refusal(me, a);
		if (no != null)
			return no;
		int price = (int) num(g.get("price"), 0);
		no = charge(me, false, price, null, "gift " + bundle);
		if (no != null)
			return no;
		addMessage(me, a, str(g.get("messageType"), "GIFT"), str(g.get("description"), ""), null, str(g.get("icon"), ""));
		notify(a, me, "GIFT", str(g.get("description"), ""));
		return json(obj("alertTitle", "Gift sent", "alertMessage", g.get("description") + " sent to " + a.nickname, "coin", obj("delta", -price)));
	}

	private Reply sendBomb(Account me, Map<String, Object> b) {
		Map<String, Object> bomb = find("bombs", "id", str(b.get("bundleId"), ""));
		if (bomb == null)
			return err(404, "Unknown bomb");
		if (bool(bomb.get("subscription"), false) && !me.isSubscribed(now()))
			return err(400, "This flirt bomb needs a subscription");
		int price = (int) num(bomb.get("price"), 0);
		if (me.coins < price)
			return err(401, "Not enough coins");
		double lat = num(b.get("lat"), me.lat), lon = num(b.get("lon"), me.lon), radius = num(bomb.get("radius"), 0);
		List<Account> to = visible(me, lat, lon, a -> a.gender.equals(me.targetGender) && km(lat, lon, a.lat, a.lon) <= radius);
		to = to.subList(0, Math.min(to.size(), (int) num(bomb.get("maxPeople"), 0)));
		if (to.isEmpty())
			return json(obj("alertTitle", "Boom!", "alertMessage", "Nobody in range: no coins spent", "coin", obj("delta", 0)));
		s.credit(me, -price, "bomb " + bomb.get("id"));
		for (Account a : to)
			addMessage(me, a, "BOMB", str(b.get("text"), ""), null, null);
		return json(obj("alertTitle", "Boom!", "alertMessage", "Sent to " + to.size() + " people", "coin", obj("delta", -price)));
	}

	/** Purchase notification: the product exists, the token was issued to this user, the transaction is new. */
	private Reply purchase(Account me, int type, Map<String, Object> b) {
		String product = str(b.get("product_id"), "");
		Map<String, Object> p = type == 2 ? find("coinPacks", "code", product) : find("commOffers", "bundleId", product);
		if (p == null)
			return err(404, "Unknown product " + product);
		String tx = str(b.get("transaction_id"), "");
		if (!tx.isEmpty() && s.transactions.contains(tx))
			return json(obj("coin", obj("delta", 0)));
		Object tok = b.containsKey("purchase_transaction_token") ? b.get("purchase_transaction_token") : map(b.get("params")).get("nonceToken");
		String[] issued = s.purchaseTokens.get((long) num(tok, -1));
		if (tx.isEmpty() && issued != null && issued[0].equals(me.id))
			return json(obj("absoluteProfileId", me.id, "coin", obj("delta", 0))); // the app's report of the Market's answer: nothing credited
		if (tx.isEmpty() || issued == null || !issued[0].equals(me.id) || issued[2] != null && !issued[2].equals(product))
			return err(403, "Purchase not verified");
		s.purchaseTokens.remove((long) num(tok, -1));
		s.transactions.add(tx);
		if (type == 1) {
			me.subscribedUntil = Math.max(me.subscribedUntil, now()) + (long) num(p.get("days"), 30) * 86400000L;
			return json(obj("coin", obj("delta", 0)));
		}
		int n = (int) num(p.get("coinsNumber"), 0);
		s.credit(me, n, "purchase " + product + " " + tx);
		return json(obj("coin", obj("delta", n)));
	}

	// ---- notifications ------------------------------------------------------------------------

	private void notify(Account to, Account from, String type, String message) {
		Map<String, Object> t = find("notificationTypes", "type", type);
		s.notifications.add(new Notification(to.id, from.id, type, String.format(str(t.get("text"), "%s"), from.nickname), message, now()));
	}

	private boolean needsSubscription(String type) {
		return bool(find("notificationTypes", "type", type).get("subscription"), false);
	}

	private int unreadNotifications(Account me) {
		int n = 0;
		for (Notification x : s.notifications)
			if (x.to.equals(me.id) && !x.read)
				n++;
		return n;
	}

	private Reply notifications(Account me, String type, boolean onlyUnread) {
		boolean sub = me.isSubscribed(now());
		if (type != null && !type.isEmpty() && needsSubscription(type) && !sub)
			return err(400, "These notifications need a subscription");
		List<Object> out = new ArrayList<Object>();
		for (int i = s.notifications.size() - 1; i >= 0; i--) {
			Notification x = s.notifications.get(i);
			if (!x.to.equals(me.id) || onlyUnread && x.read || type != null && !type.isEmpty() && !type.equals(x.type) || !sub && needsSubscription(x.type))
				continue;
			Account f = s.accounts.get(x.from);
			out.add(obj("type", x.type, "icon", find("notificationTypes", "type", x.type).get("icon"), "read", x.read, "senderId", f.id,
					"senderNick", f.nickname, "senderAge", f.age(now()), "senderThumbnail", f.hasPhoto() ? f.imageContentId : PLACEHOLDER,
					"senderLocation", obj("country", f.country, "countryCode", f.countryCode, "locationId", String.valueOf(f.locationId), "town", f.city),
					"lat", f.lat, "lon", f.lon, "message", x.message == null ? "null" : x.message, "text", x.text, "timestamp", date(x.time)));
			x.read = true;
		}
		return json(out);
	}

	// ---- chat ---------------------------------------------------------------------------------

	private Map<String, Object> chatUser(Account a) {
		return obj("absoluteProfileId", a.id, "nickname", a.nickname, "imageContentId", a.hasPhoto() ? a.imageContentId : PLACEHOLDER,
				"lat", a.lat, "lon", a.lon, "alt", a.alt, "gender", a.gender, "targetGender", a.targetGender);
	}

	private Map<String, Object> roomJson(ChatRoom r, int after) {
		Map<String, Object> o = obj("roomId", r.id, "creationDate", date(r.created), "totAvailableUsers", s.roomOf.size(), "guest", r.guest == null ? 0 : 1);
		if (r.owner != null)
			o.put("owner", chatUser(s.accounts.get(r.owner)));
		List<Object> users = new ArrayList<Object>(), msgs = new ArrayList<Object>();
		for (String u : r.users)
			users.add(chatUser(s.accounts.get(u)));
		for (Map<String, Object> m : r.messages)
			if ((int) m.get("messageId") > after)
				msgs.add(m);
		o.putAll(obj("users", users, "messages", msgs, "code", "", "message", ""));
		return o;
	}

	/** Joins the first open room that suits me, other than the one I just left; else opens one. */
	private ChatRoom chatJoin(Account me, ChatRoom left) {
		for (ChatRoom r : s.rooms) {
			Account o = r.owner == null ? null : s.accounts.get(r.owner);
			if (r != left && !r.closed && o != null && r.guest == null && !r.kicked.contains(me.id) && !o.blockedWith(me)
					&& o.targetGender.equals(me.gender) && me.targetGender.equals(o.gender)) {
				r.guest = me.id;
				r.users.add(me.id);
				s.roomOf.put(me.id, r);
				return r;
			}
		}
		ChatRoom r = new ChatRoom(s.rooms.size() + 1, now());
		r.owner = me.id;
		r.users.add(me.id);
		s.rooms.add(r);
		s.roomOf.put(me.id, r);
		return r;
	}

	private void chatLeave(Account me) {
		ChatRoom r = s.roomOf.remove(me.id);
		if (r == null)
			return;
		r.users.remove(me.id);
		if (me.id.equals(r.owner)) {
			r.closed = true;
			r.owner = null;
			for (String u : r.users)
				s.roomOf.remove(u);
		} else if (me.id.equals(r.guest)) {
			r.guest = null;
		}
	}

	private Reply chatMessages(Account me, boolean send, Map<String, Object> b, int after) {
		ChatRoom r = s.roomOf.get(me.id);
		if (r == null) {
			for (ChatRoom k : s.rooms)
				if (k.kicked.contains(me.id))
					return json(obj("code", "KICKED", "message", "You have been removed from the chat"));
			return json(obj("code", "NO_ROOM", "message", "You are not in a chat room"));
		}
		if (send) {
			after = (int) num(b.get("lastMessageId"), 0);
			r.messages.add(obj("messageId", r.messages.size() + 1, "absoluteProfileId", me.id, "nickname", me.nickname, "text", str(b.get("text"), ""),
					"imageContentId", me.hasPhoto() ? me.imageContentId : PLACEHOLDER, "lat", me.lat, "lon", me.lon, "creationDate", date(now())));
		}
		return json(roomJson(r, after));
	}

	private Reply chatKick(Account me, String guest) {
		ChatRoom r = s.roomOf.get(me.id);
		if (r == null || !me.id.equals(r.owner) || !guest.equals(r.guest))
			return err(403, "Only the room owner can remove the guest");
		r.guest = null;
		r.users.remove(guest);
		r.kicked.add(guest);
		s.roomOf.remove(guest);
		return plain("");
	}

	// ---- catalogues, places, helpers ----------------------------------------------------------

	private Map<String, Object> gallery(Account a, List<Image> images) {
		List<Object> out = new ArrayList<Object>();
		for (Image i : images)
			out.add(obj("imageId", i.id, "status", i.status, "thumbImageUrl", s.crRoot() + i.contentId + "/s/600/image.jpg",
					"imageUrl", s.crRoot() + i.contentId + "/s/597/image.jpg", "imageContentId", i.contentId, "gallery", i.gallery));
		return obj("page", 0, "pageCount", 1, "absoluteProfileId", a.id, "visible", true, "images", out);
	}

	private List<Object> cat(String name) {
		return list(s.catalogues.get(name));
	}

	private Map<String, Object> find(String catalogue, String key, String value) {
		for (Object o : cat(catalogue))
			if (value.equals(str(map(o).get(key), "")))
				return map(o);
		return null;
	}

	private Map<String, Object> nearestTown(double lat, double lon) {
		Map<String, Object> best = null;
		for (Object o : s.towns)
			if (best == null || km(lat, lon, num(map(o).get("lat"), 0), num(map(o).get("lon"), 0)) < km(lat, lon, num(best.get("lat"), 0), num(best.get("lon"), 0)))
				best = map(o);
		return best;
	}

	/** Towns whose name contains the text, nearest first; the "" key carries the id the app's parser reads. */
	private List<Object> towns(String name, double lat, double lon) {
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Object o : s.towns)
			if (str(map(o).get("town"), "").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
				hits.add(map(o));
		hits.sort(Comparator.comparingDouble(t -> km(lat, lon, num(t.get("lat"), 0), num(t.get("lon"), 0))));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> t : hits.subList(0, Math.min(20, hits.size())))
			out.add(obj("cc", t.get("cc"), "", t.get("id"), "locationId", t.get("id"), "town", t.get("town"), "country", t.get("country")));
		return out;
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** The token expiry, which the app parses in the device's zone. */
	private static String localDate(long t) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date(t));
	}

	private static Map<String, Object> body(String text) {
		try {
			return text.trim().isEmpty() ? obj() : map(Json.parse(text));
		} catch (RuntimeException e) {
			return obj();
		}
	}

	private static Reply err(int status, String message) {
		return json(obj("status", status, "message", message));
	}

	private static Reply redo() {
		return err(200, "Session expired, please log in");
	}
}
