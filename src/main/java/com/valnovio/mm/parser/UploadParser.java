/*
 * Reads url from data into an UploadResult. data is read with getString and parsed again as its
 * own JSON text. A missing url throws, which BaseParser turns into code 601.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.UploadResult;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadParser extends BaseParser{
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject res = new JSONObject(jsonString);
		JSONObject object = new JSONObject(res.getString("data"));
		UploadResult result = new UploadResult();
		result.setUrl(object.getString("url"));
		return result;
	}
}
