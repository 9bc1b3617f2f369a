/*
 * Keeps the app's local SQLite cache behind one shared helper per application context. It holds
 * user and doctor/department records as Gson JSON keyed by uuid, a set of question ids with unread
 * replies, one year of solar-term time spans, and the constitution questionnaire with a score per
 * question. The schema and the questionnaire rows are built together in onCreate from a raw JSON
 * resource. Most single-value reads go through queryString, which returns null for a null key or a
 * missing row. Scores follow a cycle: restorData zeroes them, setScore writes each answer, and
 * getScoreByTizhi sums the answered ones for one constitution.
 */
package com.pelbetia.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.HealthPlanQuestionInfo;
import com.pelbetia.info.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 本地数据库：用户、医生/科室缓存，未读回复，二十四节气，体质测评题目
 */
public class SqliteManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "zjtr_client.db";
	/**
	 * onCreate runs only when no database file exists; an existing file at this version is opened
	 * as is, so table changes made in onCreate reach new installs only.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Stored in the doctor.type column by insert_doctor and insert_group, so doctors and
	 * departments share one table and one uuid key space.
	 */
	private static final String TYPE_DOCTOR = "doctor";
	private static final String TYPE_GROUP = "group";
	/**
	 * Base of avatar addresses. The uuid is appended and the record's updatetime becomes the query
	 * string, so the address changes whenever the cached update time does.
	 */
	private static final String PHOTO_URL = "http://images.example/";
	/** 回归年（毫秒），用来推算次年小寒 */
	private static final long TROPICAL_YEAR = (long) (365.2422 * 24 * 60 * 60 * 1000);

	/**
	 * Shared instance, replaced only when getInstance is given a different application context.
	 */
	private static SqliteManager instance;

	private final Context context;
	private final Gson gson = new Gson();

	/**
	 * Private so that callers go through getInstance and share one helper and its open database.
	 */
	private SqliteManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/** 每个应用一个实例 */
	public static synchronized SqliteManager getInstance(Context context) {
		// Holding the application context rather than the caller's keeps an Activity from being
		// retained by the static instance.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new SqliteManager(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The uuid primary key is what makes insertWithOnConflict REPLACE overwrite an older copy
		// of the same user; info holds the whole object as Gson JSON.
		db.execSQL("CREATE TABLE user (uuid TEXT PRIMARY KEY, updatetime TEXT, info TEXT)");
		db.execSQL("CREATE TABLE doctor (uuid TEXT PRIMARY KEY, type TEXT, updatetime TEXT, info TEXT)");
		// Only a key: the row count is the unread-reply count, and deleting a row marks that
		// question read.
		db.execSQL("CREATE TABLE reply (msgid TEXT PRIMARY KEY)");
		// Rows are numbered 1..24 in time order. start_time and end_time are epoch milliseconds,
		// and the table holds one year at a time.
		db.execSQL("CREATE TABLE solar_terms (id INTEGER PRIMARY KEY, year INTEGER, pinyin TEXT,"
				+ " start_time INTEGER, end_time INTEGER)");
		db.execSQL("CREATE TABLE tizhi (id INTEGER PRIMARY KEY, name TEXT)");
		// AUTOINCREMENT ids follow the order of the resource file. A score of 0 means unanswered,
		// which getScoreByTizhi relies on.
		db.execSQL("CREATE TABLE tizhi_question (id INTEGER PRIMARY KEY AUTOINCREMENT, flag INTEGER,"
				+ " value TEXT, sex TEXT, score INTEGER DEFAULT 0)");
		// Seeding here puts the questions into the same first-open step as the tables, so they are
		// inserted exactly once per database file.
		insertTizhiQuestions(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 体质和题目来自 res/raw/tizhi_questions.json */
	private void insertTizhiQuestions(SQLiteDatabase db) {
		// The resource is an object with a "tizhi" array of {id, name} and a "questions" array of
		// {flag, value, optional sex}; a question's flag is a tizhi id.
		try {
			JSONObject json = new JSONObject(readRaw(R.raw.tizhi_questions));
			JSONArray tizhi = json.getJSONArray("tizhi");
			for (int i = 0; i < tizhi.length(); i++) {
				JSONObject o = tizhi.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", o.getInt("id"));
				values.put("name", o.getString("name"));
				db.insert("tizhi", null, values);
			}
			JSONArray questions = json.getJSONArray("questions");
			for (int i = 0; i < questions.length(); i++) {
				JSONObject o = questions.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("flag", o.getInt("flag"));
				values.put("value", o.getString("value"));
				// 没有 sex 的题目男女都答
				values.put("sex", o.has("sex") ? o.getString("sex") : null);
				db.insert("tizhi_question", null, values);
			}
		} catch (JSONException e) {
			// SQLiteOpenHelper runs onCreate inside a transaction, so this exception rolls back
			// the tables too and the next open tries creation again.
			throw new IllegalStateException("bad res/raw/tizhi_questions.json", e);
		}
	}

	/**
	 * Reads the whole raw resource in 4 KB chunks and decodes it as UTF-8 only once all bytes are
	 * in, so a multibyte character split across two chunks still decodes correctly.
	 */
	private String readRaw(int id) {
		InputStream in = context.getResources().openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				// A failed close is ignored because the content has already been read.
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/******************* 用户 ***********************************/

	public UserInfo getUserInfo(String uuid) {
		// Returns null for a null uuid or an uncached user; otherwise Gson rebuilds the object
		// from the stored JSON.
		String info = queryString("SELECT info FROM user WHERE uuid = ?", uuid);
		return info == null ? null : gson.fromJson(info, UserInfo.class);
	}

	public void insertUserInfo(UserInfo info) {
		ContentValues values = new ContentValues();
		// uuid is the primary key, so saving the same user again replaces the whole row, including
		// updatetime.
		values.put("uuid", info.uuid);
		values.put("updatetime", info.updatetime);
		values.put("info", gson.toJson(info));
		getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteUserInfo(String uuid) {
		// A null uuid does nothing.
		if (uuid != null) {
			getWritableDatabase().delete("user", "uuid = ?", new String[] { uuid });
		}
	}

	/** 已缓存用户的头像地址，没有时为 "" */
	public String get_user_photo(String uuid) {
		String updatetime = queryString("SELECT updatetime FROM user WHERE uuid = ?", uuid);
		// For example, uuid "u1" with updatetime "123" gives the base address followed by
		// "u1?123"; a user that isn't cached gives "".
		return updatetime == null ? "" : PHOTO_URL + uuid + "?" + updatetime;
	}

	/******************* 医生和科室 ***********************************/

	/** 按 uuid 取缓存的医生或科室 */
	public AskDoctorExpertInfo getDoctorInfoByUid(String uuid) {
		// Doctors and departments share the table, so this lookup returns either kind.
		String info = queryString("SELECT info FROM doctor WHERE uuid = ?", uuid);
		return info == null ? null : gson.fromJson(info, AskDoctorExpertInfo.class);
	}

	public void insert_doctor(AskDoctorExpertInfo info) {
		saveDoctor(info, TYPE_DOCTOR);
	}

	public void insert_group(AskDoctorExpertInfo info) {
		saveDoctor(info, TYPE_GROUP);
	}

	/**
	 * Because of REPLACE, saving an already cached uuid through the other insert method also
	 * changes its stored type.
	 */
	private void saveDoctor(AskDoctorExpertInfo info, String type) {
		ContentValues values = new ContentValues();
		values.put("uuid", info.uuid);
		values.put("type", type);
		values.put("updatetime", info.updatetime);
		values.put("info", gson.toJson(info));
		getWritableDatabase().insertWithOnConflict("doctor", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete_doctor(String uuid) {
		if (uuid != null) {
			getWritableDatabase().delete("doctor", "uuid = ?", new String[] { uuid });
		}
	}

	/** 已缓存医生或科室的头像地址，没有时为 "" */
	public String get_doctor_photo(String uuid) {
		// Same address rule as get_user_photo, but read from the doctor table.
		String updatetime = queryString("SELECT updatetime FROM doctor WHERE uuid = ?", uuid);
		return updatetime == null ? "" : PHOTO_URL + uuid + "?" + updatetime;
	}

	/******************* 未读回复 ***********************************/

	public int getReplyCount() {
		// Each msgid is stored at most once, so this counts questions with unread replies, not
		// individual replies.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "reply");
	}

	/** 记下一条有新回复的提问 */
	public void insertReply(String msgid) {
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		// IGNORE keeps a repeated reply for the same question from adding a second row or failing.
		getWritableDatabase().insertWithOnConflict("reply", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** 提问的回复已读 */
	public void deleteReply(String msgid) {
		if (msgid != null) {
			getWritableDatabase().delete("reply", "msgid = ?", new String[] { msgid });
		}
	}

	/******************* 二十四节气 ***********************************/

	/**
	 * 保存某年的二十四节气（拼音 -> 交节时刻，从小寒起按时间排列），id 为 1..24；该年已保存时不再写入
	 */
	public void insertSolarTerms(Map<String, Long> jieqis, int year) {
		// The map's iteration order decides each term's id and its end time, so callers need an
		// order-keeping map that starts at XIAOHAN.
		SQLiteDatabase db = getWritableDatabase();
		// Skips only when the stored row count for this year equals the map size. For example, 24
		// stored rows and 24 entries return at once, while a partial year or another year is
		// rewritten.
		if (DatabaseUtils.queryNumEntries(db, "solar_terms", "year = ?",
				new String[] { String.valueOf(year) }) == jieqis.size()) {
			return;
		}
		List<String> names = new ArrayList<String>(jieqis.keySet());
		db.beginTransaction();
		try {
			// Clears every year, not only this one, so the table always holds a single year.
			db.delete("solar_terms", null, null);
			for (int i = 0; i < names.size(); i++) {
				long start = jieqis.get(names.get(i));
				// 每个节气到下一个节气为止，冬至到次年小寒
				long end = i + 1 < names.size() ? jieqis.get(names.get(i + 1)) : jieqis.get(names.get(0))
						+ TROPICAL_YEAR;
				ContentValues values = new ContentValues();
				values.put("id", i + 1);
				values.put("year", year);
				values.put("pinyin", names.get(i));
				values.put("start_time", start);
				values.put("end_time", end);
				db.insert("solar_terms", null, values);
			}
			// Without this mark, endTransaction rolls back, and the delete above is undone along
			// with the inserts.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 按 id 排列的节气时段 {开始, 结束}（毫秒） */
	public List<long[]> getSolarTermTimes() {
		List<long[]> times = new ArrayList<long[]>();
		// Ordering by id makes list index i hold the term with id i+1; the list is empty when
		// nothing is saved.
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT start_time, end_time FROM solar_terms ORDER BY id", null);
		try {
			while (cursor.moveToNext()) {
				times.add(new long[] { cursor.getLong(0), cursor.getLong(1) });
			}
		} finally {
			cursor.close();
		}
		return times;
	}

	/** 节气的拼音，如 "XIAOHAN" */
	public String getJieqiById(int id) {
		// Returns null for an id that isn't stored.
		return queryString("SELECT pinyin FROM solar_terms WHERE id = ?", String.valueOf(id));
	}

	/******************* 体质测评 ***********************************/

	/**
	 * 测评题目；flag 为体质 id，0 为全部体质。sex 为 "female" 时出女性题目，否则出男性题目
	 */
	public List<HealthPlanQuestionInfo> getTizhiQuestionAll(int flag, String sex) {
		// Any value other than "female" in any letter case, including null, selects the male
		// questions.
		String s = "female".equalsIgnoreCase(sex) ? "female" : "male";
		// Rows whose sex is NULL are shared by both sexes and are always included.
		String sql = "SELECT id, flag, value FROM tizhi_question WHERE (sex IS NULL OR sex = ?)";
		String[] args;
		// A flag of 0 adds no flag filter, so every constitution's questions are returned.
		if (flag == 0) {
			args = new String[] { s };
		} else {
			sql += " AND flag = ?";
			args = new String[] { s, String.valueOf(flag) };
		}
		List<HealthPlanQuestionInfo> list = new ArrayList<HealthPlanQuestionInfo>();
		// ORDER BY id keeps the questions in the resource file's order.
		Cursor cursor = getReadableDatabase().rawQuery(sql + " ORDER BY id", args);
		try {
			while (cursor.moveToNext()) {
				// Only id, flag and value are filled in; the stored score isn't loaded.
				HealthPlanQuestionInfo info = new HealthPlanQuestionInfo();
				info.id = cursor.getInt(0);
				info.flag = cursor.getInt(1);
				info.value = cursor.getString(2);
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** 清空上次测评的得分 */
	public void restorData() {
		ContentValues values = new ContentValues();
		values.put("score", 0);
		// With no where clause every question row is reset, whatever its constitution or sex.
		getWritableDatabase().update("tizhi_question", values, null, null);
	}

	/** 记录一道题的得分（1..5） */
	public void setScore(int id, int score) {
		ContentValues values = new ContentValues();
		values.put("score", score);
		// The value is written as given. A score of 0 puts the question back among the unanswered
		// ones for getScoreByTizhi.
		getWritableDatabase().update("tizhi_question", values, "id = ?", new String[] { String.valueOf(id) });
	}

	/** 某体质已答的题数和得分之和：{题数, 总分} */
	public int[] getScoreByTizhi(int flag) {
		int[] result = new int[2];
		// TOTAL yields 0.0 rather than NULL when no row matches, so the sum reads as 0. For
		// example, answered scores 2, 3 and 5 give {3, 10}.
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT COUNT(*), TOTAL(score) FROM tizhi_question WHERE flag = ? AND score > 0",
				new String[] { String.valueOf(flag) });
		try {
			if (cursor.moveToFirst()) {
				result[0] = cursor.getInt(0);
				result[1] = cursor.getInt(1);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/** 体质名称，如 "阳虚质" */
	public String getTizhiValueById(int id) {
		// Returns null for an unknown id.
		return queryString("SELECT name FROM tizhi WHERE id = ?", String.valueOf(id));
	}

	/** 第一行第一列，没有时为 null */
	private String queryString(String sql, String arg) {
		// A null argument returns null without running the query.
		if (arg == null) {
			return null;
		}
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { arg });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
