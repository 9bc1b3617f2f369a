// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): doctors. The doctor lists (by area and
// department, by question category, the free doctors), the areas that have doctors, who is on line, one
// doctor, his clinic hours, favourites, his private-doctor packs and his phone-consultation times and price.
// Collections: doctors {uuid, name, title, orgnization, area, province, city, subject[], gid, brief, skill,
// visit, price, vip, rate, rated, bought, updatetime, callenable, family, family_*, online}; favorites {uuid (the
// user), objectid, type, createtime}; areas {province, city[]} (the order of the area lists).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DoctorRoutes {

	private static final String[] WEEKDAYS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	private DoctorRoutes() {
	}

	static void register(StubServer s) {
		final Store store = s.store();

		// FamousDoctorActivity: query/list/doctors/{province}/{city}/{department}[/{updatetime}], "all" for any;
		// newest first, the next page after the last item's updatetime.
		s.route("GET", "query/list/doctors/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = HomeRoutes.cursor(p);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject d : store.all("doctors")) {
				if (matches(d, "province", at(p, 0)) && matches(d, "city", at(p, 1)) && hasSubject(d, at(p, 2))) {
					list.add(d);
				}
			}
			return doctors(store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});

		// GeneralDoctorListActivity, HealthPlanFragment2: query/doctors/category/{category}[/{updatetime}] (the
		// doctors of a question category, "all" for any), newest first.
		s.route("GET", "query/doctors/category/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = HomeRoutes.cursor(p);
			return doctors(store.page(inCategory(store, at(p, 0)), "updatetime", before, QuestionRoutes.PAGE));
		});

		// query/doctors/category/bybought/{category}[/{updatetime}]: the same doctors, most bought first; the next
		// page follows the doctor whose updatetime is given.
		s.route("GET", "query/doctors/category/bybought/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String after = HomeRoutes.cursor(p);
			List<JsonObject> list = inCategory(store, at(p, 0));
			Collections.sort(list, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					int c = Long.compare(Store.number(b, "bought"), Store.number(a, "bought"));
					return c != 0 ? c : Long.compare(Store.number(b, "updatetime"), Store.number(a, "updatetime"));
				}
			});
			int from = 0;
			for (int i = 0; i < list.size() && !after.isEmpty(); i++) {
				if (Store.str(list.get(i), "updatetime").equals(after)) {
					from = i + 1;
				}
			}
			list = list.subList(Math.min(from, list.size()), Math.min(from + QuestionRoutes.PAGE, list.size()));
			return doctors(list);
		});

		// query/doctors/free/[{updatetime}]: the doctors whose questions are free (not vip), newest first.
		s.route("GET", "query/doctors/free/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = HomeRoutes.cursor(p);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject d : store.all("doctors")) {
				if (!"true".equals(Store.str(d, "vip"))) {
					list.add(d);
				}
			}
			return doctors(store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});

		// GroupPopupWindow2: the provinces and cities that have doctors, {areas:[{province, city[]}]}.
		s.route("GET", "query/doctorareas", req -> areas(store, store.all("doctors")));

		// online/{uuid}: the doctors on line now, {doctors:[uuid...]}.
		s.route("GET", "online/", req -> {
			JsonArray ids = new JsonArray();
			for (JsonObject d : store.where("doctors", "online", "true")) {
				ids.add(Store.str(d, "uuid"));
			}
			JsonObject reply = new JsonObject();
			reply.add("doctors", ids);
			return reply;
		});

		s.route("GET", "doctor/getinfo/", req -> out(doctor(store, req.part(0))));

		// doctor/chuzhen/{did}: his clinic hours, from his appointment slots: {offices:[{address, time, price}]}.
		s.route("GET", "doctor/chuzhen/", req -> {
			JsonObject d = doctor(store, req.part(0));
			JsonArray offices = new JsonArray();
			for (JsonObject slot : store.where("yuyueslots", "did", Store.str(d, "uuid"))) {
				int day = (int) Store.number(slot, "weekday");
				JsonObject o = new JsonObject();
				o.addProperty("address", Store.str(slot, "address"));
				o.addProperty("time", (day >= 1 && day <= 7 ? WEEKDAYS[day - 1] : "") + Store.str(slot, "time"));
				o.addProperty("price", Store.str(slot, "price"));
				offices.add(o);
			}
			JsonObject reply = new JsonObject();
			reply.add("offices", offices);
			return reply;
		});

		// DoctorExpertDetailActivity: uuid (the user), objectid, objecttype.
		s.route("POST", "save_favorite", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uuid");
			String objectid = req.require("objectid");
			String type = req.opt("objecttype").isEmpty() ? "doctor" : req.opt("objecttype");
			if (favorite(store, Store.str(user, "uuid"), type, objectid) == null) {
				JsonObject f = new JsonObject();
				f.addProperty("uuid", Store.str(user, "uuid"));
				f.addProperty("objectid", objectid);
				f.addProperty("type", type);
				f.addProperty("createtime", store.now());
				store.insert("favorites", f);
			}
			return Store.value(true);
		});

		// DoctorExpertDetailActivity: uid (the user), objectid. "false" when it was no favourite.
		s.route("POST", "remove_favorite", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uid");
			String objectid = req.require("objectid");
			boolean removed = false;
			for (JsonObject f : store.where("favorites", "uuid", Store.str(user, "uuid"))) {
				if (Store.str(f, "objectid").equals(objectid)) {
					removed |= store.remove("favorites", f);
				}
			}
			return Store.value(removed);
		});

		// favorite_status/{uuid}/{type}/{objectid}: {value:"true"|"false"}.
		s.route("GET", "favorite_status/", req -> {
			List<String> p = req.parts();
			if (p.size() < 3) {
				throw ApiError.missing("objectid");
			}
			return Store.value(favorite(store, p.get(0), p.get(1), p.get(2)) != null);
		});

		// GroupPrivateServiceActivity: users/doctor/packs/{did}, {packages:[...]}.
		s.route("GET", "users/doctor/packs/", req -> Store.listOf("packages",
				OrderRoutes.packages(store, doctor(store, req.part(0)), false)));

		// query/is_familydoctor/{uuid}/{did}: whether the doctor is the user's family doctor now.
		s.route("GET", "query/is_familydoctor/", req -> Store.value(
				VipRoutes.familyDoctor(store, req.part(0), req.part(1), "") != null));

		// PrivateDoctorSubscribeTimeActivity: query/doctor/call/{uuid}/{did}/{yyyyMMdd}, the free times of a day.
		s.route("GET", "query/doctor/call/", req -> BookingRoutes.callTimes(store, doctor(store, req.part(1)),
				false, req.part(2)));

		// query/doctors/call/price/{did}: {type:"CallYuyue", did, price}.
		s.route("GET", "query/doctors/call/price/", req -> {
			JsonObject d = doctor(store, req.part(0));
			JsonObject reply = new JsonObject();
			reply.addProperty("type", "CallYuyue");
			reply.addProperty("did", Store.str(d, "uuid"));
			reply.addProperty("price", BookingRoutes.callPrice(store, d, false));
			return reply;
		});
	}

	/**
	 * A doctor as the app gets him: a copy without the group-vip flag, which the screens take as the mark of a
	 * group (MySubscribeActivity, SubscribePayActivity test gvip for being empty).
	 */
	static JsonObject out(JsonObject doctor) {
		JsonObject o = doctor.deepCopy();
		o.remove("gvip");
		return o;
	}

	static JsonObject doctors(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		for (JsonObject d : list) {
			array.add(out(d));
		}
		JsonObject reply = new JsonObject();
		reply.add("doctorinfoes", array);
		return reply;
	}

	/** {areas:[{province, city[]}]} of the records, provinces in the order of the areas collection. */
	static JsonObject areas(Store store, List<JsonObject> records) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (JsonObject a : store.all("areas")) {
			map.put(Store.str(a, "province"), new ArrayList<String>());
		}
		Map<String, List<String>> found = new LinkedHashMap<String, List<String>>();
		for (JsonObject r : records) {
			String province = Store.str(r, "province");
			String city = Store.str(r, "city");
			if (province.isEmpty() || "true".equals(Store.str(r, "hidden"))) {
				continue;
			}
			if (!found.containsKey(province)) {
				found.put(province, new ArrayList<String>());
			}
			if (!city.isEmpty() && !found.get(province).contains(city)) {
				found.get(province).add(city);
			}
		}
		JsonArray areas = new JsonArray();
		List<String> provinces = new ArrayList<String>(map.keySet());
		for (String p : found.keySet()) {
			if (!provinces.contains(p)) {
				provinces.add(p);
			}
		}
		for (String p : provinces) {
			if (!found.containsKey(p)) {
				continue;
			}
			// Cities in the areas collection's order, then any others.
			List<String> cities = new ArrayList<String>();
			JsonObject known = store.find("areas", "province", p);
			if (known != null && known.has("city") && known.get("city").isJsonArray()) {
				for (int i = 0; i < known.getAsJsonArray("city").size(); i++) {
					String c = known.getAsJsonArray("city").get(i).getAsString();
					if (found.get(p).contains(c)) {
						cities.add(c);
					}
				}
			}
			for (String c : found.get(p)) {
				if (!cities.contains(c)) {
					cities.add(c);
				}
			}
			JsonObject a = new JsonObject();
			a.addProperty("province", p);
			JsonArray cityArray = new JsonArray();
			for (String c : cities) {
				cityArray.add(c);
			}
			a.add("city", cityArray);
			areas.add(a);
		}
		JsonObject reply = new JsonObject();
		reply.add("areas", areas);
		return reply;
	}

	/** "all" or "" matches anything. */
	static boolean matches(JsonObject o, String field, String wanted) {
		return wanted.isEmpty() || "all".equalsIgnoreCase(wanted) || Store.str(o, field).equals(wanted);
	}

	static String at(List<String> parts, int i) {
		return i < parts.size() ? parts.get(i) : "";
	}

	private static JsonObject doctor(Store store, String did) throws ApiError {
		JsonObject d = did.isEmpty() ? null : store.find("doctors", "uuid", did);
		if (d == null) {
			throw ApiError.notFound("Doctor");
		}
		return d;
	}

	private static List<JsonObject> inCategory(Store store, String category) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : store.all("doctors")) {
			if (hasSubject(d, category)) {
				list.add(d);
			}
		}
		return list;
	}

	/** Whether the doctor's subjects hold the department ("all" or "" for any). */
	private static boolean hasSubject(JsonObject d, String department) {
		if (department.isEmpty() || "all".equalsIgnoreCase(department)) {
			return true;
		}
		if (d.has("subject") && d.get("subject").isJsonArray()) {
			for (int i = 0; i < d.getAsJsonArray("subject").size(); i++) {
				if (department.equals(d.getAsJsonArray("subject").get(i).getAsString())) {
					return true;
				}
			}
		}
		return false;
	}

	private static JsonObject favorite(Store store, String uuid, String type, String objectid) {
		for (JsonObject f : store.where("favorites", "uuid", uuid)) {
			if (Store.str(f, "objectid").equals(objectid) && Store.str(f, "type").equals(type)) {
				return f;
			}
		}
		return null;
	}
}
