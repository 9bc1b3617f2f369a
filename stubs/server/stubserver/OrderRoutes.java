// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): products, orders and their Ping++-shaped charges.
// An order is made from a product's price (in fen) with an unpaid charge; the payment stand-in never pays, so
// only tests mark an order paid, with markPaid(). After that the "usable" queries, the order lists and the
// bookings show it paid, and a private-doctor order starts the user's family-doctor service.
// Collections: products {_id, category (question/gquestion/call/gcall/familydoctor/gfamilydoctor/ysfa), did or
// gid, name, price, sub_type?}; orders {_id, uid, category, type (= category), product, did, gid, sub_type, name,
// price, channel, paystatus ("new"/"complete"), status ("new"/"inprocess"/"complete"/"cancel"), msgid, msgstatus,
// yuyueid?, call_yuyueid?, expire?, paytime?, charge {id, object, amount, channel, order_no, paid, ...},
// createtime, updatetime}; orders of bookings have category "yuyue" and are listed with the bookings.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class OrderRoutes {

	/** How long a private-doctor service of each sub_type lasts. */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private OrderRoutes() {
	}

	static void register(StubServer s) {
		final Store store = s.store();

		// One product: query/product/question/{did}, .../question/group/{gid}, query/product/call/{did},
		// query/product/ysfa/{did}. The reply is the product {_id, category, did|gid, name, price}. My orders
		// ask query/product/question/ with a group's uuid too (MyOrderPayDetailActivity): the group's product.
		s.route("GET", "query/product/question/", req -> store.find("groups", "uuid", req.part(0)) == null
				? product(store, "question", "did", req.part(0)) : product(store, "gquestion", "gid", req.part(0)));
		s.route("GET", "query/product/question/group/", req -> product(store, "gquestion", "gid", req.part(0)));
		s.route("GET", "query/product/call/", req -> product(store, "call", "did", req.part(0)));
		s.route("GET", "query/product/ysfa/", req -> product(store, "ysfa", "did", req.part(0)));

		// The private-doctor products of a doctor or a group, in the order of the packages that show them:
		// query/product/familydoctor/{did}, query/product/familydoctor/group/{gid}.
		s.route("GET", "query/product/familydoctor/", req -> Store.listOf("products",
				products(store, "familydoctor", "did", req.part(0))));
		s.route("GET", "query/product/familydoctor/group/", req -> Store.listOf("products",
				products(store, "gfamilydoctor", "gid", req.part(0))));

		// An order without a charge: uid, product. Replies {id}.
		s.route("POST", "order/preorder", req -> {
			JsonObject user = userOf(store, req, "uid");
			JsonObject order = orderFor(store, user, productOf(store, req.require("product")), "");
			JsonObject reply = new JsonObject();
			reply.addProperty("id", Store.str(order, "_id"));
			return reply;
		});

		// PaymentListActivity, GroupPrivateServicePayActivity: uid, product, channel (did and type are sent too;
		// the product names the doctor or group and the kind). Replies the order with its unpaid charge. An
		// unpaid order of the same product is charged again rather than doubled.
		s.route("POST", "order/charge", req -> {
			JsonObject user = userOf(store, req, "uid");
			JsonObject product = productOf(store, req.require("product"));
			String channel = req.require("channel");
			return copy(orderFor(store, user, product, channel));
		});

		// My orders, newest first: order/list/all/{uuid}[/{updatetime}] (every kind but bookings' orders, which
		// MySubscribeActivity lists), order/list/question/ (question, gquestion), order/list/call/ (call, gcall),
		// order/list/ysfa/. Each order carries its doctor or group.
		s.route("GET", "order/list/all/", req -> orderList(store, req, "question", "gquestion", "call", "gcall",
				"familydoctor", "gfamilydoctor", "ysfa"));
		s.route("GET", "order/list/question/", req -> orderList(store, req, "question", "gquestion"));
		s.route("GET", "order/list/call/", req -> orderList(store, req, "call", "gcall"));
		s.route("GET", "order/list/ysfa/", req -> orderList(store, req, "ysfa"));

		// query/order/{uuid}/{orderId}: the order with its charge. query/order/message/{uuid}/{orderId}: the
		// same order, whose msgid names the question asked with it. order/show/[{uuid}/]{orderId}: the order.
		s.route("GET", "query/order/", req -> copy(ownOrder(store, req.part(0), req.part(1))));
		s.route("GET", "query/order/message/", req -> copy(ownOrder(store, req.part(0), req.part(1))));
		s.route("GET", "order/show/", req -> {
			List<String> p = req.parts();
			JsonObject order = p.isEmpty() ? null : store.find("orders", "_id", p.get(p.size() - 1));
			if (order == null) {
				throw ApiError.notFound("Order");
			}
			refresh(store, order);
			return copy(order);
		});

		// The paid order that the user may still use with a doctor or group, or {} when there is none:
		// query/order/usable/question/{uuid}/{did}, gquestion/{uuid}/{gid}, ysfa/{uuid}/{did}.
		s.route("GET", "query/order/usable/question/", req -> usable(store, req, "question", "did", null));
		s.route("GET", "query/order/usable/gquestion/", req -> usable(store, req, "gquestion", "gid", null));
		s.route("GET", "query/order/usable/ysfa/", req -> usable(store, req, "ysfa", "did", null));
		// A private-doctor package still running: .../familydoctor/sub_category/{uuid}/{did}/{sub_type} and
		// gfamilydoctor/...{gid}/{sub_type}. ServicePackageDetailActivity reads paystatus: "" lets it buy.
		s.route("GET", "query/order/usable/familydoctor/sub_category/",
				req -> usable(store, req, "familydoctor", "did", req.part(2)));
		s.route("GET", "query/order/usable/gfamilydoctor/sub_category/",
				req -> usable(store, req, "gfamilydoctor", "gid", req.part(2)));

		// query/charge/{chargeId}: the charge as it stands.
		s.route("GET", "query/charge/", req -> {
			JsonObject order = findOrder(store, req.part(0));
			if (order == null || !order.has("charge") || !order.get("charge").isJsonObject()) {
				throw ApiError.notFound("Charge");
			}
			return order.getAsJsonObject("charge").deepCopy();
		});
	}

	/**
	 * Marks an order paid, as the payment service would on a successful charge (tests only: the payment
	 * stand-in never pays). The id may be the order's _id, its charge id or order_no. A question order becomes
	 * usable, a booking or phone booking goes "inprocess", and a private-doctor order starts (or lengthens)
	 * the user's family-doctor service. Returns the order.
	 */
	public static JsonObject markPaid(Store store, String id) {
		synchronized (store) {
			JsonObject order = findOrder(store, id);
			if (order == null) {
				throw new IllegalArgumentException("No order " + id);
			}
			if ("complete".equals(Store.str(order, "paystatus"))) {
				return order;
			}
			String now = store.now();
			order.addProperty("paystatus", "complete");
			order.addProperty("paytime", now);
			order.addProperty("updatetime", now);
			if (order.has("charge") && order.get("charge").isJsonObject()) {
				JsonObject charge = order.getAsJsonObject("charge");
				charge.addProperty("paid", true);
				charge.addProperty("time_paid", Long.parseLong(now) / 1000);
			}
			String category = Store.str(order, "category");
			if ("yuyue".equals(category)) {
				order.addProperty("status", "inprocess");
				setStatus(store, "yuyues", Store.str(order, "yuyueid"), "inprocess", now);
			} else if ("call".equals(category) || "gcall".equals(category)) {
				order.addProperty("status", "inprocess");
				setStatus(store, "callyuyues", Store.str(order, "call_yuyueid"), "inprocess", now);
			} else if ("familydoctor".equals(category) || "gfamilydoctor".equals(category)) {
				order.addProperty("status", "inprocess");
				startFamilyDoctor(store, order, Long.parseLong(now));
			}
			JsonObject owner = owner(store, Store.str(order, "did"), Store.str(order, "gid"));
			if (owner != null) {
				owner.addProperty("bought", String.valueOf(Store.number(owner, "bought") + 1));
			}
			return order;
		}
	}

	/** The user's newest order (by createtime), or null: for tests that need the order the app just made. */
	public static JsonObject latestOrder(Store store, String uid) {
		synchronized (store) {
			JsonObject newest = null;
			for (JsonObject o : store.where("orders", "uid", uid)) {
				if (newest == null || Store.number(o, "createtime") >= Store.number(newest, "createtime")) {
					newest = o;
				}
			}
			return newest;
		}
	}

	/** Makes an unpaid order of a product for a user, as order/charge does (channel "alipay"). */
	public static JsonObject order(Store store, String uid, String productId) {
		synchronized (store) {
			JsonObject user = store.find("users", "uuid", uid);
			JsonObject product = store.find("products", "_id", productId);
			if (user == null || product == null) {
				throw new IllegalArgumentException("No user " + uid + " or product " + productId);
			}
			return orderFor(store, user, product, "alipay");
		}
	}

	// ---- shared with the other routes ----

	/** The user named by a form parameter (the screens send the user's uuid), or else the session's user. */
	static JsonObject userOf(Store store, Req req, String param) throws ApiError {
		String id = req.opt(param);
		if (id.isEmpty()) {
			return req.requireUser();
		}
		JsonObject user = store.find("users", "uuid", id);
		if (user == null) {
			throw new ApiError(ApiError.NOT_LOGGED_IN, "No such user: " + id);
		}
		return user;
	}

	/** The doctor (did) or else the group (gid), or null. */
	static JsonObject owner(Store store, String did, String gid) {
		if (!did.isEmpty()) {
			return store.find("doctors", "uuid", did);
		}
		return gid.isEmpty() ? null : store.find("groups", "uuid", gid);
	}

	/** The reply {key:[...]}: the page of the records before the cursor, each withOwner. */
	static JsonObject pageWithOwners(Store store, String key, List<JsonObject> records, String timeField,
			String before) {
		List<JsonObject> page = new ArrayList<JsonObject>();
		for (JsonObject o : store.page(records, timeField, before, QuestionRoutes.PAGE)) {
			page.add(withOwner(store, o));
		}
		return Store.listOf(key, page);
	}

	/** A copy of the record with its doctor ("doctor", by did) or group ("group", by gid) in it. */
	static JsonObject withOwner(Store store, JsonObject record) {
		JsonObject o = record.deepCopy();
		String did = Store.str(record, "did");
		String gid = Store.str(record, "gid");
		if (!did.isEmpty()) {
			JsonObject d = store.find("doctors", "uuid", did);
			if (d != null) {
				o.add("doctor", DoctorRoutes.out(d));
			} else {
				o.addProperty("doctor", "undefined");
			}
		} else if (!gid.isEmpty()) {
			JsonObject g = store.find("groups", "uuid", gid);
			if (g != null) {
				o.add("group", g.deepCopy());
			} else {
				o.addProperty("group", "undefined");
			}
		}
		return o;
	}

	/** A new order for a price (fen) with a charge when a channel is given and the price is not 0. */
	static JsonObject newOrder(Store store, JsonObject user, String category, String productId, String did,
			String gid, String name, String price, String channel) {
		String now = store.now();
		JsonObject order = new JsonObject();
		order.addProperty("_id", store.newId());
		order.addProperty("uid", Store.str(user, "uuid"));
		order.addProperty("category", category);
		order.addProperty("type", category);
		order.addProperty("product", productId);
		order.addProperty("did", did);
		order.addProperty("gid", gid);
		order.addProperty("sub_type", "");
		order.addProperty("name", name);
		order.addProperty("price", price);
		order.addProperty("channel", channel);
		order.addProperty("paystatus", "new");
		order.addProperty("status", "new");
		order.addProperty("msgid", "");
		order.addProperty("msgstatus", "");
		order.addProperty("createtime", now);
		order.addProperty("updatetime", now);
		if (!channel.isEmpty() && Store.number(order, "price") > 0) {
			order.add("charge", charge(store, order, channel));
		}
		return store.insert("orders", order);
	}

	/** The packages (service packs) of a doctor or group with private-doctor service, priced by its products. */
	static List<JsonObject> packages(Store store, JsonObject owner, boolean group) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (owner == null || !"true".equals(Store.str(owner, "family"))) {
			return list;
		}
		List<JsonObject> templates = store.all("packages");
		// The free basic pack first (it has no buy button), then one pack a product, in the products' order,
		// so that pack n is bought with product n - 1.
		for (JsonObject t : templates) {
			if ("basic".equals(Store.str(t, "alias"))) {
				list.add(pack(t, owner, 0));
			}
		}
		List<JsonObject> products = products(store, group ? "gfamilydoctor" : "familydoctor", group ? "gid" : "did",
				Store.str(owner, "uuid"));
		for (JsonObject p : products) {
			for (JsonObject t : templates) {
				if (Store.str(t, "alias").equals(Store.str(p, "sub_type"))) {
					list.add(pack(t, owner, (int) Store.number(p, "price")));
				}
			}
		}
		return list;
	}

	// ---- private ----

	private static JsonObject pack(JsonObject template, JsonObject owner, int price) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", Store.str(template, "_id") + "-" + Store.str(owner, "uuid"));
		for (String f : new String[] { "name", "alias", "type", "image" }) {
			o.addProperty(f, Store.str(template, f));
		}
		o.addProperty("price", price);
		o.addProperty("order", Store.number(template, "order"));
		o.addProperty("createtime", Store.number(template, "createtime"));
		o.addProperty("updatetime", Store.number(template, "updatetime"));
		// info is JSON text: {"body":[{title, content, image}]}.
		o.addProperty("info", template.has("info") ? template.get("info").toString() : "{\"body\":[]}");
		return o;
	}

	private static JsonObject product(Store store, String category, String field, String owner) throws ApiError {
		List<JsonObject> list = products(store, category, field, owner);
		if (list.isEmpty()) {
			throw ApiError.notFound("Product");
		}
		return list.get(0);
	}

	private static List<JsonObject> products(Store store, String category, String field, String owner) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject p : store.where("products", "category", category)) {
			if (!owner.isEmpty() && Store.str(p, field).equals(owner)) {
				list.add(p);
			}
		}
		return list;
	}

	private static JsonObject productOf(Store store, String id) throws ApiError {
		JsonObject product = store.find("products", "_id", id);
		if (product == null) {
			throw ApiError.notFound("Product");
		}
		return product;
	}

	/** The user's unpaid order of the product, charged anew, or a new order of it. */
	private static JsonObject orderFor(Store store, JsonObject user, JsonObject product, String channel) {
		String pid = Store.str(product, "_id");
		for (JsonObject o : store.where("orders", "uid", Store.str(user, "uuid"))) {
			if (pid.equals(Store.str(o, "product")) && "new".equals(Store.str(o, "paystatus"))
					&& "new".equals(Store.str(o, "status"))) {
				o.addProperty("updatetime", store.now());
				if (!channel.isEmpty()) {
					o.addProperty("channel", channel);
					o.add("charge", charge(store, o, channel));
				}
				return o;
			}
		}
		JsonObject order = newOrder(store, user, Store.str(product, "category"), pid, Store.str(product, "did"),
				Store.str(product, "gid"), Store.str(product, "name"), Store.str(product, "price"), channel);
		order.addProperty("sub_type", Store.str(product, "sub_type"));
		return order;
	}

	/** A Ping++-shaped charge for the order's price, not paid. */
	private static JsonObject charge(Store store, JsonObject order, String channel) {
		long created = System.currentTimeMillis() / 1000;
		JsonObject c = new JsonObject();
		c.addProperty("id", "ch_" + store.newId());
		c.addProperty("object", "charge");
		c.addProperty("created", created);
		c.addProperty("livemode", false);
		c.addProperty("paid", false);
		c.addProperty("refunded", false);
		c.addProperty("app", "app_clinic");
		c.addProperty("channel", channel);
		c.addProperty("order_no", Store.str(order, "_id"));
		c.addProperty("client_ip", "127.0.0.1");
		c.addProperty("amount", Store.number(order, "price"));
		c.addProperty("currency", "cny");
		c.addProperty("subject", Store.str(order, "name"));
		c.addProperty("body", Store.str(order, "name"));
		c.add("time_paid", JsonNull.INSTANCE);
		c.addProperty("time_expire", created + 3600);
		c.add("credential", new JsonObject());
		c.addProperty("description", "");
		return c;
	}

	/** The order by _id, charge id or order_no. */
	private static JsonObject findOrder(Store store, String id) {
		JsonObject order = store.find("orders", "_id", id);
		if (order != null) {
			return order;
		}
		for (JsonObject o : store.all("orders")) {
			if (o.has("charge") && o.get("charge").isJsonObject()) {
				JsonObject c = o.getAsJsonObject("charge");
				if (id.equals(Store.str(c, "id")) || id.equals(Store.str(c, "order_no"))) {
					return o;
				}
			}
		}
		return null;
	}

	private static JsonObject ownOrder(Store store, String uuid, String orderId) throws ApiError {
		JsonObject order = store.find("orders", "_id", orderId);
		if (order == null || !Store.str(order, "uid").equals(uuid)) {
			throw ApiError.notFound("Order");
		}
		refresh(store, order);
		return order;
	}

	/** Brings an order's status up to date: a question closed, or a service run out, completes it. */
	private static void refresh(Store store, JsonObject order) {
		if (!"complete".equals(Store.str(order, "paystatus")) || "complete".equals(Store.str(order, "status"))) {
			return;
		}
		String category = Store.str(order, "category");
		String msgid = Store.str(order, "msgid");
		if (!msgid.isEmpty()) {
			JsonObject m = store.find("gquestion".equals(category) ? "groupmessages" : "messages", "msgid", msgid);
			if (m != null && "true".equals(Store.str(m, "closed"))) {
				order.addProperty("status", "complete");
				order.addProperty("updatetime", store.now());
			}
		} else if (Store.number(order, "expire") > 0 && Store.number(order, "expire") < System.currentTimeMillis()) {
			order.addProperty("status", "complete");
			order.addProperty("updatetime", store.now());
		}
	}

	private static JsonObject orderList(Store store, Req req, String... categories) throws ApiError {
		List<String> p = new ArrayList<String>(req.parts());
		String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
		if (p.isEmpty()) {
			throw ApiError.missing("uuid");
		}
		List<String> wanted = Arrays.asList(categories);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : store.where("orders", "uid", p.get(0))) {
			if (wanted.contains(Store.str(o, "category"))) {
				refresh(store, o);
				list.add(o);
			}
		}
		return pageWithOwners(store, "orders", list, "updatetime", before);
	}

	private static JsonObject usable(Store store, Req req, String category, String field, String subType)
			throws ApiError {
		String uuid = req.part(0);
		String owner = req.part(1);
		if (uuid.isEmpty() || owner.isEmpty()) {
			throw ApiError.missing(uuid.isEmpty() ? "uuid" : field);
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : store.where("orders", "uid", uuid)) {
			if (category.equals(Store.str(o, "category")) && owner.equals(Store.str(o, field))
					&& "complete".equals(Store.str(o, "paystatus"))
					&& (subType == null || subType.equals(Store.str(o, "sub_type")))) {
				refresh(store, o);
				if (!"complete".equals(Store.str(o, "status"))) {
					list.add(o);
				}
			}
		}
		if (list.isEmpty()) {
			JsonObject none = new JsonObject();
			if (subType != null) {
				none.addProperty("paystatus", "");
			}
			return none;
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(Store.number(b, "createtime"), Store.number(a, "createtime"));
			}
		});
		return copy(list.get(0));
	}

	private static void setStatus(Store store, String collection, String id, String status, String now) {
		JsonObject o = id.isEmpty() ? null : store.find(collection, "_id", id);
		if (o != null) {
			o.addProperty("status", status);
			o.addProperty("updatetime", now);
		}
	}

	/** A paid private-doctor order: the user's family doctor (or group) for the pack's time, added on. */
	private static void startFamilyDoctor(Store store, JsonObject order, long now) {
		String subType = Store.str(order, "sub_type");
		long length = "year".equals(subType) ? 365 * DAY : "month".equals(subType) ? 30 * DAY : 7 * DAY;
		String uid = Store.str(order, "uid");
		String did = Store.str(order, "did");
		String gid = Store.str(order, "gid");
		JsonObject fd = null;
		for (JsonObject f : store.where("familydoctors", "uid", uid)) {
			if (Store.str(f, "did").equals(did) && Store.str(f, "gid").equals(gid)) {
				fd = f;
			}
		}
		if (fd == null) {
			fd = new JsonObject();
			fd.addProperty("_id", store.newId());
			fd.addProperty("uid", uid);
			fd.addProperty("did", did);
			fd.addProperty("gid", gid);
			fd.add("sub_type", new JsonArray());
			fd.addProperty("expire", "0");
			fd.addProperty("createtime", String.valueOf(now));
			store.insert("familydoctors", fd);
		}
		long from = Math.max(now, Store.number(fd, "expire"));
		fd.addProperty("expire", String.valueOf(from + length));
		fd.addProperty("updatetime", String.valueOf(now));
		JsonArray types = fd.getAsJsonArray("sub_type");
		boolean known = false;
		for (int i = 0; i < types.size(); i++) {
			known |= types.get(i).getAsString().equals(subType);
		}
		if (!known) {
			types.add(subType);
		}
		order.addProperty("expire", String.valueOf(from + length));
	}

	private static JsonObject copy(JsonObject o) {
		return o.deepCopy();
	}
}
