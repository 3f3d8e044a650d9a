/*
 * Checks the envelope shared by server responses. parse reads code and code_info and throws
 * ParseException 602, with code_info as the message, unless code equals SUCCESS_CODE. Otherwise it
 * hands the same string to the subclass's parseIType, which parses it again. A JSONException from
 * either step becomes ParseException 601.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.exception.ParseException;
import com.valnovio.mm.type.IType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser implements IParser<IType> 
{
	@Override
	public IType parse(String jsonString) throws ParseException
	{
		IType iType = null;
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			String code = jsonObject.optString("code");
			String msg = jsonObject.optString("code_info");
			if(!SUCCESS_CODE.equals(code))
				throw new ParseException(602, msg);
			
			iType = parseIType(jsonString);
			
		} catch (JSONException e)
		{
			throw new ParseException(601, "数据解析异常");
		}
		
		return iType;
	}
	
	public abstract IType parseIType(String jsonString) throws JSONException;
}
