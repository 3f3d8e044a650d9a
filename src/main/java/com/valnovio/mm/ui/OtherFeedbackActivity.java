/*
 * Sends the user's free-text feedback. The text is trimmed, checked for emptiness, added as a user
 * reply to the default feedback conversation and synced. The loading dialog stays up until the
 * sync callback reports developer replies; only then is success shown and the screen closed.
 */
package com.valnovio.mm.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valnovio.mm.R;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.UiUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * 意见反馈：free text sent through the feedback conversation, as NewFuncationFragment sends its
 * votes.
 */
public class OtherFeedbackActivity extends BaseActivity implements View.OnClickListener {
	private EditText mContentEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_feedback);

		setHeader("意见反馈", this);
		mContentEditText = (EditText) findViewById(R.id.feedback_content);
		findViewById(R.id.send_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Quick repeated taps are dropped, so one double tap cannot add the reply twice.
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.btn_left:
				ActivityUtil.goBack(this);
				break;
			case R.id.send_feedback:
				send();
				break;
			default:
				break;
			}
		}
	}

	private void send() {
		// Trimmed first, so text of only spaces counts as empty and is not sent.
		String content = mContentEditText.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToastMsg("请输入反馈内容");
			return;
		}
		hideSoftInput();
		showDialog("发送中...");
		Conversation con = new FeedbackAgent(this).getDefaultConversation();
		con.addUserReply(content);
		con.sync(new Conversation.SyncListener() {

			// Nothing is done when the user reply is sent; the screen waits for onReceiveDevReply.
			@Override
			public void onSendUserReply(List<Reply> replies) {
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replies) {
				hideDialog();
				showToastMsg("发送成功,谢谢你的反馈");
				ActivityUtil.goBack(OtherFeedbackActivity.this);
			}
		});
	}
}
