/*
 * Shows the user's message list, filling it first from the local message cache and then from the
 * server in pages of 10. Pull-to-refresh and load-more both go through getMessage, which reads
 * mCurrentIndex. Before changing that index, onRefresh and onLoadMore save the old value in
 * mOldIndex so onFailure can put it back. A successful first page replaces both the in-memory list
 * and the user's cached rows. Tapping a row opens its title and url in WebViewActivity.
 */
package com.valnovio.mm.ui.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.valnovio.mm.R;
import com.valnovio.mm.cache.MessageDataBaseHelper;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.MessageParser;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Message;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.MessageAdapter;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息盒子
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	/** 列表数据 **/
	private ArrayList<Message> mList = new ArrayList<Message>();
	/** 当前请求的页码 **/
	private int mCurrentIndex = 1;
	/** 记录上一个页码 **/
	private int mOldIndex = mCurrentIndex;
	/** 列表控件 **/
	private XListView mListView;
	/** 列表适配器 **/
	private MessageAdapter mAdapter;
	/** 本地数据库 **/
	private MessageDataBaseHelper mMessageDataBaseHelper;
	/**
	 * Set to false on the first focus gain, so the automatic refresh in onWindowFocusChanged runs
	 * only once for each activity instance.
	 */
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		setHeader("消息盒子", this);

		mMessageDataBaseHelper = new MessageDataBaseHelper(this);
		mListView = (XListView) findViewById(R.id.list);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		// Load-more stays off until a successful response shows that a further page may exist.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		// The current user's cached messages are shown at once, before any network reply.
		mList.addAll(mMessageDataBaseHelper.get(UserManager.getUserId()));
		mAdapter = new MessageAdapter(this, mList);

		/** 列表底部的占位 **/
		mListView.addFooterView(getLayoutInflater().inflate(R.layout.message_list_footer, null));
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The refresh starts on the first window focus rather than in onCreate; the list is
		// scrolled to the top before the refresh starts.
		if (hasFocus && isFirst) {
			isFirst = false;
			mListView.scrollTo(0, 0);
			mListView.smoothScrollToPosition(0, 0);
			mListView.startRefresh();
		}
	}

	/** 获取消息列表 **/
	private void getMessage() {
		RequestParams requestParams = new RequestParams();

		JSONObject object = new JSONObject();
		try {
			object.put("user_id", UserManager.getUserId());
			object.put("messageState", "");
			// Pages are numbered from 1. rows is sent as the string 10, and it must match the 10
			// that onSuccess checks.
			object.put("page", mCurrentIndex);
			object.put("rows", "10");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// While page 1 loads, only refresh is allowed; while a later page loads, only load-more is
		// allowed, so the two gestures cannot overlap. onSuccess and onFailure both turn refresh
		// back on.
		if (mCurrentIndex == 1) {
			mListView.setPullLoadEnable(false);
			mListView.setPullRefreshEnable(true);
		} else {
			mListView.setPullLoadEnable(true);
			mListView.setPullRefreshEnable(false);
		}
		requestParams.put("param", object.toString());

		MmClientApi.post(this, "userMessage/list.do", requestParams, new MessageParser(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(IType iType) {
				super.onSuccess(iType);

				ArrayList<Message> data = (ArrayList<Message>) iType;

				// A first-page result replaces everything: the list is cleared and the user's
				// cached rows are deleted and then rewritten, so after a refresh the cache holds
				// just that page.
				if (mCurrentIndex == 1) {
					mList.clear();
					// 删除
					mMessageDataBaseHelper.delete(UserManager.getUserId());
					// 添加
					mMessageDataBaseHelper.add(data, UserManager.getUserId());
				}

				mList.addAll(data);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullRefreshEnable(true);

				// A short page means there is no more data: 7 rows turns load-more off, while
				// exactly 10 leaves it on even if the next page turns out to be empty.
				if (data.size() < 10) {
					mListView.setPullLoadEnable(false);
				} else {
					mListView.setPullLoadEnable(true);
				}

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				showToastMsg("获取消息失败");
				// Rolls back the page change. After page 2 has loaded, load-more sets current to 3
				// and old to 2, so a failure returns to 2 and the next load-more asks for 3 again.
				// A failed refresh restores the deeper page the list still shows.
				mCurrentIndex = mOldIndex;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullRefreshEnable(true);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			ActivityUtil.goBack(MessageActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClickItem(int position) {
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		mOldIndex = mCurrentIndex;
		mCurrentIndex = 1;
		getMessage();
	}

	@Override
	public void onLoadMore() {
		mOldIndex = mCurrentIndex;
		// Moves one page past the last one requested.
		mCurrentIndex++;
		getMessage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list reports data rows from position 1, so position p maps to mList index p - 1.
		// Positions outside 1..mList.size(), such as the added footer, are ignored.
		if (position >= 1 && position <= mList.size()) {
			MobclickAgent.onEvent(this, "mm51");
			Bundle bd = new Bundle();
			Message data = mList.get(position - 1);
			bd.putString(WebViewActivity.TITLE_KEY, data.title);
			bd.putString(WebViewActivity.URL_KEY, data.url);
			ActivityUtil.next(MessageActivity.this, WebViewActivity.class, bd, -1);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the requests tied to this activity when it is destroyed, so getMessage's
		// callbacks are not left pending against it.
		MmClientApi.cancel(this, true);
	}

}
