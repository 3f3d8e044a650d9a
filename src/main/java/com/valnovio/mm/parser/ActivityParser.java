/*
 * Turns the activity_list array under data into a Group of ActivityWeiBo, copying content, name,
 * start_time and end_time as strings.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.ActivityWeiBo;
import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.IType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		ActivityWeiBo weiBo = null;
		final Group<ActivityWeiBo> group = new Group<ActivityWeiBo>();
		JSONObject data = jsonObject.getJSONObject("data");
		JSONArray array = data.optJSONArray("activity_list");
		JSONObject json = null;
		// A missing activity_list gives an empty group rather than an error. Fields absent from an
		// item become empty strings through optString.
		for(int i = 0; array != null && i < array.length(); i++)
		{
			json = array.getJSONObject(i);
			weiBo = new ActivityWeiBo();
			weiBo.content = json.optString("content");
			weiBo.name = json.optString("name");
			weiBo.start_time = json.optString("start_time");
			weiBo.end_time = json.optString("end_time");
			group.add(weiBo);
		}
		return group;
	}
}
