/*
 * Opens AfterUsedNotifyActivity, with no extras, whenever its alarm broadcast arrives; the
 * new-task flag lets the receiver's non-Activity context start it.
 */
package com.valnovio.mm.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnovio.mm.ui.notify.AfterUsedNotifyActivity;

public class AlarmWeekReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent intentShow = new Intent(context, AfterUsedNotifyActivity.class);
		intentShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentShow);
	}
}
