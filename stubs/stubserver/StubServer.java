/*
 * Stand-in for the app's own backend, which can't be had: daily tips (paged by older_than and
 * category), single tips by id, the about text, device and user registration, the eshop pages
 * products link to and the tip and product images. It also stands in for the Twitter OAuth and
 * statuses/update endpoints that twitter4j calls and for the Facebook Graph calls (me, me/photos,
 * oauth/access_token) of the Facebook stand-in. Tips come from a JSON data file read afresh on each
 * request; registrations, users, tweets and photos are kept in memory. Listens on loopback only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final String LOG_TAG = "FSD::StubServer";

	private static final int PAGE_SIZE = 4;
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String TWITTER_TIME_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
	private static final String[] IMAGE_SIZES = { "original", "thumb", "hvga", "wvga800", "wvga854", "wxga" };
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataFile;
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());
	private final Date startedAt = new Date();

	private final List<Map<String, String>> registrations = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Map<String, String>> users = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<String> tweets = new CopyOnWriteArrayList<String>();
	private final List<Map<String, String>> photos = new CopyOnWriteArrayList<Map<String, String>>();

	// Twitter: request token -> secret, request token -> PIN, access token -> secret
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> pins = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	// Facebook access tokens
	private final Set<String> facebookTokens = ConcurrentHashMap.newKeySet();

	private StubServer(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.executor = Executors.newFixedThreadPool(4);
		this.server.setExecutor(this.executor);
		this.server.createContext("/", this::handle);
	}

	public static StubServer start(int port, File dataFile) throws IOException {
		StubServer stub = new StubServer(port, dataFile);
		stub.server.start();
		return stub;
	}

	public String url() {
		String host = this.server.getAddress().getAddress().getHostAddress();
		if (host.contains(":")) {
			host = "[" + host + "]";
		}
		return "http://" + host + ":" + this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
		this.executor.shutdown();
		try {
			this.executor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public List<Map<String, String>> registrations() {
		return new ArrayList<Map<String, String>>(this.registrations);
	}

	public List<Map<String, String>> users() {
		return new ArrayList<Map<String, String>>(this.users);
	}

	public List<String> tweets() {
		return new ArrayList<String>(this.tweets);
	}

	public List<Map<String, String>> photos() {
		return new ArrayList<Map<String, String>>(this.photos);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File data = new File(args.length > 1 ? args[1] : "stubs/data/tips.json");
		StubServer stub = StubServer.start(port, data);
		System.out.println(stub.url());
	}

	// --- request dispatch

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
			if (method.equals("POST")) {
				params.putAll(parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}

			if (path.equals("/api/daily_tips")) {
				dailyTips(exchange, params);
			} else if (path.startsWith("/api/daily_tips/")) {
				dailyTip(exchange, path.substring("/api/daily_tips/".length()));
			} else if (path.equals("/api/about")) {
				sendJson(exchange, 200, new JSONObject().put("about_us", loadData().optString("about_us")));
			} else if (path.equals("/api/devices") && method.equals("POST")) {
				registerDevice(exchange, params);
			} else if (path.equals("/api/users") && method.equals("POST")) {
				registerUser(exchange, params);
			} else if (path.startsWith("/images/")) {
				image(exchange, path);
			} else if (path.startsWith("/eshop/")) {
				eshop(exchange, path.substring("/eshop/".length()));
			} else if (path.equals("/oauth/request_token") && method.equals("POST")) {
				twitterRequestToken(exchange);
			} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
				twitterAuthenticate(exchange, params);
			} else if (path.equals("/oauth/access_token") && method.equals("POST")) {
				twitterAccessToken(exchange, params);
			} else if (path.equals("/1.1/statuses/update.json") && method.equals("POST")) {
				twitterUpdateStatus(exchange, params);
			} else if (path.equals("/graph/oauth/access_token")) {
				facebookAccessToken(exchange, params);
			} else if (path.equals("/graph/me")) {
				facebookMe(exchange, params);
			} else if (path.equals("/graph/me/photos") && method.equals("POST")) {
				facebookPhoto(exchange, params);
			} else {
				sendText(exchange, 404, "text/plain", "Not found: " + method + " " + path);
			}
		} catch (IOException | RuntimeException | JSONException e) {
			System.out.println(LOG_TAG + " error: " + e);
			if (exchange.getResponseCode() == -1) {
				sendText(exchange, 500, "text/plain", "Server error: " + e);
			}
		} finally {
			exchange.close();
		}
	}

	// --- daily tips

	private void dailyTips(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		long olderThan = Long.MAX_VALUE;
		if (params.containsKey("older_than")) {
			try {
				olderThan = timeFormat(TIME_FORMAT).parse(params.get("older_than")).getTime();
			} catch (ParseException e) {
				sendJson(exchange, 400, new JSONObject().put("error", "older_than is not a date: " + params.get("older_than")));
				return;
			}
		}
		String category = params.get("category");

		JSONArray page = new JSONArray();
		for (JSONObject tip : sortedTips()) {
			if (page.length() == PAGE_SIZE) {
				break;
			}
			if (tipTime(tip) >= olderThan) {
				continue;
			}
			if (category != null && !category.equalsIgnoreCase(tip.getString("category"))) {
				continue;
			}
			page.put(tipJson(tip, baseUrl(exchange)));
		}
		sendText(exchange, 200, "application/json; charset=utf-8", page.toString());
	}

	private void dailyTip(HttpExchange exchange, String id) throws IOException, JSONException {
		JSONObject tip = findTip(id);
		if (tip == null) {
			sendJson(exchange, 404, new JSONObject().put("error", "No daily tip " + id));
			return;
		}
		sendJson(exchange, 200, tipJson(tip, baseUrl(exchange)));
	}

	private JSONObject loadData() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(this.dataFile.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Tips of the data file, newest time_of_tip first (higher id first on the same day).
	 */
	private List<JSONObject> sortedTips() throws IOException, JSONException {
		JSONArray array = loadData().getJSONArray("tips");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		Collections.sort(list, (lhs, rhs) -> {
			int result = Long.compare(tipTime(rhs), tipTime(lhs));
			return result != 0 ? result : Integer.compare(rhs.optInt("id"), lhs.optInt("id"));
		});
		return list;
	}

	/**
	 * Today's date (UTC) minus days_ago, at 09:00:00 UTC.
	 */
	private static long tipTime(JSONObject tip) {
		return LocalDate.now(ZoneOffset.UTC).minusDays(tip.optInt("days_ago"))
				.atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private JSONObject tipJson(JSONObject tip, String base) throws JSONException {
		int id = tip.getInt("id");
		String time = timeFormat(TIME_FORMAT).format(new Date(tipTime(tip)));
		JSONObject image = imageJson("tip", id);

		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("category", tip.getString("category"));
		json.put("headline", tip.getString("headline"));
		json.put("description", tip.getString("description"));
		json.put("time_of_tip", time);
		json.put("url", base + image.getString("url"));
		json.put("updated_at", time);
		json.put("created_at", time);
		json.put("daily_tip_image", image);

		JSONArray products = new JSONArray();
		JSONArray source = tip.optJSONArray("products");
		for (int i = 0; source != null && i < source.length(); i++) {
			JSONObject p = source.getJSONObject(i);
			JSONObject product = new JSONObject();
			product.put("id", p.getInt("id"));
			product.put("name", p.getString("name"));
			product.put("description", p.getString("description"));
			product.put("daily_tip_id", id);
			product.put("created_at", time);
			product.put("price", p.getDouble("price"));
			product.put("eshop_url", base + "/eshop/" + p.getInt("id"));
			product.put("product_image", imageJson("product", p.getInt("id")));
			products.put(product);
		}
		json.put("products", products);
		return json;
	}

	private static JSONObject imageJson(String kind, int id) throws JSONException {
		String prefix = "/images/" + kind + "/" + id + "/";
		JSONObject image = new JSONObject();
		image.put("url", prefix + IMAGE_SIZES[0] + ".png");
		for (int i = 1; i < IMAGE_SIZES.length; i++) {
			image.put(IMAGE_SIZES[i], new JSONObject().put("url", prefix + IMAGE_SIZES[i] + ".png"));
		}
		return image;
	}

	private JSONObject findTip(String id) throws IOException, JSONException {
		for (JSONObject tip : sortedTips()) {
			if (String.valueOf(tip.getInt("id")).equals(id)) {
				return tip;
			}
		}
		return null;
	}

	private JSONObject findProduct(String id) throws IOException, JSONException {
		for (JSONObject tip : sortedTips()) {
			JSONArray products = tip.optJSONArray("products");
			for (int i = 0; products != null && i < products.length(); i++) {
				if (String.valueOf(products.getJSONObject(i).getInt("id")).equals(id)) {
					return products.getJSONObject(i);
				}
			}
		}
		return null;
	}

	// --- images and eshop pages

	/**
	 * /images/(tip|product)/ID/SIZE.png gives a solid PNG whose colour follows the kind and id.
	 */
	private void image(HttpExchange exchange, String path) throws IOException, JSONException {
		String[] parts = path.split("/");
		if (parts.length == 5 && parts[4].endsWith(".png")) {
			String size = parts[4].substring(0, parts[4].length() - 4);
			JSONObject owner = parts[2].equals("tip") ? findTip(parts[3]) : parts[2].equals("product") ? findProduct(parts[3]) : null;
			if (owner != null && Arrays.asList(IMAGE_SIZES).contains(size)) {
				boolean thumb = size.equals("thumb");
				send(exchange, 200, "image/png", png(thumb ? 60 : 240, thumb ? 80 : 320, colour(parts[2], owner.getInt("id"))));
				return;
			}
		}
		sendText(exchange, 404, "text/plain", "No image " + path);
	}

	private static int colour(String kind, int id) {
		int h = (kind + ":" + id).hashCode() * 0x9E3779B1;
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		int r = 40 + ((h >>> 16) & 0xFF) * 180 / 255;
		int g = 40 + ((h >>> 8) & 0xFF) * 180 / 255;
		int b = 40 + (h & 0xFF) * 180 / 255;
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * An 8-bit RGB PNG of one colour: signature, IHDR, one zlib IDAT, IEND.
	 */
	static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[height * (1 + width * 3)];
		int pos = 0;
		for (int y = 0; y < height; y++) {
			raw[pos++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				raw[pos++] = (byte) (rgb >> 16);
				raw[pos++] = (byte) (rgb >> 8);
				raw[pos++] = (byte) rgb;
			}
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream zip = new DeflaterOutputStream(compressed);
		zip.write(raw);
		zip.close();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // depth 8, RGB, deflate, no filter set, no interlace

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private void eshop(HttpExchange exchange, String id) throws IOException, JSONException {
		JSONObject product = findProduct(id);
		if (product == null) {
			sendText(exchange, 404, "text/html; charset=utf-8", "<html><body><h1>No such product</h1></body></html>");
			return;
		}
		String name = html(product.getString("name"));
		String html = "<html><head><title>" + name + "</title></head><body>"
				+ "<h1>" + name + "</h1>"
				+ "<img src=\"/images/product/" + id + "/original.png\" width=\"240\" height=\"320\"/>"
				+ "<p>" + html(product.getString("description")) + "</p>"
				+ "<p>Price: " + String.format(Locale.US, "%.2f", product.getDouble("price")) + "</p>"
				+ "<button>Add to bag</button></body></html>";
		sendText(exchange, 200, "text/html; charset=utf-8", html);
	}

	// --- device and user registration

	private void registerDevice(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String deviceId = params.get("device_id");
		if (deviceId == null || deviceId.length() == 0) {
			sendJson(exchange, 400, new JSONObject().put("status", "error").put("message", "device_id is missing"));
			return;
		}
		Map<String, String> record = new LinkedHashMap<String, String>();
		record.put("device_id", deviceId);
		record.put("device_type", params.getOrDefault("device_type", ""));
		store("registration", this.registrations, record);
		sendJson(exchange, 200, new JSONObject().put("status", "ok"));
	}

	private void registerUser(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		if (!params.containsKey("email")) {
			sendJson(exchange, 400, new JSONObject().put("status", "error").put("message", "email is missing"));
			return;
		}
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (String key : new String[] { "email", "gender", "name_first", "name_last", "locale" }) {
			record.put(key, params.getOrDefault(key, ""));
		}
		store("user", this.users, record);
		sendJson(exchange, 200, new JSONObject().put("status", "ok"));
	}

	private static <T> void store(String kind, List<T> list, T record) {
		list.add(record);
		System.out.println(LOG_TAG + " stored " + kind + ": " + String.valueOf(record).replace("\r", "\\r").replace("\n", "\\n"));
	}

	// --- Twitter (OAuth 1.0a PIN flow and statuses/update)

	private void twitterRequestToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = parseOAuthHeader(exchange);
		// Only the presence of oauth_consumer_key is checked here; the signature, nonce, timestamp
		// and callback are never verified, whereas Twitter rejects a request_token call whose
		// consumer key or signature is invalid. Any client that sends some consumer key gets a
		// token pair.
		if (!oauth.containsKey("oauth_consumer_key")) {
			sendText(exchange, 401, "text/plain", "Missing oauth_consumer_key");
			return;
		}
		String token = randomToken();
		String secret = randomToken();
		this.requestTokens.put(token, secret);
		sendText(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	private void twitterAuthenticate(HttpExchange exchange, Map<String, String> params) throws IOException {
		String token = params.get("oauth_token");
		if (token == null || !this.requestTokens.containsKey(token)) {
			sendText(exchange, 404, "text/html; charset=utf-8", "<html><body><p>Unknown or used request token.</p></body></html>");
			return;
		}
		// Unlike Twitter's authorize page, no sign-in or approve button is shown: any visit with a
		// live request token counts as consent. It gets a seven-digit PIN, made once per token and
		// shown again on repeat visits until the token is exchanged.
		String pin = this.pins.computeIfAbsent(token, t -> String.format("%07d", this.random.nextInt(10000000)));
		sendText(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Authorize app</title></head><body>"
				+ "<p>You authorized the app as @fsduser. Enter this PIN in the app:</p>"
				+ "<code id=\"oauth_pin\">" + pin + "</code></body></html>");
	}

	private void twitterAccessToken(HttpExchange exchange, Map<String, String> params) throws IOException {
		Map<String, String> oauth = parseOAuthHeader(exchange);
		String token = oauth.get("oauth_token");
		String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
		String pin = token != null ? this.pins.get(token) : null;
		// Only the token and the PIN are compared, and the verifier may come from the OAuth header
		// or the form body; unlike Twitter, the signature and the request-token secret are
		// ignored. On success both maps drop the token, so a second exchange with the same PIN
		// gets 401.
		if (pin == null || !pin.equals(verifier)) {
			sendText(exchange, 401, "text/plain", "Invalid request token or PIN");
			return;
		}
		this.pins.remove(token);
		this.requestTokens.remove(token);
		String access = "1-" + randomToken();
		String secret = randomToken();
		this.accessTokens.put(access, secret);
		// Every exchange yields the same fixed account, user_id 1 and screen_name fsduser, whereas
		// Twitter returns the account that signed in.
		sendText(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=fsduser");
	}

	private void twitterUpdateStatus(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String token = parseOAuthHeader(exchange).get("oauth_token");
		// Only a known access token is needed; unlike Twitter, its secret and the request
		// signature are never checked.
		if (token == null || !this.accessTokens.containsKey(token)) {
			sendJson(exchange, 401, twitterError(89, "Invalid or expired token."));
			return;
		}
		String text = params.get("status");
		if (text == null || text.length() == 0) {
			sendJson(exchange, 403, twitterError(170, "Missing required parameter: status."));
			return;
		}
		// Any non-empty text is stored and echoed back, with no length limit and no rejection of a
		// repeated status, both of which Twitter enforces.
		store("tweet", this.tweets, text);

		long id = this.nextId.incrementAndGet();
		SimpleDateFormat format = timeFormat(TWITTER_TIME_FORMAT);
		JSONObject user = new JSONObject().put("id", 1).put("id_str", "1").put("screen_name", "fsduser")
				.put("name", "FSD User").put("created_at", format.format(this.startedAt));
		JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
				.put("created_at", format.format(new Date())).put("source", "FSD").put("truncated", false)
				.put("user", user);
		sendJson(exchange, 200, status);
	}

	private static JSONObject twitterError(int code, String message) throws JSONException {
		return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
	}

	/**
	 * Reads an 'OAuth k="v", ...' Authorization header; the values are percent-encoded.
	 */
	private static Map<String, String> parseOAuthHeader(HttpExchange exchange) {
		Map<String, String> result = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(header.substring(6));
			while (m.find()) {
				result.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	// --- Facebook Graph

	private void facebookAccessToken(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String clientId = params.get("client_id");
		// Only client_id is required here: client_secret, redirect_uri and code are never checked,
		// and every call mints a new token, whereas the Graph endpoint demands a valid app secret
		// and code.
		if (clientId == null || clientId.length() == 0) {
			sendJson(exchange, 400, facebookError("Missing client_id parameter.", "OAuthException", 101));
			return;
		}
		String token = randomToken();
		this.facebookTokens.add(token);
		// expires_in reports 3600 seconds, but nothing ever removes a token from facebookTokens,
		// so it stays valid until the server stops.
		sendJson(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", 3600));
	}

	private void facebookMe(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		if (!validFacebookToken(exchange, params)) {
			return;
		}
		// The facebook_user object from the data file is returned whole on each call; the fields
		// parameter that the Graph API honours is ignored.
		sendJson(exchange, 200, loadData().getJSONObject("facebook_user"));
	}

	private void facebookPhoto(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		if (!validFacebookToken(exchange, params)) {
			return;
		}
		byte[] picture = new byte[0];
		try {
			// Graph takes the image as a multipart file upload, but here it must arrive as Base64
			// text in the picture form field, with whitespace removed first, and only its name and
			// decoded size are kept.
			picture = Base64.getDecoder().decode(params.getOrDefault("picture", "").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			System.out.println(LOG_TAG + " picture is not Base64: " + e.getMessage());
		}
		if (picture.length == 0) {
			sendJson(exchange, 400, facebookError("Missing or invalid image file.", "GraphMethodException", 324));
			return;
		}
		Map<String, String> record = new LinkedHashMap<String, String>();
		record.put("name", params.getOrDefault("name", ""));
		record.put("size", String.valueOf(picture.length));
		store("photo", this.photos, record);
		sendJson(exchange, 200, new JSONObject().put("id", String.valueOf(this.nextId.incrementAndGet())));
	}

	private boolean validFacebookToken(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String token = params.get("access_token");
		if (token == null || !this.facebookTokens.contains(token)) {
			sendJson(exchange, 400, facebookError("Invalid OAuth access token.", "OAuthException", 190));
			return false;
		}
		return true;
	}

	private static JSONObject facebookError(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	// --- helpers

	/**
	 * Splits name=value pairs. Queries and form bodies are both form-encoded, so '+' is a space.
	 */
	private static Map<String, String> parseParams(String text) {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : (text == null ? "" : text).split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() != 0) {
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.put(decode(name), decode(value));
			}
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Absolute base URL as the client reached this server (its Host header), else url().
	 */
	private String baseUrl(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host != null && host.length() != 0 ? "http://" + host : url();
	}

	private static SimpleDateFormat timeFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private String randomToken() {
		byte[] bytes = new byte[16];
		this.random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		sendText(exchange, status, "application/json; charset=utf-8", json.toString());
	}

	private static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length != 0) {
			exchange.getResponseBody().write(body);
		}
	}
}
