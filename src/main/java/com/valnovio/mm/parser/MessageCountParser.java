/*
 * Reads data.total into MessageCount.total. Unlike optInt, getInt throws when total is absent or
 * non-numeric, which BaseParser reports as ParseException 601.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.MessageCount;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCountParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		MessageCount messageCount = new MessageCount();
		JSONObject data = jsonObject.getJSONObject("data");
		messageCount.total = data.getInt("total");
		return messageCount;
	}
}
