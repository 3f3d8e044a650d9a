/*
 * Stand-in for QQ's open API photo endpoints (graph.qq.com), the two the app calls for QZone
 * sharing: photo/list_album and photo/upload_pic. Served by MmServer's HTTP server under /photo/
 * (the app's setting qq.graph_url). Keeps each openid's albums and uploaded pictures in memory
 * until MmServer starts again; an upload with mobile=1 goes to the phone album.
 */
package com.valnovio.mmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QQGraphApi implements HttpHandler {
	static final String PHONE_ALBUM_ID = "mobile";

	private static QQGraphApi current;

	/** One uploaded picture. */
	public static class Photo {
		public final String albumId;
		public final String desc;
		public final byte[] data;

		Photo(String albumId, String desc, byte[] data) {
			this.albumId = albumId;
			this.desc = desc;
			this.data = data;
		}
	}

	private static class Album {
		final String id;
		final String name;
		final long createTime = System.currentTimeMillis() / 1000;
		final List<Photo> photos = new ArrayList<>();

		Album(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private final Map<String, LinkedHashMap<String, Album>> albums = new HashMap<>(); // openid -> albumid -> album

	/** A new, empty instance for a new start of MmServer. */
	static synchronized QQGraphApi reset() {
		current = new QQGraphApi();
		return current;
	}

	/** The pictures uploaded by an openid, oldest first. */
	public static List<Photo> photos(String openid) {
		QQGraphApi api;
		synchronized (QQGraphApi.class) {
			api = current;
		}
		List<Photo> list = new ArrayList<>();
		if (api != null) {
			synchronized (api) {
				for (Album album : api.albumsOf(openid).values()) {
					list.addAll(album.photos);
				}
			}
		}
		return list;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, String> fields = new HashMap<>();
			Map<String, MmServer.Part> parts = new HashMap<>();
			MmServer.Store.readFields(exchange, fields, parts);
			JSONObject reply;
			if (path.equals("photo/list_album")) {
				reply = listAlbum(fields);
			} else if (path.equals("photo/upload_pic")) {
				reply = uploadPic(fields, parts.get("picture"));
			} else {
				MmServer.Store.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			MmServer.Store.send(exchange, 200, "application/json;charset=UTF-8",
					reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			MmServer.Store.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private JSONObject listAlbum(Map<String, String> fields) throws JSONException {
		// Checks only that openid and access_token are present and non-empty, and upload_pic does
		// the same. The token is never checked against the openid, so any non-empty token works in
		// this stub, unlike QQ's service, which rejects an invalid or expired access token.
		String missing = missing(fields, "openid", "access_token");
		if (missing != null) {
			return error(missing);
		}
		JSONArray list = new JSONArray();
		for (Album album : albumsOf(fields.get("openid")).values()) {
			list.put(new JSONObject().put("albumid", album.id).put("classid", "0")
					.put("createtime", String.valueOf(album.createTime)).put("desc", "").put("name", album.name)
					.put("picnum", String.valueOf(album.photos.size())));
		}
		return new JSONObject().put("ret", 0).put("msg", "").put("albumnum", list.length()).put("album", list);
	}

	private JSONObject uploadPic(Map<String, String> fields, MmServer.Part picture) throws JSONException {
		String missing = missing(fields, "openid", "access_token");
		if (missing == null && (picture == null || picture.data.length == 0)) {
			missing = "picture";
		}
		if (missing != null) {
			return error(missing);
		}
		String albumId = "1".equals(fields.get("mobile")) ? PHONE_ALBUM_ID : fields.get("albumid");
		if (albumId == null || albumId.isEmpty()) {
			return error("albumid");
		}
		Map<String, Album> userAlbums = albumsOf(fields.get("openid"));
		Album album = userAlbums.get(albumId);
		if (album == null) {
			album = new Album(albumId, albumId.equals(PHONE_ALBUM_ID) ? "手机相册" : albumId);
			userAlbums.put(albumId, album);
		}
		String desc = fields.get("photodesc");
		album.photos.add(new Photo(albumId, desc == null ? "" : desc, picture.data));
		return new JSONObject().put("ret", 0).put("msg", "").put("albumid", albumId);
	}

	private LinkedHashMap<String, Album> albumsOf(String openid) {
		LinkedHashMap<String, Album> list = albums.get(openid);
		if (list == null) {
			list = new LinkedHashMap<>();
			albums.put(openid, list);
		}
		return list;
	}

	/** The first of the names that has no value, or null. */
	private static String missing(Map<String, String> fields, String... names) {
		for (String name : names) {
			String value = fields.get(name);
			if (value == null || value.isEmpty()) {
				return name;
			}
		}
		return null;
	}

	private static JSONObject error(String missing) throws JSONException {
		return new JSONObject().put("ret", 100000).put("msg", "缺少参数 " + missing);
	}
}
