package com.valnovio.mm.listener;

public interface OnListViewClickListener
{
	/*
	 * 点击事件响应
	 * 返回值参数为是否拦截 List 的点击事件
	 * true 拦截，不走 List 的点击事件
	 * false 不拦截，走 List 提供的点击事件
	 */
	public boolean onListViewClick(int position);
}
