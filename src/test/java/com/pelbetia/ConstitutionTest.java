/*
 * Tests the constitution features: the nine description screens, the paged self-test with its
 * scoring and saved record, the health plan screen and the list of saved results. Expected texts
 * come from the app's own string resources and from the stub store, so the tests follow edits to
 * either. Scoring is also checked apart from the paged screens, by writing answers into the app's
 * SQLite store and reading the activity's verdict. One test closes the self-test right after an
 * answer, while the delayed page change that answering triggers is still pending.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.Store.str;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.ConstitutionDetailActivity;
import com.pelbetia.activity.ConstitutionMeasureActivity2;
import com.pelbetia.activity.ConstitutionMeasureResultActivity;
import com.pelbetia.activity.ConstitutionPlanActivity;
import com.pelbetia.activity.ConstitutionSelfActivity;
import com.pelbetia.activity.FamousDoctorActivity;
import com.pelbetia.activity.MyPhysicalChangesActivity;
import com.pelbetia.activity.SlideMenuActivity;
import com.pelbetia.info.HealthPlanQuestionInfo;
import com.pelbetia.manager.SqliteManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Store;
import zjtr.client.android.R;

/** Constitutions, the self-test with its scoring, the health plan, my physical changes. */
public class ConstitutionTest extends AppTestCase {

	private final Store store = server.store();
	/**
	 * App resources, read for the expected descriptions, advice and rate texts.
	 */
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	private static String text(Object in, int id) {
		// Accepts an activity, searched from its decor view, or any view such as a fragment's
		// root.
		View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Intent opened(Activity a, View view, Class<?> type) {
		// The click must start exactly the given screen; the intent is returned for its extras.
		view.performClick();
		Intent intent = nextStarted(a);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock, running work posted with delays up to ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static List<String> rows(ListView lv, int id) {
		// Unwraps the header adapter of the pull-to-refresh list so only data rows are read.
		ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	@Test
	public void eachConstitutionTileOpensItsDescriptionAndTheTest() {
		Activity home = launch(SlideMenuActivity.class, new Intent());
		Activity self = launch(ConstitutionSelfActivity.class, opened(home, home.findViewById(R.id.iv_tzzc),
				ConstitutionSelfActivity.class));
		// tiles and names are parallel and follow the order of constitution_descriptions; tile i
		// must open the detail with flag i + 1.
		int[] tiles = { R.id.health_rl_yangxu, R.id.health_rl_yinxu, R.id.health_rl_qixu, R.id.health_rl_tanshi,
				R.id.health_rl_shire, R.id.health_rl_xueyu, R.id.health_rl_tebing, R.id.health_rl_qiyu,
				R.id.health_rl_pinghe };
		String[] names = { "阳虚质", "阴虚质", "气虚质", "痰湿质", "湿热质", "血瘀质", "特禀质", "气郁质", "平和质" };
		for (int i = 0; i < tiles.length; i++) {
			Intent intent = opened(self, self.findViewById(tiles[i]), ConstitutionDetailActivity.class);
			assertEquals(String.valueOf(i + 1), intent.getStringExtra("flag"));
			ConstitutionDetailActivity d = launch(ConstitutionDetailActivity.class, intent);
			assertEquals(names[i], text(d, R.id.tv_title));
			assertEquals(res.getStringArray(R.array.constitution_descriptions)[i], text(d, R.id.tv_content));
			// The rate line formats whatever value extra the tile sent, 0 if none.
			assertEquals(res.getString(R.string.constitution_rate, intent.getFloatExtra("value", 0)),
					text(d, R.id.tv_rate));
			opened(d, d.findViewById(R.id.tv_ceshi), ConstitutionMeasureActivity2.class);
		}
	}

	@Test
	public void answeringEveryPageScoresSavesAndShowsTheResult() {
		String uid = loginAs("13900000061", "123456");
		ConstitutionMeasureActivity2 a = launch(ConstitutionMeasureActivity2.class, new Intent());
		click(a, R.id.bt_right);
		// Submitting with nothing answered reports every question as undone.
		assertEquals("您有" + a.list.size() + "道题没有做完", toast());
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		for (int i = 0; i < a.list.size(); i++) {
			// Each answer moves the pager one page on after a delay, so page i is current when
			// question i is reached.
			assertEquals(i, pager.getCurrentItem());
			// Choosing rb_1 on every question is expected to score 0 for constitutions 1 to 8 and
			// 100 for the ninth, 平和质.
			a.listFragment.get(i).getView().findViewById(R.id.rb_1).performClick();
			idleFor(400);
		}
		assertEquals("已经是最后一页了", toast());
		click(a, R.id.bt_right);
		// Submitting saves the record and finishes the test screen before the result screen is
		// started.
		idleUntil(() -> a.isFinishing());
		Intent result = nextStarted(a);
		assertEquals(ConstitutionMeasureResultActivity.class.getName(), result.getComponent().getClassName());
		JsonObject record = store.where("testrecords", "uid", uid).get(0);
		assertEquals("0:0:0:0:0:0:0:0:100", str(record, "score"));
		assertEquals("符合平和质", str(record, "tizhi"));
		ConstitutionMeasureResultActivity r = launch(ConstitutionMeasureResultActivity.class, result);
		assertEquals("符合平和质", text(r, R.id.tv_tizhi));
		assertEquals("体质得分：100", text(r, R.id.tv_number));
		assertEquals(res.getStringArray(R.array.constitution_descriptions)[8], text(r, R.id.tv_content));
		// 平和质 is the ninth constitution, so its plan opens with flag 9.
		assertEquals(9, opened(r, r.findViewById(R.id.tv_solution), ConstitutionPlanActivity.class)
				.getIntExtra("flag", 0));
	}

	@Test
	public void answerOnAClosedTestMovesNothing() {
		ActivityController<ConstitutionMeasureActivity2> c = Robolectric
				.buildActivity(ConstitutionMeasureActivity2.class, new Intent()).setup();
		// Answers a question, then closes the screen at once; the 400 ms idle runs the pending
		// page change on a destroyed activity, and the test passes only if that throws nothing.
		c.get().listFragment.get(0).getView().findViewById(R.id.rb_1).performClick();
		c.pause().stop().destroy();
		idleFor(400);
	}

	/** Gives constitutions 1..9 the converted scores wanted (multiples of 5; five questions each). */
	private static void score(ConstitutionMeasureActivity2 a, int... wanted) {
		// A copy, so the caller's values are not consumed.
		int[] left = wanted.clone();
		for (HealthPlanQuestionInfo q : a.list) {
			// Each question belongs to constitution q.flag (1 to 9) and takes up to 4 extra
			// points, each worth 5; wanted 25 over five questions gives extras 4, 1, 0, 0, 0, i.e.
			// answers 5, 2, 1, 1, 1.
			int extra = Math.min(4, left[q.flag - 1] / 5);
			left[q.flag - 1] -= extra * 5;
			// Writes the answer straight into SQLite, from which the activity computes its
			// verdict.
			SqliteManager.getInstance(a).setScore(q.id, 1 + extra);
		}
	}

	private static String result(ConstitutionMeasureActivity2 a, int... wanted) {
		score(a, wanted);
		// An empty verdict prints as just a space before the number.
		return a.getLastTizhi() + " " + a.getMaxValue();
	}

	@Test
	public void scoringAndTheBalancedConstitutionsSpecialCase() {
		ConstitutionMeasureActivity2 a = launch(ConstitutionMeasureActivity2.class, new Intent());
		// With all others at 25 the balanced constitution at 60 is fully met; one other at 35
		// lowers it to basically met.
		assertEquals("符合平和质 60", result(a, 25, 25, 25, 25, 25, 25, 25, 25, 60));
		assertEquals("基本符合平和质 60", result(a, 35, 0, 0, 0, 0, 0, 0, 0, 60));
		// Below that the highest other constitution wins: 45 counts as met, 35 as basically met.
		assertEquals("符合阴虚质 45", result(a, 0, 45, 0, 0, 0, 0, 0, 0, 40));
		assertEquals("基本符合气虚质 35", result(a, 0, 0, 35, 0, 0, 0, 0, 0, 20));
		// With 阳虚质 and 痰湿质 tied at 50, the first in order is reported.
		assertEquals("符合阳虚质 50", result(a, 50, 0, 0, 50, 0, 0, 0, 0, 0));
		// One constitution and 平和 both at 25 give no verdict.
		assertEquals(" 25", result(a, 25, 0, 0, 0, 0, 0, 0, 0, 25));
		int before = store.all("testrecords").size();
		// Submitting without a verdict must show the toast and save no record.
		a.submitData();
		settle();
		assertEquals("没有检测到你的体质", toast());
		assertEquals(before, store.all("testrecords").size());
	}

	@Test
	public void healthPlanShowsAdviceSolarTermAndDoctorsAnswers() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConstitutionPlanActivity.class);
		intent.putExtra("flag", 1);
		// flag 1 selects 阳虚质, whose advice is entry 0 of constitution_advice.
		intent.putExtra("time", "2024-06-21");
		ConstitutionPlanActivity a = launch(ConstitutionPlanActivity.class, intent);
		assertEquals("阳虚质", text(a, R.id.tv_title));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		View plan = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		assertEquals("阳虚质", text(plan, R.id.tv_tizhi));
		assertEquals("测评时间：2024-06-21", text(plan, R.id.tv_time));
		assertEquals(res.getStringArray(R.array.constitution_advice)[0], text(plan, R.id.tv_content));
		// The plan shows the solar term the activity reports as current; its position among the
		// names picks the matching advice.
		int term = Arrays.asList(res.getStringArray(R.array.solar_term_names)).indexOf(a.getJieqi());
		assertEquals("当前节气：" + a.getJieqi(), text(plan, R.id.tv_jieqi));
		assertEquals(res.getStringArray(R.array.solar_term_advice)[term], text(plan, R.id.tv_jieqi_advice));

		// The doctor tab shows the right button and lists the store's answered questions for this
		// constitution.
		click(a, R.id.rb_doctor);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bt_right).getVisibility());
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
		List<String> answered = store.where("messages", "tizhi", "阳虚质").stream().map(m -> str(m, "question"))
				.collect(Collectors.toList());
		// The non-empty check stops the wait passing on two empty lists.
		idleUntil(() -> !answered.isEmpty() && rows(list(page), R.id.tv_question).equals(answered));
		// The right button opens the doctor list for 养生保健.
		assertEquals("养生保健", opened(a, a.findViewById(R.id.bt_right), FamousDoctorActivity.class)
				.getStringExtra("category"));
	}

	@Test
	public void myPhysicalChangesListsTheSavedRecordsAndOpensTheirPlan() {
		String uid = loginAs("13900000063", "123456");
		Activity home = launch(SlideMenuActivity.class, new Intent());
		Intent open = opened(home, home.findViewById(R.id.tv_physical), MyPhysicalChangesActivity.class);
		MyPhysicalChangesActivity empty = launch(MyPhysicalChangesActivity.class, open);
		idleFor(400);
		// A user with no saved records sees the empty panel.
		idleUntil(() -> empty.findViewById(R.id.ll_public_no_data).getVisibility() == View.VISIBLE);

		String[] tizhi = { "符合阳虚质", "基本符合平和质", "符合气郁质" };
		for (int i = 0; i < tizhi.length; i++) {
			JsonObject record = new JsonObject();
			// The third record belongs to another user and must not be listed.
			record.addProperty("uid", i < 2 ? uid : "someone-else");
			record.addProperty("score", "0:0:0:0:0:0:0:0:0");
			record.addProperty("tizhi", tizhi[i]);
			// Each record is one day (86400000 ms) after the previous, so the list puts them
			// newest first.
			record.addProperty("createtime", String.valueOf(1718884800000L + i * 86400000L));
			store.insert("testrecords", record);
		}
		MyPhysicalChangesActivity a = launch(MyPhysicalChangesActivity.class, open);
		ListView lv = list(a.getWindow().getDecorView());
		idleFor(400);
		// The second record is newest; the other user's record is absent.
		idleUntil(() -> rows(lv, R.id.tv_tizhi).equals(List.of("基本符合平和质", "符合阳虚质")));
		// Position 1 is the first data row after the header, the 基本符合平和质 record, so its plan opens
		// with flag 9 and that record's day.
		lv.performItemClick(null, 1, 1);
		Intent plan = nextStarted(a);
		assertEquals(ConstitutionPlanActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals(9, plan.getIntExtra("flag", 0));
		assertEquals("2024-06-21", plan.getStringExtra("time"));
	}
}
