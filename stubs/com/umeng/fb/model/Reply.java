/*
 * Stand-in for the Umeng user-feedback SDK: one message the user sent in a conversation.
 */
package com.umeng.fb.model;

public class Reply {
	private final String content;

	Reply(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
