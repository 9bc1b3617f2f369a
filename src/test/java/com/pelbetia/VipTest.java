/*
 * Robolectric tests that drive the VIP clinic, private-doctor and health-service screens against a
 * stub server store. Each test seeds the store and logs in a user. It launches a screen and idles
 * the main looper until a view condition holds, then checks what the screen shows and what the
 * store now holds. The helpers find views and count list rows without the list's header and footer
 * rows. They also check which screen an intent starts, and they submit forms: each form must
 * finish with result 100, and its intent is handed back to the screen that started it.
 */
package com.pelbetia;

import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.*;
import com.pelbetia.activity2.*;
import com.pelbetia.info.HealthEvaluationInfo;
import com.pelbetia.manager.SPManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.OrderRoutes;
import stubserver.Store;
import stubserver.VipRoutes;
import zjtr.client.android.R;

/** VIP private clinic, my private doctors, the health service and its forms, evaluations and reports. */
public class VipTest extends AppTestCase {

	/**
	 * The main looper is idled 100 ms before each check, so work posted to it can run before the
	 * condition is read again. This includes the stub list's refresh callbacks.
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

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == VISIBLE;
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/**
	 * Counts only data rows. With the stub list's single header and single footer, a count of 5
	 * gives 3.
	 */
	private static int rows(Activity a) {
		return list(a).getCount() - list(a).getHeaderViewsCount() - list(a).getFooterViewsCount();
	}

	private static Intent is(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Intent starts(Activity from, int id, Class<?> screen) {
		click(from, id);
		return is(screen, nextStarted(from));
	}

	/**
	 * Index 0 means the first data row, because the position is shifted past the header rows.
	 */
	private static Intent row(Activity a, int index) {
		list(a).performItemClick(null, index + list(a).getHeaderViewsCount(), 0);
		return nextStarted(a);
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		return launch(screen, starts(from, id, screen));
	}

	/**
	 * receiveResult looks up the request code of the intent the caller started, and that intent is
	 * the form's own launch intent. Passing null skips the hand-back for screens whose result is
	 * not checked.
	 */
	private static void submit(Activity form, Activity caller) {
		click(form, R.id.bt_submit);
		await(form::isFinishing);
		assertEquals(100, shadowOf(form).getResultCode());
		if (caller != null) {
			shadowOf(caller).receiveResult(form.getIntent(), 100, null);
		}
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE);
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/**
	 * The fields are joined with single spaces so that several fields compare as one string. For
	 * example, answers plus did gives "A,C,B,A d0004".
	 */
	private static String str(JsonObject o, String... fields) {
		return Arrays.stream(fields).map(f -> Store.str(o, f)).collect(Collectors.joining(" "));
	}

	/**
	 * Each product is ordered and then marked paid, so the new user owns those services.
	 */
	private static String familyUser(String phone, String... products) {
		String uuid = loginAs(phone, "123456");
		for (String p : products) {
			OrderRoutes.markPaid(server.store(), OrderRoutes.order(server.store(), uuid, p).get("_id").getAsString());
		}
		return uuid;
	}

	private static PrivateHealthServiceActivity hub() {
		MyPrivateDoctorActivity mine = launch(MyPrivateDoctorActivity.class, new Intent());
		await(() -> rows(mine) > 0);
		// The adapter includes the header row, so position 1 is the first data row; its own view
		// is clicked rather than the list item.
		list(mine).getAdapter().getView(1, null, list(mine)).performClick();
		return launch(PrivateHealthServiceActivity.class, nextStarted(mine));
	}

	/**
	 * Gives the last match in the store's order, which is the newest one inserted. With no match,
	 * get(-1) throws.
	 */
	private static JsonObject newest(String collection, String uuid) {
		List<JsonObject> all = server.store().where(collection, "uuid", uuid);
		return all.get(all.size() - 1);
	}

	@Test
	public void vipUserPicksAClinicThroughTheGroupListAndSeesIt() {
		String uuid = loginAs("13900013001", "123456");
		VipRoutes.makeVip(server.store(), uuid);
		// The stored flag tells the screen the user is VIP, matching the store change made just
		// before it.
		prefs().edit().putString("login_vip", "true").commit();
		VipPrivateClinicActivity clinic = launch(VipPrivateClinicActivity.class, new Intent());
		await(() -> shown(clinic, R.id.tv_empty) && shown(clinic, R.id.bt_right));
		Intent pick = starts(clinic, R.id.bt_right, GroupListActivity.class);
		GroupListActivity groups = launch(GroupListActivity.class, pick);
		await(() -> rows(groups) > 0);
		Intent join = is(GroupDetailActivity.class, row(groups, 0));
		GroupDetailActivity detail = launch(GroupDetailActivity.class, join);
		click(detail, R.id.bt_right);
		await(detail::isFinishing);
		// Results go back in reverse order of the starts: from the detail screen to the group
		// list, then from the group list to the clinic.
		shadowOf(groups).receiveResult(join, shadowOf(detail).getResultCode(), null);
		shadowOf(clinic).receiveResult(pick, shadowOf(groups).getResultCode(), null);
		await(() -> rows(clinic) == 1);
		// The chosen gid must be saved on the user's basefamilies record and must also be what the
		// clinic's only row opens.
		assertEquals(join.getStringExtra("gid"), str(server.store().find("basefamilies", "uid", uuid), "gid"));
		assertEquals(join.getStringExtra("gid"), is(GroupDetailActivity.class, row(clinic, 0)).getStringExtra("gid"));
	}

	@Test
	public void nonVipIsRefusedUntilAValidInviteCode() {
		String uuid = loginAs("13900013002", "123456");
		VipPrivateClinicActivity clinic = launch(VipPrivateClinicActivity.class, new Intent());
		server.store().insert("promos", json("{promo:'welcome13',vip_title:'体验会员'}"));
		// Each try holds the code to enter, the toast to expect, and the expected vip value in
		// both the store and the prefs. The second try pads the stored promo with spaces and
		// changes its case.
		String[][] tries = { { "SPRING2023", "邀请码提交失败", "false" }, { " Welcome13 ", "邀请码提交成功", "true" } };
		for (String[] t : tries) {
			// The click at the end of the previous pass reopens the dialog while the user is still
			// not VIP.
			Dialog dialog = ShadowDialog.getLatestDialog();
			((TextView) dialog.findViewById(R.id.et_visit)).setText(t[0]);
			dialog.findViewById(R.id.bt_sure).performClick();
			await(() -> t[1].equals(toast()));
			assertEquals(t[2], str(server.store().find("users", "uuid", uuid), "vip"));
			assertEquals(t[2], prefs().getString("login_vip", ""));
			// After the accepted code this click no longer shows the dialog. Instead it starts
			// exactly one GroupListActivity, whose tag extra is 1.
			click(clinic, R.id.bt_right);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, is(GroupListActivity.class, nextStarted(clinic)).getIntExtra("tag", 0));
		assertNull(nextStarted(clinic));
	}

	@Test
	public void myPrivateDoctorsListTheServicesAndOpenTheirHealthService() {
		familyUser("13900013003", "p0012", "p0017");
		MyPrivateDoctorActivity mine = launch(MyPrivateDoctorActivity.class, new Intent());
		await(() -> rows(mine) == 2);
		// Each row holds type, did, gid and sub_type; a missing extra reads as null.
		String[][] expected = { { "familydoctor", "d0001", null, "month" }, { "gfamilydoctor", null, "g0001", "week" } };
		for (int i = 0; i < 2; i++) {
			list(mine).getAdapter().getView(i + 1, null, list(mine)).performClick();
			Intent open = is(PrivateHealthServiceActivity.class, nextStarted(mine));
			assertArrayEquals(expected[i], new String[] { open.getStringExtra("type"), open.getStringExtra("did"),
					open.getStringExtra("gid"), open.getStringExtra("sub_type") });
		}
	}

	@Test
	public void hubFormsFillTheFamilyRecordQuestionnaireAndReportEachReturning100() {
		String uuid = familyUser("13900013004", "p0014");
		// The empty score and the tizhi text seed the record shown in the hub's body-type line.
		server.store().insert("testrecords", json("{uid:'" + uuid + "',score:'',tizhi:'符合阳虚质',createtime:'1'}"));
		PrivateHealthServiceActivity hub = hub();
		await(() -> shown(hub, R.id.bt_perfect_info) && shown(hub, R.id.bt_report) && shown(hub, R.id.bt_question));
		assertEquals("体质：阳虚质", text(hub, R.id.tv_tizhi));
		// Before the basic information is filled, the question button is refused with a toast.
		click(hub, R.id.bt_question);
		assertEquals("请先完善基本信息", toast());

		Activity info = open(hub, R.id.bt_perfect_info, HealthRecordPersonaldataActivity.class);
		type(info, R.id.et_name, "李华");
		type(info, R.id.et_age, "30");
		type(info, R.id.et_yinshi, "清淡，少盐");
		((RadioButton) info.findViewById(R.id.radioFemale)).setChecked(true);
		submit(info, hub);
		await(() -> text(hub, R.id.tv_name_title).equals("姓名：李华"));

		Activity ask = open(hub, R.id.bt_question, PrivateHealthServiceQuestionActivity.class);
		ViewGroup questions = (ViewGroup) ask.findViewById(R.id.ll_content);
		await(() -> questions.getChildCount() == 4);
		click(ask, R.id.bt_submit);
		assertEquals("请回答第1题", toast());
		// These are the choice indices for the four questions, and the store records them as
		// "A,C,B,A".
		int[] picks = { 0, 2, 1, 0 };
		for (int i = 0; i < 4; i++) {
			RadioGroup group = (RadioGroup) questions.getChildAt(i).findViewById(R.id.rg);
			((RadioButton) group.getChildAt(picks[i])).setChecked(true);
		}
		submit(ask, hub);
		assertEquals("A,C,B,A d0004 week " + str(newest("healthinfoes", uuid), "_id"),
				str(server.store().find("answerpagers", "uid", uuid), "answers", "did", "sub_type", "healthid"));
		// Once the questionnaire is answered the button is hidden, and the answers are shown in
		// the second info panel.
		await(() -> !shown(hub, R.id.bt_question));
		ViewGroup answers = (ViewGroup) hub.findViewById(R.id.ll_info_fragment2).findViewById(R.id.ll_content);
		assertEquals("答：较差", ((TextView) answers.getChildAt(1).findViewById(R.id.tv_reply)).getText().toString());

		Activity soma = open(hub, R.id.rl_tizhi, HealthRecordSomaActivity.class);
		type(soma, R.id.et_height, "165");
		// A null caller is passed because only the stored record is checked. The record keeps the
		// name and sex from the first form, and the typed diet text comes back as a two-item
		// array.
		submit(soma, null);
		assertEquals("familydoctor 李华 female 165 [\"清淡\",\"少盐\"]",
				str(newest("healthinfoes", uuid), "health_type", "name", "sex", "height", "yinshi"));

		Activity report = open(hub, R.id.bt_report, PathographyActivity.class);
		type(report, R.id.et_content, "血常规正常");
		submit(report, hub);
		await(() -> text(hub, R.id.tv_report).equals("血常规正常") && text(hub, R.id.tv_report_reply).equals("等待回复"));
		assertEquals("familydoctor", str(newest("customs", uuid), "service_type"));
	}

	@Test
	public void evaluationsAndReportsListPageByPageAndOpenTheirDetails() {
		String uuid = familyUser("13900013006", "p0011");
		// This inserts R10 first and R0 last, with createtime falling as i rises. So R0 is both
		// the newest by time and the last one inserted, which makes newest() give R0.
		for (int i = 10; i >= 0; i--) {
			server.store().insert("healthinfoes", json("{uuid:'" + uuid + "',health_type:'familydoctor',name:'R" + i
					+ "',sex:'male',age:'9',yinshi:[],familydisease:[],health_suggestion:[],createtime:'"
					+ (1600000000000L - i) + "',updatetime:'" + (1600000000000L - i) + "'}"));
		}
		VipRoutes.addSuggestion(server.store(), str(newest("healthinfoes", uuid), "_id"), "少熬夜");
		// The report with createtime 13 is inserted last, so the suggestion goes on it.
		for (int i = 1; i <= 13; i++) {
			server.store().insert("customs", json("{uuid:'" + uuid + "',service_type:'familydoctor',content:'{\"content\":"
					+ "\"B超\"}',custom_suggestion:[],createtime:'" + i + "',updatetime:'" + i + "'}"));
		}
		VipRoutes.addSuggestion(server.store(), str(newest("customs", uuid), "_id"), "无异常");
		PrivateHealthServiceActivity hub = hub();
		await(() -> text(hub, R.id.tv_infos).equals("少熬夜") && text(hub, R.id.tv_report_reply).equals("无异常"));

		HealthEvaluationActivity evaluations = open(hub, R.id.rl_info_reply, HealthEvaluationActivity.class);
		await(() -> rows(evaluations) == 10);
		AbsListView.OnScrollListener scroll = shadowOf(list(evaluations)).getOnScrollListener();
		// Here first 0 plus 12 visible reaches 12 - 1, which marks the last item visible. The idle
		// state then starts a load from the end, and the eleventh row arrives.
		scroll.onScroll(list(evaluations), 0, 12, 12);
		scroll.onScrollStateChanged(list(evaluations), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> rows(evaluations) == 11);
		// Position 11 is header offset 1 plus data index 10, which is R10, the oldest record.
		assertEquals("R10", ((HealthEvaluationInfo) list(evaluations).getItemAtPosition(11)).name);
		Activity top = launch(HealthEvaluationInfomationActivity.class,
				is(HealthEvaluationInfomationActivity.class, row(evaluations, 0)));
		assertEquals("R0 少熬夜", text(top, R.id.tv_name) + " " + text(top, R.id.tv_suggestion));

		Activity reports = open(hub, R.id.rl_report, ReportAnalyzeActivity.class);
		await(() -> rows(reports) == 13);
		Activity detail = launch(ReportAnalyzeDetailsActivity.class, row(reports, 0));
		assertEquals("B超 无异常", text(detail, R.id.tv_content) + " " + text(detail, R.id.tv_reply));
	}
}
