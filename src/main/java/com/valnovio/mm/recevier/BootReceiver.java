/*
 * After a device boot, restores the short-account notifications and push setup.
 */
package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.data.PreferencesManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.type.GlobalObject;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// SHORT_ACCOUNT defaults to true when it was never saved, and the value is stored in the
		// shared GlobalObject flag that other code reads.
		GlobalObject.isOpenShortAccount = new PreferencesManager(
				MmApplication.getInstance()).getBoolean(
				"SHORT_ACCOUNT", true);
		if (GlobalObject.isOpenShortAccount) {
			GlobalObject.initNotification(context,0,0, 0);
			GlobalObject.showBudgetNotification(context);
		}
		
		// initUser must run before getUser, and push starts only when a user is found.
		UserManager.initUser();
		if (UserManager.getUser() != null) {
			// 初始化推送
			JPushInterface.setDebugMode(true);
			JPushInterface.init(context);
	     }
	}
}
