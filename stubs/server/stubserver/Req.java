// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): one request, as the handlers see it.
package stubserver;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Req {

	/** The decoded path, without leading slashes and without the query. */
	public final String path;
	/** The path after the matched prefix (decoded). */
	public final String rest;
	public final String method;
	/** Query string and form body (application/x-www-form-urlencoded, UTF-8); the body wins. */
	public final Map<String, String> params;
	public final String body;

	private final String rawRest;
	private final Map<String, List<String>> headers;
	private final Store store;

	Req(String method, String rawPath, String rawRest, Map<String, String> params, String body,
			Map<String, List<String>> headers, Store store) {
		this.method = method;
		this.path = decode(rawPath);
		this.rawRest = rawRest;
		this.rest = decode(rawRest);
		this.params = Collections.unmodifiableMap(params);
		this.body = body;
		this.headers = headers;
		this.store = store;
	}

	/** The value of a form or query parameter, or null. */
	public String param(String name) {
		return params.get(name);
	}

	/** The value of a parameter, trimmed, or "" when it is absent. */
	public String opt(String name) {
		String v = params.get(name);
		return v == null ? "" : v.trim();
	}

	/** The value of a parameter that must be given and not empty. */
	public String require(String name) throws ApiError {
		String v = opt(name);
		if (v.isEmpty()) {
			throw ApiError.missing(name);
		}
		return v;
	}

	public String header(String name) {
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
				return e.getValue().get(0);
			}
		}
		return null;
	}

	/** The segments of {@link #rest}, each decoded, empty ones left out. */
	public List<String> parts() {
		List<String> list = new ArrayList<String>();
		for (String s : rawRest.split("/")) {
			if (!s.isEmpty()) {
				list.add(decode(s));
			}
		}
		return list;
	}

	/** Segment i of {@link #rest}, or "" when there is none. */
	public String part(int i) {
		List<String> p = parts();
		return i < p.size() ? p.get(i) : "";
	}

	/** The user whose session key is in the header x-etcm-sid, or null. */
	public JsonObject user() {
		String sid = header("x-etcm-sid");
		if (sid == null || sid.isEmpty()) {
			return null;
		}
		JsonObject session = store.find("sessions", "sessionkey", sid);
		return session == null ? null : store.find("users", "uuid", Store.str(session, "uuid"));
	}

	public JsonObject requireUser() throws ApiError {
		JsonObject u = user();
		if (u == null) {
			throw new ApiError(ApiError.NOT_LOGGED_IN, "The session is invalid or expired");
		}
		return u;
	}

	/** Decodes a path or form text as UTF-8 ('+' is a space, as URLEncoder writes it). */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** Parses "a=1&b=2" into the map. */
	static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}
}
