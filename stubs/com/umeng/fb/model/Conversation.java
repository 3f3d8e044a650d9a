/*
 * Stand-in for the Umeng user-feedback SDK: the feedback conversation. It keeps every reply added
 * to it. sync() takes the replies not yet sent, marks them sent and tells the listener on the main
 * thread, after the call returns: first onSendUserReply with those replies, then onReceiveDevReply
 * with an empty list (there is no feedback server to answer), which ends the sync.
 */
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private static Conversation sDefault;

	private final List<Reply> mReplies = new ArrayList<Reply>();
	private int mSentCount = 0;

	public interface SyncListener {
		void onSendUserReply(List<Reply> replies);

		void onReceiveDevReply(List<DevReply> replies);
	}

	public static synchronized Conversation getDefault() {
		if (sDefault == null) {
			sDefault = new Conversation();
		}
		return sDefault;
	}

	public synchronized void addUserReply(String content) {
		mReplies.add(new Reply(content));
	}

	/**
	 * Every reply added so far, sent or not.
	 */
	public synchronized List<Reply> getReplyList() {
		return new ArrayList<Reply>(mReplies);
	}

	public void sync(final SyncListener listener) {
		final List<Reply> sent;
		synchronized (this) {
			sent = new ArrayList<Reply>(mReplies.subList(mSentCount, mReplies.size()));
			mSentCount = mReplies.size();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onSendUserReply(sent);
					listener.onReceiveDevReply(new ArrayList<DevReply>());
				}
			}
		});
	}
}
