package com.valnovio.mm.parser;

import com.valnovio.mm.type.Balance;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRateParser extends BaseParser{
	
	@Override
	public IType parseIType(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		Balance balance = null;
		balance = new Balance();
		JSONObject data = jsonObject.getJSONObject("data");
		String rate = data.optString("rate");
		balance.rate = (int) (Double.parseDouble(rate) * 100);
		return balance;
	}
}
