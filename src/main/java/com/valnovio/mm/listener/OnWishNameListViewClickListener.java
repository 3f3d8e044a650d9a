/*
 * Callback that receives the position of a clicked item. Unlike OnListViewClickListener, it
 * returns nothing.
 */
package com.valnovio.mm.listener;

public interface OnWishNameListViewClickListener
{
	/*
	 * 点击事件响应
	 */
	public void onViewClick(int position);
}
