/*
 * Parses an album list response that uses its own envelope. ret must be "0", or else a
 * ParseException 602 carries msg, and JSON errors become 601. On success, each object in the album
 * array becomes a QQAlbum in a Group, with every field kept as a string.
 */
package com.valnovio.mm.parser;

import com.valnovio.mm.exception.ParseException;
import com.valnovio.mm.type.Group;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.QQAlbum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQAlbumParser implements IParser<IType>
{
	@Override
	public IType parse(String jsonString) throws ParseException
	{
		IType iType = null;
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			String code = jsonObject.optString("ret");
			String msg = jsonObject.optString("msg");
			if(!"0".equals(code))
				throw new ParseException(602, msg);
			
			// Receives the already parsed object, unlike the BaseParser subclasses, which parse
			// the string again.
			iType = parseIType(jsonObject);
			
		} catch (JSONException e)
		{
			throw new ParseException(601, "数据解析异常");
		}
		
		return iType;
	}
	
	public IType parseIType(JSONObject jsonObject) throws JSONException 
	{
		QQAlbum qqAlbum = null;
		Group<QQAlbum> group = new Group<QQAlbum>();
		
		JSONArray array = jsonObject.optJSONArray("album");
		JSONObject json = null;
		for(int i = 0; i < array.length(); i++)
		{
			json = array.getJSONObject(i);
			qqAlbum = new QQAlbum();
			qqAlbum.albumid = json.optString("albumid");
			qqAlbum.classid = json.optString("classid");
			qqAlbum.createtime = json.optString("createtime");
			qqAlbum.desc = json.optString("desc");
			qqAlbum.name = json.optString("name");
			qqAlbum.coverurl = json.optString("coverurl");
			// picnum is kept as text, not converted to a number.
			qqAlbum.picnum = json.optString("picnum");
			group.add(qqAlbum);
		}
		return group;
	}
}
