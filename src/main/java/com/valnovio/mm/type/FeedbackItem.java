/*
 * One tile of the new-feature vote grid: an icon and the feature's text.
 */
package com.valnovio.mm.type;

public class FeedbackItem {

	private int icon; // 图标资源ID
	private String text;

	public FeedbackItem(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}
}
