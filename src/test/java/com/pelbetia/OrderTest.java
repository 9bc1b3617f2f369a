/*
 * Drives the order screens against the test server's store. Each test writes orders straight into
 * the store, logs in, opens the my-orders list, clicks a row to reach a detail screen, and checks
 * what that screen shows. Payment is run by hand through Robolectric shadows. The detail screen
 * starts PaymentListActivity, which starts WXPayEntryActivity; pay() launches each started intent
 * and hands each result back to its starter, innermost first. The charge field keeps the last
 * charge that pay() saw, so later assertions can read its order number, channel and amount.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelbetia.activity.*;
import com.pelbetia.info.OrderListInfo;

import org.junit.Test;

import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.OrderRoutes;
import zjtr.client.android.R;
import zjtr.client.android.wxapi.WXPayEntryActivity;

/** My orders, their details, and paying them through PaymentListActivity and the payment stand-in. */
public class OrderTest extends AppTestCase {

	/**
	 * Set by pay() from the JSON extra of the WXPayEntryActivity intent, so it holds the charge of
	 * the most recent payment run in this test.
	 */
	private JsonObject charge;

	/**
	 * Reads the whole response body of a GET on the server as UTF-8, so tests can query endpoints
	 * directly; for example, "{}" is returned when no paid question is usable.
	 */
	private static String get(String path) throws Exception {
		return new String(new URL(server.baseUrl() + path).openStream().readAllBytes(), "UTF-8");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the string values of the named members with single spaces, so one assertEquals can
	 * check several fields; fields(charge, "order_no", "amount") gives "<id> 3000". A missing
	 * member makes o.get return null and the call throws.
	 */
	private static String fields(JsonObject o, String... names) {
		StringBuilder b = new StringBuilder();
		for (String n : names) {
			b.append(b.length() > 0 ? " " : "").append(o.get(n).getAsString());
		}
		return b.toString();
	}

	private static String order(String uid, String product) {
		return fields(OrderRoutes.order(server.store(), uid, product), "_id");
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Each poll first advances the main looper clock by 50 ms, so delayed posts and network
	 * callbacks run before the condition is read again.
	 */
	private static void await(BooleanSupplier condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Waits until `from` has started an activity, then pops it and fails if it is not of the given
	 * class. Any earlier started intent must already be consumed, or it is the one checked.
	 */
	private static Intent started(Activity from, Class<?> type) {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = nextStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The screen that the given row of my orders opens. */
	private static <T extends Activity> T open(int row, Class<T> screen) {
		// A fresh list is launched on each call, so rows reflect the store as it is now.
		MyOrderPayListActivity list = launch(MyOrderPayListActivity.class, new Intent());
		ListView lv = list.findViewById(android.R.id.list);
		// The list counts two entries beyond its order rows (4 for two orders in the group test),
		// so count > row + 1 means the order at position `row` has loaded.
		await(() -> lv.getCount() > row + 1);
		lv.performItemClick(null, row, 0);
		// The screen is launched with the exact intent the row click started, so it receives the
		// row's extras.
		return launch(screen, started(list, screen));
	}

	/** Runs the PaymentListActivity the caller started through the stand-in; its answer (or back) goes to the caller. */
	private PaymentListActivity pay(Activity caller, String price) {
		// The caller must already have started PaymentListActivity, usually by a click on bt_pay.
		Intent open = started(caller, PaymentListActivity.class);
		PaymentListActivity p = launch(PaymentListActivity.class, open);
		// Waiting for the price text also ensures the screen has loaded before any button is
		// pressed.
		await(() -> price.equals(text(p, R.id.tv_price)));
		// Without a charge extra the user must choose a channel; the test picks the WeChat radio
		// button and confirms. With a charge extra, the screen goes straight to
		// WXPayEntryActivity.
		if (open.getStringExtra("charge") == null) {
			click(p, R.id.rb_wx);
			click(p, R.id.bt_sure);
		}
		Intent wx = started(p, WXPayEntryActivity.class);
		charge = JsonParser.parseString(wx.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"))
				.getAsJsonObject();
		// WXPayEntryActivity sets its own result code and intent, which depend on
		// WXPayEntryActivity.testPaid.
		Activity stand = launch(WXPayEntryActivity.class, wx);
		// Results are delivered innermost first: PaymentListActivity handles the payment answer
		// before the caller receives PaymentListActivity's result.
		shadowOf(p).receiveResult(wx, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
		shadowOf(caller).receiveResult(open, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return p;
	}

	/** An unpaid call order with its phone booking on 2099-01-01 at 10:00. */
	private static JsonObject callOrder(String uid) {
		// Product p0008 is the one that makes a call order here. The call record is linked both
		// ways: call.payid is the order id, and order.call_yuyueid is the call's id.
		JsonObject order = OrderRoutes.order(server.store(), uid, "p0008");
		JsonObject call = JsonParser.parseString("{did:'d0001',gid:'',date:'20990101',time:'4',status:'new'}")
				.getAsJsonObject();
		call.addProperty("uid", uid);
		call.addProperty("payid", fields(order, "_id"));
		order.addProperty("call_yuyueid", fields(server.store().insert("callyuyues", call), "_id"));
		return call;
	}

	@Test
	public void myOrdersListPageByPageAndOpenTheirDetails() {
		loginAs("13800001201", "123456");
		// The first user has no orders, so the list shows its empty-state view.
		MyOrderPayListActivity empty = launch(MyOrderPayListActivity.class, new Intent());
		await(() -> shown(empty, R.id.ll_public_error_data));
		assertEquals("暂无数据", text(empty, R.id.tv_data_state));

		String uid = loginAs("13800001202", "123456");
		Map<String, String> expected = new HashMap<String, String>();
		for (int i = 1; i <= 11; i++) {
			// 2 * i - 1 gives the odd products p0001 to p0021. Each order's category decides
			// whether it should open the phone detail screen (category ends with "call") or the
			// ordinary detail screen.
			JsonObject o = OrderRoutes.order(server.store(), uid, String.format("p%04d", 2 * i - 1));
			expected.put(fields(o, "_id"), fields(o, "category").endsWith("call")
					? MyOrderPayPhoneDetailActivity.class.getName() : MyOrderPayDetailActivity.class.getName());
		}
		MyOrderPayListActivity list = launch(MyOrderPayListActivity.class, new Intent());
		ListView lv = list.findViewById(android.R.id.list);
		// Twelve entries means the first page holds ten of the eleven orders; the pull-up at the
		// next step loads the eleventh.
		await(() -> lv.getCount() == 12);
		View first = lv.getAdapter().getView(1, null, lv);
		assertEquals("待咨询", ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
		list.onPullUpToRefresh(null);
		await(() -> lv.getCount() == 13);
		Map<String, String> opened = new HashMap<String, String>();
		for (int row = 1; row <= 11; row++) {
			// Each click's intent is popped at once, so the next click's intent is the next one
			// read. Comparing the maps shows that each order opens exactly one screen of the
			// expected class.
			lv.performItemClick(null, row, 0);
			Intent intent = nextStarted(list);
			opened.put(((OrderListInfo) intent.getSerializableExtra("info"))._id, intent.getComponent().getClassName());
		}
		assertEquals(expected, opened);
	}

	@Test
	public void paymentWithTheStandInLeavesTheOrderUnpaid() throws Exception {
		String uid = loginAs("13800001203", "123456");
		String id = order(uid, "p0001");
		MyOrderPayDetailActivity detail = open(1, MyOrderPayDetailActivity.class);
		// The pay number shows the first six characters of the order id.
		assertEquals("张明 待咨询 " + id.substring(0, 6), text(detail, R.id.tv_name) + " "
				+ text(detail, R.id.tv_status) + " " + text(detail, R.id.tv_paynumber));
		assertTrue(shown(detail, R.id.bt_pay) && !shown(detail, R.id.bt_question));
		click(detail, R.id.bt_pay);
		PaymentListActivity p = pay(detail, "￥20");
		assertEquals("付款失败", toast());
		assertFalse(p.isFinishing());
		// The amount is in the smallest unit: the displayed "￥20" becomes 2000.
		assertEquals(id + " wx 2000 false", fields(charge, "order_no", "channel", "amount", "paid"));
		// Paying does not create a second order for the user.
		assertEquals(1, server.store().where("orders", "uid", uid).size());
		assertEquals("new", fields(server.store().find("orders", "_id", id), "paystatus"));
		assertTrue(shown(detail, R.id.bt_pay) && !shown(detail, R.id.bt_question));
		assertEquals("{}", get("query/order/usable/question/" + uid + "/d0001"));
		// A press made while offline is followed by a normal press, which must still start
		// WXPayEntryActivity again.
		offline(() -> p.findViewById(R.id.bt_sure).performClick());
		click(p, R.id.bt_sure);
		started(p, WXPayEntryActivity.class);
	}

	@Test
	public void groupQuestionOrderPaysItsGroupsProductAndEachOrderHasItsOwnNumber() {
		String uid = loginAs("13800001208", "123456");
		order(uid, "p0001");
		String group = order(uid, "p0005");
		ListView lv = launch(MyOrderPayListActivity.class, new Intent()).findViewById(android.R.id.list);
		await(() -> lv.getCount() == 4);
		// Row 1's view is passed in as the convertView for row 2, so the doctor-type label must be
		// set even on a recycled view.
		View doctorRow = lv.getAdapter().getView(2, lv.getAdapter().getView(1, null, lv), lv);
		assertEquals(View.VISIBLE, doctorRow.findViewById(R.id.tv_doctorType).getVisibility());
		String other = text(open(2, MyOrderPayDetailActivity.class), R.id.tv_paynumber);
		MyOrderPayDetailActivity detail = open(1, MyOrderPayDetailActivity.class);
		// Different orders must show different pay numbers.
		assertNotEquals(other, text(detail, R.id.tv_paynumber));
		click(detail, R.id.bt_pay);
		pay(detail, "￥30");
		// The p0005 order is at row 1, as the charge's order_no confirms; its price is 3000 in the
		// smallest unit.
		assertEquals(group + " 3000", fields(charge, "order_no", "amount"));
	}

	@Test
	public void phoneOrderShowsItsCallAndPaysItsOwnChargeUnpaid() {
		String uid = loginAs("13800001204", "123456");
		JsonObject call = callOrder(uid);
		MyOrderPayPhoneDetailActivity detail = open(1, MyOrderPayPhoneDetailActivity.class);
		await(() -> "2099年01月01日 10:00".equals(text(detail, R.id.tv_pay_time)));
		assertTrue(shown(detail, R.id.bt_pay) && !shown(detail, R.id.bt_question));
		click(detail, R.id.bt_pay);
		PaymentListActivity p = pay(detail, "￥50");
		// The phone order arrives with its charge, so the channel choice is disabled.
		assertFalse(p.findViewById(R.id.rb_wx).isEnabled());
		assertEquals("付款失败", toast());
		// Unlike the question order, a failed phone payment closes the payment screen.
		assertTrue(p.isFinishing());
		JsonObject order = server.store().find("orders", "_id", fields(call, "payid"));
		// The charge sent to the payment activity is the one stored on the order.
		assertEquals(order.getAsJsonObject("charge").get("id"), charge.get("id"));
		// After a failed payment, both the order's paystatus and the call's status stay "new".
		assertEquals("alipay new new", fields(charge, "channel") + " " + fields(order, "paystatus") + " "
				+ fields(call, "status"));
		assertTrue(shown(detail, R.id.bt_pay));
	}

	@Test
	public void paidQuestionAndCallBecomeUsable() throws Exception {
		// This flag makes WXPayEntryActivity report success. The finally block resets it, so the
		// other tests still see unpaid results.
		WXPayEntryActivity.testPaid = true;
		try {
			String uid = loginAs("13800001205", "123456");
			String id = order(uid, "p0001");
			MyOrderPayDetailActivity detail = open(1, MyOrderPayDetailActivity.class);
			click(detail, R.id.bt_pay);
			PaymentListActivity p = pay(detail, "￥20");
			// The payment provider, not the app, tells the server of the paid charge.
			OrderRoutes.markPaid(server.store(), fields(charge, "id"));
			assertEquals("付款成功", toast());
			assertTrue(p.isFinishing());
			// Once the order is paid, the detail screen swaps its pay button for the question
			// button.
			assertTrue(shown(detail, R.id.bt_question) && !shown(detail, R.id.bt_pay));
			String usable = get("query/order/usable/question/" + uid + "/d0001");
			assertEquals(id, fields(JsonParser.parseString(usable).getAsJsonObject(), "_id"));
			click(detail, R.id.bt_question);
			Intent ask = started(detail, AskDoctorSubmitActivity.class);
			// The question screen gets the order id as payid and flag 2, and the detail screen
			// closes behind it.
			assertEquals(id + " 2", ask.getStringExtra("payid") + " " + ask.getIntExtra("flag", 0));
			assertTrue(detail.isFinishing());

			JsonObject call = callOrder(loginAs("13800001206", "123456"));
			MyOrderPayPhoneDetailActivity phone = open(1, MyOrderPayPhoneDetailActivity.class);
			click(phone, R.id.bt_pay);
			pay(phone, "￥50");
			OrderRoutes.markPaid(server.store(), fields(charge, "id"));
			assertEquals("付款成功", toast());
			assertFalse(shown(phone, R.id.bt_pay));
			// Paying a call order moves its booking from "new" to "inprocess".
			assertEquals("inprocess", fields(call, "status"));
		} finally {
			WXPayEntryActivity.testPaid = false;
		}
	}

	@Test
	public void paidOrdersOpenTheirGroupQuestionOrTheirChat() {
		String uid = loginAs("13800001207", "123456");
		String group = order(uid, "p0005");
		OrderRoutes.markPaid(server.store(), group);
		// The p0002 order already has a question (msgid), so its question button opens that chat
		// instead of a new question. It was ordered after p0005, so it appears at row 1.
		OrderRoutes.markPaid(server.store(), order(uid, "p0002")).addProperty("msgid", "m-order");
		MyOrderPayDetailActivity asked = open(1, MyOrderPayDetailActivity.class);
		assertTrue(shown(asked, R.id.bt_question) && !shown(asked, R.id.bt_pay));
		click(asked, R.id.bt_question);
		assertEquals("m-order", started(asked, ChatActivity.class).getStringExtra("msgId"));
		MyOrderPayDetailActivity fresh = open(2, MyOrderPayDetailActivity.class);
		assertEquals("杭州市中医院内科名医工作室", text(fresh, R.id.tv_name));
		click(fresh, R.id.bt_question);
		Intent ask = started(fresh, AskGroupSubmitActivity.class);
		// The paid group order opens the group question screen with its own id and the group
		// g0001.
		assertEquals(group + " g0001", ask.getStringExtra("payid") + " " + ask.getStringExtra("groupid"));
	}
}
