/*
 * Callback interface that hands an android.os.Message to the implementer through onDataChanged.
 */
package com.valnovio.mm.listener;

import android.os.Message;

public interface DataChangeListener
{
	public void onDataChanged(Message msg);
}
