// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): the constitution self-test. Saved test
// records (my physical changes) and the answered questions about a constitution (the health plan).
// Collection: testrecords {uid (the user's uuid), score ("s1:...:s9"), tizhi, createtime}.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ConstitutionRoutes {

	static void register(StubServer s) {
		final Store store = s.store();

		// ConstitutionMeasureActivity2: uid, score, tizhi.
		s.route("POST", "save_testrecord", req -> {
			JsonObject user = req.requireUser();
			JsonObject record = new JsonObject();
			record.addProperty("uid", Store.str(user, "uuid"));
			record.addProperty("score", req.require("score"));
			record.addProperty("tizhi", req.require("tizhi"));
			record.addProperty("createtime", store.now());
			store.insert("testrecords", record);
			return Store.value(true);
		});

		// testrecords/{uuid}[/{createtime}]: newest first, the next page after the last item's createtime.
		s.route("GET", "testrecords/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
			if (p.isEmpty()) {
				throw ApiError.missing("uuid");
			}
			List<JsonObject> list = store.where("testrecords", "uid", p.get(0));
			return Store.listOf("testrecords", store.page(list, "createtime", before, QuestionRoutes.PAGE));
		});

		// search/messages/tizhi/{tizhi}[/{updatetime}]: answered questions about a constitution ("阳虚" also
		// finds "阳虚质").
		s.route("GET", "search/messages/tizhi/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = HomeRoutes.cursor(p);
			if (p.isEmpty()) {
				throw ApiError.missing("tizhi");
			}
			String tizhi = p.get(0);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject m : QuestionRoutes.answered(store)) {
				String t = Store.str(m, "tizhi");
				if (!t.isEmpty() && (t.contains(tizhi) || tizhi.contains(t))) {
					list.add(m);
				}
			}
			return Store.listOf("messages", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});
	}
}
