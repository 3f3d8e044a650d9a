package com.valnovio.mm.config;

import android.os.Environment;

/**
 * App settings. The server address is a setting, never fixed in code: the system property
 * "mm.base_url" (e.g. "http://127.0.0.1:8080/mm/"). Callers append paths such as
 * "user/login.do", so it must end with "/". QQ's open API (QZone albums and photo upload) is the
 * setting "qq.graph_url", also ending with "/".
 */
public class MmConfig {

	public static String BASE_URL = System.getProperty("mm.base_url", "");

	public static String QQ_GRAPH_URL = System.getProperty("qq.graph_url", "https://graph.qq.com/");

	// 拍照、裁剪图片的保存目录
	public static final String BILL_PHOTOPATH = Environment.getExternalStorageDirectory().getPath()
			+ "/mm/photo/";
}
