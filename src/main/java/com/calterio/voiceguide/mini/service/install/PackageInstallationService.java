/*
 * Started service that installs one package per start request: it reads the zip path and uid from
 * the intent, runs a PackageInstaller from that zip into a fixed pkg folder, and turns each
 * installer callback into a broadcast on RECEIVER_INTENT_NAME. The service stops itself only when
 * the installer reports completion.
 */
package com.calterio.voiceguide.mini.service.install;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PackageInstallationService extends Service{

	public static final String KEY_ZIP_FILE = "srczipfile";
	public static final String KEY_UID = "uid";
	/**
	 * Broadcasts carry an int action extra: 0 ongoing task, 1 start, 2 error with message, 3
	 * complete with uid.
	 */
	public static final String RECEIVER_INTENT_NAME = "com.calterio.voiceguide.service.install.PackageInstallationServiceReceiver";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		if(intent == null){
			// a restart after the process died carries no package to install
			stopSelf();
			return START_NOT_STICKY;
		}
		String srczipfile = intent.getStringExtra(KEY_ZIP_FILE);
		String uid = intent.getStringExtra(KEY_UID);
		
		PackageInstaller installer = new PackageInstaller(this,srczipfile,"/sdcard/mfo/voiceguide/pkg");
		installer.startInThread(true);
		installer.setPackageInstallationListener(new PackageInstallerListener(uid));
		installer.startInstall();
		
		// Uses the base Service return value, which can lead to the null-intent restart handled
		// above.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendOnHasOngoningTask(){
		Intent intent = new Intent(RECEIVER_INTENT_NAME);
		intent.putExtra("action", 0);
		sendBroadcast(intent);
	}
	
	private void sendOnStart(){
		Intent intent = new Intent(RECEIVER_INTENT_NAME);
		intent.putExtra("action", 1);
		sendBroadcast(intent);
	}
	
	private void sendOnError(String message){
		Intent intent = new Intent(RECEIVER_INTENT_NAME);
		intent.putExtra("action", 2);
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}
	
	/**
	 * Progress broadcasts set no action extra, so receivers can tell them apart only by the
	 * current extra.
	 */
	private void sendOnProgress(int progress){
		Intent intent = new Intent(RECEIVER_INTENT_NAME);
		intent.putExtra("current", progress);
		sendBroadcast(intent);
	}
	
	/**
	 * An error broadcast does not stop the service; only completion does.
	 */
	private void sendOnComplete(String uid){
		Intent intent = new Intent(RECEIVER_INTENT_NAME);
		intent.putExtra("action", 3);
		intent.putExtra(KEY_UID, uid);
		sendBroadcast(intent);
		
		stopSelf();
	}
	
	/**
	 * Holds one start request's uid so the completion broadcast names the package that was
	 * installed.
	 */
	private class PackageInstallerListener implements PackageInstaller.Listener{
		
		private String uid;
		
		public PackageInstallerListener(String uid){
			this.uid = uid;
		}

		@Override
		public void onHasOngoingTask() {
			sendOnHasOngoningTask();
		}

		@Override
		public void onStart() {
			sendOnStart();
		}

		@Override
		public void onException(String message) {
			sendOnError(message);
		}

		@Override
		public void onComplete() {
			sendOnComplete(uid);
		}

		@Override
		public void onProgress(int progress) {
			sendOnProgress(progress);
		}
		
	}
}
