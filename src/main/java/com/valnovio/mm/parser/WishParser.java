/*
 * Builds a Group of Wish objects from a server JSON reply, one for each entry of data.rows,
 * copying each field by name into its setter. The start, end and finish times are parsed with the
 * pattern yyyy-MM-dd HH:mm:ss only when they are non-empty, so an unset time keeps the Wish
 * default. Every wish gets sync state 0.
 */
package com.valnovio.mm.parser;

import android.text.TextUtils;

import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.utils.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishParser extends BaseParser {
	@Override
	public IType parseIType(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		Group<Wish> listItems = new Group<>();

		// A missing "data" object throws JSONException; a missing "rows" array (no wishes) gives an
		// empty group.
		JSONArray items = jsonObject.getJSONObject("data").optJSONArray("rows");
		if (items == null)
			return listItems;
		for (int index = 0; index < items.length(); index++) {
			JSONObject item = items.getJSONObject(index);
			Wish wish = new Wish();
			wish.setId(item.optString("id"));
			wish.setAccountId(item.optString("user_id"));
			// optString returns an empty string for a missing key, so this check skips both absent
			// and blank times instead of passing them to the date parser.
			if (!TextUtils.isEmpty(item.optString("start_time")))
				wish.setStartTime(DateUtil.strToDate(
						item.optString("start_time"), "yyyy-MM-dd HH:mm:ss"));
			if (!TextUtils.isEmpty(item.optString("end_time")))
				wish.setEndTime(DateUtil.strToDate(item.optString("end_time"),
						"yyyy-MM-dd HH:mm:ss"));
			wish.setName(item.optString("name"));
			wish.setRemark(item.optString("remark"));
			wish.setImageUrl(item.optString("image_url"));
			wish.setTemplateId(item.optString("template_id"));
			wish.setTemplateType(item.optInt("template_type"));
			// If these keys are missing, current_amount and plan_amount become NaN, and
			// template_type and finish_state become 0.
			wish.setStorageAmount(item.optDouble("current_amount"));
			wish.setBudgetAmount(item.optDouble("plan_amount"));
			wish.setState(item.optInt("finish_state"));
			if (!TextUtils.isEmpty(item.optString("finish_time")))
				wish.setFinishTime(DateUtil.strToDate(
						item.optString("finish_time"), "yyyy-MM-dd HH:mm:ss"));
			wish.setTag(item.optString("tag"));
			wish.setGroupId(item.optString("group_id"));
			// The flag is inverted here: validity true gives data state 0, while false or a
			// missing key gives 1.
			wish.setDataState(item.optBoolean("validity") ? 0 : 1);
			wish.setSyncState(0);
			listItems.add(wish);
		}

		return listItems;
	}
}
