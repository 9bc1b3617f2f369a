// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): articles. TCM news, the TCM encyclopedia
// and the regimen pavilion share these three endpoints; a category's "section" tells whose it is
// ("zyzx" news, "zybk" encyclopedia, "ysg" regimen pavilion: the ids of their home tiles).
// Collections: articlecategories {category, section}; articles {aid, title, body, category, cover,
// updatetime}.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ArticleRoutes {

	static void register(StubServer s) {
		final Store store = s.store();

		// categories/article: every category; categories/article/{section}: those of one section.
		s.route("GET", "categories/article", req -> {
			String section = req.part(0);
			List<JsonObject> list = section.isEmpty() ? store.all("articlecategories")
					: store.where("articlecategories", "section", section);
			return Store.listOf("categories", list);
		});

		// query/articles/category/{category}[/{updatetime}]: newest first, the next page after the last
		// item's updatetime.
		s.route("GET", "query/articles/category/", req -> {
			List<String> p = new ArrayList<String>(req.parts());
			String before = HomeRoutes.cursor(p);
			if (p.isEmpty()) {
				throw ApiError.missing("category");
			}
			List<JsonObject> list = store.where("articles", "category", p.get(0));
			return Store.listOf("articles", store.page(list, "updatetime", before, QuestionRoutes.PAGE));
		});

		s.route("GET", "article/", req -> {
			JsonObject a = store.find("articles", "aid", req.part(0));
			if (a == null) {
				throw ApiError.notFound("Article");
			}
			return a;
		});
	}
}
