/*
 * Stand-in for the app's backend server (the "*.do" endpoints under MmConfig.BASE_URL): a small
 * HTTP server on loopback that decrypts the DES field PACKET, keeps what each user sends in memory
 * and answers from it in the JSON the app's parsers and DataSync read. Seed data (default
 * categories, messages, activities, the wish templates' vipos/ pictures) comes from ServerData
 * beside it. Data lives until stop().
 *
 * On its own: mvn -q compile exec:java -Dexec.mainClass=com.valnovio.mmserver.MmServer
 *   -Dexec.arguments=PORT -Dexec.classpathScope=compile (README, "Server stand-in")
 * In tests: MmServer.start(port) ... MmServer.stop(); the app reads -Dmm.base_url=http://127.0.0.1:PORT/
 * The same server answers QQ's photo API under /photo/ (QQGraphApi, the app's setting qq.graph_url).
 */
package com.valnovio.mmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Each start() first stops any running server and then builds a fresh Store, so every test begins
 * with no users, rows or files. All requests pass through one synchronized Store.handle and are
 * served one at a time. File, vipos and message-page paths are answered directly. Every .do path
 * has its form or multipart fields read, its PACKET decrypted and then dispatched, and the result
 * is wrapped as code 200 or as the ApiException's code. Rows are kept per user id, keyed by
 * remote_unique_id (wishes by their own id). A delete only sets validity false, so listings leave
 * those rows out.
 */
public class MmServer {
	/** Same key as the app's GlobalObject.desKey. */
	static final String DES_KEY = "11111111";

	private static HttpServer server;
	private static Store store;

	public static void main(String[] args) {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
		System.out.println("MmServer listening on http://127.0.0.1:" + port + "/ (mm.base_url)");
	}

	/** Starts the server on 127.0.0.1 with empty data; returns the bound port (port 0 = any free port). */
	public static synchronized int start(int port) {
		stop();
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		store = new Store();
		final Store current = store;
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				current.handle(exchange);
			}
		});
		server.createContext("/photo/", QQGraphApi.reset());
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			store = null;
		}
	}

	/** Counterpart of the app's SecurityManager.encodeDes: Base64 text -> DES/ECB/PKCS5Padding -> UTF-8. */
	static String decodeDes(String key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	/** An error answered as {"code", "code_info"}. */
	private static class ApiException extends Exception {
		final String code;

		ApiException(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One uploaded multipart field. */
	static class Part {
		String fileName;
		byte[] data;
	}

	/** All data the server keeps, and the endpoints. */
	static class Store {
		private long nextId = 1;
		private long nextUserId = 10001;
		private final Map<String, String> users = new HashMap<>(); // platform_type:platform_id -> user_id
		// user_id -> (key -> row as sent, plus server fields); deleted rows have validity false
		private final Map<String, LinkedHashMap<String, JSONObject>> categories = new HashMap<>();
		private final Map<String, LinkedHashMap<String, JSONObject>> bills = new HashMap<>();
		private final Map<String, LinkedHashMap<String, JSONObject>> plans = new HashMap<>();
		private final Map<String, LinkedHashMap<String, JSONObject>> assets = new HashMap<>();
		private final Map<String, LinkedHashMap<String, JSONObject>> wishes = new HashMap<>();
		private final Map<String, LinkedHashMap<String, JSONObject>> wishAccess = new HashMap<>();
		private final Map<String, byte[]> files = new HashMap<>(); // served under /files/
		private final Map<String, Set<String>> readMessages = new HashMap<>(); // user_id -> read message ids
		private final Map<String, Map<String, Double>> balances = new HashMap<>(); // yyyy-MM -> user_id -> balance
		private final Map<String, Map<String, Double>> happyIndexes = new HashMap<>(); // time -> user_id -> index
		private final JSONArray messages;
		private final JSONArray activities;

		Store() {
			try {
				messages = new JSONArray(ServerData.MESSAGES);
				activities = new JSONArray(ServerData.ACTIVITIES);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		synchronized void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
				if (path.startsWith("files/")) {
					byte[] data = files.get(path.substring("files/".length()));
					send(exchange, data == null ? 404 : 200, "image/png", data == null ? new byte[0] : data);
					return;
				}
				if (path.startsWith("vipos/")) {
					byte[] data = viposPicture(path.substring("vipos/".length()));
					send(exchange, data == null ? 404 : 200, "image/jpeg", data == null ? new byte[0] : data);
					return;
				}
				if (path.startsWith("message/") && path.endsWith(".html")) {
					sendMessagePage(exchange, path.substring("message/".length(), path.length() - ".html".length()));
					return;
				}
				if (!path.endsWith(".do")) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				Map<String, String> fields = new HashMap<>();
				Map<String, Part> parts = new HashMap<>();
				readFields(exchange, fields, parts);
				JSONObject reply;
				try {
					reply = ok(dispatch(exchange, path, fields, parts));
				} catch (ApiException e) {
					reply = new JSONObject().put("code", e.code).put("code_info", e.getMessage());
				}
				send(exchange, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		}

		private JSONObject dispatch(HttpExchange exchange, String path, Map<String, String> fields,
				Map<String, Part> parts) throws ApiException, JSONException {
			if (path.equals("base/fileUpload.do")) {
				return fileUpload(exchange, parts);
			}
			JSONObject p = packet(fields);
			switch (path) {
				case "user/login.do":
					return login(p);
				case "userKind/listNew.do":
					return new JSONObject().put("kind_list", listCategories(userId(p), p.optString("kind_type")));
				case "userKind/saveOrUpdate.do":
					return saveCategory(p);
				case "userKind/delete.do":
					markDeleted(categoriesOf(userId(p)), p.optString("remote_unique_id"));
					return new JSONObject();
				case "accounting/saveOrUpdate.do":
					return saveBill(exchange, p, fields.get("EXTRA"));
				case "accounting/delete.do":
					markDeleted(rowsOf(bills, userId(p)), p.optString("remote_unique_id"));
					return new JSONObject();
				case "accounting/list.do":
					return new JSONObject().put("accounting_list", listBills(userId(p)));
				case "userPlan/saveOrUpdate.do":
					return savePlan(p);
				case "userPlan/delete.do": {
					JSONObject row = markDeleted(rowsOf(plans, userId(p)), p.optString("remote_unique_id"));
					return new JSONObject().put("id", row == null ? "" : row.optString("id"));
				}
				case "userPlan/list.do":
					return new JSONObject().put("plan_list", listPlans(userId(p), p.optString("type")));
				case "userAsset/saveOrUpdate.do":
					return saveAsset(p);
				case "userAsset/findByUserId.do":
					return findAsset(userId(p));
				case "userWish/saveOrUpdate.do":
					return saveWish(p);
				case "userWish/list.do":
					return listWishes(userId(p), p.optInt("page", 1), p.optInt("rows", 10));
				case "wishAccess/saveOrUpdate.do":
					return saveWishAccess(p);
				case "wishAccess/list.do":
					return new JSONObject().put("access_list", listed(rowsOf(wishAccess, userId(p))));
				case "userMessage/list.do":
					return listMessages(exchange, p);
				case "userMessage/getMessageCount.do":
					return messageCount(userId(p), p.optString("message_state"));
				case "userMessage/updateAllMessageState.do":
					return updateMessageState(userId(p), p.optString("message_state"));
				case "userBalance/getRankingRate.do":
					return balanceRate(p);
				case "userBalance/getAvgBalance.do":
					return balanceAvg(p);
				case "happyIndexRate/getRate.do":
					return happyRate(p);
				case "activity/getActivity.do":
					userId(p);
					return new JSONObject().put("activity_list", currentActivities());
				default:
					throw new ApiException("201", "未知接口 " + path);
			}
		}

		// ---------------------------------------------------------------- users

		private JSONObject login(JSONObject p) throws ApiException, JSONException {
			String platformId = p.optString("platform_id");
			if (platformId.isEmpty()) {
				throw new ApiException("203", "缺少参数");
			}
			String key = p.optString("platform_type") + ":" + platformId;
			String userId = users.get(key);
			if (userId == null) {
				userId = String.valueOf(nextUserId++);
				users.put(key, userId);
			}
			return new JSONObject().put("user_id", userId).put("plan_list", listPlans(userId, ""));
		}

		// ---------------------------------------------------------------- categories

		/** A user's categories; a user seen for the first time gets the default ones. */
		private LinkedHashMap<String, JSONObject> categoriesOf(String userId) throws JSONException {
			LinkedHashMap<String, JSONObject> rows = categories.get(userId);
			if (rows == null) {
				rows = new LinkedHashMap<>();
				categories.put(userId, rows);
				JSONArray defaults = new JSONArray(ServerData.DEFAULT_CATEGORIES);
				Map<String, Integer> orders = new HashMap<>();
				String now = now();
				for (int i = 0; i < defaults.length(); i++) {
					JSONObject d = defaults.getJSONObject(i);
					String parent = d.getString("parent");
					int order = orders.containsKey(parent) ? orders.get(parent) + 1 : 1;
					orders.put(parent, order);
					String remoteId = userId + "-" + d.getString("kind_id");
					JSONObject row = new JSONObject()
							.put("id", newId())
							.put("remote_unique_id", remoteId)
							.put("user_id", userId)
							.put("kind_type", d.getString("kind_type"))
							.put("show_name", d.getString("show_name"))
							.put("parent_id", parent.equals("0") ? "0" : userId + "-" + parent)
							.put("kind_id", d.getString("kind_id"))
							.put("use_state", d.getInt("use_state"))
							.put("kind_order", order)
							.put("used_count", 0)
							.put("search_key", d.getString("search_key"))
							.put("update_time", now)
							.put("validity", true);
					rows.put(remoteId, row);
				}
			}
			return rows;
		}

		private JSONArray listCategories(String userId, String kindType) throws JSONException {
			JSONArray list = new JSONArray();
			for (JSONObject row : categoriesOf(userId).values()) {
				if (row.optBoolean("validity", true)
						&& (kindType.isEmpty() || kindType.equals(row.optString("kind_type")))) {
					list.put(row);
				}
			}
			return list;
		}

		private JSONObject saveCategory(JSONObject p) throws ApiException, JSONException {
			String userId = userId(p);
			String remoteId = required(p, "remote_unique_id");
			LinkedHashMap<String, JSONObject> rows = categoriesOf(userId);
			JSONObject row = rows.get(remoteId);
			if (row == null) {
				row = new JSONObject().put("id", newId()).put("remote_unique_id", remoteId)
						.put("used_count", 0).put("search_key", "");
				rows.put(remoteId, row);
			}
			row.put("user_id", userId)
					.put("kind_type", p.optString("kind_type"))
					.put("show_name", p.optString("show_name"))
					.put("parent_id", p.optString("parent_id"))
					.put("use_state", p.optInt("use_state"))
					.put("kind_order", p.optInt("kind_order"))
					.put("kind_id", p.optString("kind_id"))
					.put("update_time", now())
					.put("validity", true);
			return new JSONObject().put("id", row.getString("id"));
		}

		// ---------------------------------------------------------------- bills

		private JSONObject saveBill(HttpExchange exchange, JSONObject p, String extra)
				throws ApiException, JSONException {
			String userId = userId(p);
			String remoteId = required(p, "remote_unique_id");
			LinkedHashMap<String, JSONObject> rows = rowsOf(bills, userId);
			JSONObject old = rows.get(remoteId);
			JSONObject row = copy(p).put("id", old == null ? newId() : old.getString("id"))
					.put("image_url", old == null ? "" : old.optString("image_url"))
					.put("validity", true);
			if (extra != null && !extra.isEmpty()) {
				JSONObject image = new JSONObject(extra);
				byte[] data = Base64.getMimeDecoder().decode(image.optString("image"));
				String name = "bill-" + row.getString("id") + "-" + newId() + ".png";
				files.put(name, data);
				row.put("image_url", baseUrl(exchange) + "files/" + name);
			}
			rows.put(remoteId, row);
			return new JSONObject().put("id", row.getString("id")).put("image_url", row.getString("image_url"));
		}

		private JSONArray listBills(String userId) throws JSONException {
			JSONArray list = new JSONArray();
			for (JSONObject row : listedRows(rowsOf(bills, userId))) {
				list.put(copy(row).put("time", displayTime(row.optString("time"))));
			}
			return list;
		}

		// ---------------------------------------------------------------- budgets (plans)

		private JSONObject savePlan(JSONObject p) throws ApiException, JSONException {
			String userId = userId(p);
			String remoteId = required(p, "remote_unique_id");
			LinkedHashMap<String, JSONObject> rows = rowsOf(plans, userId);
			JSONObject old = rows.get(remoteId);
			JSONObject row = copy(p).put("id", old == null ? newId() : old.getString("id")).put("validity", true);
			rows.put(remoteId, row);
			return new JSONObject().put("id", row.getString("id"));
		}

		/** Budgets go back with yyyy-MM-dd HH:mm:ss times (they are sent as yyyyMMddHHmmss). */
		private JSONArray listPlans(String userId, String type) throws JSONException {
			JSONArray list = new JSONArray();
			for (JSONObject row : listedRows(rowsOf(plans, userId))) {
				if (type.isEmpty() || type.equals(row.optString("type"))) {
					list.put(copy(row).put("start_time", displayTime(row.optString("start_time")))
							.put("end_time", displayTime(row.optString("end_time"))));
				}
			}
			return list;
		}

		// ---------------------------------------------------------------- assets

		private JSONObject saveAsset(JSONObject p) throws ApiException, JSONException {
			String remoteId = required(p, "remote_unique_id");
			LinkedHashMap<String, JSONObject> rows = rowsOf(assets, userId(p));
			JSONObject old = rows.get(remoteId);
			rows.put(remoteId, copy(p).put("id", old == null ? newId() : old.getString("id")).put("validity", true));
			return new JSONObject();
		}

		/** The latest asset by set_time, or no userAsset. */
		private JSONObject findAsset(String userId) throws JSONException {
			JSONObject latest = null;
			for (JSONObject row : listedRows(rowsOf(assets, userId))) {
				if (latest == null || row.optString("set_time").compareTo(latest.optString("set_time")) >= 0) {
					latest = row;
				}
			}
			JSONObject data = new JSONObject();
			if (latest != null) {
				data.put("userAsset", new JSONObject()
						.put("set_time", latest.optString("set_time"))
						.put("amount", latest.optDouble("amount", 0))
						.put("user_id", latest.optString("user_id"))
						.put("remote_unique_id", latest.optString("remote_unique_id")));
			}
			return data;
		}

		// ---------------------------------------------------------------- wishes

		/** A wish keeps the app's own id; validity false deletes it. */
		private JSONObject saveWish(JSONObject p) throws ApiException, JSONException {
			String id = required(p, "id");
			rowsOf(wishes, userId(p)).put(id, copy(p).put("validity", p.optBoolean("validity", true)));
			return new JSONObject();
		}

		private JSONObject listWishes(String userId, int page, int pageRows) throws JSONException {
			List<JSONObject> all = listedRows(rowsOf(wishes, userId));
			JSONArray rows = new JSONArray();
			int from = Math.max(0, (page - 1) * pageRows);
			for (int i = from; i < all.size() && i < from + pageRows; i++) {
				rows.put(all.get(i));
			}
			return new JSONObject().put("rows", rows).put("total", all.size());
		}

		private JSONObject saveWishAccess(JSONObject p) throws ApiException, JSONException {
			String id = required(p, "id");
			rowsOf(wishAccess, userId(p)).put(id, copy(p).put("validity", true));
			return new JSONObject();
		}

		// ---------------------------------------------------------------- pictures

		private JSONObject fileUpload(HttpExchange exchange, Map<String, Part> parts)
				throws ApiException, JSONException {
			Part part = parts.get("file");
			if (part == null || part.data == null) {
				throw new ApiException("203", "缺少参数");
			}
			String ext = part.fileName != null && part.fileName.contains(".")
					? part.fileName.substring(part.fileName.lastIndexOf('.')) : ".png";
			String name = "upload-" + newId() + ext;
			files.put(name, part.data);
			return new JSONObject().put("url", baseUrl(exchange) + "files/" + name);
		}

		// ---------------------------------------------------------------- messages

		private JSONObject listMessages(HttpExchange exchange, JSONObject p) throws ApiException, JSONException {
			String userId = userId(p);
			// MessageActivity sends messageState, MainActivity message_state
			String state = p.has("messageState") ? p.optString("messageState") : p.optString("message_state");
			int page = Math.max(1, p.optInt("page", 1));
			int pageRows = p.optInt("rows", 10);
			List<JSONObject> all = userMessages(exchange, userId, state);
			JSONArray rows = new JSONArray();
			for (int i = (page - 1) * pageRows; i < all.size() && i < page * pageRows; i++) {
				rows.put(all.get(i));
			}
			return new JSONObject().put("rows", rows).put("total", all.size());
		}

		/** The user's messages, newest first, with the user's read state ("1" read, "0" unread). */
		private List<JSONObject> userMessages(HttpExchange exchange, String userId, String state)
				throws JSONException {
			Set<String> read = readMessages.get(userId);
			List<JSONObject> list = new ArrayList<>();
			for (int i = messages.length() - 1; i >= 0; i--) {
				JSONObject m = messages.getJSONObject(i);
				String messageState = read != null && read.contains(m.getString("id")) ? "1" : "0";
				if (state.isEmpty() || state.equals(messageState)) {
					list.add(new JSONObject()
							.put("id", m.getString("id"))
							.put("image_url", m.optString("image_url"))
							.put("location", exchange == null ? "" : baseUrl(exchange) + "message/" + m.getString("id") + ".html")
							.put("message_name", m.optString("message_name"))
							.put("creation_time", m.optString("creation_time"))
							.put("message_brief_content", m.optString("message_brief_content"))
							.put("message_state", messageState));
				}
			}
			return list;
		}

		private JSONObject messageCount(String userId, String state) throws JSONException {
			return new JSONObject().put("total", userMessages(null, userId, state).size());
		}

		private JSONObject updateMessageState(String userId, String state) throws JSONException {
			Set<String> read = new HashSet<>();
			if ("1".equals(state)) {
				for (int i = 0; i < messages.length(); i++) {
					read.add(messages.getJSONObject(i).getString("id"));
				}
			}
			readMessages.put(userId, read);
			return new JSONObject();
		}

		/** A wish template's picture: the bundled image its vipos/ name stands for, or null. */
		private static byte[] viposPicture(String name) throws IOException {
			for (String[] row : ServerData.VIPOS_PICTURES) {
				if (row[0].equals(name)) {
					return Files.readAllBytes(Paths.get(ServerData.BUNDLED_PICTURES, row[1]));
				}
			}
			return null;
		}

		private void sendMessagePage(HttpExchange exchange, String id) throws IOException {
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.optJSONObject(i);
				if (id.equals(m.optString("id"))) {
					String html = "<html><head><meta charset=\"utf-8\"><title>" + m.optString("message_name")
							+ "</title></head><body><h3>" + m.optString("message_name") + "</h3><p>"
							+ m.optString("creation_time") + "</p><p>" + m.optString("message_content")
							+ "</p></body></html>";
					send(exchange, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}

		private JSONArray currentActivities() throws JSONException {
			String now = now();
			JSONArray list = new JSONArray();
			for (int i = 0; i < activities.length(); i++) {
				JSONObject a = activities.getJSONObject(i);
				if (a.optString("start_time").compareTo(now) <= 0 && a.optString("end_time").compareTo(now) >= 0) {
					list.put(a);
				}
			}
			return list;
		}

		// ---------------------------------------------------------------- rankings

		/** Share of the other users who reported a lower balance for the same month; the balance is kept. */
		private JSONObject balanceRate(JSONObject p) throws ApiException, JSONException {
			String userId = userId(p);
			Map<String, Double> month = valuesOf(balances, month(p.optString("time")));
			double amount = p.optDouble("amount");
			if (!Double.isNaN(amount)) {
				month.put(userId, amount);
			}
			return new JSONObject().put("rate", lowerShare(month, userId));
		}

		/** Average balance reported for the month. */
		private JSONObject balanceAvg(JSONObject p) throws ApiException, JSONException {
			userId(p);
			Map<String, Double> month = valuesOf(balances, month(p.optString("time")));
			double sum = 0;
			for (double v : month.values()) {
				sum += v;
			}
			double avg = month.isEmpty() ? 0 : sum / month.size();
			return new JSONObject().put("avgBalance", String.format(Locale.US, "%.2f", avg));
		}

		/** Share of the other users with a lower happy index for the same time; time is echoed. */
		private JSONObject happyRate(JSONObject p) throws ApiException, JSONException {
			String userId = userId(p);
			String time = p.optString("time");
			Map<String, Double> values = valuesOf(happyIndexes, time);
			double index = p.optDouble("happy_index");
			if (!Double.isNaN(index)) {
				values.put(userId, index);
			}
			return new JSONObject().put("rate", lowerShare(values, userId)).put("time", time);
		}

		private static double lowerShare(Map<String, Double> values, String userId) {
			Double mine = values.get(userId);
			int others = 0;
			int lower = 0;
			for (Map.Entry<String, Double> e : values.entrySet()) {
				if (!e.getKey().equals(userId)) {
					others++;
					if (mine != null && e.getValue() < mine) {
						lower++;
					}
				}
			}
			return others == 0 ? 0 : (double) lower / others;
		}

		private static Map<String, Double> valuesOf(Map<String, Map<String, Double>> table, String key) {
			Map<String, Double> values = table.get(key);
			if (values == null) {
				values = new HashMap<>();
				table.put(key, values);
			}
			return values;
		}

		/** "yyyy-MM" of a "yyyy-MM-dd HH:mm:ss" or "yyyyMMddHHmmss" time. */
		private static String month(String time) {
			String t = displayTime(time);
			return t.length() >= 7 ? t.substring(0, 7) : t;
		}

		// ---------------------------------------------------------------- helpers

		private String newId() {
			return String.valueOf(nextId++);
		}

		private static LinkedHashMap<String, JSONObject> rowsOf(Map<String, LinkedHashMap<String, JSONObject>> table,
				String userId) {
			LinkedHashMap<String, JSONObject> rows = table.get(userId);
			if (rows == null) {
				rows = new LinkedHashMap<>();
				table.put(userId, rows);
			}
			return rows;
		}

		/** Rows not deleted. */
		private static List<JSONObject> listedRows(Map<String, JSONObject> rows) {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject row : rows.values()) {
				if (row.optBoolean("validity", true)) {
					list.add(row);
				}
			}
			return list;
		}

		private static JSONArray listed(Map<String, JSONObject> rows) {
			return new JSONArray(listedRows(rows));
		}

		private static JSONObject markDeleted(Map<String, JSONObject> rows, String key) throws JSONException {
			JSONObject row = rows.get(key);
			if (row != null) {
				row.put("validity", false);
			}
			return row;
		}

		private static JSONObject copy(JSONObject o) throws JSONException {
			return new JSONObject(o.toString());
		}

		private static String userId(JSONObject p) throws ApiException {
			return required(p, "user_id");
		}

		private static String required(JSONObject p, String name) throws ApiException {
			String value = p.optString(name);
			if (value.isEmpty()) {
				throw new ApiException("203", "缺少参数 " + name);
			}
			return value;
		}

		private static JSONObject ok(JSONObject data) throws JSONException {
			return new JSONObject().put("code", "200").put("code_info", "成功").put("data", data);
		}

		/** The decrypted PACKET as JSON. */
		private static JSONObject packet(Map<String, String> fields) throws ApiException {
			String packet = fields.get("PACKET");
			if (packet == null || packet.isEmpty()) {
				throw new ApiException("203", "缺少参数 PACKET");
			}
			try {
				return new JSONObject(decodeDes(DES_KEY, packet));
			} catch (Exception e) {
				throw new ApiException("205", "参数解密失败");
			}
		}

		private static String now() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}

		/** yyyyMMddHHmmss -> yyyy-MM-dd HH:mm:ss; other text unchanged. */
		private static String displayTime(String time) {
			if (time != null && time.matches("\\d{14}")) {
				return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
						+ time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
			}
			return time == null ? "" : time;
		}

		/** http://host:port/ as the client reached the server. */
		private static String baseUrl(HttpExchange exchange) {
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) {
				host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
			}
			return "http://" + host + "/";
		}

		// ---------------------------------------------------------------- HTTP

		static void readFields(HttpExchange exchange, Map<String, String> fields, Map<String, Part> parts)
				throws IOException {
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				parseUrlEncoded(query, fields);
			}
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
				if (m.find()) {
					parseMultipart(body, m.group(1), fields, parts);
				}
			} else if (body.length > 0) {
				parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
			}
		}

		private static void parseUrlEncoded(String text, Map<String, String> fields) {
			for (String pair : text.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}

		private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
				Map<String, Part> parts) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length;
				if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
					break;
				}
				start += 2; // CRLF after the delimiter
				int headersEnd = indexOf(body, headerEnd, start);
				int end = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
				if (end < 0) {
					break;
				}
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
				if (name.find()) {
					if (fileName.find()) {
						Part part = new Part();
						part.fileName = fileName.group(1);
						part.data = data;
						parts.put(name.group(1), part);
					} else {
						fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = end + 2;
			}
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		}

		static void send(HttpExchange exchange, int status, String contentType, byte[] body)
				throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		}
	}
}
