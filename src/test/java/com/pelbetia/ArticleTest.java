/*
 * Drives the three article sections end to end against the stub server. Each test opens a section
 * from the home screen and waits for its category buttons to match the store's categories for that
 * section. It then compares the visible rows with a list computed straight from the store.
 * Expected titles, bodies and categories are always read from the shared store, so the tests
 * follow its seed data. The row helper reads the unwrapped adapter, which is why list clicks use
 * position 1 for the first article.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.Store.str;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.ChineseCyclopediaActivity;
import com.pelbetia.activity.HerbalistArticleDetailActivity;
import com.pelbetia.activity.HerbalistArticleListActivity;
import com.pelbetia.activity.HerbalistMsgActivity;
import com.pelbetia.activity.PavilionOfRegimenActivity;
import com.pelbetia.activity.SlideMenuActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;
import zjtr.client.android.R;

/** TCM news, the TCM encyclopedia and the regimen pavilion list articles by category and open them. */
public class ArticleTest extends AppTestCase {

	/**
	 * The stub server's data: tests insert into it and derive every expected title, category and
	 * body from it.
	 */
	private final Store store = server.store();
	/**
	 * Launched on first use and reused, so the loop in eachTileListsItsCategoriesAndOpensAnArticle
	 * opens all three sections from one home screen.
	 */
	private Activity home;

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static List<String> rows(Activity a) {
		// The pull-to-refresh list wraps its adapter with a header, so unwrapping reads only
		// article rows; index 0 here is ListView position 1.
		ListAdapter adapter = ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds each row with no recycled view and reads its title, giving the titles in
			// adapter order.
			titles.add(((TextView) adapter.getView(i, null, list(a)).findViewById(R.id.tv_name)).getText().toString());
		}
		return titles;
	}

	private static List<String> buttons(Activity a) {
		RadioGroup rg = (RadioGroup) a.findViewById(R.id.rg_category);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rg.getChildCount(); i++) {
			names.add(((RadioButton) rg.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** The titles of a category's articles, newest first, at most `max`. */
	private List<String> titles(String category, int max) {
		// Copies the matching records so the sort below works on this list only.
		List<JsonObject> all = new ArrayList<JsonObject>(store.where("articles", "category", category));
		// Descending by updatetime because y is compared before x; with the 13 records of
		// pullingUpLoadsTheOlderPage and max 10 this yields 节气12 down to 节气3.
		all.sort((x, y) -> Long.compare(Store.number(y, "updatetime"), Store.number(x, "updatetime")));
		List<String> titles = new ArrayList<String>();
		for (JsonObject o : all.subList(0, Math.min(max, all.size()))) {
			titles.add(str(o, "title"));
		}
		return titles;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private HerbalistArticleListActivity open(int tile, Class<? extends HerbalistArticleListActivity> type,
			String section) {
		if (home == null) {
			home = launch(SlideMenuActivity.class, new Intent());
		}
		click(home, tile);
		Intent intent = nextStarted(home);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		HerbalistArticleListActivity a = launch(type, intent);
		List<String> categories = new ArrayList<String>();
		for (JsonObject c : store.where("articlecategories", "section", section)) {
			categories.add(str(c, "category"));
		}
		// Waits until the buttons equal the store's categories in store order, so callers can then
		// index buttons by position.
		idleUntil(() -> buttons(a).equals(categories));
		return a;
	}

	@Test
	public void eachTileListsItsCategoriesAndOpensAnArticle() {
		// The four arrays are parallel: entry t of each belongs to the same section.
		int[] tiles = { R.id.iv_zyzx, R.id.iv_zybk, R.id.iv_ysg };
		List<Class<? extends HerbalistArticleListActivity>> types = List.of(HerbalistMsgActivity.class,
				ChineseCyclopediaActivity.class, PavilionOfRegimenActivity.class);
		String[] sections = { "zyzx", "zybk", "ysg" };
		String[] titles = { "中医资讯", "中医百科", "养生馆" };
		for (int t = 0; t < tiles.length; t++) {
			HerbalistArticleListActivity a = open(tiles[t], types.get(t), sections[t]);
			String first = buttons(a).get(0);
			// The non-empty check keeps the wait from passing while both the list and the expected
			// titles are still empty.
			idleUntil(() -> rows(a).equals(titles(first, 10)) && !rows(a).isEmpty());
			// Position 1 because position 0 is the pull-to-refresh header, so this opens the
			// article at rows(a).get(0).
			list(a).performItemClick(null, 1, 1);
			Intent intent = nextStarted(a);
			JsonObject article = store.find("articles", "title", rows(a).get(0));
			assertEquals(str(article, "aid"), intent.getStringExtra("aid"));
			HerbalistArticleDetailActivity d = launch(HerbalistArticleDetailActivity.class, intent);
			// Waiting on the title gives the detail screen time to load before the body and
			// section title are compared.
			idleUntil(() -> str(article, "title").equals(text(d, R.id.tv_name)));
			assertEquals(str(article, "body"), text(d, R.id.tv_content));
			assertEquals(titles[t], text(d, R.id.tv_title));
		}
	}

	@Test
	public void emptyCategorySaysSoAndAnotherListsAgain() {
		HerbalistArticleListActivity a = open(R.id.iv_zybk, ChineseCyclopediaActivity.class, "zybk");
		((RadioGroup) a.findViewById(R.id.rg_category)).check(buttons(a).indexOf("经络") + 1);
		// Buttons are checked by id, taken here as position plus one; 经络 is expected to have no
		// articles, so the empty panel shows with its message and the list is hidden.
		idleUntil(() -> a.findViewById(R.id.ll_public_no_data).getVisibility() == View.VISIBLE);
		assertEquals("该分类暂无文章", text(a, R.id.tv_empty));
		assertEquals(View.GONE, a.findViewById(R.id.pull_refresh_list).getVisibility());
		((RadioGroup) a.findViewById(R.id.rg_category)).check(buttons(a).indexOf("穴位") + 1);
		// Switching to 穴位 must bring the list back and hide the empty panel again.
		idleUntil(() -> rows(a).equals(titles("穴位", 10)) && !rows(a).isEmpty());
		assertEquals(View.GONE, a.findViewById(R.id.ll_public_no_data).getVisibility());
	}

	@Test
	public void pullingUpLoadsTheOlderPage() {
		JsonObject category = new JsonObject();
		category.addProperty("category", "节气养生");
		category.addProperty("section", "ysg");
		store.insert("articlecategories", category);
		// Thirteen records with rising updatetime, more than the ten titles the first page is
		// expected to show.
		for (int i = 0; i < 13; i++) {
			JsonObject o = new JsonObject();
			o.addProperty("aid", "p" + i);
			o.addProperty("title", "节气" + i);
			o.addProperty("body", "正文" + i);
			o.addProperty("category", "节气养生");
			o.addProperty("updatetime", String.valueOf(1700000000000L + i));
			store.insert("articles", o);
		}
		HerbalistArticleListActivity a = open(R.id.iv_ysg, PavilionOfRegimenActivity.class, "ysg");
		((RadioGroup) a.findViewById(R.id.rg_category)).check(buttons(a).indexOf("节气养生") + 1);
		idleUntil(() -> rows(a).equals(titles("节气养生", 10)));
		AbsListView.OnScrollListener scroll = shadowOf(list(a)).getOnScrollListener();
		// Reports every item visible from index 0, i.e. the list scrolled to its end; the idle
		// state change after it is what makes the list load the next page.
		scroll.onScroll(list(a), 0, list(a).getCount(), list(a).getCount());
		scroll.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After loading more, all 13 titles are expected, newest first.
		idleUntil(() -> rows(a).equals(titles("节气养生", 13)));
	}
}
