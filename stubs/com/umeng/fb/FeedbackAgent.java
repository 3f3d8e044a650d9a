/*
 * Stand-in for the Umeng user-feedback SDK: hands out the app's one feedback conversation.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	/**
	 * The same conversation for the whole process, so what was sent stays in it.
	 */
	public Conversation getDefaultConversation() {
		return Conversation.getDefault();
	}
}
