/*
 * Builds a Property from data.userAsset, or returns null when that object is absent.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.utils.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		Property property = null;
		
		JSONObject data = jsonObject.getJSONObject("data");
		JSONObject userAsset = data.optJSONObject("userAsset");
		if(userAsset != null)
		{
			property = new Property();
			// set_time is parsed with the pattern yyyy-MM-dd HH:mm:ss.
			property.date = DateUtil.strToDate(userAsset.optString("set_time"), "yyyy-MM-dd HH:mm:ss");
			// optDouble gives NaN when amount is absent or not numeric.
			property.amount = userAsset.optDouble("amount");
			property.account = userAsset.optString("user_id");
			property.id = userAsset.optString("remote_unique_id");
		}
		
		return property;
	}
}
