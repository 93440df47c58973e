package com.calterio.voiceguide.mini.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that BootBroadcast sets; each firing starts DaemonService.
 */
public class Alarmreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("mfw.push.action.voiceguide".equals(intent.getAction())) {
			context.startService(new Intent(context, DaemonService.class));
		}
	}
}
