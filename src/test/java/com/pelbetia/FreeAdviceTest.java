/*
 * Tests the free-advice screens: question categories, answered questions, free clinics, the user's
 * own questions, and their paging and panels. Expected values are mostly worked out from the same
 * server.store() records that the app reads, then compared with the texts on screen. Lists here
 * have a header row and a footer row, so rows, texts and clickRow shift positions by one for a
 * ListView but not for a grid. freeDoctor and answered are the two entry points, and the tests
 * either add records first or reply through QuestionRoutes while a screen is open.
 */
package com.pelbetia;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.AskDoctorReplyListActivity;
import com.pelbetia.activity.AskGroupSubmitActivity;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.activity.ChatActivity;
import com.pelbetia.activity.ChatNoSendActivity;
import com.pelbetia.activity.FreeDoctorActivity;
import com.pelbetia.activity.FreeDoctorDetailActivity;
import com.pelbetia.activity.GeneralDoctorListActivity;
import com.pelbetia.activity.MyQuestionActivity;
import com.pelbetia.fragment.AskDoctorListFragment;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.service.ChatService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import stubserver.QuestionRoutes;
import zjtr.client.android.R;

/** Free advice (question categories, answered questions, free clinics, my questions, pages, panels). */
public class FreeAdviceTest extends AppTestCase {

	private static int rows(ListView list) {
		// A list with three questions reports a count of 5.
		return list.getCount() - 2; // the stand-in's header and footer rows
	}

	/**
	 * A ListView skips one row at each end. With a count of 5, it reads positions 1 to 3; a grid
	 * reads every position.
	 */
	private static List<String> texts(AdapterView<?> list, int id) {
		int skip = list instanceof ListView ? 1 : 0;
		List<String> texts = new ArrayList<String>();
		for (int i = skip; i < list.getCount() - skip; i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static Intent clickRow(Activity activity, AdapterView<?> list, int row) {
		// The header moves every ListView row down by one position.
		list.performItemClick(null, list instanceof ListView ? row + 1 : row, 0);
		return nextStarted(activity);
	}

	/**
	 * Reports all items as visible and then the idle state. The list's scroll listener treats this
	 * as reaching the end and asks for the next page.
	 */
	private static void scrollToEnd(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		listener.onScroll(list, 0, list.getCount(), list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static ListView list(Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static ListView list(AskDoctorListFragment fragment) {
		return fragment.mPullRefreshListView.getRefreshableView();
	}

	/**
	 * Casts whatever the pager adapter's getItem returns at that index to the question-list
	 * fragment.
	 */
	private static AskDoctorListFragment page(Activity activity, int index) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return (AskDoctorListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
	}

	private static String str(JsonObject o, String field) {
		return o.get(field).getAsString();
	}

	/**
	 * updatetime is compared as a string. That matches numeric order for equal-length millisecond
	 * values, such as "1700000000011" sorting after "1700000000002".
	 */
	private static List<String> newestFirst(Stream<JsonObject> records, String field) {
		return records.sorted(Comparator.comparing((JsonObject o) -> str(o, "updatetime")).reversed())
				.map(o -> str(o, field)).collect(toList());
	}

	/**
	 * The question text is built from the time, so each record is unique and can be matched on
	 * screen. The stored object returned by the store is handed back.
	 */
	private static JsonObject question(String collection, String uid, String category, long time, String reply) {
		JsonObject m = new JsonObject();
		m.addProperty("msgid", server.store().newId());
		m.addProperty("uid", uid);
		m.addProperty("question", "问题" + time);
		m.addProperty("category", category);
		m.addProperty("updatetime", String.valueOf(time));
		m.addProperty("replymsg", reply);
		return server.store().insert(collection, m);
	}

	private static FreeDoctorActivity freeDoctor() {
		// Clearing the static indicator info makes the screen load the categories itself. The test
		// below then checks what was loaded into it.
		BaseActivity.indicatorInfo = null;
		FreeDoctorActivity screen = launch(FreeDoctorActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Both the clinic list and the category grid load on their own, so both must have rows
		// before a test uses the screen.
		idleUntil(() -> rows(list(screen)) > 0 && ((AdapterView<?>) screen.findViewById(R.id.gv)).getCount() > 0);
		return screen;
	}

	/** Opened with the bundle that FreeDoctorActivity builds. */
	private static AskDoctorListFragment answered(String category) {
		// "classfication" is spelled as the screen reads it. A single-category list opens one
		// page, and page 0 is returned.
		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		bundle.putSerializable("categoryList", new ArrayList<String>(List.of(category)));
		bundle.putSerializable("classfication", new ArrayList<String>());
		return page(launch(AskDoctorReplyListActivity.class, new Intent().putExtra("bundle", bundle)), 0);
	}

	@Test
	public void freeAdviceShowsQuestionCategoriesAndFreeClinics() {
		FreeDoctorActivity screen = freeDoctor();
		// Categories keep store order with repeats removed. The grid and the indicator map's keys
		// must both follow that same order.
		List<String> categories = server.store().all("questioncategories").stream()
				.map(c -> str(c, "category")).distinct().collect(toList());
		assertEquals(categories, texts(screen.findViewById(R.id.gv), R.id.tv_content));
		assertEquals(categories, new ArrayList<String>(BaseActivity.indicatorInfo.getMap().keySet()));
		assertEquals(newestFirst(server.store().where("groups", "free", "true").stream(), "orgnization"),
				texts(list(screen), R.id.tv_orgnization));
	}

	@Test
	public void categoryListsItsAnsweredQuestionsOpensOneAndItsDoctors() {
		FreeDoctorActivity home = freeDoctor();
		AdapterView<?> grid = home.findViewById(R.id.gv);
		String category = texts(grid, R.id.tv_content).get(0);
		// Only questions with a non-empty reply count, newest first, and the check below makes
		// sure there is at least one.
		List<String> expected = newestFirst(server.store().where("messages", "category", category).stream()
				.filter(m -> !str(m, "replymsg").isEmpty()), "question");
		assertFalse(expected.isEmpty());

		AskDoctorReplyListActivity screen = launch(AskDoctorReplyListActivity.class, clickRow(home, grid, 0));
		ListView list = list(page(screen, 0));
		idleUntil(() -> rows(list) == expected.size());
		assertEquals(expected, texts(list, R.id.tv_question));

		Intent open = clickRow(screen, list, 0);
		AskDoctorMessageInfo info = (AskDoctorMessageInfo) open.getSerializableExtra("info");
		assertEquals(expected.get(0), info.question);
		ChatNoSendActivity chat = launch(ChatNoSendActivity.class, open);
		// The read-only chat shows one row per stored comment on the question and hides the send
		// bar.
		idleUntil(() -> rows(list(chat)) == server.store().where("comments", "msgid", info.msgid).size());
		assertEquals(View.GONE, chat.findViewById(R.id.ll_chat).getVisibility());

		// The title bar's right button opens the doctor list for the same category.
		click(screen, R.id.bt_right);
		Intent doctors = nextStarted(screen);
		assertEquals(GeneralDoctorListActivity.class.getName(), doctors.getComponent().getClassName());
		assertEquals(category, doctors.getStringExtra("category"));
	}

	@Test
	public void freeClinicShowsItselfAndTakesAQuestion() {
		String uuid = loginAs("13800000801", "123456");
		FreeDoctorActivity home = freeDoctor();
		Intent open = clickRow(home, list(home), 0);
		String gid = ((GroupExpertInfo) open.getSerializableExtra("groupInfo")).uuid;
		FreeDoctorDetailActivity detail = launch(FreeDoctorDetailActivity.class, open);
		assertEquals(str(server.store().find("groups", "uuid", gid), "brief"),
				((TextView) detail.findViewById(R.id.tv_brief)).getText());
		click(detail, R.id.bt_question);
		AskGroupSubmitActivity ask = launch(AskGroupSubmitActivity.class, nextStarted(detail));
		type(ask, R.id.et_content, "孩子咳嗽一周了");
		click(ask, R.id.bt_submit);
		idleUntil(ask::isFinishing);
		// The question is found by its text and must carry the clinic's gid and the logged-in
		// user's uuid.
		JsonObject asked = server.store().find("groupmessages", "question", "孩子咳嗽一周了");
		assertEquals(gid, str(asked, "gid"));
		assertEquals(uuid, str(asked, "uid"));
	}

	@Test
	public void myQuestionsListBothTabsRefreshOnAReplyAndOpen() {
		String uuid = loginAs("13800000802", "123456");
		JsonObject mine = question("messages", uuid, "内科", 1800000000000L, "");
		JsonObject ours = question("groupmessages", uuid, "内科", 1800000000001L, "");
		// The service is created by hand and registered for bindService, so the screen binds to
		// this instance. startCommand below runs it once after the reply is stored.
		ServiceController<ChatService> service = Robolectric.buildService(ChatService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ChatService.class), service.get().onBind(null));
		MyQuestionActivity screen = launch(MyQuestionActivity.class, new Intent());
		ListView personal = list(page(screen, 0));
		ListView group = list(page(screen, 1));
		idleUntil(() -> rows(personal) == 1 && rows(group) == 1);
		QuestionRoutes.reply(server.store(), str(mine, "msgid"), "d0001", "多喝热水");
		service.startCommand(0, 0);
		// The reply is added in the store while the screen is open, and it must show up in the
		// personal tab.
		idleUntil(() -> texts(personal, R.id.tv_reply).contains("多喝热水"));

		Intent open = clickRow(screen, personal, 0);
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(str(mine, "msgid"), open.getStringExtra("msgId"));
		// The defaults are the opposite of the expected values, so the flag must be set
		// explicitly.
		assertFalse(open.getBooleanExtra("isGroup", true));
		open = clickRow(screen, group, 0);
		assertEquals(str(ours, "msgid"), open.getStringExtra("msgId"));
		assertTrue(open.getBooleanExtra("isGroup", false));
	}

	@Test
	public void answeredQuestionsPageByTheLastItemsTimeUntilTheEnd() {
		List<String> all = new ArrayList<String>();
		// Twelve answered questions with times falling as i falls, so the list is already newest
		// first. The pages hold 10, then 2, and a third scroll changes nothing.
		for (int i = 11; i >= 0; i--) {
			all.add(str(question("messages", "u0001", "分页科", 1700000000000L + i, "答"), "question"));
		}
		AskDoctorListFragment fragment = answered("分页科");
		ListView list = list(fragment);
		idleUntil(() -> rows(list) == 10);
		assertEquals(all.subList(0, 10), texts(list, R.id.tv_question));
		scrollToEnd(list);
		idleUntil(() -> rows(list) == 12);
		assertEquals(all, texts(list, R.id.tv_question));
		scrollToEnd(list);
		// The last scroll finds no more data. The test waits for the refresh to end and checks
		// that the list is unchanged.
		idleUntil(() -> !fragment.mPullRefreshListView.isRefreshing());
		assertEquals(all, texts(list, R.id.tv_question));
	}

	@Test
	public void emptyAndErrorPanelsAndRetry() throws Exception {
		// A category with no questions shows the no-data panel and hides the list.
		AskDoctorListFragment fragment = answered("无人问科");
		View empty = fragment.getView().findViewById(R.id.ll_public_no_data);
		View error = fragment.getView().findViewById(R.id.ll_public_error_data);
		idleUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, fragment.mPullRefreshListView.getVisibility());

		String url = System.getProperty("clinic.server.url");
		// Binding to port 0 gets a free port, and closing the socket leaves nothing listening
		// there, so the retry fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("clinic.server.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		}
		try {
			empty.performClick();
			idleUntil(() -> error.getVisibility() == View.VISIBLE);
		} finally {
			System.setProperty("clinic.server.url", url);
		}
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("获取数据失败", toast());

		question("messages", "u0001", "无人问科", 1700000000000L, "答");
		// Once a question exists, tapping the error panel loads the list again and shows it.
		error.performClick();
		idleUntil(() -> rows(list(fragment)) == 1);
		assertEquals(View.VISIBLE, fragment.mPullRefreshListView.getVisibility());
	}
}
