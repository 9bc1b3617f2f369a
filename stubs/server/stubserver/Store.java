// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): the in-memory data, named collections of
// JSON objects, seeded from /seed.json on the class path (stubs/data/seed.json). Records carry the JSON
// keys the app reads, so they go out as they are stored. The server runs each request holding this
// object's lock; test code may use the synchronized methods at any time.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Store {

	private final Map<String, List<JsonObject>> data = new LinkedHashMap<String, List<JsonObject>>();
	private final Random random = new Random();
	private long lastTime;
	private long idCounter;

	/** A store holding the seed /seed.json. */
	public Store() {
		InputStream in = Store.class.getResourceAsStream("/seed.json");
		if (in == null) {
			System.err.println("stubserver: /seed.json is not on the class path; the store starts empty");
			return;
		}
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			JsonObject seed = JsonParser.parseReader(r).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
				if (e.getValue().isJsonArray()) {
					List<JsonObject> list = collection(e.getKey());
					for (JsonElement item : e.getValue().getAsJsonArray()) {
						if (item.isJsonObject()) {
							list.add(item.getAsJsonObject());
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("stubserver: cannot read /seed.json", e);
		}
	}

	private List<JsonObject> collection(String name) {
		List<JsonObject> list = data.get(name);
		if (list == null) {
			list = new ArrayList<JsonObject>();
			data.put(name, list);
		}
		return list;
	}

	/** The records of a collection (a copy of the list; the records themselves are live). */
	public synchronized List<JsonObject> all(String collection) {
		return new ArrayList<JsonObject>(collection(collection));
	}

	/** The first record whose field equals value, or null. */
	public synchronized JsonObject find(String collection, String field, String value) {
		for (JsonObject o : collection(collection)) {
			if (str(o, field).equals(value)) {
				return o;
			}
		}
		return null;
	}

	public synchronized List<JsonObject> where(String collection, String field, String value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : collection(collection)) {
			if (str(o, field).equals(value)) {
				list.add(o);
			}
		}
		return list;
	}

	/** Adds the record, giving it an _id when it has none. */
	public synchronized JsonObject insert(String collection, JsonObject o) {
		if (!o.has("_id")) {
			o.addProperty("_id", newId());
		}
		collection(collection).add(o);
		return o;
	}

	/** Sets a string field of a stored record. */
	public synchronized void set(JsonObject o, String field, String value) {
		o.addProperty(field, value);
	}

	public synchronized boolean remove(String collection, JsonObject o) {
		Iterator<JsonObject> it = collection(collection).iterator();
		while (it.hasNext()) {
			if (it.next() == o) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/** Removes the records whose field equals value; returns how many. */
	public synchronized int removeWhere(String collection, String field, String value) {
		int n = 0;
		Iterator<JsonObject> it = collection(collection).iterator();
		while (it.hasNext()) {
			if (str(it.next(), field).equals(value)) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	/** A new unique id: 24 hex digits, random ones first, so that ids differ in their first characters. */
	public synchronized String newId() {
		idCounter++;
		return String.format("%06x%06x%012x", random.nextInt(0x1000000), idCounter & 0xffffff,
				System.currentTimeMillis());
	}

	/** The time now in milliseconds, as text; never the same twice, so that paging by time loses nothing. */
	public synchronized String now() {
		long t = System.currentTimeMillis();
		if (t <= lastTime) {
			t = lastTime + 1;
		}
		lastTime = t;
		return String.valueOf(t);
	}

	/** A random code of the given number of digits. */
	public synchronized String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * One page of the records, newest first by a time field (milliseconds as text): those older than
	 * {@code before} when it is a time, at most {@code size} of them.
	 */
	public synchronized List<JsonObject> page(List<JsonObject> records, final String timeField, String before,
			int size) {
		long limit = Long.MAX_VALUE;
		if (before != null && before.trim().matches("\\d+")) {
			limit = Long.parseLong(before.trim());
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : records) {
			if (number(o, timeField) < limit) {
				list.add(o);
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(number(b, timeField), number(a, timeField));
			}
		});
		return list.size() > size ? new ArrayList<JsonObject>(list.subList(0, size)) : list;
	}

	/** A field as text: "" when absent or null; numbers and booleans as written. */
	public static String str(JsonObject o, String field) {
		JsonElement e = o == null ? null : o.get(field);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A number field (a long, as text or number), 0 when it is not one. */
	public static long number(JsonObject o, String field) {
		try {
			return Long.parseLong(str(o, field).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The reply {key: [records...]}. */
	public static JsonObject listOf(String key, List<JsonObject> records) {
		JsonArray array = new JsonArray();
		for (JsonObject o : records) {
			array.add(o);
		}
		JsonObject reply = new JsonObject();
		reply.add(key, array);
		return reply;
	}

	/** The reply {"value":"true"} (or "false") that ParserManager's value parsers read. */
	public static JsonObject value(boolean ok) {
		JsonObject reply = new JsonObject();
		reply.addProperty("value", ok ? "true" : "false");
		return reply;
	}
}
