// Stand-in backend (the clinic's API server at http://203.0.113.10/, which no run may call) for tests and
// the start command. Start it with
//   java -cp <classes>:<gson-2.10.1.jar> stubserver.StubServer 8765
// (stubs/data on the class path gives it the seed), or in-process with StubServer.start(0), then point the
// app at it with the system property clinic.server.url = baseUrl(). It listens on 127.0.0.1 only, runs
// one request at a time, and computes every reply from its Store.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

	private static final class Route {
		final String method;
		final String prefix;
		final Handler handler;

		Route(String method, String prefix, Handler handler) {
			this.method = method;
			this.prefix = prefix;
			this.handler = handler;
		}
	}

	private final Store store = new Store();
	private final List<Route> routes = new ArrayList<Route>();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private HttpServer server;
	private ExecutorService executor;

	private StubServer() {
		AccountRoutes.register(this);
		HomeRoutes.register(this);
		ArticleRoutes.register(this);
		ConstitutionRoutes.register(this);
		QuestionRoutes.register(this);
		DoctorRoutes.register(this);
		GroupRoutes.register(this);
		BookingRoutes.register(this);
		OrderRoutes.register(this);
		VipRoutes.register(this);
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static StubServer start(int port) {
		StubServer s = new StubServer();
		try {
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}
		});
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s::serve);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public Store store() {
		return store;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Registers a handler for a method ("GET", "POST" or "*") and a path prefix without a leading slash;
	 * the longest matching prefix wins. A later registration of the same method and prefix replaces it.
	 */
	public synchronized void route(String method, String prefix, Handler h) {
		for (int i = 0; i < routes.size(); i++) {
			Route r = routes.get(i);
			if (r.method.equalsIgnoreCase(method) && r.prefix.equals(prefix)) {
				routes.set(i, new Route(method, prefix, h));
				return;
			}
		}
		routes.add(new Route(method, prefix, h));
	}

	private synchronized Route match(String method, String rawPath) {
		Route best = null;
		for (Route r : routes) {
			boolean methodOk = r.method.equals("*") || r.method.equalsIgnoreCase(method);
			if (!methodOk || !rawPath.startsWith(r.prefix)) {
				continue;
			}
			if (best == null || r.prefix.length() > best.prefix.length()
					|| (r.prefix.length() == best.prefix.length() && best.method.equals("*"))) {
				best = r;
			}
		}
		return best;
	}

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		String text;
		try {
			String uri = exchange.getRequestURI().toString();
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				int slash = uri.indexOf('/', uri.indexOf("//") + 2);
				uri = slash < 0 ? "" : uri.substring(slash);
			}
			int hash = uri.indexOf('#');
			if (hash >= 0) {
				uri = uri.substring(0, hash);
			}
			int q = uri.indexOf('?');
			String rawPath = q < 0 ? uri : uri.substring(0, q);
			String query = q < 0 ? "" : uri.substring(q + 1);
			while (rawPath.startsWith("/")) {
				rawPath = rawPath.substring(1);
			}
			String body = readBody(exchange.getRequestBody());
			Map<String, String> params = new LinkedHashMap<String, String>();
			Req.parseForm(query, params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.toLowerCase().contains("x-www-form-urlencoded")) {
				Req.parseForm(body, params);
			}
			String method = exchange.getRequestMethod().toUpperCase();
			Route route = match(method, rawPath);
			try {
				if (route == null) {
					throw new ApiError(404, ApiError.NOT_FOUND, "No such endpoint: " + method + " /" + rawPath);
				}
				Req req = new Req(method, rawPath, rawPath.substring(route.prefix.length()), params, body,
						exchange.getRequestHeaders(), store);
				synchronized (store) {
					Object result = route.handler.handle(req);
					if (result instanceof String && !isJson((String) result)) {
						contentType = "text/html; charset=utf-8";
						text = (String) result;
					} else if (result instanceof String) {
						text = (String) result;
					} else {
						text = gson.toJson(result);
					}
				}
			} catch (ApiError e) {
				status = e.status;
				text = gson.toJson(e.toJson());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			text = gson.toJson(new ApiError(500, "E0100500", String.valueOf(e)).toJson());
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isJson(String s) {
		String t = s.trim();
		if (!(t.startsWith("{") || t.startsWith("["))) {
			return false;
		}
		try {
			JsonParser.parseString(t);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Starts the server on the port given (default 8765) and prints its base URL. */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		StubServer s = start(port);
		System.out.println("Stub server: " + s.baseUrl());
	}
}
