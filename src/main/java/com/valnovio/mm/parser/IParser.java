/*
 * Contract for turning a response string into an IType. SUCCESS_CODE is the server code that
 * BaseParser treats as success.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.exception.ParseException;
import com.valnovio.mm.type.IType;

public interface IParser<T extends IType>
{
	public String SUCCESS_CODE = "200";
	
	/**
	 * <b>功能描述:</b>数据解析
	 * @param jsonString
	 * @return 
	 * @throws ParseException
	 */
	T parse(String jsonString) throws ParseException;
}
