// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): appointments and phone consultations.
// A doctor's or group's appointment slots repeat weekly (yuyueslots); the slots of the two weeks from the
// day asked are listed with how many are booked. Booking a slot needs the SMS code sent to the patient's
// phone (tests read it from yuyuecodes) and makes an order for the slot's price with an unpaid charge; a
// full slot, or the user's second booking of it, is refused with E010003A. Cancelling frees the place. Phone
// consultations are booked by half-hour times within the doctor's or group's service hours (family_start to
// family_end, else 9:30 to 21:00) at the price of its call product.
// Collections: yuyueslots {_id, did|gid, weekday (1 = Monday), time, address, price (yuan), number};
// yuyuecodes {to, regcode, createtime}; yuyues {_id, uid, uuid (the user), slotid, did, gid, date (yyyyMMdd),
// time, address, price (fen), name, age, sex, phone, payid, status ("new" unpaid / "inprocess" / "cancel" /
// "complete"), createtime, updatetime}; callyuyues {_id, uid, did, gid, date, time (one bit: 1 << (n + 1) for
// the n-th half hour from 9:30), phone, price, payid, status, createtime, updatetime}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public final class BookingRoutes {

	/** The screens' code for a slot or phone time already booked (SubscribeDetailActivity, TelephonyActivity). */
	static final String BOOKED = "E010003A";
	/** SubscribeDetailActivity: an SMS code asked again too soon. */
	static final String TOO_OFTEN = "E0100024";
	/** How many days of slots a list shows. */
	private static final int DAYS = 14;
	/** The half hours of phone consultations, as PrivateDoctorSubscribeTimeActivity names them. */
	private static final int FIRST_CALL_MINUTE = 9 * 60 + 30;
	private static final int CALL_TIMES = 24;

	private BookingRoutes() {
	}

	static void register(StubServer s) {
		final Store store = s.store();

		// SubscribeSelectActivity: query/doctor/yuyue/{uuid}/{did}/{yyyyMMdd} and query/group/yuyue/.../{gid}/...,
		// {doctoryuyues|groupyuyues:[{_id, uuid, address, price, date, time, number, yuyuenumber}]}.
		s.route("GET", "query/doctor/yuyue/", req -> slots(store, "did", req.part(1), req.part(2), "doctoryuyues"));
		s.route("GET", "query/group/yuyue/", req -> slots(store, "gid", req.part(1), req.part(2), "groupyuyues"));

		// SubscribeDetailActivity: to (the phone). A new 6-digit code; again within a minute is refused.
		s.route("POST", "sms/yuyuecode", req -> {
			String to = req.require("to");
			JsonObject old = store.find("yuyuecodes", "to", to);
			if (old != null && System.currentTimeMillis() - Store.number(old, "createtime") < 60 * 1000L) {
				throw new ApiError(TOO_OFTEN, "The sms code was sent less than a minute ago");
			}
			store.removeWhere("yuyuecodes", "to", to);
			JsonObject code = new JsonObject();
			code.addProperty("to", to);
			code.addProperty("regcode", store.digits(6));
			code.addProperty("createtime", store.now());
			store.insert("yuyuecodes", code);
			JsonObject reply = Store.value(true);
			reply.addProperty("to", to);
			return reply;
		});

		// SubscribeDetailActivity: uid, did or gid, date, time, address, name, age, sex, phone, price, verify,
		// channel. Replies {id (the order), yuyueid, charge} (charge "" for a free slot).
		s.route("POST", "yuyue", req -> book(store, req));

		// MySubscribeActivity: yuyue/list/{uuid}[/{createtime}], newest first, each with its doctor or group.
		s.route("GET", "yuyue/list/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
			if (p.isEmpty()) {
				throw ApiError.missing("uuid");
			}
			return OrderRoutes.pageWithOwners(store, "yuyue", store.where("yuyues", "uid", p.get(0)), "createtime",
					before);
		});

		// SubscribePayActivity: uid, uuid (the booking). Its place is free again and its unpaid order cancelled.
		s.route("POST", "yuyue/cancel", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uid");
			JsonObject y = store.find("yuyues", "_id", req.require("uuid"));
			if (y == null || !Store.str(y, "uid").equals(Store.str(user, "uuid"))) {
				throw ApiError.notFound("Booking");
			}
			String status = Store.str(y, "status");
			if ("cancel".equals(status) || "complete".equals(status)) {
				throw new ApiError(ApiError.NOT_ALLOWED, "The booking is " + status);
			}
			String now = store.now();
			y.addProperty("status", "cancel");
			y.addProperty("updatetime", now);
			JsonObject order = Store.str(y, "payid").isEmpty() ? null : store.find("orders", "_id", Store.str(y, "payid"));
			if (order != null && "new".equals(Store.str(order, "paystatus"))) {
				order.addProperty("status", "cancel");
				order.addProperty("updatetime", now);
			}
			return Store.value(true);
		});

		// TelephonyActivity: uid, did or gid, date, time, phone, channel. Replies PhoneYuyueInfo's
		// {type:"CallYuyue", id (the order), call_yuyueid, charge}.
		s.route("POST", "call_yuyue", req -> callBook(store, req));

		// MyOrderPayPhoneDetailActivity: query/call_yuyue/{uuid}/{orderId}, the phone booking of the order.
		s.route("GET", "query/call_yuyue/", req -> {
			String uuid = req.part(0);
			String orderId = req.part(1);
			for (JsonObject c : store.where("callyuyues", "payid", orderId)) {
				if (!orderId.isEmpty() && Store.str(c, "uid").equals(uuid)) {
					JsonObject reply = new JsonObject();
					reply.addProperty("type", "CallYuyue");
					reply.addProperty("id", orderId);
					reply.addProperty("call_yuyueid", Store.str(c, "_id"));
					for (String f : new String[] { "_id", "did", "gid", "date", "time", "phone", "price", "status",
							"createtime" }) {
						reply.addProperty(f, Store.str(c, f));
					}
					return reply;
				}
			}
			throw ApiError.notFound("Phone booking");
		});
	}

	/** The SMS code last sent to a phone for booking (tests only: no SMS is sent), or null. */
	public static String yuyueCode(Store store, String phone) {
		synchronized (store) {
			JsonObject code = store.find("yuyuecodes", "to", phone);
			return code == null ? null : Store.str(code, "regcode");
		}
	}

	/**
	 * The free phone times of a doctor or group on a day: {type:"CallYuyue"|"GroupCallYuyue", did|gid, date,
	 * calls (a bit mask, bit n + 1 for the n-th half hour from 9:30), price}.
	 */
	static JsonObject callTimes(Store store, JsonObject owner, boolean group, String date) throws ApiError {
		if (!"true".equals(Store.str(owner, "callenable"))) {
			throw new ApiError(ApiError.NOT_ALLOWED, "No phone consultation");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("type", group ? "GroupCallYuyue" : "CallYuyue");
		reply.addProperty(group ? "gid" : "did", Store.str(owner, "uuid"));
		reply.addProperty("date", date);
		reply.addProperty("calls", String.valueOf(freeCalls(store, owner, group, date)));
		reply.addProperty("price", callPrice(store, owner, group));
		return reply;
	}

	/** The price (fen) of a phone consultation: the doctor's call or the group's gcall product, "0" without. */
	static String callPrice(Store store, JsonObject owner, boolean group) {
		JsonObject p = product(store, group ? "gcall" : "call", group ? "gid" : "did", Store.str(owner, "uuid"));
		return p == null ? "0" : Store.str(p, "price");
	}

	private static JsonObject product(Store store, String category, String field, String owner) {
		for (JsonObject p : store.where("products", "category", category)) {
			if (Store.str(p, field).equals(owner)) {
				return p;
			}
		}
		return null;
	}

	private static JsonObject slots(Store store, String field, String owner, String from, String key)
			throws ApiError {
		JsonObject o = OrderRoutes.owner(store, "did".equals(field) ? owner : "", "gid".equals(field) ? owner : "");
		if (o == null) {
			throw ApiError.notFound("did".equals(field) ? "Doctor" : "Group");
		}
		LocalDate start = date(from);
		if (start == null || start.isBefore(LocalDate.now())) {
			start = LocalDate.now();
		}
		List<JsonObject> templates = store.where("yuyueslots", field, owner);
		JsonArray array = new JsonArray();
		for (int i = 0; i < DAYS; i++) {
			LocalDate day = start.plusDays(i);
			for (JsonObject t : templates) {
				if (Store.number(t, "weekday") == day.getDayOfWeek().getValue()) {
					String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
					JsonObject slot = new JsonObject();
					slot.addProperty("_id", Store.str(t, "_id") + "-" + date);
					slot.addProperty("uuid", owner);
					slot.addProperty("address", Store.str(t, "address"));
					slot.addProperty("price", Store.str(t, "price"));
					slot.addProperty("date", date);
					slot.addProperty("time", Store.str(t, "time"));
					slot.addProperty("number", Store.str(t, "number"));
					slot.addProperty("yuyuenumber", String.valueOf(booked(store, t, date).size()));
					array.add(slot);
				}
			}
		}
		JsonObject reply = new JsonObject();
		reply.add(key, array);
		return reply;
	}

	/** The bookings of a slot on a day that hold a place (not cancelled). */
	private static List<JsonObject> booked(Store store, JsonObject template, String date) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject y : store.where("yuyues", "slotid", Store.str(template, "_id"))) {
			if (date.equals(Store.str(y, "date")) && !"cancel".equals(Store.str(y, "status"))) {
				list.add(y);
			}
		}
		return list;
	}

	private static JsonObject book(Store store, Req req) throws ApiError {
		JsonObject user = OrderRoutes.userOf(store, req, "uid");
		String did = req.opt("did");
		String gid = did.isEmpty() ? req.opt("gid") : "";
		if (did.isEmpty() && gid.isEmpty()) {
			throw ApiError.missing("did");
		}
		JsonObject owner = OrderRoutes.owner(store, did, gid);
		if (owner == null) {
			throw ApiError.notFound(did.isEmpty() ? "Group" : "Doctor");
		}
		String date = req.require("date");
		String time = req.require("time");
		String address = req.opt("address");
		LocalDate day = date(date);
		if (day == null) {
			throw new ApiError(ApiError.MISSING_PARAM, "Bad date: " + date);
		}
		JsonObject template = null;
		for (JsonObject t : store.where("yuyueslots", did.isEmpty() ? "gid" : "did", did.isEmpty() ? gid : did)) {
			if (Store.number(t, "weekday") == day.getDayOfWeek().getValue() && Store.str(t, "time").equals(time)
					&& (address.isEmpty() || Store.str(t, "address").equals(address))) {
				template = t;
			}
		}
		if (template == null) {
			throw ApiError.notFound("Slot");
		}
		if (day.isBefore(LocalDate.now())) {
			throw new ApiError(ApiError.NOT_ALLOWED, "The slot is past");
		}
		String name = req.require("name");
		String age = req.require("age");
		String sex = req.require("sex");
		String phone = req.require("phone");
		String verify = req.require("verify");
		JsonObject code = store.find("yuyuecodes", "to", phone);
		if (code == null || !Store.str(code, "regcode").equals(verify)
				|| System.currentTimeMillis() - Store.number(code, "createtime") > AccountRoutes.REGCODE_TTL) {
			throw new ApiError(ApiError.BAD_REGCODE, "The sms regcode is invalid or expired");
		}
		List<JsonObject> taken = booked(store, template, date);
		for (JsonObject y : taken) {
			if (Store.str(y, "uid").equals(Store.str(user, "uuid"))) {
				throw new ApiError(BOOKED, "You have booked this slot");
			}
		}
		if (taken.size() >= Store.number(template, "number")) {
			throw new ApiError(BOOKED, "The slot is fully booked");
		}
		String price = String.valueOf(Store.number(template, "price") * 100);
		String channel = req.opt("channel");
		boolean free = Store.number(template, "price") <= 0;
		if (!free && channel.isEmpty()) {
			throw ApiError.missing("channel");
		}
		store.removeWhere("yuyuecodes", "to", phone);
		String now = store.now();
		JsonObject y = new JsonObject();
		y.addProperty("_id", store.newId());
		y.addProperty("uid", Store.str(user, "uuid"));
		y.addProperty("uuid", Store.str(user, "uuid"));
		y.addProperty("slotid", Store.str(template, "_id"));
		y.addProperty("did", did);
		y.addProperty("gid", gid);
		y.addProperty("date", date);
		y.addProperty("time", time);
		y.addProperty("address", Store.str(template, "address"));
		y.addProperty("price", price);
		y.addProperty("name", name);
		y.addProperty("age", age);
		y.addProperty("sex", sex);
		y.addProperty("phone", phone);
		y.addProperty("payid", "");
		y.addProperty("status", free ? "inprocess" : "new");
		y.addProperty("createtime", now);
		y.addProperty("updatetime", now);
		store.insert("yuyues", y);
		JsonObject reply = new JsonObject();
		reply.addProperty("yuyueid", Store.str(y, "_id"));
		if (free) {
			reply.addProperty("id", "");
			reply.addProperty("charge", "");
		} else {
			JsonObject order = OrderRoutes.newOrder(store, user, "yuyue", "", did, gid, "预约挂号", price, channel);
			order.addProperty("yuyueid", Store.str(y, "_id"));
			y.addProperty("payid", Store.str(order, "_id"));
			reply.addProperty("id", Store.str(order, "_id"));
			reply.add("charge", order.get("charge").deepCopy());
		}
		return reply;
	}

	private static JsonObject callBook(Store store, Req req) throws ApiError {
		JsonObject user = OrderRoutes.userOf(store, req, "uid");
		String did = req.opt("did");
		String gid = did.isEmpty() ? req.opt("gid") : "";
		if (did.isEmpty() && gid.isEmpty()) {
			throw ApiError.missing("did");
		}
		boolean group = did.isEmpty();
		JsonObject owner = OrderRoutes.owner(store, did, gid);
		if (owner == null) {
			throw ApiError.notFound(group ? "Group" : "Doctor");
		}
		if (!"true".equals(Store.str(owner, "callenable"))) {
			throw new ApiError(ApiError.NOT_ALLOWED, "No phone consultation");
		}
		String date = req.require("date");
		String time = req.require("time");
		String phone = req.require("phone");
		long bit;
		try {
			bit = Long.parseLong(time);
		} catch (NumberFormatException e) {
			bit = 0;
		}
		if (bit <= 1 || Long.bitCount(bit) != 1 || date(date) == null) {
			throw new ApiError(ApiError.MISSING_PARAM, "Bad date or time: " + date + " " + time);
		}
		// An unpaid phone booking with the same doctor or group waits in my orders.
		for (JsonObject c : store.where("callyuyues", "uid", Store.str(user, "uuid"))) {
			if (Store.str(c, "did").equals(did) && Store.str(c, "gid").equals(gid)
					&& "new".equals(Store.str(c, "status"))) {
				throw new ApiError(BOOKED, "An unpaid phone booking is waiting");
			}
		}
		if ((freeCalls(store, owner, group, date) & bit) == 0) {
			throw new ApiError(ApiError.NOT_ALLOWED, "The time is not free");
		}
		String price = callPrice(store, owner, group);
		boolean free = fen(price) <= 0;
		String channel = req.opt("channel");
		if (!free && channel.isEmpty()) {
			throw ApiError.missing("channel");
		}
		String now = store.now();
		JsonObject c = new JsonObject();
		c.addProperty("_id", store.newId());
		c.addProperty("uid", Store.str(user, "uuid"));
		c.addProperty("did", did);
		c.addProperty("gid", gid);
		c.addProperty("date", date);
		c.addProperty("time", String.valueOf(bit));
		c.addProperty("phone", phone);
		c.addProperty("price", price);
		c.addProperty("payid", "");
		c.addProperty("status", free ? "inprocess" : "new");
		c.addProperty("createtime", now);
		c.addProperty("updatetime", now);
		store.insert("callyuyues", c);
		JsonObject reply = new JsonObject();
		reply.addProperty("type", "CallYuyue");
		reply.addProperty("call_yuyueid", Store.str(c, "_id"));
		if (free) {
			reply.addProperty("id", "");
			reply.addProperty("charge", "");
		} else {
			JsonObject p = product(store, group ? "gcall" : "call", group ? "gid" : "did", group ? gid : did);
			JsonObject order = OrderRoutes.newOrder(store, user, group ? "gcall" : "call", Store.str(p, "_id"), did,
					gid, Store.str(p, "name"), price, channel);
			order.addProperty("call_yuyueid", Store.str(c, "_id"));
			c.addProperty("payid", Store.str(order, "_id"));
			reply.addProperty("id", Store.str(order, "_id"));
			reply.add("charge", order.get("charge").deepCopy());
		}
		return reply;
	}

	/** The bit mask of the free half hours of a day within the service hours, less the booked ones. */
	private static long freeCalls(Store store, JsonObject owner, boolean group, String date) {
		LocalDate day = date(date);
		if (day == null || day.isBefore(LocalDate.now())) {
			return 0;
		}
		int start = minutes(Store.str(owner, "family_start"));
		int end = minutes(Store.str(owner, "family_end"));
		if (start < 0 || end < 0) {
			start = FIRST_CALL_MINUTE;
			end = FIRST_CALL_MINUTE + CALL_TIMES * 30;
		}
		long mask = 0;
		for (int i = 0; i < CALL_TIMES; i++) {
			int t = FIRST_CALL_MINUTE + 30 * i;
			if (t >= start && t < end) {
				mask |= 1L << (i + 1);
			}
		}
		String id = Store.str(owner, "uuid");
		for (JsonObject c : store.where("callyuyues", group ? "gid" : "did", id)) {
			if (date.equals(Store.str(c, "date")) && !"cancel".equals(Store.str(c, "status"))) {
				mask &= ~Store.number(c, "time");
			}
		}
		return mask;
	}

	private static long fen(String price) {
		try {
			return Long.parseLong(price.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "9:30" as minutes of the day, -1 when it is not a time. */
	private static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		try {
			return p.length == 2 ? Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static LocalDate date(String yyyymmdd) {
		try {
			return LocalDate.parse(yyyymmdd, DateTimeFormatter.BASIC_ISO_DATE);
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
