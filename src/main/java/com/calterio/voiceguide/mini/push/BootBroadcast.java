/*
 * On boot completion or on the app's own start action, schedules a repeating wake-up alarm that
 * broadcasts mfw.push.action.voiceguide to Alarmreceiver.
 */
package com.calterio.voiceguide.mini.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BootBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent mintent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(mintent.getAction())||"com.calterio.voiceguide.mini.start".equals(mintent.getAction())) {

			Log.e("Main", "========================"+mintent.getAction());
			Intent intent = new Intent(context, Alarmreceiver.class);
			intent.setAction("mfw.push.action.voiceguide");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			
			//每10分钟轮询一次
			long firsttime = SystemClock.elapsedRealtime();  
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  

			// The PendingIntent is built the same way on each call, so cancel clears any earlier
			// schedule before the new one starts; firsttime is now, so the first alarm fires at
			// once.
			am.cancel(sender);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firsttime, 600*1000, sender);
		}

	}
}
