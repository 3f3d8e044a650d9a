/*
 * Answer of a file upload: the address the server keeps the file at.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class UploadResult implements IType, Serializable {
	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
