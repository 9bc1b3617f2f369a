// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): groups (clinics). The key departments and
// studios (gvip "true", listed under "重点科室") and the street's clinics (the others, "中医街"): their areas,
// lists by area and grade, one group, its brief and skills as pages, its doctors, its news, its private-doctor
// packs, its phone-consultation times, and a VIP user's choice of a clinic.
// Collections: groups {uuid, orgnization, area, province, city, grade, gvip, free, subject[], price, phone, brief,
// skill, bphoto, updatetime, hidden, callenable, family, family_*, ...}; groupnews {_id, gid, kind ("street" /
// "studio"), title, content, createtime, updatetime}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class GroupRoutes {

	private GroupRoutes() {
	}

	static void register(StubServer s) {
		final Store store = s.store();

		// GroupListActivity: the provinces and cities of the listed groups, {areas:[{province, city[]}]}.
		s.route("GET", "query/groupareas", req -> DoctorRoutes.areas(store, listed(store, false)));
		s.route("GET", "query/vipgroupareas", req -> DoctorRoutes.areas(store, listed(store, true)));

		// GroupListActivity: query/list/groups/{province}/{city}/{grade}[/{updatetime}] and
		// query/list/vipgroups/..., "all" for any; newest first, {groupinfoes:[...]}.
		s.route("GET", "query/list/groups/", req -> groupList(store, req, false));
		s.route("GET", "query/list/vipgroups/", req -> groupList(store, req, true));

		// query/groups/byarea/{province}/{city}[/{updatetime}]: every listed group of an area.
		s.route("GET", "query/groups/byarea/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = HomeRoutes.cursor(p);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject g : store.all("groups")) {
				if (!hidden(g) && DoctorRoutes.matches(g, "province", DoctorRoutes.at(p, 0))
						&& DoctorRoutes.matches(g, "city", DoctorRoutes.at(p, 1))) {
					list.add(g);
				}
			}
			return Store.listOf("groupinfoes", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});

		s.route("GET", "group/getinfo/", req -> group(store, req.part(0)).deepCopy());

		// GroupZhensuoDetailActivity's web view: the group's brief ("诊所信息") or skills ("特色服务") as a page.
		s.route("GET", "group/baseinfo/brief/", req -> page(group(store, req.part(0)), "诊所信息", "brief"));
		s.route("GET", "group/baseinfo/skill/", req -> page(group(store, req.part(0)), "特色服务", "skill"));

		// The group's doctors: query/groupdoctor/{gid} (GroupZhuanjiaDetailActivity) and
		// query/vipgroupdoctor/{gid} (GroupDetailActivity2), {groupdoctors:[...]}.
		Handler groupDoctors = req -> {
			JsonObject g = group(store, req.part(0));
			JsonArray array = new JsonArray();
			for (JsonObject d : store.where("doctors", "gid", Store.str(g, "uuid"))) {
				array.add(DoctorRoutes.out(d));
			}
			JsonObject reply = new JsonObject();
			reply.add("groupdoctors", array);
			return reply;
		};
		s.route("GET", "query/groupdoctor/", groupDoctors);
		s.route("GET", "query/vipgroupdoctor/", groupDoctors);

		// query/groups/news/street/{gid}[/{updatetime}] and .../studio/...: newest first, {news:[...]}.
		s.route("GET", "query/groups/news/street/", req -> news(store, req, "street"));
		s.route("GET", "query/groups/news/studio/", req -> news(store, req, "studio"));

		// GroupPrivateServiceActivity, GroupDetailPrivateServiceActivity: users/group/packs/{gid}.
		s.route("GET", "users/group/packs/", req -> Store.listOf("packages",
				OrderRoutes.packages(store, group(store, req.part(0)), true)));

		// GroupDetailActivity (VIP users): uuid, gid. The clinic becomes the user's private clinic.
		s.route("POST", "users/save_base_family", req -> {
			JsonObject user = OrderRoutes.userOf(store, req, "uuid");
			VipRoutes.chooseClinic(store, user, group(store, req.require("gid")), null);
			return Store.value(true);
		});

		// PrivateDoctorSubscribeTimeActivity: query/group/call/{uuid}/{gid}/{yyyyMMdd}.
		s.route("GET", "query/group/call/", req -> BookingRoutes.callTimes(store, group(store, req.part(1)), true,
				req.part(2)));
	}

	static JsonObject group(Store store, String gid) throws ApiError {
		JsonObject g = gid.isEmpty() ? null : store.find("groups", "uuid", gid);
		if (g == null) {
			throw ApiError.notFound("Group");
		}
		return g;
	}

	/** The groups of one list: the key departments (gvip) or the street's clinics. */
	private static List<JsonObject> listed(Store store, boolean vip) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject g : store.all("groups")) {
			if (!hidden(g) && vip == "true".equals(Store.str(g, "gvip"))) {
				list.add(g);
			}
		}
		return list;
	}

	private static boolean hidden(JsonObject g) {
		return "true".equals(Store.str(g, "hidden"));
	}

	private static JsonObject groupList(Store store, Req req, boolean vip) {
		List<String> p = new ArrayList<String>(req.parts());
		String before = HomeRoutes.cursor(p);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject g : listed(store, vip)) {
			if (DoctorRoutes.matches(g, "province", DoctorRoutes.at(p, 0))
					&& DoctorRoutes.matches(g, "city", DoctorRoutes.at(p, 1))
					&& DoctorRoutes.matches(g, "grade", DoctorRoutes.at(p, 2))) {
				list.add(g);
			}
		}
		return Store.listOf("groupinfoes", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
	}

	private static JsonObject news(Store store, Req req, String kind) throws ApiError {
		List<String> p = new ArrayList<String>(req.parts());
		String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
		JsonObject g = group(store, DoctorRoutes.at(p, 0));
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject n : store.where("groupnews", "gid", Store.str(g, "uuid"))) {
			if (kind.equals(Store.str(n, "kind"))) {
				list.add(n);
			}
		}
		return Store.listOf("news", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
	}

	private static String page(JsonObject g, String title, String field) {
		return "<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
				+ html(Store.str(g, "orgnization")) + "</h1><h2>" + html(title) + "</h2><p>"
				+ html(Store.str(g, field)) + "</p></body></html>";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
