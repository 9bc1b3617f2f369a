// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): an error reply, written as
// {"type":"error","code":...,"detail":...}, the shape ParserManager turns into ErrorInfo.
package stubserver;

import com.google.gson.JsonObject;

public class ApiError extends Exception {

	private static final long serialVersionUID = 1L;

	// Codes the screens check (LoginActivity, RegisterActivity).
	public static final String ACCOUNT_EXISTS = "E0100002";
	public static final String NO_ACCOUNT = "E0100003";
	public static final String WRONG_PASSWORD = "E0100008";
	public static final String BAD_REGCODE = "E010002F";
	// The server's own codes, which no screen tells apart.
	public static final String MISSING_PARAM = "E0100001";
	public static final String NOT_LOGGED_IN = "E0100004";
	public static final String NOT_FOUND = "E0100005";
	public static final String NOT_ALLOWED = "E0100006";
	public static final String BAD_PROMO = "E0100030";
	public static final String CLOSED = "E0100050";
	public static final String RATED = "E0100051";

	public final String code;
	public final String detail;
	/** HTTP status: 200, because the app reads errors from the reply's body; 404 for an unknown route. */
	public final int status;

	public ApiError(String code, String detail) {
		this(200, code, detail);
	}

	public ApiError(int status, String code, String detail) {
		super(code + ": " + detail);
		this.status = status;
		this.code = code;
		this.detail = detail;
	}

	public static ApiError missing(String param) {
		return new ApiError(MISSING_PARAM, "Missing parameter: " + param);
	}

	public static ApiError notFound(String what) {
		return new ApiError(NOT_FOUND, what + " not found");
	}

	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("type", "error");
		o.addProperty("code", code);
		o.addProperty("detail", detail);
		return o;
	}
}
