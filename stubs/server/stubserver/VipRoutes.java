// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): VIP membership and the private doctor's health
// service. VIP is a paid state held on the user (vip "true"): an invite code (promos) makes one, and tests make
// one with makeVip(). A VIP user picks one private clinic (basefamilies). The health service keeps the user's
// health records (healthinfoes) and uploaded reports (customs), for the VIP service (health_type / service_type
// "") or the private-doctor service (any other type); doctors answer them, which tests do with addSuggestion().
// The private doctor's questionnaire is askpagers, its answers answerpagers. A user who is not VIP is refused the
// VIP endpoints, and one with no running private-doctor service (familydoctors, bought through orders) the
// private-doctor ones.
// Collections: promos {promo, vip_title, expire?}; vips {_id, vip_title, price, days, content}; basefamilies {_id,
// uid, gid, did, createtime}; familydoctors {_id, uid, did, gid, sub_type[], expire, createtime, updatetime};
// healthinfoes {_id, uuid, uid, health_type, name, sex, age, height, weight, blood_pressure, yinshi[],
// familydisease[], health_suggestion[{content, createtime}], createtime, updatetime}; customs {_id, uuid, uid,
// type ("baogao"), service_type, content (JSON text {content, photo1..3}), status, suggestion,
// custom_suggestion[{content, createtime}], createtime, updatetime}; askpagers {_id, order, title, options[]};
// answerpagers {_id, uid, did, gid, sub_type, healthid, answers ("A,C,B"), createtime}; healthcounselings.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class VipRoutes {

	/** GroupDetailActivity: the user has a private clinic already. */
	static final String HAS_CLINIC = "E0100071";

	private VipRoutes() {
	}

	static void register(StubServer s) {
		final Store store = s.store();

		// vip/{uuid}: my membership, {uuid, vip, vip_title, gid, did} (gid or did: my private clinic or doctor).
		s.route("GET", "vip/", req -> {
			JsonObject user = user(store, req.part(0));
			JsonObject reply = new JsonObject();
			for (String k : new String[] { "uuid", "vip", "vip_title" }) {
				reply.addProperty(k, Store.str(user, k));
			}
			JsonObject clinic = store.find("basefamilies", "uid", Store.str(user, "uuid"));
			reply.addProperty("gid", Store.str(clinic, "gid"));
			reply.addProperty("did", Store.str(clinic, "did"));
			return reply;
		});

		// VipPrivateClinicActivity: uuid, promo (the invite code, lower-cased). Replies {vip, vip_title}.
		s.route("POST", "vip/promo", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uuid");
			String code = req.require("promo").toLowerCase();
			JsonObject promo = store.find("promos", "promo", code);
			if (promo == null || (Store.number(promo, "expire") > 0
					&& Store.number(promo, "expire") < System.currentTimeMillis())) {
				throw new ApiError(ApiError.BAD_PROMO, "Promo is invalid or expired");
			}
			user.addProperty("vip", "true");
			user.addProperty("vip_title", Store.str(promo, "vip_title"));
			user.addProperty("promo", code);
			user.addProperty("updatetime", store.now());
			JsonObject reply = new JsonObject();
			reply.addProperty("vip", "true");
			reply.addProperty("vip_title", Store.str(user, "vip_title"));
			return reply;
		});

		// vip/system/: the memberships offered, {vips:[...]}.
		s.route("GET", "vip/system/", req -> Store.listOf("vips", store.all("vips")));

		// uuid, gid (a clinic) or did (a doctor): the VIP user's one private clinic or doctor.
		s.route("POST", "vip/choose_familydoctor", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uuid");
			String did = req.opt("did");
			if (!did.isEmpty()) {
				JsonObject d = store.find("doctors", "uuid", did);
				if (d == null) {
					throw ApiError.notFound("Doctor");
				}
				chooseClinic(store, user, null, d);
			} else {
				chooseClinic(store, user, GroupRoutes.group(store, req.require("gid")), null);
			}
			return Store.value(true);
		});

		// VipPrivateClinicActivity: query/vip_free/familydoctors/{uuid}, the VIP's private clinic,
		// {familydoctors:[{_id, uuid (the clinic's), gid, group}]}.
		s.route("GET", "query/vip_free/familydoctors/", req -> {
			JsonObject user = user(store, req.part(0));
			requireVip(user);
			JsonArray array = new JsonArray();
			for (JsonObject b : store.where("basefamilies", "uid", Store.str(user, "uuid"))) {
				JsonObject o = OrderRoutes.withOwner(store, b);
				o.addProperty("uuid", Store.str(b, "gid").isEmpty() ? Store.str(b, "did") : Store.str(b, "gid"));
				array.add(o);
			}
			JsonObject reply = new JsonObject();
			reply.add("familydoctors", array);
			return reply;
		});

		// MyPrivateDoctorActivity: query/familydoctors/{uuid}[/{expire}], the user's private doctors and groups,
		// latest expiry first, each with sub_type[] and its doctor or group.
		s.route("GET", "query/familydoctors/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
			if (p.isEmpty()) {
				throw ApiError.missing("uuid");
			}
			return OrderRoutes.pageWithOwners(store, "familydoctors", store.where("familydoctors", "uid", p.get(0)),
					"expire", before);
		});

		// The health records and reports: query/vipservice/... for a VIP, query/familyservice/... for a user with
		// a private doctor. health/{uuid}[/{updatetime}]: {health_service:[...]}, a page, and baogao/{uuid}
		// [/{updatetime}]: {custom_service:[...]}, all of them (ReportAnalyzeActivity asks for no next page), last
		// changed (made or answered) first; latest_health/{uuid} and latest_baogao/{uuid}: the newest one made.
		for (final boolean family : new boolean[] { false, true }) {
			String base = family ? "query/familyservice/" : "query/vipservice/";
			s.route("GET", base + "health/", req -> records(store, req, family, "healthinfoes", "health_type",
					"health_service", "updatetime", QuestionRoutes.PAGE));
			s.route("GET", base + "latest_health/", req -> records(store, req, family, "healthinfoes",
					"health_type", "health_service", "createtime", 1));
			s.route("GET", base + "baogao/", req -> records(store, req, family, "customs", "service_type",
					"custom_service", "updatetime", Integer.MAX_VALUE));
			s.route("GET", base + "latest_baogao/", req -> records(store, req, family, "customs", "service_type",
					"custom_service", "createtime", 1));
		}

		// HealthRecordPersonaldataActivity (name, sex, age, yinshi, familydisease: lists as "a,b") and
		// HealthRecordSomaActivity (height, weight, blood_pressure): uid, health_type. A new record, from the
		// latest one with the fields sent. Replies {type:"save_healthrecord", _id, uuid}.
		s.route("POST", "save_healthinfo", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uid");
			String type = req.opt("health_type");
			requireService(store, user, !type.isEmpty());
			String uuid = Store.str(user, "uuid");
			JsonObject latest = latest(store, "healthinfoes", uuid, "health_type", !type.isEmpty());
			JsonObject r = new JsonObject();
			r.addProperty("_id", store.newId());
			r.addProperty("uuid", uuid);
			r.addProperty("uid", uuid);
			r.addProperty("health_type", type);
			for (String f : new String[] { "name", "sex", "age", "height", "weight", "blood_pressure" }) {
				r.addProperty(f, req.param(f) != null ? req.opt(f) : Store.str(latest, f));
			}
			for (String f : new String[] { "yinshi", "familydisease" }) {
				if (req.param(f) != null) {
					r.add(f, list(req.opt(f)));
				} else if (latest != null && latest.has(f)) {
					r.add(f, latest.get(f).deepCopy());
				} else {
					r.add(f, new JsonArray());
				}
			}
			r.add("health_suggestion", new JsonArray());
			String now = store.now();
			r.addProperty("createtime", now);
			r.addProperty("updatetime", now);
			store.insert("healthinfoes", r);
			return saved(r);
		});

		// get_healthinfo/{uuid}: the newest health record itself.
		s.route("GET", "get_healthinfo/", req -> {
			JsonObject newest = null;
			for (JsonObject r : store.where("healthinfoes", "uuid", req.part(0))) {
				if (newest == null || Store.number(r, "createtime") > Store.number(newest, "createtime")) {
					newest = r;
				}
			}
			if (newest == null) {
				throw ApiError.notFound("Health record");
			}
			return newest;
		});

		// PathographyActivity: uid, service_type, content (JSON text {content, photo1..3}).
		s.route("POST", "save_custom/baogao", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uid");
			String type = req.opt("service_type");
			requireService(store, user, !type.isEmpty());
			String now = store.now();
			JsonObject r = new JsonObject();
			r.addProperty("_id", store.newId());
			r.addProperty("uuid", Store.str(user, "uuid"));
			r.addProperty("uid", Store.str(user, "uuid"));
			r.addProperty("type", "baogao");
			r.addProperty("service_type", type);
			r.addProperty("content", req.require("content"));
			r.addProperty("status", "new");
			r.addProperty("suggestion", "");
			r.add("custom_suggestion", new JsonArray());
			r.addProperty("createtime", now);
			r.addProperty("updatetime", now);
			store.insert("customs", r);
			return saved(r);
		});

		// get_custom/{uuid}[/{type}]: the user's uploads, newest first, {vipcustom:[...]}.
		s.route("GET", "get_custom/", req -> {
			List<String> p = req.parts();
			if (p.isEmpty()) {
				throw ApiError.missing("uuid");
			}
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject r : store.where("customs", "uuid", p.get(0))) {
				if (p.size() < 2 || p.get(1).equals(Store.str(r, "type"))) {
					list.add(r);
				}
			}
			return Store.listOf("vipcustom", store.page(list, "updatetime", "", Integer.MAX_VALUE));
		});

		// PrivateHealthServiceQuestionActivity: users/get_ask_pager/{uuid}/doctor/{did}/{sub_type} (or
		// group/{gid}/...), the questionnaire {askpagers:[{_id, title, options["A.…"]}]}.
		s.route("GET", "users/get_ask_pager/", req -> {
			pagerOwner(store, req);
			return Store.listOf("askpagers", questions(store));
		});

		// PrivateHealthServiceActivity: users/get_ask_pager_answer/{uuid}/doctor/{did}/{sub_type} (or group/...),
		// {askpager:[...], answerpager:{answers}} (answerpager only once answered).
		s.route("GET", "users/get_ask_pager_answer/", req -> {
			String[] owner = pagerOwner(store, req);
			JsonObject reply = Store.listOf("askpager", questions(store));
			JsonObject answer = answer(store, req.part(0), owner[0], owner[1], owner[2]);
			if (answer != null) {
				reply.add("answerpager", answer.deepCopy());
			}
			return reply;
		});

		// PrivateHealthServiceQuestionActivity: users/add_answer_pager/{uuid} with did or gid, sub_type, _id (the
		// health record), answers ("A,C,B"). Replaces an earlier answer.
		s.route("POST", "users/add_answer_pager/", req -> {
			JsonObject user = user(store, req.part(0));
			String did = req.opt("did");
			String gid = did.isEmpty() ? req.opt("gid") : "";
			if (did.isEmpty() && gid.isEmpty()) {
				throw ApiError.missing("did");
			}
			if (familyDoctor(store, Store.str(user, "uuid"), did, gid) == null) {
				throw new ApiError(ApiError.NOT_ALLOWED, "No private doctor service");
			}
			String answers = req.require("answers");
			String subType = req.opt("sub_type");
			JsonObject old = answer(store, Store.str(user, "uuid"), did, gid, subType);
			if (old != null) {
				store.remove("answerpagers", old);
			}
			JsonObject a = new JsonObject();
			a.addProperty("_id", store.newId());
			a.addProperty("uid", Store.str(user, "uuid"));
			a.addProperty("did", did);
			a.addProperty("gid", gid);
			a.addProperty("sub_type", subType);
			a.addProperty("healthid", req.opt("_id"));
			a.addProperty("answers", answers);
			a.addProperty("createtime", store.now());
			store.insert("answerpagers", a);
			return Store.value(true);
		});

		// save_health_counseling: a request for health counselling (uid and what the form sends), kept as sent.
		s.route("POST", "save_health_counseling", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uid");
			JsonObject c = new JsonObject();
			for (Map.Entry<String, String> e : req.params.entrySet()) {
				c.addProperty(e.getKey(), e.getValue());
			}
			c.addProperty("uid", Store.str(user, "uuid"));
			c.addProperty("createtime", store.now());
			store.insert("healthcounselings", c);
			return Store.value(true);
		});
	}

	/** Makes a user VIP in the store (tests only: the seed holds no VIP user and no valid invite code). */
	public static void makeVip(Store store, String uuid) {
		synchronized (store) {
			JsonObject user = store.find("users", "uuid", uuid);
			if (user == null) {
				throw new IllegalArgumentException("No user " + uuid);
			}
			List<JsonObject> vips = store.all("vips");
			user.addProperty("vip", "true");
			user.addProperty("vip_title", vips.isEmpty() ? "会员" : Store.str(vips.get(0), "vip_title"));
			user.addProperty("updatetime", store.now());
		}
	}

	/**
	 * A doctor's answer to a health record (its health_suggestion) or to an uploaded report (custom_suggestion
	 * and suggestion), by the record's _id (tests only). Returns the record.
	 */
	public static JsonObject addSuggestion(Store store, String id, String content) {
		synchronized (store) {
			String now = store.now();
			JsonObject s = new JsonObject();
			s.addProperty("content", content);
			s.addProperty("createtime", now);
			JsonObject r = store.find("healthinfoes", "_id", id);
			if (r != null) {
				r.getAsJsonArray("health_suggestion").add(s);
			} else {
				r = store.find("customs", "_id", id);
				if (r == null) {
					throw new IllegalArgumentException("No health record or report " + id);
				}
				r.getAsJsonArray("custom_suggestion").add(s);
				r.addProperty("suggestion", content);
				r.addProperty("status", "reply");
			}
			r.addProperty("updatetime", now);
			return r;
		}
	}

	/** The user's running private-doctor service with the doctor or group ("" and "" for any), or null. */
	static JsonObject familyDoctor(Store store, String uid, String did, String gid) {
		for (JsonObject f : store.where("familydoctors", "uid", uid)) {
			boolean any = did.isEmpty() && gid.isEmpty();
			if ((any || (Store.str(f, "did").equals(did) && Store.str(f, "gid").equals(gid)))
					&& Store.number(f, "expire") > System.currentTimeMillis()) {
				return f;
			}
		}
		return null;
	}

	/** A VIP user's one private clinic (group) or doctor. */
	static void chooseClinic(Store store, JsonObject user, JsonObject group, JsonObject doctor) throws ApiError {
		requireVip(user);
		String uid = Store.str(user, "uuid");
		if (store.find("basefamilies", "uid", uid) != null) {
			throw new ApiError(HAS_CLINIC, "The user has a private clinic already");
		}
		JsonObject b = new JsonObject();
		b.addProperty("_id", store.newId());
		b.addProperty("uid", uid);
		b.addProperty("gid", group == null ? "" : Store.str(group, "uuid"));
		b.addProperty("did", doctor == null ? "" : Store.str(doctor, "uuid"));
		b.addProperty("createtime", store.now());
		store.insert("basefamilies", b);
	}

	private static JsonObject user(Store store, String uuid) throws ApiError {
		JsonObject user = uuid.isEmpty() ? null : store.find("users", "uuid", uuid);
		if (user == null) {
			throw new ApiError(ApiError.NO_ACCOUNT, "The account does not exist");
		}
		return user;
	}

	private static void requireVip(JsonObject user) throws ApiError {
		if (!"true".equals(Store.str(user, "vip"))) {
			throw new ApiError(ApiError.NOT_ALLOWED, "The user is not a VIP");
		}
	}

	/** The VIP service needs a VIP, the private-doctor service a running private doctor. */
	private static void requireService(Store store, JsonObject user, boolean family) throws ApiError {
		if (!family) {
			requireVip(user);
		} else if (familyDoctor(store, Store.str(user, "uuid"), "", "") == null) {
			throw new ApiError(ApiError.NOT_ALLOWED, "No private doctor service");
		}
	}

	private static JsonObject records(Store store, Req req, boolean family, String collection, String typeField,
			String key, String timeField, int size) throws ApiError {
		List<String> p = new ArrayList<String>(req.parts());
		String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
		JsonObject user = user(store, DoctorRoutes.at(p, 0));
		requireService(store, user, family);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : store.where(collection, "uuid", Store.str(user, "uuid"))) {
			if (family != Store.str(r, typeField).isEmpty()) {
				list.add(r);
			}
		}
		return Store.listOf(key, store.page(list, timeField, before, size));
	}

	private static JsonObject latest(Store store, String collection, String uuid, String typeField, boolean family) {
		JsonObject newest = null;
		for (JsonObject r : store.where(collection, "uuid", uuid)) {
			if (family != Store.str(r, typeField).isEmpty()
					&& (newest == null || Store.number(r, "createtime") > Store.number(newest, "createtime"))) {
				newest = r;
			}
		}
		return newest;
	}

	private static JsonObject saved(JsonObject r) {
		JsonObject reply = new JsonObject();
		reply.addProperty("type", "save_healthrecord");
		reply.addProperty("_id", Store.str(r, "_id"));
		reply.addProperty("uuid", Store.str(r, "uuid"));
		return reply;
	}

	/** "a,b" as ["a","b"]. */
	private static JsonArray list(String text) {
		JsonArray array = new JsonArray();
		for (String item : text.split(",")) {
			if (!item.trim().isEmpty()) {
				array.add(item.trim());
			}
		}
		return array;
	}

	/** {did, gid, sub_type} of a questionnaire path {uuid}/doctor|group/{id}/{sub_type}, checked. */
	private static String[] pagerOwner(Store store, Req req) throws ApiError {
		JsonObject user = user(store, req.part(0));
		String kind = req.part(1);
		String id = req.part(2);
		if (id.isEmpty() || !("doctor".equals(kind) || "group".equals(kind))) {
			throw ApiError.missing("did");
		}
		String did = "doctor".equals(kind) ? id : "";
		String gid = "group".equals(kind) ? id : "";
		if (familyDoctor(store, Store.str(user, "uuid"), did, gid) == null) {
			throw new ApiError(ApiError.NOT_ALLOWED, "No private doctor service");
		}
		String subType = req.part(3);
		return new String[] { did, gid, "null".equals(subType) ? "" : subType };
	}

	private static List<JsonObject> questions(Store store) {
		List<JsonObject> list = store.all("askpagers");
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(Store.number(a, "order"), Store.number(b, "order"));
			}
		});
		return list;
	}

	private static JsonObject answer(Store store, String uid, String did, String gid, String subType) {
		for (JsonObject a : store.where("answerpagers", "uid", uid)) {
			if (Store.str(a, "did").equals(did) && Store.str(a, "gid").equals(gid)
					&& Store.str(a, "sub_type").equals(subType)) {
				return a;
			}
		}
		return null;
	}
}
