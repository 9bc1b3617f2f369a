/*
 * Tests the group screens: lists by title and area with paging, a key department's page and
 * entries, a street clinic's pages, a VIP user choosing a clinic, and buying a private service
 * pack. Lists are read through their adapters (unwrapped from any header) as GroupExpertInfo
 * items, and rows are tapped with the header offset added. starts waits until a click has started
 * an activity and checks its class, and go then launches that activity. vipLogin marks the user as
 * VIP both in the stub server's store and in the app's shared preferences.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelbetia.activity.*;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.manager.SPManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.OrderRoutes;
import stubserver.VipRoutes;
import zjtr.client.android.R;
import zjtr.client.android.wxapi.WXPayEntryActivity;

/** Group lists by title, area and page; a group's pages and news; choosing a clinic; private service. */
public class GroupTest extends AppTestCase {

	private static final int LIST = android.R.id.list;

	/**
	 * Each poll moves the main looper on by 100 ms before checking.
	 */
	private static void await(BooleanSupplier condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Lists with a header view wrap their adapter, so the wrapped adapter is returned. Other
	 * adapters are returned as they are.
	 */
	private static Adapter rows(Activity a, int id) {
		Adapter adapter = ((AdapterView<?>) a.findViewById(id)).getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static List<String> uuids(Activity list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows(list, LIST).getCount(); i++) {
			ids.add(((GroupExpertInfo) rows(list, LIST).getItem(i)).uuid);
		}
		return ids;
	}

	/**
	 * Opens a list for a title and tag and waits until at least one group has loaded. The tag is 1
	 * only in the VIP tests.
	 */
	private static GroupListActivity list(String title, int tag) {
		GroupListActivity list = launch(GroupListActivity.class, new Intent().putExtra("title", title).putExtra("tag", tag));
		await(() -> uuids(list).size() > 0);
		return list;
	}

	private static Intent is(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Unlike nextStarted alone, this waits until the click has started something, so slow screens
	 * are covered too.
	 */
	private static Intent starts(Activity from, int id, Class<?> screen) {
		click(from, id);
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return is(screen, nextStarted(from));
	}

	private static <T extends Activity> T go(Activity from, int id, Class<T> screen) {
		return launch(screen, starts(from, id, screen));
	}

	private static void awaitNoData(Activity a) {
		await(() -> a.findViewById(R.id.ll_public_no_data).getVisibility() == VISIBLE);
	}

	private static Intent row(Activity from, int index) {
		ListView view = (ListView) from.findViewById(LIST);
		// Item positions count the header views, so the data index is shifted by their number.
		view.performItemClick(null, index + view.getHeaderViewsCount(), 0);
		return nextStarted(from);
	}

	private static Intent open(GroupListActivity list, String uuid) {
		return row(list, uuids(list).indexOf(uuid));
	}

	/**
	 * Clicks every entry equal to the item. A null item matches nothing, so the all-areas row
	 * below makes no city click.
	 */
	private static void pick(View popup, int id, String item) {
		ListView view = (ListView) popup.findViewById(id);
		for (int i = 0; i < view.getCount(); i++) {
			if (view.getAdapter().getItem(i).equals(item)) {
				view.performItemClick(null, i, 0);
			}
		}
	}

	/**
	 * Key departments open from the list tagged 0. A page is ready once it has doctors and its
	 * price text is filled in.
	 */
	private static GroupDetailActivity2 keyDepartment(String uuid) {
		GroupDetailActivity2 d = launch(GroupDetailActivity2.class, open(list("重点科室", 0), uuid));
		await(() -> rows(d, R.id.mlv).getCount() > 0 && text(d, R.id.tv_money).length() > 0);
		return d;
	}

	/**
	 * The VIP state is set both on the server and in the local preferences that the screens read.
	 */
	private static String vipLogin(String phone) {
		String uuid = loginAs(phone, "123456");
		VipRoutes.makeVip(server.store(), uuid);
		RuntimeEnvironment.getApplication().getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE).edit()
				.putString("login_vip", "true").commit();
		return uuid;
	}

	@Test
	public void listShowsTheGroupsOfItsTitleAndOpensTheirPage() {
		GroupListActivity vip = list("重点科室", 0);
		assertEquals("[g0001, g0002, g0006]", uuids(vip).toString());
		assertEquals("g0002", is(GroupDetailActivity2.class, open(vip, "g0002")).getStringExtra("gid"));
		GroupListActivity street = list("中医街", 0);
		assertEquals("[g0003, g0004, g0005]", uuids(street).subList(0, 3).toString());
		assertEquals("g0004", is(GroupDetailActivity.class, open(street, "g0004")).getStringExtra("gid"));
	}

	@Test
	public void areaPickerFiltersTheListByProvinceAndCity() {
		GroupListActivity list = list("重点科室", 0);
		// Each row holds a province, a city, the expected uuids and the expected area label.
		// Choosing every city labels the area with the province.
		String[][] picks = { { "浙江", "宁波", "[g0006]", "宁波" }, { "浙江", "全部", "[g0001, g0006]", "浙江" },
				{ "全部地区", null, "[g0001, g0002, g0006]", "全部地区" } };
		for (String[] p : picks) {
			click(list, R.id.ll_areas);
			View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			pick(popup, R.id.lv_province, p[0]);
			pick(popup, R.id.lv_city, p[1]);
			await(() -> uuids(list).toString().equals(p[2]));
			assertEquals(p[3], text(list, R.id.tv_areas));
		}
	}

	@Test
	public void pullingUpAppendsTheNextPage() {
		// Adds eleven groups with falling times, so gp10 is the oldest. Together with the street's
		// three groups that makes 14: a page of 10, then 4 more.
		for (int i = 0; i < 11; i++) {
			JsonObject g = new JsonObject();
			g.addProperty("uuid", "gp" + i);
			g.addProperty("updatetime", String.valueOf(1600000000000L - i));
			g.add("subject", new JsonArray());
			server.store().insert("groups", g);
		}
		GroupListActivity list = list("中医街", 0);
		assertEquals(10, uuids(list).size());
		list.onPullUpToRefresh(null);
		await(() -> uuids(list).size() == 14);
		assertEquals("gp10", uuids(list).get(13));
		// A second pull finds nothing more. The list stays at 14 and the no-data panel stays
		// hidden.
		list.onPullUpToRefresh(null);
		settle();
		assertEquals(14, uuids(list).size());
		assertEquals(GONE, list.findViewById(R.id.ll_public_no_data).getVisibility());
	}

	@Test
	public void keyDepartmentShowsItsDoctorsBriefNewsAndEntries() {
		loginAs("13900001001", "123456");
		GroupDetailActivity2 d = keyDepartment("g0001");
		assertEquals(server.store().where("doctors", "gid", "g0001").size(), rows(d, R.id.mlv).getCount());
		// The brief is shown in the first child of the tv_brief container, not in a TextView of
		// that id.
		assertEquals(server.store().find("groups", "uuid", "g0001").get("brief").getAsString(),
				((TextView) ((ViewGroup) d.findViewById(R.id.tv_brief)).getChildAt(0)).getText().toString());
		assertEquals("￥30", text(d, R.id.tv_money));
		await(() -> text(d, R.id.tv_news).equals("工作室本周增设周六上午专家门诊"));
		assertEquals(1, starts(d, R.id.tv_news, GroupDetailNewsActivity.class).getIntExtra("tag", 0));
		assertEquals(2, starts(d, R.id.ll_zixun, PaymentListActivity.class).getIntExtra("f_type", 0));
		starts(d, R.id.ll_yuyue, SubscribeSelectActivity.class);
		starts(d, R.id.ll_phone, TelephonyActivity.class);
		starts(d, R.id.ll_private_service, GroupPrivateServiceActivity.class);
		// Group g0002 has no phone service, so the tap shows a toast instead of opening a screen.
		click(keyDepartment("g0002"), R.id.ll_phone);
		assertEquals("该科室未开通此项服务", toast());
	}

	@Test
	public void keyDepartmentOpenedByIdLoadsItsDoctorsAndServices() {
		loginAs("13900001005", "123456");
		GroupDetailActivity2 d = launch(GroupDetailActivity2.class, new Intent().putExtra("gid", "g0001"));
		await(() -> rows(d, R.id.mlv).getCount() > 0);
		Intent phone = starts(d, R.id.ll_phone, TelephonyActivity.class);
		assertEquals("g0001", ((GroupExpertInfo) phone.getSerializableExtra("groupInfo")).uuid);
		starts(d, R.id.ll_private_service, GroupPrivateServiceActivity.class);
		// An unknown gid loads nothing. The service taps then start no screen, and the phone tap
		// ends with the same toast.
		GroupDetailActivity2 missing = launch(GroupDetailActivity2.class, new Intent().putExtra("gid", "g9999"));
		settle();
		click(missing, R.id.ll_private_service);
		click(missing, R.id.ll_phone);
		assertEquals("该科室未开通此项服务", toast());
	}

	@Test
	public void streetClinicOpensItsClinicExpertsAndNewsPages() {
		GroupDetailActivity d = launch(GroupDetailActivity.class, open(list("中医街", 0), "g0005"));
		await(() -> text(d, R.id.tv_news).equals("胡庆余堂国医馆周末义诊"));
		// A non-VIP user does not see the private-service entry on a street clinic.
		assertEquals(GONE, d.findViewById(R.id.tv_private).getVisibility());
		assertEquals("g0005", starts(d, R.id.tv_kefu, AskGroupSubmitActivity.class).getStringExtra("groupid"));
		Activity page = go(d, R.id.tv_tese, GroupZhensuoDetailActivity.class);
		// The clinic-skills page loads a URL built from the server base, a fixed path and the gid.
		assertEquals(server.baseUrl() + "group/baseinfo/skill/g0005",
				shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl());
		// This screen is built with its own controller so that it can be destroyed after the
		// check.
		ActivityController<?> c = Robolectric.buildActivity(GroupZhuanjiaDetailActivity.class,
				starts(d, R.id.tv_zhuanjia, GroupZhuanjiaDetailActivity.class)).setup();
		Activity experts = (Activity) c.get();
		await(() -> rows(experts, LIST).getCount() == 1);
		assertEquals("d0008", is(DoctorExpertDetailActivity.class, row(experts, 0)).getStringExtra("uuid"));
		c.destroy();
		Activity news = go(d, R.id.tv_news, GroupDetailNewsActivity.class);
		await(() -> rows(news, LIST).getCount() == 2);
		// The news tag 1 for this clinic has no entries and shows the no-data panel.
		awaitNoData(launch(GroupDetailNewsActivity.class, new Intent().putExtra("gid", "g0005").putExtra("tag", 1)));
	}

	@Test
	public void vipUserChoosesTheClinicOnceAndTheListReturns10() {
		String uuid = vipLogin("13900001002");
		GroupListActivity list = list("中医街", 1);
		Intent pick = open(list, "g0003");
		GroupDetailActivity d = launch(GroupDetailActivity.class, pick);
		click(d, R.id.bt_right);
		await(d::isFinishing);
		assertEquals("指定诊所成功", toast());
		// A successful choice finishes the detail page with result code 10. The list then passes
		// 10 back and finishes as well.
		assertEquals(10, shadowOf(d).getResultCode());
		assertEquals("g0003", server.store().find("basefamilies", "uid", uuid).get("gid").getAsString());
		shadowOf(list).receiveResult(pick, 10, null);
		assertTrue(list.isFinishing());
		assertEquals(10, shadowOf(list).getResultCode());

		GroupDetailActivity again = launch(GroupDetailActivity.class, open(list("中医街", 1), "g0004"));
		click(again, R.id.bt_right);
		// A user who has already chosen a clinic is refused, and the page stays open.
		await(() -> "已经有指定的诊所，不能再指定!".equals(toast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void vipUserSeesTheClinicsPrivateServicePacks() {
		vipLogin("13900001003");
		GroupDetailActivity d = launch(GroupDetailActivity.class, new Intent().putExtra("gid", "g0001"));
		await(() -> text(d, R.id.tv_orgnization).length() > 0);
		Activity s = go(d, R.id.tv_private, GroupDetailPrivateServiceActivity.class);
		// The VIP private-service page lists four packs. A clinic without packs shows the no-data
		// panel.
		await(() -> rows(s, R.id.mlv).getCount() == 4);
		assertEquals("8:30-17:30", text(s, R.id.tv_zuozhen_time));
		awaitNoData(launch(GroupDetailPrivateServiceActivity.class, new Intent().putExtra("gid", "g0005")));
		GroupDetailActivity missing;
		synchronized (server.store()) { // the server answers after the tap
			missing = launch(GroupDetailActivity.class, new Intent().putExtra("gid", "g9999"));
			click(missing, R.id.tv_private);
		}
		// Once the lock is released and the looper settles, the unknown group's tap has still
		// started nothing.
		settle();
		assertNull(nextStarted(missing));
	}

	@Test
	public void privateDoctorPackIsOrderedAndStaysUnpaid() {
		String uuid = loginAs("13900001004", "123456");
		Activity service = go(keyDepartment("g0001"), R.id.ll_private_service, GroupPrivateServiceActivity.class);
		await(() -> rows(service, R.id.mlv).getCount() == 4);
		ListView packs = (ListView) service.findViewById(R.id.mlv);
		packs.getAdapter().getView(0, null, packs).performClick();
		Activity basic = launch(ServicePackageDetailActivity.class, nextStarted(service));
		// The first pack has no buy button. The second leads to the payment screen with its price.
		assertEquals(GONE, basic.findViewById(R.id.bt_sure).getVisibility());
		packs.getAdapter().getView(1, null, packs).performClick();
		Activity detail = launch(ServicePackageDetailActivity.class, nextStarted(service));
		Intent toPay = starts(detail, R.id.bt_sure, GroupPrivateServicePayActivity.class);
		assertEquals("80元", toPay.getStringExtra("price"));

		GroupPrivateServicePayActivity pay = launch(GroupPrivateServicePayActivity.class, toPay);
		await(() -> pay.getSupportFragmentManager().findFragmentByTag("") == null);
		Intent charge = starts(pay, R.id.bt_sure, WXPayEntryActivity.class);
		// The order is created when payment is confirmed, before the WeChat screen answers.
		JsonObject order = OrderRoutes.latestOrder(server.store(), uuid);
		assertEquals("p0017", order.get("product").getAsString());
		Activity answer = launch(WXPayEntryActivity.class, charge);
		shadowOf(pay).receiveResult(charge, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
		// testPaid is not set, so the WeChat entry reports a failure and the payment screen closes
		// while the order stays new.
		assertEquals("付款失败", toast());
		assertTrue(pay.isFinishing());
		assertEquals("new", order.get("paystatus").getAsString());

		// Once the order is marked paid, buying the same pack again is refused with a toast and no
		// screen starts.
		OrderRoutes.markPaid(server.store(), order.get("_id").getAsString());
		click(detail, R.id.bt_sure);
		await(() -> "您已经购买过该服务包".equals(toast()));
		assertNull(nextStarted(detail));
	}
}
