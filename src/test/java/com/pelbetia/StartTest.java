/*
 * Checks the launcher SlideMenuActivity and the screens it leads to against the store's data.
 * start() builds the screen through a controller, so tests can pause, stop and restart it. It then
 * waits for the carousel dots, the ticker, and the saved server_version to match the first
 * versions record, and drains every intent the screen started. Timed behaviour is driven by
 * advancing the main looper clock, 4000 ms for each carousel or ticker step. Each test begins with
 * ScreenManager's stack emptied, so screen positions count only this test's activities.
 */
package com.pelbetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelbetia.activity.*;
import com.pelbetia.application.ScreenManager;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.utils.PBKDF2Manager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Store;
import zjtr.client.android.R;

/** The start: launcher home page, left menu, home button, about and update, and the carousel and ticker rules. */
public class StartTest extends AppTestCase {

	/**
	 * Kept so tests can drive the main screen's lifecycle: pause, stop, restart, newIntent and
	 * resume.
	 */
	private ActivityController<SlideMenuActivity> controller;
	private SlideMenuActivity main;

	@Before
	public void emptyScreenStack() {
		ScreenManager screens = ScreenManager.getInstance();
		// Pops the current activity until none is left, so screens from earlier tests do not
		// change stack depth, which the home-button test relies on.
		while (screens.currentActivity() != null) {
			screens.removeActivity(screens.currentActivity());
		}
	}

	/** Launches the main screen, waits for carousel, ticker and the silent version check; drops and names what it started. */
	private String start() {
		controller = Robolectric.buildActivity(SlideMenuActivity.class, new Intent()).setup();
		main = controller.get();
		String version = Store.str(server.store().all("versions").get(0), "version");
		// The saved int is turned into a string to compare it with the store's version text; a
		// matching value means the silent version check has finished.
		idleUntil(() -> dots().getChildCount() > 0 && ticker().getChildCount() > 0 && version.equals(""
				+ main.getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE).getInt("server_version", 0)));
		String started = "";
		// Pops every started intent and returns their components joined with spaces, so callers
		// can check whether UpdateActivity was among them.
		for (Intent next; (next = nextStarted(main)) != null;) {
			started += next.getComponent() + " ";
		}
		return started;
	}

	private ViewGroup dots() {
		return main.findViewById(R.id.ll_viewgroup);
	}

	private ViewGroup ticker() {
		return main.findViewById(R.id.vertical_viewpager);
	}

	private CharSequence question() {
		return ((TextView) ticker().getChildAt(0).findViewById(R.id.tv_question)).getText();
	}

	private static List<JsonObject> answeredNewestFirst() {
		// Keeps only messages with a non-empty replymsg. Negating updatetime in the key sorts them
		// newest first.
		return server.store().all("messages").stream().filter(m -> !Store.str(m, "replymsg").isEmpty())
				.sorted(Comparator.comparingLong(m -> -Store.number(m, "updatetime"))).collect(Collectors.toList());
	}

	private static int drawn(View view) {
		// The resource id the view's background was created from; it tells which dot or icon
		// drawable is set now.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent opens(View view, Class<?> screen) {
		view.performClick();
		Intent intent = nextStarted(main);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void opensAll(int[] ids, Class<?>... screens) {
		// Pairs ids[i] with screens[i]; screens must have at least as many entries as ids.
		for (int i = 0; i < ids.length; i++) {
			opens(main.findViewById(ids[i]), screens[i]);
		}
	}

	@Test
	public void homeFillsCarouselAndTickerAndOpensItsScreens() {
		start();
		List<JsonObject> ads = server.store().all("advertises");
		// The carousel adds one page besides the ads. That page is the current item and opens
		// FreeDoctorActivity; the next page is the first ad.
		assertEquals(ads.size() + 1, dots().getChildCount());
		ViewPager pager = main.findViewById(R.id.viewpager);
		int item = pager.getCurrentItem();
		opens((View) pager.getAdapter().instantiateItem(pager, item), FreeDoctorActivity.class);
		Intent ad = opens((View) pager.getAdapter().instantiateItem(pager, item + 1), AdvertisesUserDetailActivity.class);
		WebView web = launch(AdvertisesUserDetailActivity.class, ad).findViewById(R.id.webView);
		idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The ad page loads the ad's stored html into its WebView.
		assertEquals(Store.str(ads.get(0), "html"), shadowOf(web).getLastLoadDataWithBaseURL().data);

		JsonObject newest = answeredNewestFirst().get(0);
		assertEquals(Store.str(newest, "question"), question());
		Intent chat = opens(ticker().getChildAt(0), ChatNoSendActivity.class);
		assertEquals(Store.str(newest, "msgid"), ((AskDoctorMessageInfo) chat.getSerializableExtra("info")).msgid);

		// Two tiles both lead to GroupListActivity.
		opensAll(new int[] { R.id.iv_myt, R.id.iv_zdzk, R.id.iv_zyj, R.id.iv_ysg, R.id.iv_ask_doctor, R.id.iv_tzzc,
				R.id.iv_zyzx, R.id.iv_zybk }, FamousDoctorActivity.class, GroupListActivity.class,
				GroupListActivity.class, PavilionOfRegimenActivity.class, AskDoctorSubmitActivity.class,
				ConstitutionSelfActivity.class, HerbalistMsgActivity.class, ChineseCyclopediaActivity.class);
	}

	@Test
	public void leftMenuFollowsLoginAndOpensItsEntries() {
		start();
		click(main, R.id.iv_back);
		assertTrue(main.mSlidingMenu.isMenuShowing());
		main.onBackPressed();
		// Back with the menu open only closes the menu; the main screen must not finish.
		assertFalse(main.mSlidingMenu.isMenuShowing() || main.isFinishing());
		// Logged out, a menu entry sends the user to login with flag "1" and a toast, while the
		// login entry uses flag "2".
		assertEquals("1", opens(main.findViewById(R.id.tv_question), LoginActivity.class).getStringExtra("flag"));
		assertEquals("请先登录您的账号", toast());

		Intent login = opens(main.findViewById(R.id.tv_login), LoginActivity.class);
		assertEquals("2", login.getStringExtra("flag"));
		JsonObject user = server.store().all("users").get(0);
		// The user's token is set to the PBKDF2 hash the app computes, so logging in with "123456"
		// succeeds.
		server.store().set(user, "token", PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2("123456", "saltforetcm", 100, 16)));
		controller.pause().stop();
		LoginActivity page = launch(LoginActivity.class, login);
		type(page, R.id.et_phoneNumber, Store.str(user, "uid"));
		type(page, R.id.et_password, "123456");
		click(page, R.id.bt_login);
		idleUntil(page::isFinishing);
		assertEquals("已登录：" + Store.str(user, "uid"), ((TextView) main.findViewById(R.id.tv_login)).getText());
		Intent back = nextStarted(page);
		assertEquals("left", back.getStringExtra("left"));
		// Login starts the main screen again with extra "left"; feeding that intent to the
		// restarted screen reopens the menu.
		controller.restart().newIntent(back).resume();
		assertTrue(main.mSlidingMenu.isMenuShowing());

		opensAll(new int[] { R.id.tv_question, R.id.tv_subscribe, R.id.tv_order, R.id.tv_private_doctor,
				R.id.tv_physical, R.id.tv_vip_clinic, R.id.tv_about }, MyQuestionActivity.class,
				MySubscribeActivity.class, MyOrderPayListActivity.class, MyPrivateDoctorActivity.class,
				MyPhysicalChangesActivity.class, VipPrivateClinicActivity.class, AboutUsActivity.class);
		click(main, R.id.tv_login);
		// Once logged in, the login entry starts nothing.
		assertNull(nextStarted(main));
	}

	@Test
	public void repliesArrivingAfterTheMainScreenClosedAreDropped() {
		start();
		synchronized (server.store()) { // the server answers once the screen is gone
			// The test has no assertions; it passes when settle() completes with no exception from
			// answers that arrive for a destroyed screen.
			Robolectric.buildActivity(SlideMenuActivity.class, new Intent()).setup().pause().stop().destroy();
		}
		settle();
	}

	@Test
	public void homeButtonShowsFromThirdScreenAndGoesBackToMain() {
		start();
		AboutUsActivity about = launch(AboutUsActivity.class, new Intent());
		// Above main, the second screen hides the home button and the third shows it. Pressing it
		// finishes both screens above main.
		assertEquals(View.GONE, about.findViewById(R.id.iv_home).getVisibility());
		UpdateActivity update = launch(UpdateActivity.class, new Intent());
		assertEquals(View.VISIBLE, update.findViewById(R.id.iv_home).getVisibility());
		click(update, R.id.iv_home);
		assertTrue(update.isFinishing() && about.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndChecksForUpdate() {
		JsonObject release = server.store().all("versions").get(0);
		String newer = Store.str(release, "version");
		// With the release set to "1", the app counts as up to date: start() opens no update
		// screen, and a manual check only toasts. The finally block restores the newer version for
		// the rest of the test.
		server.store().set(release, "version", "1");
		try {
			assertFalse(start().contains(UpdateActivity.class.getName()));
			AboutUsActivity about = launch(AboutUsActivity.class, opens(main.findViewById(R.id.tv_about), AboutUsActivity.class));
			assertEquals("天人中医v1.0", ((TextView) about.findViewById(R.id.tv_versionName)).getText());
			click(about, R.id.personalcenter_rl_update);
			idleUntil(() -> "当前已经是最新版本".equals(toast()));
			assertNull(nextStarted(about));
		} finally {
			server.store().set(release, "version", newer);
		}
		// An About screen opened before start() runs again must still start an activity when
		// update is pressed.
		AboutUsActivity stale = launch(AboutUsActivity.class, new Intent());
		click(stale, R.id.personalcenter_rl_update);
		idleUntil(() -> shadowOf(stale).peekNextStartedActivity() != null);
		start();
		AboutUsActivity about = launch(AboutUsActivity.class, new Intent());
		// After start() stores the newer version, About shows its new-version mark.
		assertEquals(View.VISIBLE, about.findViewById(R.id.iv_new).getVisibility());
		click(about, R.id.personalcenter_rl_update);
		idleUntil(() -> shadowOf(about).peekNextStartedActivity() != null);
		UpdateActivity update = launch(UpdateActivity.class, nextStarted(about));
		assertEquals("最新版本：v" + newer, ((TextView) update.findViewById(R.id.tv_version)).getText());
		// The changelog is a JSON string array, shown one entry per line.
		assertEquals(String.join("\n", new Gson().fromJson(release.get("changelog"), String[].class)),
				((TextView) update.findViewById(R.id.tv_changelog)).getText());
		click(update, R.id.bt_download);
		Intent download = nextStarted(update);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Store.str(release, "url"), download.getDataString());
	}

	/** The pixels of a button's image that differ from its background: a word or an icon on it. */
	private static int marks(Bitmap image) {
		// The background colour is taken from the top row's middle, two pixels down. Only fully
		// opaque pixels of another colour are counted.
		int background = image.getPixel(image.getWidth() / 2, 2);
		int marks = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				marks += Color.alpha(image.getPixel(x, y)) == 255 && image.getPixel(x, y) != background ? 1 : 0;
			}
		}
		return marks;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageOnlyButtonsShowAnIconOrAWord() {
		ImageView back = launch(LoginActivity.class, new Intent()).findViewById(R.id.iv_back);
		assertTrue(back.getDrawable() instanceof BitmapDrawable);
		Bitmap menu = BitmapFactory.decodeResource(back.getResources(), R.drawable.left_menu);
		Bitmap replied = BitmapFactory.decodeResource(back.getResources(), R.drawable.left_menu2);
		assertTrue(marks(menu) > 100 && marks(replied) > 100);
		// The two menu icons differ at the sampled background pixel, so a reply changes how the
		// icon looks.
		assertNotEquals(menu.getPixel(24, 2), replied.getPixel(24, 2));
	}

	@Test
	public void carouselWrapsAndTickerCyclesAndMenuIconFollowsReplies() {
		List<JsonObject> ads = server.store().all("advertises");
		// Only the first ad is kept for start(); the others are put back in the finally block. One
		// ad plus the extra page gives two dots.
		ads.remove(0);
		ads.forEach(ad -> server.store().remove("advertises", ad));
		try {
			start();
		} finally {
			ads.forEach(ad -> server.store().insert("advertises", ad));
		}
		assertEquals(2, dots().getChildCount());
		ViewPager pager = main.findViewById(R.id.viewpager);
		int item = pager.getCurrentItem();
		for (int step = 1; step <= 2; step++) {
			assertEquals(3, pager.getChildCount());
			advance(4000);
			// Every 4000 ms the pager moves one item on, and the selected dot alternates. Step 1
			// selects dot 1, step 2 selects dot 0 again.
			assertEquals(item + step, pager.getCurrentItem());
			assertEquals(R.drawable.first_top_selected, drawn(dots().getChildAt(step % 2)));
			assertEquals(R.drawable.first_top_normal, drawn(dots().getChildAt(1 - step % 2)));
		}

		List<JsonObject> questions = answeredNewestFirst();
		// The carousel loop has already run two 4000 ms steps, so the ticker starts at index 2 mod
		// size. The loop then runs size + 1 times to cover the wrap; with three questions it
		// checks indices 2, 0, 1, 2.
		for (int step = 2; step <= questions.size() + 2; step++) {
			assertEquals(Store.str(questions.get(step % questions.size()), "question"), question());
			advance(4000);
		}

		View icon = main.findViewById(R.id.iv_back);
		SqliteManager replies = SqliteManager.getInstance(main);
		replies.insertReply("m-start");
		// A stored unread reply plus this broadcast switches the menu icon to left_menu2. Deleting
		// the reply and resuming switches it back.
		main.sendBroadcast(new Intent("android.intent.30submit"));
		advance(0);
		assertEquals(R.drawable.left_menu2, drawn(icon));
		replies.deleteReply("m-start");
		controller.pause().resume();
		assertEquals(R.drawable.left_menu, drawn(icon));
	}
}
