/*
 * Handles OAuth token requests and status posts on the JDK's HTTP server, with all tokens and
 * posts kept in static fields and every request answered under the class lock.
 */
package com.welberel.wellfit.stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Twitter API on 127.0.0.1:PORT, for the calls twitter4j 4.0.7 makes with the
 * URLs in twitter4j.properties: POST /oauth/request_token (needs oauth_consumer_key and oauth_callback),
 * GET /oauth/authorize?oauth_token= (the user's consent: redirects to the callback with oauth_token and
 * oauth_verifier), POST /oauth/access_token (request token + its verifier, used once, gives an access
 * token), POST /1.1/statuses/update_with_media.json (multipart "status" and "media[]") and
 * /1.1/statuses/update.json (form "status"), which need an issued access token and are kept in posts().
 * Tokens are checked, signatures are not.
 */
public class TwitterServer {
	public static final int PORT = 18931;
	private static HttpServer server;
	private static final Map<String, String[]> requestTokens = new HashMap<>(); // token -> {consumer key, callback, verifier}
	private static final Map<String, String> accessTokens = new HashMap<>(); // token -> screen name
	private static final List<Post> posts = new ArrayList<>();
	private static long nextId = 1;

	public static class Post {
		public String screenName, text, mediaType;
		public byte[] media;
	}

	public static synchronized void start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/", TwitterServer::handle);
				server.start();
			} catch (BindException e) {
				// already serving from another class loader in this JVM
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static synchronized List<Post> posts() {
		return new ArrayList<>(posts);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = parse(exchange.getRequestHeaders().getFirst("Authorization"));
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		boolean multipart = type != null && type.startsWith("multipart/form-data");
		if (!multipart) {
			// twitter4j sends oauth_callback, oauth_verifier and status as form fields
			oauth.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		}
		synchronized (TwitterServer.class) {
			if (path.equals("/oauth/request_token")) {
				if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
					reply(exchange, 401, "text/plain", "missing consumer key or callback");
					return;
				}
				// Any consumer key that is present gets a request token here, while Twitter
				// answers 401 for a key that belongs to no registered app.
				String token = random(), secret = random();
				requestTokens.put(token, new String[]{oauth.get("oauth_consumer_key"), oauth.get("oauth_callback"), null});
				reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
						+ "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
				String token = parse(exchange.getRequestURI().getRawQuery()).get("oauth_token");
				String[] request = requestTokens.get(token);
				if (request == null) {
					reply(exchange, 400, "text/html", "<html><body>Unknown request token</body></html>");
					return;
				}
				request[2] = random();
				String callback = request[1];
				exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
						+ "oauth_token=" + token + "&oauth_verifier=" + request[2]);
				reply(exchange, 302, "text/html", "<html><body>Authorised</body></html>");
			} else if (path.equals("/oauth/access_token")) {
				String[] request = requestTokens.get(oauth.get("oauth_token"));
				if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))) {
					reply(exchange, 401, "text/plain", "invalid request token or verifier");
					return;
				}
				requestTokens.remove(oauth.get("oauth_token"));
				// Each exchange makes a new user (rider1, rider2, …) where Twitter would return
				// the consenting account; the digits before "-" in the token become user.id in the
				// update reply.
				long userId = nextId++;
				String screenName = "rider" + userId;
				String token = userId + "-" + random();
				accessTokens.put(token, screenName);
				reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + random()
						+ "&user_id=" + userId + "&screen_name=" + screenName);
			} else if (path.equals("/1.1/statuses/update_with_media.json") || path.equals("/1.1/statuses/update.json")) {
				String screenName = accessTokens.get(oauth.get("oauth_token"));
				if (screenName == null) {
					reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
					return;
				}
				Post post = new Post();
				post.screenName = screenName;
				if (multipart) {
					readMultipart(body, type.substring(type.indexOf("boundary=") + 9), post);
				} else {
					post.text = oauth.get("status");
				}
				// Unlike Twitter, the text has no length limit and a repeated status is accepted
				// rather than refused as a duplicate.
				if (post.text == null || (path.contains("media") && post.media == null)) {
					reply(exchange, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"Missing status or media.\"}]}");
					return;
				}
				posts.add(post);
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String date = format.format(new Date());
				// Tweet ids count up from 1 rather than being Twitter's large time-based ids, and
				// the reply carries only these few fields of a tweet.
				long id = posts.size();
				reply(exchange, 200, "application/json", "{\"created_at\":\"" + date + "\",\"id\":" + id + ",\"id_str\":\"" + id
						+ "\",\"text\":\"" + post.text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"user\":{\"id\":"
						+ oauth.get("oauth_token").split("-")[0] + ",\"screen_name\":\"" + screenName + "\",\"name\":\""
						+ screenName + "\",\"created_at\":\"" + date + "\"}}");
			} else {
				reply(exchange, 404, "text/plain", "not found");
			}
		}
	}

	private static void readMultipart(byte[] body, String boundary, Post post) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, delimiter, headersStart);
			if (headersEnd < 0 || next < 0) {
				return;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			if (headers.contains("name=\"status\"")) {
				post.text = new String(data, StandardCharsets.UTF_8);
			} else if (headers.contains("name=\"media[]\"")) {
				post.media = data;
				int typeAt = headers.indexOf("Content-Type:");
				post.mediaType = typeAt < 0 ? null : headers.substring(typeAt + 13).trim();
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// Parses both "OAuth k="v", k2="v2"" headers and k=v&k2=v2 strings, URL-decoding the values.
	private static Map<String, String> parse(String text) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (text == null) {
			return map;
		}
		if (text.startsWith("OAuth ")) {
			text = text.substring(6);
		}
		for (String pair : text.split("[,&]")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String random() throws IOException {
		return URLEncoder.encode(UUID.randomUUID().toString().replace("-", ""), "UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
