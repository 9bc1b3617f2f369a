// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): one endpoint's work.
package stubserver;

public interface Handler {

	/**
	 * The result is written as JSON with Gson (a JsonElement, Map, List or bean), or as text/html when it
	 * is a String that is not JSON (a page).
	 */
	Object handle(Req req) throws ApiError;
}
