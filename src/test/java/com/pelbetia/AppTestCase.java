package com.pelbetia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.pelbetia.application.RequestManager;
import com.pelbetia.manager.SPManager;
import com.pelbetia.utils.PBKDF2Manager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServer;
import zjtr.client.android.R;

/** Shared ground of the screen tests: the stub server on a free port, the server setting, and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start(0);
		System.setProperty("clinic.server.url", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("clinic.server.url");
	}

	/**
	 * Runs the main looper until the condition holds and no request is still on its way (Volley answers on another
	 * thread, then posts to it).
	 */
	protected static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (requestsInFlight() == 0 && condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in time");
	}

	/** The requests that Volley has taken and not yet handed to the main thread. */
	private static int requestsInFlight() {
		try {
			Field queueField = RequestManager.class.getDeclaredField("mRequestQueue");
			queueField.setAccessible(true);
			Object queue = queueField.get(null);
			if (queue == null) {
				return 0;
			}
			Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			current.setAccessible(true);
			Set<?> requests = (Set<?>) current.get(queue);
			synchronized (requests) {
				return requests.size();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the requests in flight come back and be handled. */
	protected static void settle() {
		idleUntil(() -> true);
	}

	/** Runs the action with the server setting pointed at a closed port, so that its requests fail. */
	protected static <T> T offline(Supplier<T> action) {
		System.setProperty("clinic.server.url", "http://127.0.0.1:1/");
		try {
			T result = action.get();
			settle();
			return result;
		} finally {
			System.setProperty("clinic.server.url", server.baseUrl());
		}
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The text of the latest toast, plain or in ToastUtil's own layout. */
	protected static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		TextView custom = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.tvForToast);
		return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}

	/** A user signed up in the server's store with a session, and the prefs LoginActivity writes; returns the uuid. */
	protected static String loginAs(String phone, String password) {
		JsonObject user = new JsonObject();
		String uuid = server.store().newId();
		String key = server.store().newId();
		user.addProperty("uuid", uuid);
		user.addProperty("uid", phone);
		user.addProperty("token", PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2(password, "saltforetcm", 100, 16)));
		user.addProperty("type", "etcm");
		user.addProperty("vip", "false");
		user.addProperty("createtime", server.store().now());
		server.store().insert("users", user);
		JsonObject session = new JsonObject();
		session.addProperty("sessionkey", key);
		session.addProperty("uuid", uuid);
		server.store().insert("sessions", session);
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(SPManager.sp_name,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean("login_status", true).putString("login_sessionkey", key).putString("login_uuid", uuid)
				.putString("login_user", phone).putString("login_vip", "false").putString("login_vip_title", "")
				.commit();
		return uuid;
	}
}
