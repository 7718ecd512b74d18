/*
 * Stub server standing in for the hosts the app talks to, which are not reachable here: the app's
 * REST server and OAuth2 token endpoint (api.backend.example), its image host
 * (api.annotations.example), the location data provider (cloud.dataprovider.example), live public
 * transport departures, Overpass and Nominatim. It keeps its data in memory and does the real work
 * on what it is sent.
 *
 * The app reaches it through one setting, the system property zalnero.server (see
 * HttpClientFactory): a request to https://<host>/<path> arrives here as /<host>/<path>.
 */
package stubserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * An in-memory HTTP server on the loopback address that answers the app in place of its remote
 * hosts, picking a handler by method, by the first path segment (taken as the host) and by the
 * rest of the path, with the first matching route in registration order winning. The token route
 * is registered first, then the routes of Users, WorldAnnotations, Places and Notifications, which
 * share this server's state and its ObjectMapper. Issued access tokens are random UUIDs kept with
 * their expiry in sessions; dispatch turns a Bearer header into userId and authorised before
 * matching, and an authorised route reached without a live token gets 401. Replies are sent as
 * JSON unless they are bytes or typed text, gzipped when the request accepts it, and setDown turns
 * every reply into 503.
 */
public class StubServer {

	public static final String BACKEND = "api.backend.example";
	public static final String IMAGES = "api.annotations.example";
	public static final String DATAPROVIDER = "cloud.dataprovider.example";
	public static final String OVERPASS = "overpass-api.de";
	public static final String NOMINATIM = "nominatim.openstreetmap.org";
	/** the live public transport departures that ActionPreviewRetriever names */
	public static final String LIVE_DEPARTURES = "live.kvv.de";

	/** the OAuth client the app is */
	static final String CLIENT_ID = "zalnero-android";

	final ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** a request as the handlers see it */
	public static class Request {
		public String method;
		public String host;
		public String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, String> query = new HashMap<String, String>();
		public Map<String, List<String>> headers;
		public byte[] body;
		/** the signed-in user's id; null for the app as a client or without a token */
		public String userId;
		public boolean authorised;

		public String param(String name) {
			return params.containsKey(name) ? params.get(name) : query.get(name);
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** a reply: a status, a body (bytes, text, or an object sent as JSON) and headers */
	public static class Response {
		int status = 200;
		Object body;
		String contentType;
		final Map<String, String> headers = new HashMap<String, String>();

		public static Response json(Object body) {
			Response r = new Response();
			r.body = body;
			return r;
		}

		public static Response status(int status) {
			Response r = new Response();
			r.status = status;
			return r;
		}

		public static Response bytes(byte[] body, String contentType) {
			Response r = new Response();
			r.body = body;
			r.contentType = contentType;
			return r;
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	private static class Route {
		String method;
		String host;
		Pattern path;
		List<String> names = new ArrayList<String>();
		boolean authorised;
		Handler handler;
	}

	private final List<Route> routes = new ArrayList<Route>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	private HttpServer http;
	private long tokenLifetimeSeconds = 3600;
	private volatile boolean down;
	/** whether a password grant came with the password in its URL, where logs keep it */
	public volatile boolean passwordSentInUrl;

	public final Users users = new Users(this);
	public final WorldAnnotations worldAnnotations = new WorldAnnotations(this);
	public final Places places = new Places(this);
	public final Notifications notifications = new Notifications(this);

	private static class Session {
		String userId;
		long expiresAt;
	}

	public StubServer() {
		route("POST", BACKEND, "/oauth/token", false, new Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				return token(r);
			}
		});
		users.register();
		worldAnnotations.register();
		places.register();
		notifications.register();
	}

	/**
	 * Adds a route; {name} in the path matches one path segment. An authorised route needs a valid
	 * access token, of a user or of the app as a client.
	 */
	void route(String method, String host, String path, boolean authorised, Handler handler) {
		Route route = new Route();
		route.method = method;
		route.host = host;
		Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
		StringBuffer regex = new StringBuffer();
		while (m.find()) {
			route.names.add(m.group(1));
			m.appendReplacement(regex, "([^/]+)");
		}
		m.appendTail(regex);
		route.path = Pattern.compile(regex.toString());
		route.authorised = authorised;
		route.handler = handler;
		routes.add(route);
	}

	/** starts on a free port of this machine */
	public synchronized StubServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return this;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized void stop() {
		http.stop(0);
	}

	/** a server that is down answers every request with 503 */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** how long access tokens issued from now on stay valid */
	public synchronized void setTokenLifetimeSeconds(long seconds) {
		tokenLifetimeSeconds = seconds;
	}

	/** forgets everything it was sent */
	public synchronized void reset() {
		sessions.clear();
		refreshTokens.clear();
		tokenLifetimeSeconds = 3600;
		down = false;
		passwordSentInUrl = false;
		users.reset();
		worldAnnotations.reset();
		places.reset();
		notifications.reset();
	}

	private Response token(Request r) {
		// Parameters are taken from the URL query as well as from a form body, whereas OAuth2
		// defines token request parameters in the form-encoded body.
		Map<String, String> p = new HashMap<String, String>(r.query);
		if (r.body.length > 0 && String.valueOf(r.header("Content-Type")).contains("form")) {
			p.putAll(parseQuery(r.bodyText()));
		}
		if (!CLIENT_ID.equals(p.get("client_id"))) {
			return Response.status(401);
		}
		String grant = p.get("grant_type");
		String userId;
		if ("client_credentials".equals(grant)) {
			userId = null;
		} else if ("password".equals(grant)) {
			passwordSentInUrl |= r.query.containsKey("password");
			userId = p.get("username");
			if (!users.checkPassword(userId, p.get("password"))) {
				// A wrong user name or password gives a bare 401 here, whereas an OAuth2 token
				// endpoint answers an invalid_grant error with 400 and a JSON error body.
				return Response.status(401);
			}
		} else if ("refresh_token".equals(grant)) {
			synchronized (this) {
				userId = refreshTokens.remove(p.get("refresh_token"));
			}
			if (userId == null) {
				// An unknown or already used refresh token gives a bare 401, where OAuth2 answers
				// invalid_grant with 400 and a JSON error body.
				return Response.status(401);
			}
		} else {
			// An unknown grant_type gives 400 with no body, where OAuth2 adds a JSON body with the
			// error unsupported_grant_type.
			return Response.status(400);
		}
		Map<String, Object> grantJson = new HashMap<String, Object>();
		synchronized (this) {
			Session session = new Session();
			session.userId = userId;
			session.expiresAt = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
			String accessToken = UUID.randomUUID().toString();
			sessions.put(accessToken, session);
			grantJson.put("access_token", accessToken);
			grantJson.put("expires_in", tokenLifetimeSeconds);
			grantJson.put("scope", userId == null ? "client" : "read write");
			if (userId != null) {
				String refreshToken = UUID.randomUUID().toString();
				refreshTokens.put(refreshToken, userId);
				grantJson.put("refresh_token", refreshToken);
			}
		}
		return Response.json(grantJson);
	}

	/** @return how many access tokens were issued for the user */
	public synchronized int tokensIssuedFor(String userId) {
		int n = 0;
		for (Session s : sessions.values()) {
			n += userId.equals(s.userId) ? 1 : 0;
		}
		return n;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			response = down ? Response.status(503) : dispatch(exchange);
		} catch (Exception e) {
			e.printStackTrace();
			response = Response.status(500);
		}
		send(exchange, response);
	}

	private Response dispatch(HttpExchange exchange) throws Exception {
		Request r = new Request();
		r.method = exchange.getRequestMethod();
		String full = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
		int slash = full.indexOf('/', 1);
		r.host = slash < 0 ? full.substring(1) : full.substring(1, slash);
		r.path = slash < 0 ? "/" : decode(full.substring(slash));
		if (exchange.getRequestURI().getRawQuery() != null) {
			r.query.putAll(parseQuery(exchange.getRequestURI().getRawQuery()));
		}
		r.headers = exchange.getRequestHeaders();
		r.body = readAll(exchange.getRequestBody());
		String auth = r.header("Authorization");
		if (auth != null && auth.startsWith("Bearer ")) {
			synchronized (this) {
				Session session = sessions.get(auth.substring(7));
				if (session != null && session.expiresAt > System.currentTimeMillis()) {
					r.authorised = true;
					r.userId = session.userId;
				}
			}
		}
		for (Route route : routes) {
			Matcher m = route.path.matcher(r.path);
			if (route.method.equals(r.method) && route.host.equals(r.host) && m.matches()) {
				for (int i = 0; i < route.names.size(); i++) {
					r.params.put(route.names.get(i), decode(m.group(i + 1)));
				}
				if (route.authorised && !r.authorised) {
					return Response.status(401);
				}
				Response response = route.handler.handle(r);
				String evictions = BACKEND.equals(r.host) ? worldAnnotations.evictionsFor(r) : null;
				return evictions == null ? response : response.header("Cache-Control", evictions);
			}
		}
		return Response.status(404);
	}

	private void send(HttpExchange exchange, Response response) throws IOException {
		byte[] body;
		String type = response.contentType;
		if (response.body == null) {
			body = new byte[0];
		} else if (response.body instanceof byte[]) {
			body = (byte[]) response.body;
		} else if (response.body instanceof String && type != null) {
			body = ((String) response.body).getBytes(StandardCharsets.UTF_8);
		} else {
			body = json.writeValueAsBytes(response.body);
			type = "application/json;charset=UTF-8";
		}
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (body.length > 0 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(packed);
			gzip.write(body);
			gzip.close();
			body = packed.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		boolean noBody = response.status == 304 || response.status == 204;
		exchange.sendResponseHeaders(response.status, noBody ? -1 : body.length == 0 ? -1 : body.length);
		if (!noBody && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				map.put(key, value);
			}
		}
		return map;
	}

	/** the named parts of a multipart/form-data body: text parts as strings, files as bytes */
	static Map<String, Object> parseMultipart(Request r) {
		Map<String, Object> parts = new HashMap<String, Object>();
		String type = r.header("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(type));
		if (!b.find()) {
			return parts;
		}
		byte[] boundary = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = r.body;
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			if (name.find()) {
				parts.put(name.group(1), partHeaders.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** runs the server on its own, e.g. for the start command: prints its address, then serves */
	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer().start();
		System.out.println(server.getUrl());
	}
}
