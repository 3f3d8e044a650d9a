/*
 * Builds a User from the data object. user_id is required, and each entry of the optional
 * plan_list becomes a Budget added to user.budgets. Each budget starts with syncState and
 * dataState set to 0 and keeps amount as a string. Its start and end dates are parsed with the
 * pattern yyyy-MM-dd HH:mm:ss.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.User;
import com.valnovio.mm.utils.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		User user = new User();
		
		JSONObject data = jsonObject.getJSONObject("data");
		// getString throws if user_id is absent, so a response without it fails as ParseException
		// 601 and no budgets are read.
		user.userId = data.getString("user_id");
		
		JSONArray array = jsonObject.getJSONObject("data").optJSONArray("plan_list");
		if(array != null)
		{
			for(int i = 0 ;  i < array.length(); i ++)
			{
				JSONObject item = array.getJSONObject(i);
				Budget budget = new Budget();
				budget.syncState = 0;
				budget.dataState = 0;
				budget.id = item.optString("remote_unique_id");
				budget.serverId = item.optString("id");
				budget.amount = item.optString("amount");
				budget.name = item.optString("name");
				budget.account = item.optString("user_id");
				budget.type = item.optInt("type");
				budget.startDate = DateUtil.strToDate(item.optString("start_time"), "yyyy-MM-dd HH:mm:ss");
				budget.endDate = DateUtil.strToDate(item.optString("end_time"), "yyyy-MM-dd HH:mm:ss");
				user.budgets.add(budget);
			}
		}
		return user;
	}
}
