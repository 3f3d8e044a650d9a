/*
 * Maps each object in data.rows to a Message and collects them in a Group. A missing rows array
 * gives an empty group.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		Message message = null;
		final Group<Message> group = new Group<Message>();
		JSONObject data = jsonObject.getJSONObject("data");
		JSONArray array = data.optJSONArray("rows");
		JSONObject json = null;
		for(int i = 0; array != null && i < array.length(); i++)
		{
			json = array.getJSONObject(i);
			message = new Message();
			message.id = json.optString("id");
			message.picUrl = json.optString("image_url");
			message.url = json.optString("location");
			message.title = json.optString("message_name");
			message.time = json.optString("creation_time");
			message.content = json.optString("message_brief_content");
			// Only the text "1" counts as read. An absent state reads as the empty string, so that
			// message is unread. A numeric 1 also matches, because optString converts it to "1".
			message.isReaded = json.optString("message_state").equals("1");
			group.add(message);
		}
		return group;
	}
}
