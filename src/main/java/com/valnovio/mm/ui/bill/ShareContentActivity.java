/*
 * Lets the user edit a bill's share text before sending it to a social platform through the share
 * helper, and reports the outcome as a broadcast with action "com.valnovio.share". init must run
 * first, because getAlbum and getActivity use the views and platform flag it sets. getAlbum offers
 * a QQ Zone album choice only when the platform flag is 0. getActivity offers a hashtag for the
 * user's current activity. Pressing the right header button copies the edited text and chosen
 * album into the content, starts the share and closes the screen at once, so the result arrives
 * only through the listener's broadcast.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.ActivityParser;
import com.valnovio.mm.parser.QQAlbumParser;
import com.valnovio.mm.share.Share;
import com.valnovio.mm.share.ShareContent;
import com.valnovio.mm.share.ShareListener;
import com.valnovio.mm.type.ActivityWeiBo;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.QQAlbum;
import com.valnovio.mm.type.SinaWeiboUser;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.ImageUtil;
import com.valnovio.mm.utils.NotifyUtil;
import com.valnovio.mm.utils.ScreenShotUtils;
import com.valnovio.mm.utils.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareContentActivity extends BaseActivity implements
		View.OnClickListener {
	private ShareContent content;
	private EditText et_sharecontent;
	private Bill mbill;
	private Share share;
	private Button mJoinActivity;
	private View mJoinActivityWrap;
	/**
	 * Tracks whether the activity hashtag is currently appended; each click on the join button
	 * toggles it.
	 */
	private boolean isJoin = false;

	private View mAlbumView; // 相册选择
	private TextView mAlbumTextView; // 相册选择显示的文字，选择中的相册名称
	/**
	 * Read from the "PlatformFlag" extra with a default of 1; only 0 turns on the QQ Zone album
	 * picker and album id.
	 */
	private int mPlatformFlag; // 分享平台标识
	private int mSelectedAlbumIndex; // 选择相册的索引
	private ArrayList<QQAlbum> mList = new ArrayList<QQAlbum>(); // 相册列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_content);
		setHeader("分享", R.drawable.share_selector, ShareContentActivity.this,
				this);
		ShareSDK.initSDK(this);
		init();

		getAlbum();
		getActivity();
	}

	/**
	 * Sends the user id as a JSON string in the "param" field. When at least one activity comes
	 * back, it reveals the join row and labels the button with the first activity's name.
	 */
	private void getActivity() {
		RequestParams params = new RequestParams();
		JSONObject param = new JSONObject();
		try {
			param.put("user_id", UserManager.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("param", param.toString());
		MmClientApi.post(ShareContentActivity.this, "activity/getActivity.do",
				params, new ActivityParser(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(IType content) {
						super.onSuccess(content);
						@SuppressWarnings("unchecked")
						Group<ActivityWeiBo> mGroup = (Group<ActivityWeiBo>) content;
						if (mGroup.size() != 0) {
							mJoinActivityWrap.setVisibility(View.VISIBLE);
							mJoinActivity.setText(mGroup.get(0).name);
						}
					}
				});
	}

	/**
	 * 获取相册列表，仅QQ空间支持相册列表获取
	 */
	private void getAlbum() {
		// Any flag other than 0 hides the album row and leaves mList empty.
		if (mPlatformFlag != 0) {
			mAlbumView.setVisibility(View.GONE);
		} else {
			// 添加系统相册
			QQAlbum mDefalutAlbum = new QQAlbum();
			mDefalutAlbum.name = "手机相册";
			// The local album entry is added before the network call, so the picker has a choice
			// even if the request fails.
			mList.add(mDefalutAlbum);
			mSelectedAlbumIndex = 0;
			mAlbumTextView.setText(mList.get(mSelectedAlbumIndex).name);
			
			QZone mPlatform = new QZone(this);
			RequestParams mRequestParams = new RequestParams();
			mRequestParams.put("openid", mPlatform.getDb().getUserId());
			mRequestParams.put("access_token", mPlatform.getDb().getToken());
			mRequestParams.put("oauth_consumer_key", "YOUR_QQ_APP_ID");
			mRequestParams.put("format", "json");
			MmClientApi.getExtr(this,
					MmConfig.QQ_GRAPH_URL + "photo/list_album",
					mRequestParams, new QQAlbumParser(),
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							showDialog("请稍候...");
						}

						@Override
						public void onSuccess(IType content) {
							super.onSuccess(content);
							@SuppressWarnings("unchecked")
							Group<QQAlbum> list = (Group<QQAlbum>) content;
							// A non-empty reply replaces the whole list, including the local
							// entry, and resets the selection to the first album. An empty reply
							// keeps the local entry.
							if (list.size() > 0) {
								mList.clear();
								mList.addAll(list);
								mSelectedAlbumIndex = 0;
								mAlbumTextView
										.setText(mList
												.get(mSelectedAlbumIndex).name);
							}
						}

						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							showToastMsg("获取相册列表失败！");
						}

						@Override
						public void onFinish() {
							super.onFinish();
							hideDialog();
						}
					});
		}
	}

	public void init() {
		mAlbumView = findViewById(R.id.album);
		mAlbumView.setOnClickListener(this);
		mAlbumTextView = (TextView) findViewById(R.id.album_name);
		mJoinActivityWrap = findViewById(R.id.join_activity_wrap);
		et_sharecontent = (EditText) findViewById(R.id.share_content);
		Intent it = getIntent();
		content = (ShareContent) it.getSerializableExtra("content");
		// The "content" extra is cast and read directly, so it must be present.
		et_sharecontent.setText(content.getText());
		mbill = (Bill) it.getSerializableExtra("bill");
		mPlatformFlag = it.getIntExtra("PlatformFlag", 1);
		ShareUtil.setBillInfo(mbill, this);
		share = new Share(this);
		share.setShareListener(new ShareListener() {

			@Override
			public void shareErro(String error) {
				// On error, the broadcast carries share_result false and the content itself.
				Intent it = new Intent();
				it.setAction("com.valnovio.share");
				it.putExtra("share_result", false);
				it.putExtra("content", content);
				sendBroadcast(it);
			}

			@Override
			public void shareComplete() {
				// On success, the screenshot file is deleted before broadcasting share_result
				// true.
				ImageUtil.deleteImage(ScreenShotUtils.SHOT_FILE_PATH);
				Intent it = new Intent();
				it.setAction("com.valnovio.share");
				it.putExtra("share_result", true);
				sendBroadcast(it);
			}

			@Override
			public void shareCancel() {
			}

			@Override
			public void friendslistErro() {

			}

			@Override
			public void friendslistComplete(List<SinaWeiboUser> friendlist) {

			}

			@Override
			public void authorizeComplete(Platform platform) {

			}

			@Override
			public void authorizeCancel() {

			}

			@Override
			public void authorizeErro() {

			}
		});
		mJoinActivity = (Button) findViewById(R.id.join_activity);
		mJoinActivity.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog lists album names in mList order, with the current index pre-checked.
			// Picking one dismisses the dialog and updates the label.
			String[] mSelected = new String[mList.size()];
			for(int i=0; i<mList.size(); i++){
				mSelected[i] = mList.get(i).name;
			}
			builder.setSingleChoiceItems(mSelected,mSelectedAlbumIndex,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mSelectedAlbumIndex = which;
					mAlbumTextView.setText(mList.get(mSelectedAlbumIndex).name);
					
				}
			});
			builder.create().show();
			break;
		case R.id.join_activity:
			isJoin = !isJoin;
			if (isJoin) {
				mJoinActivity.setBackgroundResource(R.drawable.button_green_);
				// The name is wrapped in '#' and appended. For example, "Lunch" with activity
				// "Save" becomes "Lunch#Save#".
				et_sharecontent.setText(et_sharecontent.getText()
						.toString()
						+ "#"
						+ mJoinActivity.getText().toString()
						+ "#");
			} else {
				mJoinActivity.setBackgroundResource(R.drawable.button_green);
				// Toggling off removes every occurrence of "#Save#", including any the user typed.
				et_sharecontent.setText(et_sharecontent
						.getText()
						.toString()
						.replace(
								"#" + mJoinActivity.getText().toString()
										+ "#", ""));
			}
			break;
		case R.id.btn_left:
			/** 返回按钮点击事件 */
			ActivityUtil.goBack(ShareContentActivity.this);
			break;
		case R.id.btn_right:
			MobclickAgent.onEvent(ShareContentActivity.this, "mm28");
			NotifyUtil.show(ShareContentActivity.this, "分享发送中....");
			// The edited text overwrites the content's text, so manual edits are what gets shared.
			content.setText(et_sharecontent.getText().toString());
			if (mPlatformFlag == 0) {
				// Only for QQ Zone, the selected album's id is attached.
				content.setQqzone_album_id(mList.get(mSelectedAlbumIndex).albumid);
			}
			share.share(content);
			// The screen finishes right after the share starts, without waiting for the listener.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests made with this activity as context are cancelled.
		MmClientApi.cancel(this, true);
	}
}
