/*
 * Exercises the app's shared plumbing without screens: requests sent through its request queue
 * reach the stub server via the app's base URL, and the replies go through the app's parsers. get
 * hands a reply back through a main-looper Handler into reply, or an error into failure, and
 * returns the Message so a test can match it with the error. The rest checks the PBKDF2 token
 * helper and the SQLite manager's replacing, deduplicating and solar-term tables.
 */
package com.pelbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorIndicatorInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.UserInfo;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.PBKDF2Manager;
import com.pelbetia.utils.SolarTermsUtils;
import com.pelbetia.utils.URLUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The app's core: requests through its queue to the server setting, the parser on real replies, token, SQLite. */
public class CoreTest extends AppTestCase {

	/**
	 * One-element arrays so the anonymous handler and listener can store into them; a test must
	 * clear reply before a second get.
	 */
	private final Object[] reply = new Object[1];
	private final VolleyError[] failure = new VolleyError[1];

	private Message get(String url) {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// On success the request's reply text arrives as the message's obj.
				reply[0] = msg.obj;
			}
		};
		// This message, targeting the handler above, is what the request sends on success and what
		// its error carries on failure.
		Message message = handler.obtainMessage(7);
		RequestManager.addRequest(new MyStringRequest(Method.GET, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				failure[0] = error;
			}
		}, message));
		// Ends on whichever of reply or error arrives first.
		idleUntil(() -> reply[0] != null || failure[0] != null);
		return message;
	}

	@Test
	public void backendNameReachesStubServerAndParsesList() {
		get(URLUtils.base_url + URLUtils.ask_doctor_indicator);
		AskDoctorIndicatorInfo info = (AskDoctorIndicatorInfo) ParserManager.getAskDoctorMainParser((String) reply[0]);
		JsonObject first = server.store().all("questioncategories").get(0);
		// The parser groups classifications under their category; the first stored category's own
		// classification must appear in its group.
		List<String> classes = info.getMap().get(first.get("category").getAsString());
		assertTrue(classes.contains(first.get("classfication").getAsString()));
	}

	@Test
	public void parsesObjectAndError() {
		JsonObject doctor = server.store().all("doctors").get(0);
		get(URLUtils.base_url + URLUtils.ask_doctors_getinfo + doctor.get("uuid").getAsString());
		AskDoctorExpertInfo info = (AskDoctorExpertInfo) ParserManager.getAskDoctorInfoExpertParser((String) reply[0]);
		assertEquals(doctor.get("name").getAsString(), info.name);
		assertEquals(doctor.getAsJsonArray("subject").size(), info.subject.size());

		// Cleared so the next wait cannot end on the previous reply.
		reply[0] = null;
		get(URLUtils.base_url + URLUtils.ask_doctors_getinfo + "no-such-doctor");
		// An unknown id yields an error reply, which parses to ErrorInfo with a code.
		Object error = ParserManager.getAskDoctorInfoExpertParser((String) reply[0]);
		assertTrue(error instanceof ErrorInfo);
		assertFalse(((ErrorInfo) error).code.isEmpty());
	}

	@Test
	public void failedRequestHandsItsMessageToTheErrorListener() {
		// The request cannot succeed, so only the error listener runs.
		Message message = get("http://203.0.113.1/no/such/route");
		assertNull(reply[0]);
		assertSame(message, MyStringRequest.msgOf(failure[0]));
		// An error not raised by such a request carries no message.
		assertNull(MyStringRequest.msgOf(new VolleyError()));
	}

	@Test
	public void tokenIsPbkdf2OfThePassword() {
		// RFC 6070: PBKDF2-HMAC-SHA1("password", "salt", 1 iteration, 20 bytes)
		StringBuilder hex = new StringBuilder();
		for (byte b : PBKDF2Manager.pbkdf2("password", "salt", 1, 20)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6", hex.toString());
		// The token takes PBKDF2 of the password with a fixed salt, 100 rounds and 16 bytes,
		// passed through encode with SHA1; it must be 40 lowercase hex digits, and a one-digit
		// change in the password must change it.
		String token = PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2("123456", "saltforetcm", 100, 16));
		assertTrue(token.matches("[0-9a-f]{40}"));
		assertNotEquals(token, PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2("123457", "saltforetcm", 100, 16)));
	}

	@Test
	public void sqliteCachesReplaceAndCount() {
		SqliteManager db = SqliteManager.getInstance(RuntimeEnvironment.getApplication());
		UserInfo user = new UserInfo();
		user.uuid = "u1";
		user.name = "old";
		db.insertUserInfo(user);
		user.name = "new";
		// Inserting the same uuid again replaces the row, so the later name is read back.
		db.insertUserInfo(user);
		assertEquals("new", db.getUserInfo("u1").name);
		db.deleteUserInfo("u1");
		assertNull(db.getUserInfo("u1"));

		int before = db.getReplyCount();
		db.insertReply("m1");
		// A repeated id is counted once, so three inserts raise the count by two.
		db.insertReply("m1");
		db.insertReply("m2");
		assertEquals(before + 2, db.getReplyCount());
		db.deleteReply("m1");
		assertEquals(before + 1, db.getReplyCount());

		int year = Calendar.getInstance().get(Calendar.YEAR);
		Map<String, Long> terms = SolarTermsUtils.getJieqis();
		db.insertSolarTerms(terms, year);
		// Inserting the year's terms twice still leaves 24 spans.
		db.insertSolarTerms(terms, year);
		List<long[]> spans = db.getSolarTermTimes();
		assertEquals(24, spans.size());
		for (int i = 0; i + 1 < spans.size(); i++) {
			// Each span ends where the next begins, so the spans leave no gaps or overlaps.
			assertEquals(spans.get(i)[1], spans.get(i + 1)[0]);
		}
	}
}
