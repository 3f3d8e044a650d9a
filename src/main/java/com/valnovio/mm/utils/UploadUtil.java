/*
 * Sends one file plus optional text fields as a form post and returns the uploaded file's address,
 * read from the JSON reply. A single lazily made instance is shared.
 */
package com.valnovio.mm.utils;

import com.valnovio.mm.exception.ParseException;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.http.SyncHttpRequest;
import com.valnovio.mm.parser.UploadParser;
import com.valnovio.mm.type.UploadResult;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * 文件上传（multipart，不加密），同步调用
 */
public class UploadUtil {
	private static UploadUtil instance;

	private UploadUtil() {
	}

	/**
	 * Synchronized so two threads calling it first at the same time cannot make two instances.
	 */
	public static synchronized UploadUtil getInstance() {
		if (instance == null) {
			instance = new UploadUtil();
		}
		return instance;
	}

	/**
	 * 上传文件
	 * @param file 文件
	 * @param fileKey 文件的表单字段名
	 * @param requestUrl 上传地址
	 * @param param 其他表单字段，可为null
	 * @return 服务器上的文件地址，失败时为null
	 */
	public String toUploadFile(File file, String fileKey, String requestUrl, Map<String, String> param) {
		RequestParams params = new RequestParams();
		if (param != null) {
			for (Map.Entry<String, String> entry : param.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
		try {
			params.put(fileKey, file);
		} catch (FileNotFoundException e) {
			LogTool.e("upload file not found", e);
			return null;
		}
		Object res = new SyncHttpRequest().post(requestUrl, params);
		// Any reply other than a JSONObject, null included, counts as a failure.
		if (!(res instanceof JSONObject)) {
			return null;
		}
		try {
			// Parse failures are logged and, like a missing file, end in null rather than an
			// exception.
			UploadResult result = (UploadResult) new UploadParser().parse(res.toString());
			return result.getUrl();
		} catch (ParseException e) {
			LogTool.e("upload failed", e);
			return null;
		}
	}
}
