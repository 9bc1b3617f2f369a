// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): the home page and free advice. Ads and
// their pages, answered questions by category and classfication (the home ticker asks all/all), the
// question categories, and the free clinics.
// Collections: advertises {_id, image, title, html}; questioncategories {category, classfication} (one
// record per classfication, in display order); groups (free == "true" for the free clinics).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class HomeRoutes {

	static void register(StubServer s) {
		final Store store = s.store();

		s.route("GET", "advertises/user/", req -> Store.listOf("advertises", store.all("advertises")));

		// The ad's page, as HTML.
		s.route("GET", "advertises/html/", req -> {
			JsonObject ad = store.find("advertises", "_id", req.part(0));
			if (ad == null || Store.str(ad, "html").isEmpty()) {
				throw ApiError.notFound("Advertise");
			}
			return Store.str(ad, "html");
		});

		// query/messages/classfication/{category}/{classfication}[/{updatetime}], "all" for any; a lone
		// classfication/{classfication}[/{updatetime}] is read as any category. Newest answer first; the next
		// page is asked with the last item's updatetime.
		s.route("GET", "query/messages/classfication/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = cursor(p);
			String category = p.size() > 1 ? p.get(0) : "all";
			String cls = p.size() > 1 ? p.get(1) : (p.isEmpty() ? "all" : p.get(0));
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject m : QuestionRoutes.answered(store)) {
				if (DoctorRoutes.matches(m, "category", category) && DoctorRoutes.matches(m, "classfication", cls)) {
					list.add(m);
				}
			}
			return Store.listOf("messages", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});

		// query/messages/category/{category}[/{updatetime}]
		s.route("GET", "query/messages/category/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = cursor(p);
			String category = p.isEmpty() ? "all" : p.get(0);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject m : QuestionRoutes.answered(store)) {
				if (DoctorRoutes.matches(m, "category", category)) {
					list.add(m);
				}
			}
			return Store.listOf("messages", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});

		s.route("GET", "categories/question", req -> Store.listOf("categories", store.all("questioncategories")));

		// query/groups/free[/{updatetime}]: the free clinics, newest first.
		s.route("GET", "query/groups/free", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = cursor(p);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject g : store.where("groups", "free", "true")) {
				if (!"true".equals(Store.str(g, "hidden"))) {
					list.add(g);
				}
			}
			return Store.listOf("groupinfoes", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});
	}

	/** Takes a trailing time segment (the paging cursor) off the parts; "" when there is none. */
	static String cursor(List<String> parts) {
		if (!parts.isEmpty() && parts.get(parts.size() - 1).matches("\\d{6,}")) {
			return parts.remove(parts.size() - 1);
		}
		return "";
	}
}
