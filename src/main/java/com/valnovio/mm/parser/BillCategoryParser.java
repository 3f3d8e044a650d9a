/*
 * Copies only data.id into a new BillCategory's sid. Without data, the category comes back with no
 * field set here.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class BillCategoryParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) {
		JSONObject jsonObject = null;
		BillCategory category = null;
		
		// JSON errors are printed and give null instead of reaching BaseParser's 601 handling.
		try {
			jsonObject = new JSONObject(jsonString);
			category = parseCategory(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return category;
	}

	public BillCategory parseCategory(JSONObject jsonObject) throws JSONException {
		
		BillCategory category = new BillCategory();
		JSONObject data = null;
		
		if(jsonObject.has("data")) {
			data = jsonObject.getJSONObject("data");
			category.setSid(data.optString("id"));
		}
		
		return category;
	}
}
