/*
 * Callback base with empty methods to override. A failure reaches onFailure(Throwable, String),
 * which by default passes it on to onFailure(Throwable); an override without super stops that.
 */
package com.valnovio.mm.http;

import com.valnovio.mm.type.IType;

/**
 * 异步请求的回调，全部在主线程调用：onStart -> onSuccess/onFailure -> onFinish
 */
public class AsyncHttpResponseHandler {

	public AsyncHttpResponseHandler() {
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	/**
	 * 有解析器时，解析结果
	 */
	public void onSuccess(IType content) {
	}

	/**
	 * 无解析器时，HTTP状态码和返回内容
	 */
	public void onSuccess(int statusCode, String content) {
	}

	public void onFailure(Throwable error) {
	}

	/**
	 * 失败时先调用此方法，它再调用onFailure(Throwable)，两种写法的回调都会收到
	 */
	public void onFailure(Throwable error, String content) {
		onFailure(error);
	}
}
