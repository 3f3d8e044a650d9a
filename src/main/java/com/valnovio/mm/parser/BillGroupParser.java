/*
 * Wraps the response in a new BillGroup. parseGroup reads no fields from the JSON, so the result
 * holds only what the BillGroup constructor sets.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.BillGroup;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class BillGroupParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) {
		JSONObject jsonObject = null;
		BillGroup group = null;
		
		// A JSON error is printed and gives null.
		try {
			jsonObject = new JSONObject(jsonString);
			group = parseGroup(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	public BillGroup parseGroup(JSONObject jsonObject) throws JSONException {
		
		BillGroup group = new BillGroup();
		
		if(jsonObject.has("data")) {
			
		}
		
		return group;
	}
}
