/*
 * Drives the doctor screens under Robolectric against the stub server that AppTestCase provides.
 * Each test launches an activity, waits on the main looper until the list or page shows the
 * expected data, then clicks views and checks the next started intent, the last toast or the
 * records in server.store(). The helpers build on each other: await steps the looper for
 * idleUntil, rows reads data rows from under the pull-to-refresh header, and pick opens a popup
 * before choose clicks an entry in it. The pay helper sets the static WXPayEntryActivity.testPaid
 * flag and puts it back to false in a finally block.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.*;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.OrderRoutes;
import zjtr.client.android.R;
import zjtr.client.android.wxapi.WXPayEntryActivity;

/** Find a doctor, a doctor's page, favourites, users' comments. */
public class DoctorTest extends AppTestCase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Each poll first moves the main looper's clock on by 50 ms, so posted delays and timers can
	 * fire before the condition is checked again.
	 */
	private static void await(BooleanSupplier condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * The pull-to-refresh widget wraps a plain ListView, and the adapter and the scroll listener
	 * belong to that inner view.
	 */
	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/**
	 * The ListView's adapter is a HeaderViewListAdapter because of the refresh header, so rows
	 * come from the wrapped adapter and only data rows are counted. Each row is built fresh by
	 * getView, with no recycled view passed in.
	 */
	private static List<View> rows(Activity a) {
		ListView lv = list(a);
		ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, lv));
		}
		return rows;
	}

	/**
	 * The texts go into a set, so order and repeated names are lost. A size of 8 means 8 distinct
	 * names, and tests compare by membership.
	 */
	private static Set<String> rows(Activity a, int id) {
		Set<String> texts = new HashSet<String>();
		for (View row : rows(a)) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/**
	 * Waits for the eight names of the unfiltered list, lets 300 ms pass, then waits until the
	 * widget stops reporting a refresh, so that later picks act on a list that has finished
	 * loading.
	 */
	private static void firstPage(Activity a) {
		await(() -> rows(a, R.id.tv_name).size() == 8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		await(() -> !((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).isRefreshing());
	}

	/**
	 * A lambda may capture only effectively final locals, so the one-element array carries the
	 * started intent out of the polling lambda.
	 */
	private static Intent started(Activity a) {
		Intent[] intent = new Intent[1];
		await(() -> (intent[0] = nextStarted(a)) != null);
		return intent[0];
	}

	/**
	 * Looks up the latest popup on every call, so once a new popup opens, the same id resolves to
	 * the list inside it.
	 */
	private static ListView popupList(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static List<String> items(int id) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < popupList(id).getCount(); i++) {
			items.add((String) popupList(id).getAdapter().getItem(i));
		}
		return items;
	}

	private static void choose(int id, String value) {
		// indexOf gives -1 for a missing entry, and the assertion then fails with the entry itself
		// as the message. The index is passed both as the position and as the id.
		int i = items(id).indexOf(value);
		assertTrue(value, i >= 0);
		popupList(id).performItemClick(null, i, i);
	}

	/**
	 * The anchor is clicked inside the poll and clicked again until the popup list has entries,
	 * because the popup's data may only arrive after the first click.
	 */
	private static void pick(Activity a, int anchor, int id, String value) {
		await(() -> {
			click(a, anchor);
			return popupList(id).getCount() > 0;
		});
		choose(id, value);
	}

	/**
	 * Uses nextStarted without waiting, so the click must start the activity before it returns.
	 * The class is compared by name.
	 */
	private static Intent opened(Activity a, int id, Class<?> type) {
		click(a, id);
		Intent intent = nextStarted(a);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void findDoctorListsAndFilters() {
		Activity home = launch(SlideMenuActivity.class, new Intent());
		// The finder is opened through the home menu's button, so the intent under test is the one
		// the app itself builds.
		Activity a = launch(FamousDoctorActivity.class, opened(home, R.id.iv_myt, FamousDoctorActivity.class));
		firstPage(a);
		pick(a, R.id.ll_expert, R.id.lv, "妇科");
		assertEquals("妇科", text(a, R.id.tv_expert));
		// The department filter narrows the list to a single doctor.
		await(() -> rows(a, R.id.tv_name).equals(Set.of("李静")));
		rows(a).get(0).performClick();
		// Tapping that row passes the doctor as an AskDoctorExpertInfo under "info". Its uuid
		// shows which record the row was bound to.
		assertEquals("d0002", ((AskDoctorExpertInfo) nextStarted(a).getSerializableExtra("info")).uuid);
		pick(a, R.id.ll_areas, R.id.lv_province, "北京");
		// The city popup is chosen after the province pick, because its entries depend on the
		// chosen province.
		choose(R.id.lv_city, "全部");
		// When no doctor matches, the no-data panel takes the list's place.
		await(() -> shown(a, R.id.ll_public_no_data) && !shown(a, R.id.pull_refresh_list));
	}

	@Test
	public void filterRules() {
		// area popup order, province-wide and city choices, a department matching any subject, the "all" choices
		Activity a = launch(FamousDoctorActivity.class, new Intent());
		firstPage(a);
		pick(a, R.id.ll_areas, R.id.lv_province, "浙江");
		// The province list begins with the all-areas entry, and the city list begins with the
		// entry for every city in the province.
		assertEquals(List.of("全部地区", "浙江", "江苏", "北京"), items(R.id.lv_province));
		assertEquals(List.of("全部", "杭州", "宁波"), items(R.id.lv_city));
		choose(R.id.lv_city, "全部");
		assertEquals("浙江", text(a, R.id.tv_areas));
		// Choosing every city keeps the province filter and labels the area with the province
		// name.
		await(() -> rows(a, R.id.tv_name).equals(Set.of("张明", "李静", "王芳", "孙丽", "周敏")));
		pick(a, R.id.ll_areas, R.id.lv_city, "宁波");
		assertEquals("宁波", text(a, R.id.tv_areas));
		await(() -> rows(a, R.id.tv_name).equals(Set.of("王芳", "孙丽")));
		pick(a, R.id.ll_expert, R.id.lv, "养生保健");
		// The area and department filters combine: Ningbo together with the department leaves one
		// doctor.
		await(() -> rows(a, R.id.tv_name).equals(Set.of("孙丽")));
		pick(a, R.id.ll_areas, R.id.lv_province, "全部地区");
		// Clearing the area keeps the department filter in force.
		await(() -> rows(a, R.id.tv_name).equals(Set.of("赵强", "孙丽", "周敏")));
		pick(a, R.id.ll_expert, R.id.lv, "全部科室");
		await(() -> rows(a, R.id.tv_name).size() == 8);
	}

	@Test
	public void generalListShowsTheCategorysDoctors() {
		Activity a = launch(GeneralDoctorListActivity.class, new Intent().putExtra("category", "养生保健"));
		await(() -> rows(a, R.id.tv_name).equals(Set.of("赵强", "孙丽", "周敏")));
		assertEquals("养生保健", text(a, R.id.tv_title));
		pick(a, R.id.tv_sort, R.id.lv, "购买人数最多");
		// After the sort is picked, the order matters, so the names are compared as a list rather
		// than as a set.
		await(() -> rows(a).stream().map(r -> ((TextView) r.findViewById(R.id.tv_name)).getText().toString())
				.collect(Collectors.toList()).equals(List.of("赵强", "周敏", "孙丽")));
	}

	@Test
	public void generalListSurvivesAFailedDepartmentRequest() {
		// Clearing the shared static forces the screen to load the departments itself.
		BaseActivity.indicatorInfo = null;
		GeneralDoctorListActivity a = offline(() -> launch(GeneralDoctorListActivity.class,
				new Intent().putExtra("category", "养生保健")));
		// The method is called directly, without waiting a minute; after settle, the error panel
		// must be showing.
		a.getOnlineDoctor(); // as its timer does each minute
		settle();
		assertTrue(shown(a, R.id.ll_public_error_data));
	}

	@Test
	public void doctorPageShowsDoctorAndOpensItsScreens() {
		// The info is parsed from the stored doctor's JSON in the same way the app parses a server
		// reply. Doctor d0008 is the free one, shown by the price text.
		Intent freeDoctor = new Intent().putExtra("flag", 2).putExtra("info", (AskDoctorExpertInfo) ParserManager
				.getAskDoctorInfoExpertParser(server.store().find("doctors", "uuid", "d0008").toString()));
		String me = loginAs("13900000001", "123456");
		Activity b = launch(DoctorExpertDetailActivity.class, freeDoctor);
		assertEquals("周敏", text(b, R.id.tv_name));
		assertEquals("免费", text(b, R.id.tv_money));
		assertEquals(5, opened(b, R.id.bt_question, AskDoctorSubmitActivity.class).getIntExtra("flag", 0));

		// This launch passes only a uuid, so the page fetches the doctor and the price appears
		// later, hence the await.
		Activity a = launch(DoctorExpertDetailActivity.class, new Intent().putExtra("uuid", "d0001"));
		await(() -> "￥20".equals(text(a, R.id.tv_money)));
		assertEquals("杭州市中医院", text(a, R.id.tv_hospital));
		assertEquals("4.5", text(a, R.id.tv_rate));
		Activity info = launch(DoctorExpertInfoActivity.class, opened(a, R.id.ll, DoctorExpertInfoActivity.class));
		assertEquals("张明", text(info, R.id.tv_name));
		opened(a, R.id.ll_subscribe_time, SubscribeSelectActivity.class);
		opened(a, R.id.ll_subscribe_phone, TelephonyActivity.class);
		opened(a, R.id.ll_private_service, GroupPrivateServiceActivity.class);
		Intent pay = opened(a, R.id.ll_pay, PaymentListActivity.class);
		pay(a, pay, false, me);
		settle();
		// After the failed payment, no question screen is started.
		assertNull(nextStarted(a));
		String order = pay(a, pay, true, me);
		Intent ask = started(a);
		assertEquals(AskDoctorSubmitActivity.class.getName(), ask.getComponent().getClassName());
		// After a successful payment, the submit screen receives the new order's id as "payid".
		assertEquals(order, ask.getStringExtra("payid"));
	}

	/**
	 * Runs one payment through the payment list. It waits for the price, confirms, launches the
	 * WeChat entry that the confirm started, and hands results back with receiveResult, because
	 * the activities here are launched by hand. testPaid decides the outcome the entry reports.
	 */
	private static String pay(Activity page, Intent pay, boolean paid, String me) {
		WXPayEntryActivity.testPaid = paid;
		try {
			PaymentListActivity p = launch(PaymentListActivity.class, pay);
			await(() -> "￥20".equals(text(p, R.id.tv_price)));
			click(p, R.id.bt_sure);
			Intent wx = started(p);
			Activity stand = launch(WXPayEntryActivity.class, wx);
			shadowOf(p).receiveResult(wx, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
			assertEquals(paid ? "付款成功" : "付款失败", toast());
			// The order id is read from the user's latest order in the store. On success the test
			// marks it paid itself; on failure it backs out of the payment list.
			String order = OrderRoutes.latestOrder(server.store(), me).get("_id").getAsString();
			if (paid) {
				OrderRoutes.markPaid(server.store(), order);
			} else {
				p.onBackPressed();
			}
			// Forwards the payment list's result to the doctor page, as the app would receive it
			// on returning.
			shadowOf(page).receiveResult(pay, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
			return order;
		} finally {
			WXPayEntryActivity.testPaid = false;
		}
	}

	@Test
	public void favouritesFollowTheServer() {
		String me = loginAs("13900000002", "123456");
		for (String user : new String[] { me, "u0001" }) {
			// The same doctor is saved as a favourite by two users, so removing one favourite must
			// leave the other user's record alone.
			server.store().insert("favorites", row("uuid", user, "objectid", "d0002", "type", "doctor"));
		}
		Intent intent = new Intent().putExtra("uuid", "d0002");
		Activity a = launch(DoctorExpertDetailActivity.class, intent);
		// With the favourite stored, only the second button shows, and it removes the favourite.
		await(() -> shown(a, R.id.bt_right2) && !shown(a, R.id.bt_right));
		click(a, R.id.bt_right2);
		await(() -> "取消收藏成功".equals(toast()));
		assertEquals(0, server.store().where("favorites", "uuid", me).size());
		assertEquals(1, server.store().where("favorites", "uuid", "u0001").size());
		// A fresh launch reads the favourite state from the server again, so after the removal
		// only the add button shows.
		Activity b = launch(DoctorExpertDetailActivity.class, intent);
		settle();
		assertTrue(shown(b, R.id.bt_right) && !shown(b, R.id.bt_right2));
		click(b, R.id.bt_right);
		await(() -> "收藏成功".equals(toast()));
		assertEquals("d0002", server.store().where("favorites", "uuid", me).get(0).get("objectid").getAsString());
	}

	/**
	 * The arguments alternate key and value, so row("did", "d0001", "rated", "true") gives
	 * {"did":"d0001","rated":"true"}. With an odd count, pairs[i + 1] runs past the end and
	 * throws.
	 */
	private static JsonObject row(String... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.addProperty(pairs[i], pairs[i + 1]);
		}
		return o;
	}

	@Test
	public void userCommentsListAllOfADoctorOrAGroup() {
		// Ten rated comments with phones from "139000000" + 10 to "139000000" + 19. The unrated
		// comment added next must never be listed.
		for (int i = 10; i < 20; i++) {
			server.store().insert("messages", row("did", "d0001", "pn", "139000000" + i, "rated", "true",
					"updatetime", server.store().now()));
		}
		server.store().insert("messages", row("did", "d0001", "pn", "13700000000", "rated", "false"));
		server.store().insert("groupmessages", row("gid", "g0001", "pn", "13655556666", "rated", "true"));
		AskDoctorExpertInfo doctor = new AskDoctorExpertInfo();
		doctor.uuid = "d0001";
		Activity c = comments(new Intent().putExtra("doctorInfo", doctor));
		assertEquals(10, rows(c, R.id.tv_comment_name).size());
		AbsListView.OnScrollListener scroll = shadowOf(list(c)).getOnScrollListener();
		// Reports every item as visible and the scroll as idle, which makes the list load its next
		// page. The page grows from 10 to 11.
		scroll.onScroll(list(c), 0, list(c).getCount(), list(c).getCount());
		scroll.onScrollStateChanged(list(c), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> rows(c, R.id.tv_comment_name).size() == 11);
		// The phone is shown with its first three and last three digits kept, for example
		// 13655556666 becomes 136******666.
		assertTrue(rows(c, R.id.tv_comment_name).contains("138******001"));
		GroupExpertInfo group = new GroupExpertInfo();
		group.uuid = "g0001";
		assertEquals(Set.of("136******666"), rows(comments(new Intent().putExtra("groupInfo", group)),
				R.id.tv_comment_name));
	}

	/**
	 * Comments are reached through the private-service screen's comment entry. The screen is
	 * returned once the list is showing and has at least one row.
	 */
	private static Activity comments(Intent start) {
		Activity s = launch(GroupPrivateServiceActivity.class, start);
		Activity c = launch(UserCommentActivity.class, opened(s, R.id.rl_comment, UserCommentActivity.class));
		await(() -> shown(c, R.id.pull_refresh_list) && !rows(c, R.id.tv_comment_name).isEmpty());
		return c;
	}
}
