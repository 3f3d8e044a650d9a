/*
 * Maps error codes to user-facing messages, optionally scoped by a URL prefix. A lazily created
 * single instance fills a list at construction with the network, parser and server entries;
 * lookups scan that list and fall back to the generic server message when nothing matches.
 */
package com.valnovio.mm.utils;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 错误码工具类
 * 
 * 
 */
public class ErrorUtil {

	// 同一错误码，在不同的接口中对应的错误信息对应不同的错误信息
	protected class Error {
		/**
		 * Lookup key: the URL prefix followed by the code, e.g. prefix X and code 210 give X210.
		 */
		protected String id;
		protected String message;

		protected Error(String url, String errorCode, String message) {
			id = url + errorCode;
			this.message = message;
		}
	}

	private static ErrorUtil uniqueInstance = null;

	// 通用错误信息使用的URL前缀
	public static final String COMMON = "";

	// 联网失败码
	public static final String NETWORK_ERROR_CODE = "100";

	// 联网失败提示信息
	public static final String NETWORK_ERROR_DEFAULT_MSG = "联网失败，请检查您的网络！";

	// 系统提示关键字
	public static final String SYSTEM_TIP = "系统提示";

	// 解析错误码
	public static final String PARSER_ERROR_CODE = "101";
	public static final String SEVER_ERROR_DEFAULT_MSG = "暂时无法连接，请稍后再试！";

	public static final String SERVER_CONNECT_URL = "";

	/**
	 * 每项为String[2]，String[0]=返回的错误码，String[1]=提示的错误信息
	 */
	public static final String[][] SERVER_CONNECT_CODEANDMESSAGE = {
			// 下面是与服务器交互时返回的错误信息
			{ "200", "成功" }, { "201", "失败" }, { "202", "参数格式错误" },
			{ "203", "缺少参数" }, { "204", "查询异常" }, { "205", "参数解密失败" },
			{ "206", "验证码已经失效，请重新获取！" }, { "207", "获取验证码失败" },
			{ "208", "用户已注册" }, { "209", "老密码错误" }, { "210", "会话失效" },
			{ "212", "用户不存在，请重新输入！" }, { "213", "密码错误，请重新输入" },
			{ "214", "验证码错误，请重新输入！" }, { "215", "此银行卡暂不支持" },
			{ "216", "记录ATC失败" }, { "217", "常用收款人已满" }, { "218", "信用卡已存在" },
			{ "219", "请输入正确的信用卡卡号" }, { "230", "请检查发卡行是否有误" },
			{ "231", "暂时无法核实银行卡的归属银行，我们会尽快处理你的问题。" }, { "232", "常用联系人无效" },
			{ "233", "常用联系人校验失败" } };

	/** 保存所有错误信息 */
	private ArrayList<Error> mList = new ArrayList<Error>();

	private ErrorUtil() {
		add(COMMON, NETWORK_ERROR_CODE, NETWORK_ERROR_DEFAULT_MSG);
		// The comma list becomes three entries, 101, 404 and 500, all sharing the server default
		// message.
		add(COMMON, PARSER_ERROR_CODE + ",404,500", SEVER_ERROR_DEFAULT_MSG);

		for (int i = 0; i < SERVER_CONNECT_CODEANDMESSAGE.length; i++) {
			add(COMMON, SERVER_CONNECT_CODEANDMESSAGE[i][0],
					SERVER_CONNECT_CODEANDMESSAGE[i][1]);
		}
	}

	public static ErrorUtil getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new ErrorUtil();
		}
		return uniqueInstance;
	}

	private void add(String url, String errorCode, String message) {
		// Splitting on commas lets one call register several codes under one message; a code
		// without commas yields a single entry.
		String[] arr = errorCode.split(",");
		for (int i = 0; i < arr.length; i++) {
			mList.add(new Error(url, arr[i], message));
		}
	}

	/**
	 * 通用解析错误码
	 * 
	 */
	public String queryErrorMessage(String errorCode) {
		String ret = doQueryErrorMessage(errorCode);
		if (TextUtils.isEmpty(ret)) {
			ret = SEVER_ERROR_DEFAULT_MSG;
		}
		return ret;
	}

	/**
	 * URL地址和错误码双重断定错误信息
	 */
	public String queryErrorMessage(String errorCode, String url) {
		// Tries the URL-scoped id first, e.g. url X and code 210 look up X210, then the bare code,
		// then the default message.
		String ret = doQueryErrorMessage(url + errorCode);
		if (TextUtils.isEmpty(ret)) {
			ret = doQueryErrorMessage(errorCode);
		}
		if (TextUtils.isEmpty(ret)) {
			ret = SEVER_ERROR_DEFAULT_MSG;
		}
		return ret;
	}

	/**
	 * 从列表中查找错误信息
	 */
	private String doQueryErrorMessage(String errorCode) {
		String ret = "";
		for (int i = 0; i < mList.size(); i++) {
			// Linear scan where the first match wins, so entries added earlier take precedence
			// over later duplicates; no match returns the empty string, which callers turn into
			// the default.
			if (mList.get(i).id.equals(errorCode)) {
				ret = mList.get(i).message;
				break;
			}
		}

		return ret;
	}
}
