/*
 * Turns a server JSON reply into a Group of WishAmountRecord objects, one for each entry of
 * data.access_list, copying each entry's fields into the matching setters. Every record gets sync
 * state 0.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.utils.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishAmountRecordParser extends BaseParser {
	@Override
	public IType parseIType(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		Group<WishAmountRecord> listItems = new Group<>();

		// A missing "data" object throws JSONException; a missing "access_list" (no history)
		// gives an empty group.
		JSONArray items = jsonObject.getJSONObject("data").optJSONArray("access_list");
		if (items == null)
			return listItems;
		for (int index = 0; index < items.length(); index++) {
			JSONObject item = items.getJSONObject(index);
			WishAmountRecord wishAmountRecord = new WishAmountRecord();
			wishAmountRecord.setId(item.optString("id"));
			wishAmountRecord.setAccountId(item.optString("user_id"));
			// Missing numeric fields fall back to org.json defaults: type becomes 0, and amount
			// becomes NaN rather than 0.
			wishAmountRecord.setType(item.optInt("type"));
			// access_time is read with the fixed pattern yyyy-MM-dd HH:mm:ss, the same one
			// WishParser uses.
			wishAmountRecord.setTime(DateUtil.strToDate(
					item.optString("access_time"), "yyyy-MM-dd HH:mm:ss"));
			wishAmountRecord.setWishId(item.optString("wish_id"));
			wishAmountRecord.setAmount(item.optDouble("amount"));
			wishAmountRecord.setSyncState(0);
			listItems.add(wishAmountRecord);
		}

		return listItems;
	}
}
