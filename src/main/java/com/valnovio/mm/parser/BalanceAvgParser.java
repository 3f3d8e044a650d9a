/*
 * Reads data.avgBalance into a Balance's avg field as a string. A missing data object throws
 * JSONException, which BaseParser turns into code 601. A missing avgBalance gives an empty string.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.type.Balance;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceAvgParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		Balance balance = new Balance();
		JSONObject data = jsonObject.getJSONObject("data");
		balance.avg = data.optString("avgBalance");
		return balance;
	}
}
