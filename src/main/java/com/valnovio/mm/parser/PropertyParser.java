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
		JSONObject jsonObject1 = data.optJSONObject("userAsset");
		if(jsonObject1 != null)
		{
			property = new Property();
			property.date = DateUtil.strToDate(jsonObject1.optString("set_time"), "yyyy-MM-dd HH:mm:ss");
			property.amount = jsonObject1.optDouble("amount");
			property.account = jsonObject1.optString("user_id");
			property.id = jsonObject1.optString("remote_unique_id");
		}
		
		return property;
	}
}
