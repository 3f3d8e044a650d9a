/*
 * Static front end for the app's HTTP calls, all sent through one shared AsyncHttpClient. If a
 * request method gets an empty URL, it calls onFailure and then onFinish on the handler and
 * returns without sending. Otherwise it logs the URL and the parameters. The get method and the
 * Context post also fold all parameters into one DES-encoded PACKET value and prefix
 * MmConfig.BASE_URL. The context-free post prefixes the base URL but does no encoding. getExtr
 * does neither. cancel drops the requests tied to a Context.
 */
package com.valnovio.mm.http;

import android.content.Context;
import android.text.TextUtils;

import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.parser.IParser;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.utils.LogTool;

import org.apache.http.message.BasicNameValuePair;

public class MmClientApi {
	
	/**
	 * 用户登录的接口
	 */
	public static final String REQ_POST_USER_LOGIN =  "user/login.do";
	
	/**
	 * 获取用户账单类型列表的接口
	 */
	public static final String REQ_POST_USERKIND_LIST =  "userKind/list.do";
	
	/**
	 * 获取用户账单类型列表的接口
	 */
	public static final String REQ_POST_USERKIND_LIST_NEW =  "userKind/listNew.do";
	
	/**
	 * 同步账单信息的接口
	 */
	public static final String REQ_POST_ACCOUNT_REPORT =  "accounting/report.do";
	
	/**
	 * 查询资产信息的接口
	 */
	public static final String REQ_POST_USER_ASSET_QUERY =  "userAsset/findByUserId.do";
	
	public static final String REQ_POST_GET_HAPPY_INDEX_RATE =  "happyIndexRate/getRate.do";
	
	public static final String REQ_POST_GET_ACTIVITY =  "activity/getActivity.do";
	
	public static final String REQ_POST_USERMessage_LIST =  "userMessage/list.do";
	
	public static final String REQ_POST_USERMessage_COUNT =  "userMessage/getMessageCount.do";
	
	public static final String REQ_POST_USERMessage_READED =  "userMessage/updateAllMessageState.do";
	
	public static final String REQ_POST_UPLOAD_PIC =  "base/fileUpload.do";
	
	/**
	 * 用户余额比例请求接口
	 */
	public static final String REQ_POST_USER_BALANCE_RATE = "userBalance/getRankingRate.do";
	
	public static final String REQ_POST_USER_BALANCE_AVG = "userBalance/getAvgBalance.do";
	
	
	/**
	 * 单例
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	public static void get(Context context, String url, RequestParams params, IParser<? extends IType> parser, AsyncHttpResponseHandler responseHandler)
	{
		if(TextUtils.isEmpty(url))
		{
			responseHandler.onFailure(null, "连接地址为空");
			responseHandler.onFinish();
			return;
		}
		
		LogTool.i(url);
		LogTool.i(params.getParamString());
		
		encrySendData(params);
		client.get(context, getAbsoluteUrl(url), params, parser, responseHandler);
	}
	
	/**
	 * Takes a full URL. Neither the base prefix nor PACKET encoding is applied, so params are sent
	 * as given.
	 */
	public static void getExtr(Context context, String url, RequestParams params, IParser<? extends IType> parser, AsyncHttpResponseHandler responseHandler)
	{
		if(TextUtils.isEmpty(url))
		{
			responseHandler.onFailure(null, "连接地址为空");
			responseHandler.onFinish();
			return;
		}
		
		LogTool.i(url);
		LogTool.i(params.getParamString());
		
		client.get(context, url, params, parser, responseHandler);
	}
	
	public static void post(Context context, String url, RequestParams params, IParser<? extends IType> parser, AsyncHttpResponseHandler responseHandler)
	{
		if(TextUtils.isEmpty(url))
		{
			responseHandler.onFailure(null, "连接地址为空");
			responseHandler.onFinish();
			return;
		}
		
		LogTool.i(url);
		LogTool.i(params.getParamString());
		
		encrySendData(params);
		
		client.post(context, getAbsoluteUrl(url), params, parser, responseHandler);
	}
	
	public static void post(String url, RequestParams params, IParser<? extends IType> parser, AsyncHttpResponseHandler responseHandler)
	{
		LogTool.i("RequestParams=" + params.toString());
		
		if(TextUtils.isEmpty(url))
		{
			responseHandler.onFailure(null, "连接地址为空");
			responseHandler.onFinish();
			return;
		}
		
		LogTool.i(url);
		LogTool.i(params.getParamString());
		
		// Passes null in the Context slot that the other methods fill.
		client.post(getAbsoluteUrl(url), params, null, parser, responseHandler);
	}
	
	
	/**
	 * Appends every parameter value in list order, with no names or separators, and removes each
	 * original parameter. It then DES-encodes the joined text with GlobalObject.desKey and stores
	 * the result under PACKET. Example: params a=1 and b=xy give the plain text 1xy before
	 * encoding. With null or no parameters it returns at once and adds nothing.
	 */
	public static void encrySendData(RequestParams params)
	{
		if(params == null || params.getParamsList().size() <= 0) return;
		LogTool.i("RequestParams=" + params.toString());
		// 加密发送数据
		StringBuilder sb = new StringBuilder();
		for(BasicNameValuePair pair : params.getParamsList())
		{
			sb.append(pair.getValue());
			params.remove(pair.getName());
		}
		String sendData = "";
		try
		{
			sendData = com.valnovio.mm.security.SecurityManager.encodeDes(GlobalObject.desKey, sb.toString());
		} catch (Exception e)
		{
			// If encoding throws, the trace is printed and PACKET is sent as an empty string, with
			// the original values already removed.
			e.printStackTrace();
		}
		params.put("PACKET", sendData);
	}
	
	public static void cancel(Context context, boolean mayInterruptIfRunning)
	{
		client.cancelRequests(context, mayInterruptIfRunning);
	}
	
	/**
	 * Joins by plain concatenation, adding no slash between BASE_URL and the path.
	 */
	public static String getAbsoluteUrl(String relativeUrl)
	{
		LogTool.i("url=" + MmConfig.BASE_URL + relativeUrl);
		return MmConfig.BASE_URL + relativeUrl;
	}

}
