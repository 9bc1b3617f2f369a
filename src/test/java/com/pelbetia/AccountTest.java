package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelbetia.activity.ForgetPasswordActivity;
import com.pelbetia.activity.LoginActivity;
import com.pelbetia.activity.ProtocolActivity;
import com.pelbetia.activity.RegisterActivity;
import com.pelbetia.activity.SlideMenuActivity;
import com.pelbetia.info.UserInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.manager.SqliteManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import zjtr.client.android.R;

/** Register, log in, reset a forgotten password, the user agreement. */
public class AccountTest extends AppTestCase {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE);
	}

	private static LoginActivity loginScreen(String flag) {
		return launch(LoginActivity.class, new Intent().putExtra("flag", flag));
	}

	private static Intent started(Activity from, int id) {
		click(from, id);
		return nextStarted(from);
	}

	/** Types the phone, asks for the SMS code and reads the code the server issued from its store. */
	private static String askCode(Activity screen, String collection, String phone) {
		type(screen, R.id.et_phoneNumber, phone);
		click(screen, R.id.bt_downTimer);
		idleUntil(() -> server.store().find(collection, "to", phone) != null);
		settle();
		return server.store().find(collection, "to", phone).get("regcode").getAsString();
	}

	private static void register(Activity screen, String code, String password, String invite, boolean agree) {
		type(screen, R.id.et_verify, code);
		type(screen, R.id.et_password, password);
		type(screen, R.id.et_visit, invite);
		((CheckBox) screen.findViewById(R.id.cb_agree)).setChecked(agree);
		click(screen, R.id.bt_register);
	}

	private static void enter(Activity login, String phone, String password) {
		type(login, R.id.et_phoneNumber, phone);
		type(login, R.id.et_password, password);
		click(login, R.id.bt_login);
	}

	private static void signUp(String phone, String password) {
		loginAs(phone, password);
		SPManager.clearLoginInfo(prefs());
	}

	@Test
	public void registerSignsUpLogsInAndCachesTheUser() {
		JsonObject promo = new JsonObject();
		promo.addProperty("promo", "friend7");
		promo.addProperty("vip_title", "体验会员");
		server.store().insert("promos", promo);
		Activity login = loginScreen("1");
		Activity screen = launch(RegisterActivity.class, started(login, R.id.bt_right));
		register(screen, askCode(screen, "regcodes", "13900000011"), "secret11", "FRIEND7", true);
		idleUntil(screen::isFinishing);
		assertEquals("登录成功", toast());
		assertTrue(login.isFinishing());
		String uuid = server.store().find("users", "uid", "13900000011").get("uuid").getAsString();
		assertTrue(prefs().getBoolean("login_status", false));
		assertEquals(uuid, prefs().getString("login_uuid", ""));
		assertEquals("true", prefs().getString("login_vip", ""));
		assertFalse("no plain password kept", prefs().contains("login_pwd"));
		assertNotNull(server.store().find("sessions", "sessionkey", prefs().getString("login_sessionkey", "-")));
		UserInfo cached = SqliteManager.getInstance(screen).getUserInfo(uuid);
		assertEquals("13900000011", cached.name);
		assertNull(server.store().find("regcodes", "to", "13900000011"));
	}

	@Test
	public void registerShowsWhatTheServerRefuses() {
		Activity screen = launch(RegisterActivity.class, started(loginScreen("1"), R.id.bt_right));
		type(screen, R.id.et_phoneNumber, "13800000001");
		click(screen, R.id.bt_downTimer);
		idleUntil(() -> "账号已经存在".equals(toast()));
		assertTrue(screen.findViewById(R.id.bt_downTimer).isEnabled());
		String code = askCode(screen, "regcodes", "13900000012");
		register(screen, code, "pw12", "", false);
		assertEquals("未勾选同意天人中医用户协议", toast());
		register(screen, code + "0", "pw12", "", true);
		idleUntil(() -> "验证码错误".equals(toast()));
		register(screen, code, "pw12", "spring2023", true);
		idleUntil(() -> "邀请码错误".equals(toast()));
		server.store().find("regcodes", "to", "13900000012").addProperty("createtime", "1");
		register(screen, code, "pw12", "", true);
		idleUntil(() -> "验证码错误".equals(toast()));
		assertNull(server.store().find("users", "uid", "13900000012"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void loginStoresTheSessionAndOpensMain() {
		signUp("13900000013", "pass13");
		LoginActivity login = loginScreen("2");
		enter(login, "13900000013", "pass13");
		idleUntil(login::isFinishing);
		String uuid = prefs().getString("login_uuid", "");
		assertTrue(prefs().getBoolean("login_status", false));
		assertFalse("no plain password kept", prefs().contains("login_pwd"));
		assertEquals(uuid, server.store().find("sessions", "sessionkey", prefs().getString("login_sessionkey", "-"))
				.get("uuid").getAsString());
		assertEquals("13900000013", server.store().find("users", "uuid", uuid).get("uid").getAsString());
		assertNotNull(SqliteManager.getInstance(login).getUserInfo(uuid));
		Intent main = nextStarted(login);
		assertEquals(SlideMenuActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("left", main.getStringExtra("left"));
	}

	@Test
	public void loginRefusesBadPhoneAndWrongCredentials() {
		signUp("13900000014", "right14");
		LoginActivity login = loginScreen("1");
		enter(login, "", "right14");
		assertEquals("帐号不能为空", toast());
		enter(login, "1390000001", "right14");
		settle();
		assertEquals("请输入正确的手机号", toast());
		enter(login, "13900000014", "wrong14");
		idleUntil(() -> "密码错误".equals(toast()));
		enter(login, "13900000099", "right14");
		idleUntil(() -> "账号不存在，请先注册".equals(toast()));
		assertFalse(prefs().getBoolean("login_status", false));
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgottenPasswordIsReplaced() {
		signUp("13900000015", "old15");
		LoginActivity login = loginScreen("1");
		Activity forget = launch(ForgetPasswordActivity.class, started(login, R.id.tv_psd));
		type(forget, R.id.et_verify, askCode(forget, "resetpwcodes", "13900000015"));
		type(forget, R.id.et_password, "new15");
		click(forget, R.id.bt_submit);
		idleUntil(forget::isFinishing);
		assertEquals("密码重置成功，请用新密码登录", toast());
		enter(login, "13900000015", "old15");
		idleUntil(() -> "密码错误".equals(toast()));
		enter(login, "13900000015", "new15");
		idleUntil(() -> prefs().getBoolean("login_status", false));
	}

	@Test
	public void agreementShowsItsText() {
		Activity register = launch(RegisterActivity.class, started(loginScreen("1"), R.id.bt_right));
		Activity protocol = launch(ProtocolActivity.class, started(register, R.id.tv_protocol));
		TextView text = (TextView) protocol.findViewById(R.id.tv_protocol);
		assertEquals(protocol.getString(R.string.start_protocol_text), text.getText().toString());
		assertTrue(text.getText().toString().startsWith("天人中医用户协议"));
	}
}
