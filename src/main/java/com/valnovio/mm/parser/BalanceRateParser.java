package com.valnovio.mm.parser;

import com.valnovio.mm.type.Balance;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRateParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		Balance balance = new Balance();
		JSONObject data = jsonObject.getJSONObject("data");
		// A missing rate is a JSONException like any other missing field; the percent is rounded.
		double rate = data.getDouble("rate");
		balance.rate = (int) Math.round(rate * 100);
		return balance;
	}
}
