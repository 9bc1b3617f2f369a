/*
 * Exercises asking, chatting, closing, rating and reply notifications against the shared store.
 * Before each test, one user logs in, and a ChatService is created and registered so that any
 * bindService for it gets this instance's binder. ask() writes a question record straight into the
 * store, and QuestionRoutes.reply adds doctor replies to it. Tests then open ChatActivity or
 * ChatNoSendActivity and read the list's own adapter. Submission flows type a question, press
 * submit, wait for the screen to finish, and read what it started or returned.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.Store.str;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.*;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.service.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.OrderRoutes;
import stubserver.QuestionRoutes;
import stubserver.Store;
import zjtr.client.android.R;

/** Asking a doctor or a group, chatting, closing and rating, reading a finished chat, and reply news. */
public class QuestionTest extends AppTestCase {

	/**
	 * The same store the server reads, so records inserted here are what the app's requests see.
	 */
	private final Store store = server.store();
	private String uid;
	private ChatService service;

	@Before
	public void login() {
		uid = loginAs("13900000007", "123456");
		// The service is built and created once per test; the registration below ties its binder
		// to the ChatService component name.
		service = Robolectric.buildService(ChatService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, ChatService.class), service.onBind(null));
	}

	/**
	 * closed and rated are stored as the strings "true" or "false". The question text is always
	 * "头痛三天", which open() waits for. A group question goes into groupmessages with gid g0001, any
	 * other into messages with did d0001.
	 */
	private String ask(boolean group, String closed, String rated) {
		JsonObject m = JsonParser.parseString("{question:'头痛三天',files:[]}").getAsJsonObject();
		m.addProperty("msgid", store.newId());
		m.addProperty("uid", uid);
		m.addProperty(group ? "gid" : "did", group ? "g0001" : "d0001");
		m.addProperty("createtime", store.now());
		m.addProperty("closed", closed);
		m.addProperty("rated", rated);
		return str(store.insert(group ? "groupmessages" : "messages", m), "msgid");
	}

	/** Clicks until the screen, still loading, starts the given activity. */
	private static Intent clickUntil(Activity a, int id, Class<?> target) {
		// A one-element array lets the lambda keep the latest intent. Intents of other classes are
		// popped and dropped. Clicking is repeated because the screen may start nothing until its
		// data has loaded.
		Intent[] got = new Intent[1];
		idleUntil(() -> {
			click(a, id);
			got[0] = nextStarted(a);
			return got[0] != null && got[0].getComponent().getClassName().equals(target.getName());
		});
		return got[0];
	}

	private static ListAdapter rows(Activity a) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Unwrapping the HeaderViewListAdapter makes positions count only real rows. Before any
		// adapter is set, an empty adapter stands in, so polls see zero rows instead of throwing.
		return adapter == null ? new ArrayAdapter<String>(a, 0) : adapter.getWrappedAdapter();
	}

	private static View row(Activity a, int i) {
		return rows(a).getView(i, null, new ListView(a));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Intent submit(Activity ask, String question) {
		type(ask, R.id.et_content, question);
		click(ask, R.id.bt_submit);
		idleUntil(ask::isFinishing);
		// Peeks rather than pops, so the started intent stays queued.
		return shadowOf(ask).peekNextStartedActivity();
	}

	@Test
	public void askFromHomeTileRefusesEmptyThenOpensChat() {
		SlideMenuActivity home = launch(SlideMenuActivity.class, new Intent());
		click(home, R.id.iv_ask_doctor);
		Intent intent = nextStarted(home);
		// The home tile opens the ask screen with flag 1; a question asked this way gets an empty
		// did.
		assertEquals(1, intent.getIntExtra("flag", 0));
		AskDoctorSubmitActivity ask = launch(AskDoctorSubmitActivity.class, intent);
		click(ask, R.id.bt_submit);
		assertEquals("请输入您的问题", toast());

		Intent chat = submit(ask, "失眠多梦");
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		JsonObject m = store.find("messages", "msgid", chat.getStringExtra("msgId"));
		assertEquals("失眠多梦", str(m, "question"));
		assertEquals(uid, str(m, "uid"));
		assertEquals("", str(m, "did"));
	}

	@Test
	public void askFromDoctorPageUsesPaidOrder() {
		JsonObject order = OrderRoutes.markPaid(store, str(OrderRoutes.order(store, uid, "p0001"), "_id"));
		DoctorExpertDetailActivity page = launch(DoctorExpertDetailActivity.class,
				new Intent().putExtra("uuid", "d0001").putExtra("flag", 2));
		// The click is only tried once the page shows the doctor's name from the store.
		idleUntil(() -> text(page, R.id.tv_title).equals(str(store.find("doctors", "uuid", "d0001"), "name")));
		Intent intent = clickUntil(page, R.id.ll_pay, AskDoctorSubmitActivity.class);
		Intent chat = submit(launch(AskDoctorSubmitActivity.class, intent), "胃胀");
		JsonObject m = store.find("messages", "msgid", chat.getStringExtra("msgId"));
		assertEquals("d0001", str(m, "did"));
		assertEquals(str(order, "_id"), str(m, "payid"));
		assertEquals(str(m, "msgid"), str(order, "msgid"));
	}

	@Test
	public void askGroupReturnsMsgIdToGroupPage() {
		OrderRoutes.markPaid(store, str(OrderRoutes.order(store, uid, "p0005"), "_id"));
		GroupExpertInfo info = new GroupExpertInfo();
		info.uuid = "g0001";
		GroupDetailActivity2 page = launch(GroupDetailActivity2.class,
				new Intent().putExtra("info", info).putExtra("gid", "g0001"));
		Intent intent = clickUntil(page, R.id.ll_zixun, AskGroupSubmitActivity.class);
		AskGroupSubmitActivity ask = launch(AskGroupSubmitActivity.class, intent);
		submit(ask, "腰痛");
		Intent result = shadowOf(ask).getResultIntent();
		assertEquals("g0001", str(store.find("groupmessages", "msgid", result.getStringExtra("msgId")), "gid"));

		// Once the page holds a pending msgId, a second press is refused with the under-review
		// toast.
		shadowOf(page).receiveResult(intent, Activity.RESULT_OK, result);
		click(page, R.id.ll_zixun);
		assertEquals("您的问题正在审核中...", toast());
	}

	@Test
	public void chatShowsRepliesSendsAndOpensQuestionAndPrescription() {
		String id = ask(false, "false", "false");
		JsonObject ys = new JsonObject();
		ys.addProperty("tizhi", "气虚质");
		// The reply carries a constitution value, which the prescription dialog later shows after
		// the label "体质：".
		QuestionRoutes.reply(store, id, "d0001", "见方案", ys);
		ChatActivity chat = open(id, false);
		idleUntil(() -> rows(chat).getCount() == 1);
		assertEquals("结束咨询", text(chat, R.id.bt_right));

		row(chat, 0).findViewById(R.id.iv_yaofang).performClick();
		Activity pharmacy = launch(PharmacyDialogActivity.class, nextStarted(chat));
		assertEquals("体质：气虚质", text(pharmacy, R.id.tv_content));
		click(chat, R.id.tv_top);
		Activity problem = launch(ChatProblemActivity.class, nextStarted(chat));
		assertEquals("头痛三天", text(problem, R.id.tv_content));

		type(chat, R.id.et_content, "谢谢医生");
		click(chat, R.id.bt_send);
		idleUntil(() -> rows(chat).getCount() == 2);
		assertEquals("谢谢医生", ((TextView) row(chat, 1).findViewById(R.id.tv_right)).getText().toString());
		// The second comment is the patient's own message, stored with doctor "0"; the first is
		// the doctor's reply.
		assertEquals("0", str(store.where("comments", "msgid", id).get(1), "doctor"));
	}

	@Test
	public void groupChatClosesAndRates() {
		String id = ask(true, "false", "false");
		QuestionRoutes.reply(store, id, "d0003", "来院复诊", null);
		ChatActivity chat = open(id, true);
		// bt_right closes the conversation; the rating screen is started only after the server has
		// stored closed = "true".
		click(chat, R.id.bt_right);
		idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent rate = nextStarted(chat);
		JsonObject m = store.find("groupmessages", "msgid", id);
		assertEquals("true", str(m, "closed"));
		assertEquals(View.GONE, chat.findViewById(R.id.ll_chat).getVisibility());
		assertEquals("评价", text(chat, R.id.bt_right));

		CommentActivity comment = launch(CommentActivity.class, rate);
		((RatingBar) comment.findViewById(R.id.rg_bar)).setRating(4);
		type(comment, R.id.et_comment, "很耐心");
		click(comment, R.id.bt_comment);
		idleUntil(comment::isFinishing);
		// A rating with a comment finishes with result code 100. Delivering that code back to the
		// chat hides the rate button.
		assertEquals(100, shadowOf(comment).getResultCode());
		assertEquals("true", str(m, "rated"));
		assertEquals("4", str(m, "rate"));
		shadowOf(chat).receiveResult(rate, 100, null);
		assertEquals(View.GONE, chat.findViewById(R.id.bt_right).getVisibility());
	}

	@Test
	public void closedQuestionRules() {
		ChatActivity unrated = open(ask(false, "true", "false"), false);
		assertEquals(View.GONE, unrated.findViewById(R.id.ll_chat).getVisibility());
		assertEquals("评价", text(unrated, R.id.bt_right));
		click(unrated, R.id.bt_right);
		CommentActivity comment = launch(CommentActivity.class, nextStarted(unrated));
		type(comment, R.id.et_comment, "好");
		click(comment, R.id.bt_comment);
		// A comment without a star rating is refused with a toast.
		assertEquals("请选择评分", toast());
	}

	private static ChatActivity open(String msgId, boolean group) {
		ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra("msgId", msgId).putExtra("isGroup", group));
		// tv_top shows the question text, so this returns only after the question record has
		// loaded.
		idleUntil(() -> text(chat, R.id.tv_top).equals("头痛三天"));
		return chat;
	}

	@Test
	public void finishedConversationIsReadOnlyAndPullsOlderReplies() {
		String id = ask(false, "false", "false");
		// The 22 replies are stored oldest first, as "第0条" to "第21条".
		for (int i = 0; i < 22; i++) {
			QuestionRoutes.reply(store, id, "d0001", "第" + i + "条", null);
		}
		AskDoctorMessageInfo info = ((List<AskDoctorMessageInfo>) ParserManager
				.getAskDoctorSingleParser(store.find("messages", "msgid", id).toString())).get(0);
		ChatNoSendActivity read = launch(ChatNoSendActivity.class, new Intent().putExtra("info", info));
		// The first load shows 20 rows. Pulling down fetches the two older replies and puts them
		// on top, so row 0 becomes "第0条".
		idleUntil(() -> rows(read).getCount() == 20);
		assertEquals(View.GONE, read.findViewById(R.id.ll_chat).getVisibility());
		((PullToRefreshListView) read.findViewById(R.id.pull_refresh_list)).onRefreshingStart();
		idleUntil(() -> rows(read).getCount() == 22);
		assertEquals("第0条", ((TextView) row(read, 0).findViewById(R.id.tv_left)).getText().toString());
	}

	@Test
	public void serviceHearsRepliesTellsBoundChatAndNotifies() throws Exception {
		SqliteManager db = SqliteManager.getInstance(service);
		String doctorQ = ask(false, "false", "false");
		String groupQ = ask(true, "false", "false");
		ChatActivity chat = open(groupQ, true);
		// A count taken before the replies, so the checks below are relative to it.
		int before = db.getReplyCount();
		QuestionRoutes.reply(store, doctorQ, "d0001", "按时服药", null);
		QuestionRoutes.reply(store, groupQ, "d0003", "来院复诊", null);
		// Starting the command makes the service poll for replies; both questions now have one.
		service.onStartCommand(null, 0, 1);
		NotificationManager nm = service.getSystemService(NotificationManager.class);
		idleUntil(() -> shadowOf(nm).size() == 2 && rows(chat).getCount() == 1);
		// Only one new reply is counted, although both questions got one and two notifications are
		// posted; the group question's reply goes to the open group chat, which shows it as its
		// one row.
		assertEquals(before + 1, db.getReplyCount());

		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			// Each notification's content intent is launched as the activity it names. Once both
			// screens show their reply, the reply count is back to its earlier value.
			Activity screen = launch(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
			idleUntil(() -> rows(screen).getCount() == 1);
		}
		assertEquals(before, db.getReplyCount());
	}
}
