/*
 * Builds a BillCategoryGroup from the kind_list array under data, one BillCategory per entry.
 * parseIType catches JSONException itself and returns null, so such errors reach the caller of
 * BaseParser.parse as a null result rather than as a 601 ParseException. A response without data
 * or kind_list gives a group with nothing added.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.BillCategoryGroup;
import com.valnovio.mm.type.IType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillCategoryGroupParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) {
		JSONObject jsonObject = null;
		BillCategoryGroup group = null;
		
		try {
			jsonObject = new JSONObject(jsonString);
			group = parseGroup(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}

	public BillCategoryGroup parseGroup(JSONObject jsonObject) throws JSONException {
		
		BillCategoryGroup group = new BillCategoryGroup();
		JSONObject jo,data = null;
		JSONArray ja = null;
		
		if(jsonObject.has("data")) {
			data = jsonObject.getJSONObject("data");
			if(data.has("kind_list")) {
				ja = data.getJSONArray("kind_list");
				for (int i=0;i<ja.length();i++) {
					// The cast throws ClassCastException, not JSONException, if an entry is not an
					// object, so the catch in parseIType does not handle that case.
					jo = (JSONObject) ja.get(i);
					BillCategory billCategory = new BillCategory();
					billCategory.setSid(jo.optString("id"));
					billCategory.setName(jo.optString("show_name"));
					billCategory.setType(jo.optString("kind_type"));
					billCategory.setToAccount(jo.optString("user_id"));
					billCategory.setId(jo.optString("remote_unique_id"));
					// Missing numeric fields such as used_count, use_state and kind_order read as
					// 0.
					billCategory.setUsedCount(jo.optInt("used_count"));
					// validity defaults to true. True maps to data state 0 and false maps to 1.
					// Example: validity false gives setDataState(1).
					billCategory.setDataState(jo.optBoolean("validity", true) ? 0:1);
					billCategory.setParentId(jo.optString("parent_id"));
					billCategory.setKindId(jo.optString("kind_id"));
					billCategory.setUseState(jo.optInt("use_state"));
					billCategory.setUpdateTime(jo.optString("update_time"));
					
					billCategory.setOrder(jo.optInt("kind_order"));
					billCategory.setKeyword(jo.optString("search_key"));
					group.add(billCategory);
				}
			}
		}
		
		return group;
	}
}
