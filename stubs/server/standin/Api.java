// Stand-in for the event platform's server (its real API can't be had): the routes and the in-memory
// data, seeded from stubs/server/seed.json. Paths, bodies and shapes follow the calls the app makes.
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.EventServer.Bytes;
import standin.EventServer.Fail;
import standin.EventServer.Req;

/**
 * Answers HTTP-style requests from in-memory JSON tables. The constructor loads every array in the
 * seed as a table of rows, after replacing each {base} with the base URL, and keeps the tweets and
 * instagram objects apart as feeds. handle checks the host, then the method and path against a
 * fixed sequence of patterns, so the first matching pattern wins and later ones are never tried.
 * Image, photo, sign-up and token requests are served without a caller. Every later route first
 * looks up the caller from an access_token issued by token, and fails with 401 if there is none.
 * Routes share the tables through where, find, insert and list, and errors leave as Fail with an
 * HTTP status, such as 404 for an unknown host, route or row. handle and rows are synchronized on
 * the instance, so one request's table changes finish before another request reads them.
 */
class Api {

	private static final String[] PERSON = { "id", "guid", "firstname", "surname", "email", "phoneNumber", "iAm",
			"company", "description", "city", "country", "gender", "photo", "thumb", "skills", "web", "website",
			"facebook", "facebookLink", "linkedin", "linkedinLink", "twitter", "twitterLink" };
	private static final String[] PROMOTION = { "title", "slug", "category", "status", "thumb", "image", "extraImage",
			"boothNumber", "description", "email", "phoneNumber", "web", "webb", "facebook", "linkedin", "twitter" };
	/** conference/{slug}/{list} paths that return the conference's promotion items of that type. */
	private static final List<String> PROMOTION_LISTS = Arrays.asList("exhibitors", "sponsors", "food", "bus",
			"contact", "desk", "general", "map");
	private static final int FEED_PAGE = 5;

	private final String base;
	/** Tables of the seed (conferences, users, rooms, talks, polls, votes, messages, ...), rows as JSON. */
	private final Map<String, List<JSONObject>> db = new HashMap<>();
	/** Feed items per hashtag, newest first. */
	private final JSONObject tweets, posts;
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, byte[]> photos = new HashMap<>();
	private final Map<String, Integer> lastIds = new HashMap<>();

	Api(String seed, String base) throws JSONException {
		this.base = base;
		JSONObject s = new JSONObject(seed.replace("{base}", base));
		for (Iterator<String> it = s.keys(); it.hasNext();) {
			String name = it.next();
			JSONArray rows = s.optJSONArray(name);
			for (int i = 0; rows != null && i < rows.length(); i++)
				table(name).add(rows.getJSONObject(i));
		}
		tweets = s.getJSONObject("tweets");
		posts = s.getJSONObject("instagram");
	}

	synchronized Object handle(Req r) throws Exception {
		if (r.host.equals("social-proxy.example") && r.is("GET twitter/*"))
			return twitter(r.arg(0), r.query.get("max_id"));
		if (r.host.equals("feed-service.example") && r.is("GET instagram/*"))
			return instagram(r.arg(0), r.query.get("max_id"));
		if (!r.host.equals("127.0.0.1") && !r.host.equals("localhost"))
			throw new Fail(404, "Unknown host " + r.host);
		// Images go out as application/octet-stream: on a desktop JVM (Robolectric runs), an image/* type makes
		// URL.getContent() return an AWT image source, and the app casts getContent() to InputStream.
		if (r.is("GET img/*"))
			return new Bytes("application/octet-stream", EventServer.png(r.arg(0)));
		if (r.is("GET photo/*"))
			return photo(r.arg(0));
		if (r.is("POST me"))
			return createUser(r.json);
		if (r.is("POST trusted/token"))
			return token(r.auth);

		JSONObject me = auth(r);
		if (r.is("GET me"))
			return person(me);
		if (r.is("PUT me"))
			return updateMe(me, r.json);
		if (r.is("POST me/photo"))
			return uploadPhoto(me, r.parts.get("uploaded"));
		if (r.is("GET conferences"))
			return conferences();
		if (r.is("GET me/conferences"))
			return myConferences(me);
		if (r.is("POST me/conference/*"))
			return register(me, conference(r.arg(0)), r.json);
		if (r.is("POST me/conference/*/push"))
			return savePushToken(me, conference(r.arg(0)), r.json);
		if (r.is("GET me/conference/*/scheme"))
			return schedule(me, conference(r.arg(0)));
		if (r.is("GET conference/*"))
			return publicConference(conference(r.arg(0)));
		if (r.is("GET conference/*/*"))
			return conferenceList(conference(r.arg(0)), r.arg(1));
		if (r.is("GET conference/*/speaker/*"))
			return speakerTalks(conference(r.arg(0)), find("users", "guid", r.arg(1), "User"));
		if (r.is("GET talk/*/speakers"))
			return talkSpeakers(talk(r.arg(0)));
		if (r.is("GET talk/*/polls"))
			return array(where("polls", "talkId", talk(r.arg(0)).get("id")));
		if (r.is("GET talk/*/comments"))
			return comments(talk(r.arg(0)));
		if (r.is("POST talk/*/prospect"))
			return prospect(me, talk(r.arg(0)), r.json);
		if (r.is("POST me/talk/*/comment"))
			return postComment(me, talk(r.arg(0)), r.json);
		if (r.is("GET user/*"))
			return person(find("users", "guid", r.arg(0), "User"));
		if (r.is("GET me/messages"))
			return messagesJson(myMessages(me, null));
		if (r.is("GET me/messages/users"))
			return correspondents(me);
		if (r.is("GET me/messages/*"))
			return messagesJson(myMessages(me, find("users", "guid", r.arg(0), "User")));
		if (r.is("POST me/message"))
			return sendMessage(me, r.json);
		if (r.is("PUT me/message"))
			return markRead(me, r.json);
		if (r.is("GET me/notes"))
			return array(sorted(where("notes", "userId", me.get("id")), "id", false));
		if (r.is("POST me/note"))
			return createNote(me, r.json);
		if (r.is("PUT me/note"))
			return updateNote(me, r.json);
		if (r.is("DELETE me/note/*"))
			return deleteNote(me, r.arg(0));
		if (r.is("GET me/poll/*/answers"))
			return pollResults(me, find("polls", "slug", r.arg(0), "Poll"));
		if (r.is("POST me/poll/*/answer"))
			return vote(me, find("polls", "slug", r.arg(0), "Poll"), r);
		throw new Fail(404, "No route for " + r.method + " /" + String.join("/", r.path));
	}

	// ---- account, token, profile

	private JSONObject createUser(JSONObject b) throws JSONException {
		String email = text(b, "email").trim(), password = text(b, "password");
		if (email.isEmpty() || password.isEmpty())
			throw new Fail(400, "Email and password are required");
		if (userByEmail(email) != null)
			throw new Fail(409, "A user with this email already exists");
		JSONObject u = obj("guid", UUID.randomUUID().toString().replace("-", "").substring(0, 16), "email", email,
				"password", password, "firstname", text(b, "firstname"), "surname", text(b, "surname"),
				"phoneNumber", text(b, "phonenumber"), "conferences", new JSONArray(), "schedule", new JSONArray());
		return person(insert("users", u));
	}

	/** Basic auth with base64("email:password") in the standard alphabet, as a real server reads it. */
	private JSONObject token(String authorization) throws JSONException {
		if (authorization == null || !authorization.startsWith("Basic "))
			throw new Fail(401, "Basic authorization required");
		String b64 = authorization.substring(6).trim().replace("=", "");
		while (b64.length() % 4 != 0)
			b64 += "=";
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail(401, "Bad Basic authorization");
		}
		int colon = credentials.indexOf(':');
		JSONObject u = colon < 0 ? null : userByEmail(credentials.substring(0, colon));
		if (u == null || !u.optString("password").equals(credentials.substring(colon + 1)))
			throw new Fail(401, "Wrong email or password");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.getInt("id"));
		return obj("access_token", token, "token_type", "bearer", "userId", u.get("id"));
	}

	/** The token comes in the query, or in the JSON body for the comment and prospect calls. */
	private JSONObject auth(Req r) {
		String token = r.query.containsKey("access_token") ? r.query.get("access_token") : text(r.json, "access_token");
		Integer id = tokens.get(token);
		if (id == null)
			throw new Fail(401, "Missing or unknown access_token");
		return find("users", "id", id, "User");
	}

	private JSONObject updateMe(JSONObject me, JSONObject b) throws JSONException {
		for (String k : new String[] { "firstname", "surname", "iAm", "company", "description" })
			if (!b.isNull(k))
				me.put(k, b.getString(k));
		return person(me);
	}

	/** Each upload gets a new URL (the app's image cache is keyed by URL); photo and thumb point at it. */
	private JSONObject uploadPhoto(JSONObject me, byte[] jpeg) throws JSONException {
		if (jpeg == null || jpeg.length == 0)
			throw new Fail(400, "Multipart part \"uploaded\" is missing");
		String name = me.getString("guid") + "-" + (photos.size() + 1) + ".jpg";
		photos.put(name, jpeg);
		me.put("photo", base + "photo/" + name);
		me.put("thumb", base + "photo/" + name);
		return person(me);
	}

	private Bytes photo(String name) {
		if (!photos.containsKey(name))
			throw new Fail(404, "No such photo");
		return new Bytes("application/octet-stream", photos.get(name));
	}

	private JSONObject person(JSONObject u) throws JSONException {
		JSONObject p = new JSONObject();
		for (String k : PERSON)
			p.put(k, u.has(k) ? u.get(k) : k.equals("skills") ? new JSONArray() : "");
		p.put("unreadMessages", unread(u.getInt("id"), null));
		return p;
	}

	private JSONArray people(List<JSONObject> users) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject u : users)
			a.put(person(u));
		return a;
	}

	private JSONObject userByEmail(String email) {
		for (JSONObject u : table("users"))
			if (u.optString("email").equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	// ---- conferences

	private JSONObject conference(String slug) {
		return find("conferences", "slug", slug, "Conference");
	}

	/** The conference without its private registration code and its extras list. */
	private JSONObject publicConference(JSONObject c) throws JSONException {
		JSONObject copy = new JSONObject(c.toString());
		copy.remove("code");
		copy.remove("extras");
		return copy;
	}

	private JSONArray conferences() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : table("conferences"))
			a.put(publicConference(c));
		return a;
	}

	private JSONArray myConferences(JSONObject me) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : table("conferences"))
			if (contains(list(me, "conferences"), c.getString("slug")))
				a.put(publicConference(c));
		return a;
	}

	private JSONObject register(JSONObject me, JSONObject c, JSONObject b) throws JSONException {
		if (!text(b, "code").trim().equalsIgnoreCase(c.optString("code")))
			throw new Fail(401, "Wrong event code");
		if (contains(list(me, "conferences"), c.getString("slug")))
			throw new Fail(409, "Already registered to this event");
		list(me, "conferences").put(c.getString("slug"));
		return obj("message", "Registered", "conference", publicConference(c));
	}

	private JSONObject savePushToken(JSONObject me, JSONObject c, JSONObject b) throws JSONException {
		String device = text(b, "deviceToken");
		if (device.isEmpty())
			throw new Fail(400, "deviceToken is required");
		for (JSONObject t : where("pushTokens", "deviceToken", device))
			if (t.getInt("user") == me.getInt("id") && t.getString("conference").equals(c.getString("slug")))
				table("pushTokens").remove(t);
		insert("pushTokens", obj("user", me.get("id"), "conference", c.getString("slug"), "deviceToken", device,
				"phoneType", text(b, "phoneType"), "active", text(b, "active")));
		return obj("message", "Push token saved");
	}

	private List<JSONObject> members(JSONObject c) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : table("users"))
			if (contains(list(u, "conferences"), c.getString("slug")))
				out.add(u);
		return out;
	}

	private Object conferenceList(JSONObject c, String what) throws JSONException {
		String slug = c.getString("slug");
		switch (what) {
		case "count":
			return obj("total", members(c).size());
		case "extras":
			return list(c, "extras");
		case "activities":
			return array(sorted(where("activities", "conference", slug), "createDate", true));
		case "talks":
			return talksJson(where("talks", "conference", slug));
		case "rooms":
			return array(where("rooms", "conference", slug));
		case "speakers":
			List<JSONObject> speakers = new ArrayList<>();
			for (JSONObject u : table("users"))
				if (!talksOf(slug, u).isEmpty())
					speakers.add(u);
			return people(speakers);
		case "users":
		case "usersCompact":
			return people(members(c));
		case "polls":
			return array(where("polls", "conference", slug));
		}
		if (!PROMOTION_LISTS.contains(what))
			throw new Fail(404, "No list " + what);
		JSONArray a = new JSONArray();
		Map<String, JSONArray> sections = new HashMap<>();
		for (JSONObject p : where("promotions", "conference", slug)) {
			if (!p.optString("type").equals(what))
				continue;
			JSONObject item = new JSONObject(p.toString());
			for (String k : PROMOTION)
				if (!item.has(k))
					item.put(k, "");
			if (!item.has("ranking"))
				item.put("ranking", 0);
			// About caches this flat list under the key where the Sponsors tab reads sections
			// {category, <category>: [items], ranking}: the first sponsor of each category also
			// carries the category's items, and the tab skips the others, which have none.
			if (what.equals("sponsors")) {
				String category = item.getString("category");
				JSONObject plain = new JSONObject(item.toString());
				if (!sections.containsKey(category))
					item.put(category, sections.computeIfAbsent(category, k -> new JSONArray()));
				sections.get(category).put(plain);
			}
			a.put(item);
		}
		return a;
	}

	private JSONObject speakerTalks(JSONObject c, JSONObject speaker) throws JSONException {
		JSONObject p = person(speaker);
		p.put("talks", talksJson(talksOf(c.getString("slug"), speaker)));
		return p;
	}

	// ---- talks, schedule, comments, prospects

	private JSONObject talk(String slug) {
		return find("talks", "slug", slug, "Talk");
	}

	private List<JSONObject> talksOf(String conferenceSlug, JSONObject speaker) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject t : where("talks", "conference", conferenceSlug))
			if (contains(list(t, "speakers"), speaker.get("id")))
				out.add(t);
		return out;
	}

	/** Talks by start time, each with the name of its room. */
	private JSONArray talksJson(List<JSONObject> talks) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject t : sorted(talks, "start", false)) {
			JSONObject copy = new JSONObject(t.toString());
			List<JSONObject> room = where("rooms", "id", t.opt("roomId"));
			copy.put("roomname", room.isEmpty() ? "" : room.get(0).optString("name"));
			a.put(copy);
		}
		return a;
	}

	private JSONArray schedule(JSONObject me, JSONObject c) throws JSONException {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject t : where("talks", "conference", c.getString("slug")))
			if (contains(list(me, "schedule"), t.get("id")))
				mine.add(t);
		return talksJson(mine);
	}

	private JSONArray talkSpeakers(JSONObject t) throws JSONException {
		JSONArray ids = list(t, "speakers");
		List<JSONObject> speakers = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++)
			speakers.add(find("users", "id", ids.get(i), "User"));
		return people(speakers);
	}

	/** Oldest first; the author is embedded as createdBy. */
	private JSONArray comments(JSONObject t) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : sorted(where("comments", "talk", t.get("id")), "createDate", false))
			a.put(commentJson(c));
		return a;
	}

	private JSONObject commentJson(JSONObject c) throws JSONException {
		return obj("id", c.get("id"), "text", c.getString("text"), "createDate", c.getString("createDate"),
				"createdBy", person(find("users", "id", c.get("user"), "User")));
	}

	private JSONObject postComment(JSONObject me, JSONObject t, JSONObject b) throws JSONException {
		if (text(b, "text").trim().isEmpty())
			throw new Fail(400, "text is required");
		return commentJson(insert("comments",
				obj("talk", t.get("id"), "user", me.get("id"), "text", text(b, "text"), "createDate", now())));
	}

	/** conferenceId holds the event slug here (the note call sends the numeric id); it is kept as sent. */
	private JSONObject prospect(JSONObject me, JSONObject t, JSONObject b) throws JSONException {
		boolean known = false;
		for (JSONObject p : where("prospects", "talk", t.get("id")))
			known |= p.getInt("user") == me.getInt("id");
		if (!known)
			insert("prospects", obj("user", me.get("id"), "talk", t.get("id"), "conference", text(b, "conferenceId")));
		return obj("message", "Prospect registered", "talk", t.getString("slug"));
	}

	// ---- messages

	/** My messages (with one partner, if given), newest first. */
	private List<JSONObject> myMessages(JSONObject me, JSONObject partner) throws JSONException {
		int my = me.getInt("id");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : table("messages")) {
			int other = m.getInt("sender") == my ? m.getInt("receiver") : m.getInt("receiver") == my ? m.getInt("sender") : -1;
			if (other != -1 && (partner == null || other == partner.getInt("id")))
				out.add(m);
		}
		out.sort(Comparator.comparing((JSONObject m) -> m.optString("sendDate")).thenComparing(m -> m.optInt("id")));
		Collections.reverse(out);
		return out;
	}

	private JSONArray messagesJson(List<JSONObject> messages) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject m : messages)
			a.put(obj("id", m.get("id"), "text", m.getString("text"), "sendDate", m.getString("sendDate"),
					"isRead", m.getBoolean("isRead"), "readDate", m.optString("readDate"),
					"sender", person(find("users", "id", m.get("sender"), "User")),
					"receiver", person(find("users", "id", m.get("receiver"), "User"))));
		return a;
	}

	/** One row per partner, latest conversation first: the partner plus the last text and whether I read theirs. */
	private JSONArray correspondents(JSONObject me) throws JSONException {
		JSONArray a = new JSONArray();
		List<Integer> seen = new ArrayList<>();
		for (JSONObject m : myMessages(me, null)) {
			int other = m.getInt("sender") == me.getInt("id") ? m.getInt("receiver") : m.getInt("sender");
			if (seen.contains(other))
				continue;
			seen.add(other);
			int unread = unread(me.getInt("id"), other);
			JSONObject p = person(find("users", "id", other, "User"));
			p.put("message", m.getString("text"));
			p.put("sendDate", m.getString("sendDate"));
			p.put("isRead", unread == 0);
			p.put("unreadMessages", unread);
			a.put(p);
		}
		return a;
	}

	private int unread(int receiver, Integer sender) {
		int n = 0;
		for (JSONObject m : where("messages", "receiver", receiver))
			if (!m.optBoolean("isRead") && (sender == null || m.optInt("sender") == sender))
				n++;
		return n;
	}

	/** The receiver's guid comes under the key "reciever" (sic). */
	private JSONObject sendMessage(JSONObject me, JSONObject b) throws JSONException {
		JSONObject to = find("users", "guid", text(b, "reciever"), "Receiver");
		if (text(b, "message").trim().isEmpty())
			throw new Fail(400, "message is required");
		JSONObject m = insert("messages", obj("sender", me.get("id"), "receiver", to.get("id"),
				"text", text(b, "message"), "sendDate", now(), "isRead", false, "readDate", ""));
		return messagesJson(Arrays.asList(m)).getJSONObject(0);
	}

	/** Marks what senderId (the partner's numeric id) sent me as read; amount is my remaining unread total. */
	private JSONObject markRead(JSONObject me, JSONObject b) throws JSONException {
		JSONObject sender = find("users", "id", text(b, "senderId"), "Sender");
		for (JSONObject m : where("messages", "receiver", me.get("id")))
			if (m.getInt("sender") == sender.getInt("id") && !m.optBoolean("isRead")) {
				m.put("isRead", true);
				m.put("readDate", now());
			}
		return obj("amount", unread(me.getInt("id"), null));
	}

	// ---- notes

	private JSONObject createNote(JSONObject me, JSONObject b) throws JSONException {
		if (text(b, "text").trim().isEmpty())
			throw new Fail(400, "text is required");
		String now = now();
		return insert("notes", obj("userId", me.get("id"), "conferenceId", text(b, "conferenceId"),
				"text", text(b, "text"), "created", now, "updated", now));
	}

	private JSONObject myNote(JSONObject me, String id) throws JSONException {
		for (JSONObject n : where("notes", "id", id))
			if (n.getInt("userId") == me.getInt("id"))
				return n;
		throw new Fail(404, "Note not found");
	}

	private JSONObject updateNote(JSONObject me, JSONObject b) throws JSONException {
		JSONObject n = myNote(me, text(b, "noteId"));
		n.put("text", text(b, "text"));
		n.put("updated", now());
		return n;
	}

	private JSONObject deleteNote(JSONObject me, String id) throws JSONException {
		table("notes").remove(myNote(me, id));
		return obj("message", "Note deleted");
	}

	// ---- polls

	/** Votes per answer, and the caller's own answer id as text ("" before voting). */
	private JSONObject pollResults(JSONObject me, JSONObject poll) throws JSONException {
		JSONArray answers = new JSONArray();
		List<JSONObject> votes = where("votes", "poll", poll.get("id"));
		JSONArray options = list(poll, "answers");
		for (int i = 0; i < options.length(); i++) {
			JSONObject o = options.getJSONObject(i);
			int count = 0;
			for (JSONObject v : votes)
				if (v.getInt("answer") == o.getInt("id"))
					count++;
			answers.put(obj("id", o.getInt("id"), "text", o.getString("text"), "count", count));
		}
		String mine = "";
		for (JSONObject v : votes)
			if (v.getInt("user") == me.getInt("id"))
				mine = String.valueOf(v.getInt("answer"));
		return obj("slug", poll.getString("slug"), "answers", answers, "myAnswer", mine);
	}

	/** Form field answer=<answer id>; one vote per user and poll. */
	private JSONObject vote(JSONObject me, JSONObject poll, Req r) throws JSONException {
		String answer = r.form.containsKey("answer") ? r.form.get("answer") : text(r.json, "answer");
		boolean valid = false;
		JSONArray options = list(poll, "answers");
		for (int i = 0; i < options.length(); i++)
			valid |= String.valueOf(options.getJSONObject(i).get("id")).equals(answer.trim());
		if (!valid)
			throw new Fail(400, "No such answer in this poll");
		for (JSONObject v : where("votes", "poll", poll.get("id")))
			if (v.getInt("user") == me.getInt("id"))
				throw new Fail(409, "You have already answered this poll");
		insert("votes", obj("poll", poll.get("id"), "user", me.get("id"), "answer", Integer.parseInt(answer.trim())));
		return obj("message", "Answer saved", "answer", answer.trim());
	}

	// ---- twitter and instagram feed proxies

	/** Tweets with id <= max_id; next_results ("?max_id=..&q=..") only while more remain. */
	private JSONObject twitter(String tag, String maxId) throws JSONException {
		List<JSONObject> items = page(tweets, tag, maxId, true);
		JSONObject meta = obj("count", FEED_PAGE, "query", tag);
		if (items.size() > FEED_PAGE) {
			items = items.subList(0, FEED_PAGE);
			long next = Long.parseLong(items.get(FEED_PAGE - 1).getString("id")) - 1;
			meta.put("next_results", "?max_id=" + next + "&q=" + URLEncoder.encode(tag, StandardCharsets.UTF_8));
		}
		return obj("statuses", array(items), "search_metadata", meta);
	}

	/** Posts with id < max_id; pagination.next_max_tag_id only while more remain. */
	private JSONObject instagram(String tag, String maxId) throws JSONException {
		List<JSONObject> items = page(posts, tag, maxId, false);
		JSONObject pagination = new JSONObject();
		if (items.size() > FEED_PAGE) {
			items = items.subList(0, FEED_PAGE);
			String next = items.get(FEED_PAGE - 1).getString("id");
			pagination.put("next_max_tag_id", next);
			pagination.put("next_url", "http://feed-service.example/instagram/" + tag + "?max_id=" + next);
		}
		return obj("meta", obj("code", 200), "data", array(items), "pagination", pagination);
	}

	/** Up to one more than a page of the tag's items (newest first) below max_id. */
	private List<JSONObject> page(JSONObject feeds, String tag, String maxId, boolean inclusive) throws JSONException {
		JSONArray all = feeds.optJSONArray(tag.replaceFirst("^#", "").toLowerCase());
		long max;
		try {
			max = maxId == null ? Long.MAX_VALUE : Long.parseLong(maxId.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad max_id");
		}
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; all != null && i < all.length() && out.size() <= FEED_PAGE; i++) {
			long id = Long.parseLong(all.getJSONObject(i).getString("id"));
			if (id < max || inclusive && id == max)
				out.add(all.getJSONObject(i));
		}
		return out;
	}

	// ---- small helpers over the tables

	synchronized String rows(String name) {
		return new JSONArray(table(name)).toString();
	}

	private List<JSONObject> table(String name) {
		return db.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** Rows whose key equals value, compared as text (so 7 matches "7"). */
	private List<JSONObject> where(String table, String key, Object value) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject row : table(table))
			if (String.valueOf(row.opt(key)).equals(String.valueOf(value)))
				out.add(row);
		return out;
	}

	private JSONObject find(String table, String key, Object value, String what) {
		List<JSONObject> rows = where(table, key, value);
		if (rows.isEmpty())
			throw new Fail(404, what + " not found: " + value);
		return rows.get(0);
	}

	/** Adds a row with the next integer id of its table (ids of deleted rows are not reused). */
	private JSONObject insert(String table, JSONObject row) throws JSONException {
		int last = lastIds.computeIfAbsent(table, t -> {
			int max = 0;
			for (JSONObject r : table(t))
				max = Math.max(max, r.optInt("id"));
			return max;
		});
		lastIds.put(table, last + 1);
		row.put("id", last + 1);
		table(table).add(row);
		return row;
	}

	private static List<JSONObject> sorted(List<JSONObject> rows, String key, boolean descending) {
		List<JSONObject> out = new ArrayList<>(rows);
		Comparator<JSONObject> c = Comparator.comparing((JSONObject o) -> o.optString(key));
		if (key.equals("id"))
			c = Comparator.comparingInt((JSONObject o) -> o.optInt("id"));
		out.sort(descending ? c.reversed() : c);
		return out;
	}

	/** The array under key, created empty if absent. */
	private static JSONArray list(JSONObject o, String key) throws JSONException {
		if (o.optJSONArray(key) == null)
			o.put(key, new JSONArray());
		return o.getJSONArray(key);
	}

	private static boolean contains(JSONArray a, Object value) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			if (String.valueOf(a.get(i)).equals(String.valueOf(value)))
				return true;
		return false;
	}

	private static JSONArray array(List<JSONObject> rows) {
		JSONArray a = new JSONArray();
		for (JSONObject row : rows)
			a.put(row);
		return a;
	}

	private static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** A string field of a request body; missing or JSON null gives "". */
	private static String text(JSONObject body, String key) {
		return body.isNull(key) ? "" : body.optString(key);
	}

	/** Server timestamps: UTC, "yyyy-MM-dd'T'HH:mm:ss". */
	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}
}
