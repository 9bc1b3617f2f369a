/*
 * Walks the booking and phone-consultation flows through their screens, using the stub server both
 * to fetch the doctor and group models passed in intents and to check what each step wrote to the
 * store. Screens opened for a result are run by answer, which launches the started screen, lets
 * the test act on it, then feeds its result back to the caller. form and submit build a complete
 * booking request. payUnpaid runs the payment chain without paying, so each test can then check
 * the unpaid state on screen and in the store.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelbetia.activity.*;
import com.pelbetia.activity2.PrivateDoctorSubscribeTimeActivity;
import com.pelbetia.info.OrderListInfo;
import com.pelbetia.parse.ParserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import stubserver.BookingRoutes;
import stubserver.OrderRoutes;
import zjtr.client.android.R;
import zjtr.client.android.wxapi.WXPayEntryActivity;

/** Appointments and phone consultations: book, pay (unpaid), cancel, my bookings, phone booking and details. */
public class BookingTest extends AppTestCase {

	private static String get(String path) throws Exception {
		// Reads the whole reply body as UTF-8, giving the raw JSON the app's parsers take.
		return new String(new URL(server.baseUrl() + path).openStream().readAllBytes(), "UTF-8");
	}

	private static Serializable doctor(String did) throws Exception {
		// The parsed doctor travels in intents as a Serializable extra, hence the cast.
		return (Serializable) ParserManager.getAskDoctorInfoExpertParser(get("doctor/getinfo/" + did));
	}

	/** The texts of views, or the values of a store record's fields, space-separated. */
	private static String text(Object from, Object... keys) {
		StringBuilder b = new StringBuilder();
		for (Object k : keys) {
			// A JsonObject source takes keys as field names; any other source takes them as view
			// ids, searched under an activity's decor view or the given view; text(booking,
			// "name", "age") gives "王小明 30".
			b.append(b.length() > 0 ? " " : "").append(from instanceof JsonObject
					? ((JsonObject) from).get((String) k).getAsString()
					: ((TextView) (from instanceof Activity ? ((Activity) from).getWindow().getDecorView()
							: (View) from).findViewById((Integer) k)).getText());
		}
		return b.toString();
	}

	private static void pick(AdapterView<?> list, int position) {
		// Waits until the adapter holds the position, so the click is never made on a list still
		// loading.
		idleUntil(() -> list.getAdapter().getCount() > position);
		list.performItemClick(null, position, 0);
	}

	/** Runs the screen the caller started for a result and hands its answer back. */
	private static <T extends Activity> void answer(Activity caller, Class<T> type, Consumer<T> act) {
		// The caller starts the screen asynchronously, so this waits before taking its intent.
		idleUntil(() -> shadowOf(caller).peekNextStartedActivity() != null);
		Intent started = nextStarted(caller);
		assertEquals(type.getName(), started.getComponent().getClassName());
		T screen = launch(type, started);
		act.accept(screen);
		// Hands back the result code and intent the screen set, as a return from a screen started
		// for a result would.
		shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The first slot of a doctor ("doctorInfo") or group ("groupinfo") chosen, its form filled with the SMS code. */
	private static SubscribeDetailActivity form(String key, Serializable owner, String phone) {
		SubscribeSelectActivity select = launch(SubscribeSelectActivity.class, new Intent().putExtra(key, owner));
		pick(select.findViewById(R.id.pull_refresh_list), 0);
		SubscribeDetailActivity detail = launch(SubscribeDetailActivity.class, nextStarted(select));
		type(detail, R.id.et_name, "王小明");
		click(detail, R.id.radioMale);
		click(detail, R.id.ll_age);
		answer(detail, SelectedAgeDialogActivity.class, a -> {
			// Age 30 is what the stored booking is later expected to hold.
			a.<NumberPicker>findViewById(R.id.np_age).setValue(30);
			click(a, R.id.bt_sure);
		});
		click(detail, R.id.ll_pay);
		answer(detail, StringDialogActivity.class, a -> {
			ListView types = a.findViewById(R.id.lv);
			// Item 2 is the payment type both flows choose; its text must be dark, tested as red
			// plus green plus blue below 384, an average channel value under 128.
			int color = ((TextView) types.getAdapter().getView(2, null, types)).getCurrentTextColor();
			assertTrue("dark text on the white panel", Color.red(color) + Color.green(color) + Color.blue(color) < 384);
			pick(types, 2);
		});
		type(detail, R.id.et_phone, phone);
		// Cleared so an older toast cannot satisfy the wait for the code-sent message.
		ShadowToast.reset();
		click(detail, R.id.tv_verify);
		idleUntil(() -> "验证码已发送".equals(toast()));
		// Reads from the stub store the code issued for this phone number.
		type(detail, R.id.et_verify, BookingRoutes.yuyueCode(server.store(), phone));
		return detail;
	}

	private static Intent submit(SubscribeDetailActivity detail) {
		// Clearing the toast lets the wait below tell a fresh refusal from an old message.
		ShadowToast.reset();
		click(detail, R.id.bt_submit);
		// Either a next screen or a toast ends the wait, so a refused submit returns null.
		idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null || toast() != null);
		return nextStarted(detail);
	}

	private static void payUnpaid(Activity payer) {
		// The payment list opens the payment entry screen, which is closed untouched, so the
		// payment ends without success.
		answer(payer, PaymentListActivity.class, p -> answer(p, WXPayEntryActivity.class, w -> { }));
		assertEquals("付款失败", toast());
	}

	/** The screen that my orders' first order opens. */
	private static Intent firstOrder() {
		MyOrderPayListActivity orders = launch(MyOrderPayListActivity.class, new Intent());
		// Runs the delayed work posted within 400 ms of launch before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ListView list = orders.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 2);
		// Position 1 is taken as the first order.
		list.performItemClick(null, 1, 0);
		return nextStarted(orders);
	}

	@Test
	public void bookingShowsItsPaymentAndStaysUnpaid() throws Exception {
		String uid = loginAs("13800001101", "123456");
		SubscribeDetailActivity detail = form("doctorInfo", doctor("d0001"), "13800001101");
		// The store keeps the price as 2000 and the screen shows 20元, i.e. the price is held in
		// hundredths of a yuan.
		assertEquals("20元", text(detail, R.id.tv_price));
		Intent shown = submit(detail);
		JsonObject booking = server.store().find("yuyues", "uid", uid);
		assertEquals("王小明 30 male new 2000", text(booking, "name", "age", "sex", "status", "price"));
		// The pay screen is opened with the new booking's id.
		assertEquals(booking.get("_id").getAsString(), shown.getStringExtra("_id"));
		SubscribePayActivity pay = launch(SubscribePayActivity.class, shown);
		assertEquals("预约医生 张明 未付款", text(pay, R.id.tv_title, R.id.tv_doctor_name, R.id.tv_status));
		click(pay, R.id.bt_pay);
		payUnpaid(pay);
		assertEquals("未付款", text(pay, R.id.tv_status));
		// After the failed payment the booking and its order both stay new, and the order keeps
		// the chosen channel and the same price 2000.
		assertEquals("new new alipay 2000", text(booking, "status") + " " + text(server.store().find("orders",
				"yuyueid", shown.getStringExtra("_id")), "paystatus", "channel", "price"));
	}

	@Test
	public void fullSlotAndMissingFieldAreRefusedAndCancelFreesThePlace() throws Exception {
		Serializable group = (Serializable) ParserManager.getGroupExpertDetailParser(get("group/getinfo/g0002"));
		// The second user fills a form first; the first user then books the same group slot, so
		// that earlier form meets a taken slot.
		String second = loginAs("13800001103", "123456");
		SubscribeDetailActivity theirs = form("groupinfo", group, "13800001103");
		String first = loginAs("13800001102", "123456");
		SubscribePayActivity pay = launch(SubscribePayActivity.class, submit(form("groupinfo", group, "13800001102")));
		// A blank name must be refused with its own toast.
		type(theirs, R.id.et_name, "");
		assertNull(submit(theirs));
		assertEquals("患者姓名不能为空", toast());
		type(theirs, R.id.et_name, "李四");
		assertNull(submit(theirs));
		assertEquals("此时间段的医生已预约过", toast());
		// The refused attempts created no booking for the second user.
		assertTrue(server.store().where("yuyues", "uid", second).isEmpty());
		SubscribeSelectActivity select = launch(SubscribeSelectActivity.class, new Intent().putExtra("groupinfo", group));
		pick(select.findViewById(R.id.pull_refresh_list), 0);
		// With no places left, choosing the slot opens nothing and shows a toast.
		assertNull(nextStarted(select));
		assertEquals("剩余预约号为空，不能预约", toast());

		// Cancelling the first user's booking frees the place, so the waiting form then submits
		// through to the pay screen.
		click(pay, R.id.bt_cancel_sub);
		idleUntil(pay::isFinishing);
		assertEquals("已取消预约", toast());
		assertEquals("cancel", text(server.store().find("yuyues", "uid", first), "status"));
		assertEquals(SubscribePayActivity.class.getName(), submit(theirs).getComponent().getClassName());
	}

	@Test
	public void myAppointmentsListTheirStatesAndOpenEach() {
		String uid = loginAs("13800001104", "123456");
		// y2 has the newest createtime, then y1, then the ten cancelled ones; y2 is a doctor
		// booking (did), the rest are group bookings (gid).
		List<String> rows = new ArrayList<String>(Arrays.asList("_id:'y1',gid:'g0001',status:'complete',createtime:'1000020'",
				"_id:'y2',did:'d0001',status:'new',createtime:'1000021'"));
		for (int i = 10; i < 20; i++) {
			rows.add("_id:'y" + i + "',gid:'g0001',status:'cancel',createtime:'10000" + i + "'");
		}
		for (String y : rows) {
			// Each row gets the user, date, time, price and a payid; substring(5, 7) takes the
			// characters after "_id:'", so y2 gets payid "o-y2".
			server.store().insert("yuyues", JsonParser.parseString("{" + y + ",uid:'" + uid
					+ "',date:'20990101',time:'上午',price:'2000',payid:'o-" + y.substring(5, 7) + "'}").getAsJsonObject());
		}
		MySubscribeActivity mine = launch(MySubscribeActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView list = mine.findViewById(android.R.id.list);
		// 12 and 14 are the adapter counts expected before and after loading more; the offline
		// refresh below leaves 2.
		idleUntil(() -> list.getAdapter().getCount() == 12);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reporting every item visible and then the idle state is what makes the list load the
		// next page.
		scroll.onScroll(list, 0, list.getCount(), list.getCount());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> list.getAdapter().getCount() == 14);
		// Position 1 is y2: doctor 张明, unpaid, stored price 2000 shown as 20元; position 3 is a
		// cancelled booking.
		assertEquals("张明 未付款 20元", text(list.getAdapter().getView(1, null, list), R.id.tv_doctor_name,
				R.id.tv_status, R.id.tv_price));
		assertEquals("已取消", text(list.getAdapter().getView(3, null, list), R.id.tv_status));
		// Position 2 (y1, complete) is built into the view of position 1, so the status text and
		// its green must be set even on a recycled row; the next line recycles it back and expects
		// the doctor-type badge visible again.
		View done = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		assertEquals("已完成 " + Color.parseColor("#3eb859"), text(done, R.id.tv_status) + " "
				+ ((TextView) done.findViewById(R.id.tv_status)).getCurrentTextColor());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, done, list).findViewById(R.id.tv_doctorType).getVisibility());
		// Opening y2 passes its id, payid and status to the pay screen.
		list.performItemClick(null, 1, 0);
		Intent open = nextStarted(mine);
		assertEquals(SubscribePayActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("y2 o-y2 new", open.getStringExtra("_id") + " " + open.getStringExtra("payid") + " "
				+ open.getStringExtra("pay_status"));
		// Refreshing while the server is unreachable leaves 2 entries; tapping the error panel
		// reloads the list.
		offline(() -> {
			mine.onPullDownToRefresh(null);
			return null;
		});
		assertEquals(2, list.getAdapter().getCount());
		click(mine, R.id.ll_public_error_data);
		idleUntil(() -> list.getAdapter().getCount() == 12);
	}

	@Test
	public void phoneBookingPaysUnpaidAndListsUnderMyOrders() throws Exception {
		String uid = loginAs("13800001105", "123456");
		TelephonyActivity phone = launch(TelephonyActivity.class, new Intent().putExtra("doctorInfo", doctor("d0001")));
		click(phone, R.id.ll_subscribe);
		answer(phone, PrivateDoctorSubscribeTimeActivity.class, a -> {
			// The first date shown; moving right offline must change it while the slot grid stays
			// empty.
			String first = text(a, R.id.tv_time);
			offline(() -> a.findViewById(R.id.iv_time_right).performClick());
			assertNotEquals(first, text(a, R.id.tv_time));
			assertEquals(0, a.<GridView>findViewById(R.id.gv).getCount());
			// Moving back left reloads the slots, and the first is chosen.
			click(a, R.id.iv_time_left);
			pick(a.findViewById(R.id.gv), 0);
		});
		// Choosing a slot sets the fee shown.
		assertEquals("￥50", text(phone, R.id.tv_money));
		type(phone, R.id.tv_phone, "13800001105");
		click(phone, R.id.ll_pay);
		answer(phone, StringDialogActivity.class, a -> pick(a.findViewById(R.id.lv), 2));
		click(phone, R.id.bt_sure);
		payUnpaid(phone);
		JsonObject call = server.store().find("callyuyues", "uid", uid);
		// The stored phone booking keeps time "2" for the chosen slot and stays new after the
		// failed payment.
		assertEquals("2 new", text(call, "time", "status"));
		Intent order = firstOrder();
		assertEquals(MyOrderPayPhoneDetailActivity.class.getName(), order.getComponent().getClassName());
		OrderListInfo info = (OrderListInfo) order.getSerializableExtra("info");
		// The order entry points at the phone booking through its payid and is a call order still
		// new.
		assertEquals(text(call, "payid") + " call new", info._id + " " + info.category + " " + info.paystatus);
	}

	@Test
	public void phoneOrderImageOpensTheGroupsPhoneService() {
		// Creates an order from the stub's record p0020 for the new user, so my orders has an
		// entry to open.
		OrderRoutes.order(server.store(), loginAs("13800001106", "123456"), "p0020");
		MyOrderPayPhoneDetailActivity order = launch(MyOrderPayPhoneDetailActivity.class, firstOrder());
		click(order, R.id.iv_image);
		TelephoneDetailActivity detail = launch(TelephoneDetailActivity.class, nextStarted(order));
		// The group's phone-service screen loads asynchronously, so its title is awaited before
		// the hours are checked.
		idleUntil(() -> text(detail, R.id.tv_title).equals("杭州市中医院内科名医工作室"));
		assertEquals("8:30-17:30", text(detail, R.id.tv_time));
	}
}
