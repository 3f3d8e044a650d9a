/*
 * Runs HTTP requests on a shared pool of daemon threads and reports back on the main thread.
 * sendRequest files each request under its Context, posts onStart, then on a worker calls
 * SyncHttpRequest.request and, when a parser is given, parses the body. The outcome is posted to
 * the main thread, which drops the request from its Context's list and, unless cancelled, calls
 * onFailure, onSuccess with the parsed object, or onSuccess with status and body, then onFinish.
 * cancelRequests flags a Context's requests so none of these later callbacks run.
 */
package com.valnovio.mm.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valnovio.mm.exception.ParseException;
import com.valnovio.mm.parser.IParser;
import com.valnovio.mm.type.IType;

import org.apache.http.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 异步HTTP请求：请求和解析在工作线程，回调在主线程
 */
public class AsyncHttpClient {
	/**
	 * The cached pool adds a thread for each concurrent request and reuses idle ones; daemon
	 * threads never keep the process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncHttpClient");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** 按Context记录的请求，用于cancelRequests */
	private final Map<Context, List<Request>> requestMap = new WeakHashMap<Context, List<Request>>();

	public AsyncHttpClient() {
	}

	public void get(Context context, String url, RequestParams params, IParser<? extends IType> parser,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest(context, "GET", url, params, null, parser, responseHandler);
	}

	public void post(Context context, String url, RequestParams params, IParser<? extends IType> parser,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest(context, "POST", url, params, null, parser, responseHandler);
	}

	/**
	 * 不关联Context的POST，headers可为null
	 */
	public void post(String url, RequestParams params, Header[] headers, IParser<? extends IType> parser,
			AsyncHttpResponseHandler responseHandler) {
		// With no Context the request is not listed and cancelRequests cannot stop it.
		sendRequest(null, "POST", url, params, headers, parser, responseHandler);
	}

	/**
	 * 取消该Context发起的请求，之后不再回调
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<Request> list;
		synchronized (requestMap) {
			// Removed first, so later requests from the same Context start a new list.
			list = requestMap.remove(context);
		}
		if (list == null) {
			return;
		}
		for (Request request : list) {
			// The flag is what blocks the callbacks, even when the worker has finished and its
			// result is already queued.
			request.cancelled = true;
			Future<?> future = request.future;
			if (future != null) {
				future.cancel(mayInterruptIfRunning);
			}
		}
	}

	private void sendRequest(final Context context, final String method, final String url,
			final RequestParams params, final Header[] headers, final IParser<? extends IType> parser,
			final AsyncHttpResponseHandler handler) {
		// Posting to the main looper puts the callbacks on the UI thread whichever thread called
		// get or post.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final Request request = new Request();
		if (context != null) {
			synchronized (requestMap) {
				List<Request> list = requestMap.get(context);
				if (list == null) {
					list = new ArrayList<Request>();
					requestMap.put(context, list);
				}
				list.add(request);
			}
		}

		// Posted rather than called, so onStart also runs on the main thread and is skipped if the
		// request is cancelled first.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!request.cancelled) {
					handler.onStart();
				}
			}
		});

		// The future is set only after submit; a cancel in between finds it null, but the flag
		// still blocks the callbacks.
		request.future = EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				// A one-element array because SyncHttpRequest writes the status into it; it stays
				// 0 if no response arrives.
				final int[] status = new int[1];
				String body = null;
				IType result = null;
				Throwable error = null;
				String errorMsg = null;
				try {
					// A non-2xx status comes back as IOException, so it reaches onFailure with a
					// message such as "HTTP 404" plus the url.
					body = SyncHttpRequest.request(method, url, params, headers, status);
					if (parser != null) {
						result = parser.parse(body);
					}
				} catch (ParseException e) {
					error = e;
					errorMsg = e.getMessage();
				} catch (IOException e) {
					error = e;
					errorMsg = e.getMessage();
				} catch (RuntimeException e) {
					// 解析器在缺少字段时会抛出NullPointerException、NumberFormatException等
					error = e;
					errorMsg = "数据解析异常";
				}

				final String content = body;
				final IType data = result;
				final Throwable failure = error;
				final String failureMsg = errorMsg;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cleanup runs before the cancel check, so finished requests never stay in
						// the map.
						if (context != null) {
							synchronized (requestMap) {
								List<Request> list = requestMap.get(context);
								if (list != null) {
									list.remove(request);
									if (list.isEmpty()) {
										requestMap.remove(context);
									}
								}
							}
						}
						if (request.cancelled) {
							return;
						}
						if (failure != null) {
							handler.onFailure(failure, failureMsg);
						} else if (parser != null) {
							handler.onSuccess(data);
						} else {
							// With no parser the caller gets the raw status and body, e.g. 200 and
							// the response text.
							handler.onSuccess(status[0], content);
						}
						handler.onFinish();
					}
				});
			}
		});
	}

	private static class Request {
		volatile boolean cancelled;
		volatile Future<?> future;
	}
}
