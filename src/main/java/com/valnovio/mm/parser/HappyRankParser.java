/*
 * Copies data.rate into a HappyRank as a double, using 0 when it is absent or non-numeric, and
 * data.time as a string.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.HappyRank;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class HappyRankParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		HappyRank res = new HappyRank();
		JSONObject data = jsonObject.getJSONObject("data");
		res.rate = data.optDouble("rate", 0);
		res.time = data.optString("time");
		return res;
	}
}
