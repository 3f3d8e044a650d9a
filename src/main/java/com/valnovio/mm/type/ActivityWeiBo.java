/*
 * Plain holder of a name, content, and string start and end times.
 */
package com.valnovio.mm.type;

public class ActivityWeiBo implements IType {
	public String content;
	public String end_time;
	public String name;
	public String start_time;
}
