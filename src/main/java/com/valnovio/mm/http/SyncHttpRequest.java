/*
 * Makes one blocking HTTP call with HttpURLConnection. request sends a GET with the parameters in
 * the query, or a POST whose body is multipart when files are present and form-encoded otherwise;
 * it rejects non-2xx statuses and returns the body as UTF-8 text. AsyncHttpClient calls it from
 * worker threads. post wraps it, parsing the body as a JSONObject and returning null after logging
 * any I/O or JSON failure.
 */
package com.valnovio.mm.http;

import com.valnovio.mm.utils.LogTool;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步HTTP请求，在工作线程中调用
 */
public class SyncHttpRequest {
	/**
	 * In milliseconds: 15 s to connect, 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * POST请求
	 * @return 成功时为返回内容的JSONObject，否则为null
	 */
	public Object post(String absoluteUrl, RequestParams params) {
		try {
			// A body that is not a JSON object throws JSONException and ends in null.
			return new JSONObject(request("POST", absoluteUrl, params, null, null));
		} catch (IOException e) {
			LogTool.e("request failed: " + absoluteUrl, e);
		} catch (JSONException e) {
			LogTool.e("bad response: " + absoluteUrl, e);
		}
		return null;
	}

	/**
	 * 发送请求并读出返回内容，HTTP状态不是2xx时抛出IOException；headers可为null，status不为null时存入状态码
	 */
	static String request(String method, String url, RequestParams params, Header[] headers, int[] status)
			throws IOException {
		HttpURLConnection conn;
		if ("GET".equals(method)) {
			String query = params == null ? "" : params.getParamString();
			if (query.length() > 0) {
				// Joins with "&" when the url already has a query, e.g. "list.do?a=1" and "b=2"
				// give "list.do?a=1&b=2".
				url += (url.contains("?") ? "&" : "?") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Needed before getOutputStream can send a body.
			conn.setDoOutput(true);
		}
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			if (headers != null) {
				for (Header header : headers) {
					// Set before the Content-Type below, which replaces any Content-Type passed
					// here.
					conn.setRequestProperty(header.getName(), header.getValue());
				}
			}
			if (!"GET".equals(method)) {
				if (params != null && params.hasFiles()) {
					// A new boundary for each call, taken from the current time.
					String boundary = "----mm" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					params.writeMultipart(out, boundary);
					out.close();
				} else {
					conn.setRequestProperty("Content-Type",
							ContentType.APPLICATION_X_WWW_FORM_URLENCODED + "; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write((params == null ? "" : params.getParamString()).getBytes("UTF-8"));
					out.close();
				}
			}
			// Sends the request if not yet sent and waits for the status line.
			int code = conn.getResponseCode();
			if (status != null) {
				// Stored before the check, so a caller sees e.g. 404 even though IOException
				// follows.
				status[0] = code;
			}
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server names.
			return body.toString("UTF-8");
		} finally {
			// Runs also when the status check or the read throws.
			conn.disconnect();
		}
	}
}
