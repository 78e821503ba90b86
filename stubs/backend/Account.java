// Stand-in for the app's backend server: one account with its profile, relations, gallery and economy.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Fields are public so tests can read what the server holds; change them only as a test's own call may. */
public class Account {

	public final String id;
	public String nickname, password, email = "", gender = "M", targetGender = "F";
	public long birthdate, lastOnline, registrationDate;
	public String city = "", country = "", countryCode = "", profileDetails;
	public int locationId;
	public double lat, lon, alt;
	public String status = "", role, imageContentId;
	public long statusTime, vipUntil, subscribedUntil;
	public int coins;
	public boolean affinityChat, deleted, profileImageValid, autoEnterChat, autoExitChat;
	public final Map<String, Integer> otherInfo = new LinkedHashMap<String, Integer>();
	public final Map<String, Object> preferences = Json.obj("sounds", true, "push", true, "autoUpdate", false, "iceBreaker", false);
	/** Profiles this account ADDed (its flirts), blocked, follows; its votes by target id; who visited it. */
	public final Set<String> flirts = new LinkedHashSet<String>(), blocks = new LinkedHashSet<String>(), follows = new LinkedHashSet<String>();
	public final Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
	public final List<String> visitors = new ArrayList<String>();
	public final List<BackendServer.Image> images = new ArrayList<BackendServer.Image>();
	public int vipImpressions, vipClicks;

	Account(String id) {
		this.id = id;
	}

	public boolean isSubscribed(long now) {
		return subscribedUntil > now;
	}

	public boolean isVip(long now) {
		return "V".equals(role) && vipUntil > now;
	}

	public int age(long now) {
		return birthdate == 0 ? 0 : (int) ((now - birthdate) / (365.2425 * 86400000L));
	}

	boolean hasPhoto() {
		return imageContentId != null;
	}

	boolean blockedWith(Account o) {
		return o != null && (blocks.contains(o.id) || o.blocks.contains(id));
	}
}
