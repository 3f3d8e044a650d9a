package com.valnovio.mm.parser;

import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class BillCategoryParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) {
		JSONObject jsonObject = null;
		BillCategory group = null;
		
		try {
			jsonObject = new JSONObject(jsonString);
			group = parseUser(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	public BillCategory parseUser(JSONObject jsonObject) throws JSONException {
		
		BillCategory group = new BillCategory();
		JSONObject j = null;
		
		if(jsonObject.has("data")) {
			j = jsonObject.getJSONObject("data");
			group.setSid(j.optString("id"));
		}
		
		return group;
	}
}
