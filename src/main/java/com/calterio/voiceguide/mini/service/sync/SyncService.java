/*
 * Runs background sync as an Android service. A start intent whose "update" string extra is "true"
 * creates one SyncData on first use, starts its thread and triggers a sync, and later such intents
 * only trigger another sync. A receiver registered in onCreate pauses or resumes that SyncData in
 * response to broadcasts. onDestroy unregisters the receiver and stops the sync.
 */
package com.calterio.voiceguide.mini.service.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.calterio.voiceguide.mini.Config;

public class SyncService extends Service {
	public static final String COMMAND_INTENT = "com.calterio.voiceguide.service.sync.SyncService";
	public static final String COMMAND = "commend";
	public static final int COMMAND_PAUSE = 0x0;
	public static final int COMMAND_RESUME = 0x1;

	private SyncCommandReceiver syncReceiver;
	private SyncData sync;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		syncReceiver = new SyncCommandReceiver();
		registerReceiver(syncReceiver, new IntentFilter(COMMAND_INTENT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "true".equals(intent.getStringExtra("update"))) {
			startSync();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Synchronized, so two overlapping start calls cannot both see null and create two SyncData
	 * instances.
	 */
	private synchronized void startSync() {
		if (sync == null) {
			sync = new SyncData(this, "sync_state", Config.DEVICE_ID);
			sync.startInThread(true);
		}
		sync.startSync();
	}

	@Override
	public void onDestroy() {
		if (syncReceiver != null) {
			unregisterReceiver(syncReceiver);
		}
		if (sync != null) {
			sync.stop();
		}
		Log.d("SyncService", "start onDestroy~~~");
		super.onDestroy();
	}

	private class SyncCommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which matches neither case, so the broadcast is ignored.
			int command = intent.getIntExtra(COMMAND, -1);
			switch (command) {
			case COMMAND_PAUSE:
				// A pause or resume that arrives before the first update start finds sync null and
				// does nothing.
				if (sync != null) {
					sync.stop();
				}
				break;
			case COMMAND_RESUME:
				if (sync != null) {
					sync.startSync();
				}
				break;
			}
		}
	}
}
