/*
 * What is shared: the platform, the text, the picture path, the place of the bill and, for QZone,
 * the album the picture goes to. It travels between activities in an Intent, so it is Serializable.
 */
package com.valnovio.mm.share;

import java.io.Serializable;

public class ShareContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String platform_name;
	private String text;
	private String img_path;
	private float lat;
	private float lon;
	private String qqzone_album_id;

	public String getPlatform_name() {
		return platform_name;
	}

	public void setPlatform_name(String platform_name) {
		this.platform_name = platform_name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImg_path() {
		return img_path;
	}

	public void setImg_path(String img_path) {
		this.img_path = img_path;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public String getQqzone_album_id() {
		return qqzone_album_id;
	}

	public void setQqzone_album_id(String qqzone_album_id) {
		this.qqzone_album_id = qqzone_album_id;
	}
}
