/*
 * Album description in which every field, including picnum and createtime, is a String.
 */
package com.valnovio.mm.type;

public class QQAlbum implements IType{
	public String createtime;
	public String classid;
	public String desc;
	public String coverurl;
	public String picnum;
	public String albumid;
	public String name;
}
