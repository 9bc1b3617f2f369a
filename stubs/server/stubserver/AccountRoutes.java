// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): accounts. Sign-up with an SMS code, log-in
// with the PBKDF2 token the app computes, sessions (header x-etcm-sid), the user's basic info, password
// reset, and the app's version.
// Collections: users {uuid, uid (phone), token, type, apikey, vip, vip_title, name, sex, age, updatetime,
// createtime}; sessions {sessionkey, uuid}; regcodes and resetpwcodes {to, regcode, createtime} (one per
// phone; tests read the code from here); promos {promo, vip_title, expire?} (the seed holds no valid one);
// versions (the newest one is the reply).
package stubserver;

import com.google.gson.JsonObject;

import java.util.List;

final class AccountRoutes {

	/** How long an SMS code stays valid. */
	static final long REGCODE_TTL = 30 * 60 * 1000L;

	static void register(StubServer s) {
		final Store store = s.store();

		s.route("POST", "sms/regcode", req -> {
			String to = req.require("to");
			if (store.find("users", "uid", to) != null) {
				throw new ApiError(ApiError.ACCOUNT_EXISTS, "The account already exists");
			}
			return issueCode(store, "regcodes", to);
		});

		s.route("POST", "signup/promo", req -> {
			String uid = req.require("uid");
			String token = req.require("token");
			if (store.find("users", "uid", uid) != null) {
				throw new ApiError(ApiError.ACCOUNT_EXISTS, "The account already exists");
			}
			checkCode(store, "regcodes", uid, req.opt("regcode"));
			JsonObject promo = null;
			String code = req.opt("promo");
			if (!code.isEmpty()) {
				promo = store.find("promos", "promo", code.toLowerCase());
				if (promo == null || (Store.number(promo, "expire") > 0
						&& Store.number(promo, "expire") < System.currentTimeMillis())) {
					throw new ApiError(ApiError.BAD_PROMO, "Promo is invalid or expired");
				}
			}
			store.removeWhere("regcodes", "to", uid);
			String now = store.now();
			JsonObject user = new JsonObject();
			user.addProperty("uuid", store.newId());
			user.addProperty("uid", uid);
			user.addProperty("token", token);
			user.addProperty("type", req.opt("type").isEmpty() ? "etcm" : req.opt("type"));
			user.addProperty("apikey", store.newId());
			user.addProperty("vip", promo == null ? "false" : "true");
			user.addProperty("vip_title", promo == null ? "" : Store.str(promo, "vip_title"));
			if (promo != null) {
				user.addProperty("promo", Store.str(promo, "promo"));
			}
			user.addProperty("name", "");
			user.addProperty("sex", "");
			user.addProperty("age", "");
			user.addProperty("createtime", now);
			user.addProperty("updatetime", now);
			store.insert("users", user);
			JsonObject reply = new JsonObject();
			for (String k : new String[] { "uid", "uuid", "apikey", "vip", "vip_title" }) {
				reply.addProperty(k, Store.str(user, k));
			}
			return reply;
		});

		s.route("POST", "login", req -> {
			String uid = req.require("uid");
			JsonObject user = store.find("users", "uid", uid);
			if (user == null) {
				throw new ApiError(ApiError.NO_ACCOUNT, "The account does not exist");
			}
			String token = req.opt("token");
			if (token.isEmpty() || !Store.str(user, "token").equals(token)) {
				throw new ApiError(ApiError.WRONG_PASSWORD, "The password is wrong");
			}
			JsonObject session = new JsonObject();
			session.addProperty("sessionkey", store.newId() + store.newId());
			session.addProperty("uuid", Store.str(user, "uuid"));
			session.addProperty("createtime", store.now());
			store.insert("sessions", session);
			JsonObject reply = new JsonObject();
			reply.addProperty("sessionkey", Store.str(session, "sessionkey"));
			reply.addProperty("token", Store.str(user, "token"));
			reply.addProperty("uuid", Store.str(user, "uuid"));
			reply.addProperty("vip", Store.str(user, "vip"));
			reply.addProperty("vip_title", Store.str(user, "vip_title"));
			return reply;
		});

		// RegisterActivity: uuid, name, sex, age of the logged-in user.
		s.route("POST", "saveinfo", req -> {
			JsonObject user = req.requireUser();
			for (String k : new String[] { "name", "sex", "age" }) {
				if (req.param(k) != null) {
					user.addProperty(k, req.opt(k));
				}
			}
			user.addProperty("updatetime", store.now());
			return Store.value(true);
		});

		// getinfo/{uuid} (oneself) or getinfo/{uuid}/{other user's uuid}.
		s.route("GET", "getinfo/", req -> {
			List<String> p = req.parts();
			if (p.isEmpty()) {
				throw ApiError.missing("uuid");
			}
			JsonObject user = store.find("users", "uuid", p.get(p.size() - 1));
			if (user == null) {
				throw new ApiError(ApiError.NO_ACCOUNT, "The account does not exist");
			}
			JsonObject info = publicInfo(user);
			if (p.size() > 1 && !p.get(0).equals(p.get(1))) {
				info.remove("uid");
			}
			return info;
		});

		// ForgetPasswordActivity: a code to the phone of an account, then the new password's token.
		s.route("POST", "sms/resetpwcode", req -> {
			String to = req.opt("to").isEmpty() ? req.require("uid") : req.opt("to");
			if (store.find("users", "uid", to) == null) {
				throw new ApiError(ApiError.NO_ACCOUNT, "The account does not exist");
			}
			return issueCode(store, "resetpwcodes", to);
		});

		s.route("POST", "reset_pass", req -> {
			String uid = req.require("uid");
			String token = req.require("token");
			JsonObject user = store.find("users", "uid", uid);
			if (user == null) {
				throw new ApiError(ApiError.NO_ACCOUNT, "The account does not exist");
			}
			checkCode(store, "resetpwcodes", uid, req.opt("regcode"));
			store.removeWhere("resetpwcodes", "to", uid);
			user.addProperty("token", token);
			user.addProperty("updatetime", store.now());
			return Store.value(true);
		});

		// AboutUsActivity: type, version (an integer), url, updatetime, md5, changelog[].
		s.route("GET", "version", req -> {
			JsonObject newest = null;
			for (JsonObject v : store.all("versions")) {
				if (newest == null || Store.number(v, "version") > Store.number(newest, "version")) {
					newest = v;
				}
			}
			if (newest == null) {
				throw ApiError.notFound("Version");
			}
			return newest;
		});
	}

	/** Replaces the phone's code in the collection by a new 6-digit one. */
	private static JsonObject issueCode(Store store, String collection, String to) {
		store.removeWhere(collection, "to", to);
		JsonObject code = new JsonObject();
		code.addProperty("to", to);
		code.addProperty("regcode", store.digits(6));
		code.addProperty("createtime", store.now());
		store.insert(collection, code);
		JsonObject reply = new JsonObject();
		reply.addProperty("to", to);
		reply.addProperty("value", "true");
		return reply;
	}

	private static void checkCode(Store store, String collection, String to, String regcode) throws ApiError {
		JsonObject code = store.find(collection, "to", to);
		if (code == null || regcode.isEmpty() || !Store.str(code, "regcode").equals(regcode)
				|| System.currentTimeMillis() - Store.number(code, "createtime") > REGCODE_TTL) {
			throw new ApiError(ApiError.BAD_REGCODE, "The sms regcode is invalid or expired");
		}
	}

	/** What others may read of a user: UserInfo's fields. */
	static JsonObject publicInfo(JsonObject user) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "uuid", "uid", "name", "sex", "age", "vip", "vip_title", "updatetime" }) {
			o.addProperty(k, Store.str(user, k));
		}
		return o;
	}
}
