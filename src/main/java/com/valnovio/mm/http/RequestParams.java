/*
 * Collects text and file parameters, each in order of first put, for SyncHttpRequest.
 * getParamString form-encodes the text pairs for a GET query or a plain POST body, while hasFiles
 * decides whether writeMultipart is sent instead, writing text parts first and files after.
 * toString is for logs and shows each file only as "=FILE".
 */
package com.valnovio.mm.http;

import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求参数：文本参数以表单编码发送，含文件时以multipart发送
 */
public class RequestParams {
	private static final String ENCODING = "UTF-8";

	/**
	 * A repeated key replaces its value but keeps its first position.
	 */
	private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

	public RequestParams() {
	}

	public void put(String key, String value) {
		// A null key or value is dropped silently, so the encoders never meet a null.
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		// The file must exist when put; a file deleted before sending fails later in
		// FileInputStream.
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? key : file.getPath());
		}
		// A null key with an existing file is dropped without error.
		if (key != null) {
			fileParams.put(key, file);
		}
	}

	/**
	 * A key may sit in both maps; both entries go.
	 */
	public void remove(String key) {
		urlParams.remove(key);
		fileParams.remove(key);
	}

	/**
	 * 文本参数列表，元素为BasicNameValuePair
	 */
	public List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	/**
	 * 表单编码后的文本参数
	 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder turns spaces into "+" and escapes reserved and non-ASCII characters,
				// e.g. key "a b" with value "1&2" gives "a+b=1%262".
				sb.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=')
						.append(URLEncoder.encode(entry.getValue(), ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8, so this branch does not run in practice.
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are left unencoded here.
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		for (String key : fileParams.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append("=FILE");
		}
		return sb.toString();
	}

	boolean hasFiles() {
		return !fileParams.isEmpty();
	}

	/**
	 * 以multipart/form-data写出全部参数
	 */
	void writeMultipart(OutputStream out, String boundary) throws IOException {
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			// Each part is a boundary line, its headers, a blank line, the value and CRLF; names
			// are written unescaped.
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes(ENCODING));
			out.write(entry.getValue().getBytes(ENCODING));
			out.write("\r\n".getBytes(ENCODING));
		}
		for (Map.Entry<String, File> entry : fileParams.entrySet()) {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + entry.getValue().getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(ENCODING));
			// The file is streamed in 8 KB chunks rather than loaded whole, and closed in finally
			// even if writing fails.
			InputStream in = new FileInputStream(entry.getValue());
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(ENCODING));
		}
		// The boundary followed by "--" ends the body.
		out.write(("--" + boundary + "--\r\n").getBytes(ENCODING));
	}
}
