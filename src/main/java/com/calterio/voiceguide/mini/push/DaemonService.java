/*
 * Background service that, on each start, chooses one server call and turns new server messages
 * into a status bar notification with vibration. onStart counts ticks and picks an update check, a
 * notification pull or a feedback pull. Each pull sends the last stored timestamp and notifies
 * only when the server's timestamp is newer, then saves that timestamp in the app_setting
 * preferences. Nothing but the counting runs while the network is off, and nothing at all while
 * the full voiceguide package is installed. Both notification kinds use id 4098, so a newer notice
 * replaces an older one.
 */
package com.calterio.voiceguide.mini.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.data.request.Update;
import com.calterio.voiceguide.mini.data.response.CheckUpdate;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.service.api.ServiceException;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

public class DaemonService extends Service {

	private boolean mNetStatus;
	/**
	 * Start count that drives the schedule; it begins at 1 and is raised before use, so the first
	 * start works with 2.
	 */
	private int tickCount = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("=========", "***** DaemonService *****: onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e("=========", "***** DaemonService *****: onStart");
		// The non-short-circuit & means checkNetwork runs even when Config.isEnableNetwork is
		// false; both must be true.
		mNetStatus = NetStatusHelper.checkNetwork(this) & Config.isEnableNetwork;
		if (checkApp()) {
			tickCount++;

			if (mNetStatus) {
				// 更新的频率和推送频率可调
				if (tickCount % 288 == 0) {
					checkUpdate();
				} else if (tickCount % 12 == 0) {
					requestPush();
				} else {
					requestFeedback();
				}
				// At 576 the update check has just run, and the count restarts at 1. The reset
				// only happens on a networked tick; otherwise tickCount passes 576 and the same modulo
				// pattern continues.
				if (tickCount == 576) {
					tickCount = 1;
				}
			}
		}
	}

	// Only active while the full voiceguide app is not installed
	private boolean checkApp() {
		PackageInfo pi = null;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which leaves
			// pi null, so the method returns true.
			pi = this.getPackageManager().getPackageInfo("com.calterio.voiceguide", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi == null;
	}

	public void requestPush() {
		ServiceImp service = ServiceImp.getInstance();
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			String sysVersion = pi.versionName;
			String deviceModel = Build.MODEL;
			String msgType = "notification";
			SharedPreferences pre = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
			// Defaults to 0 before any notification timestamp has been stored, so the first
			// request asks with timestamp 0.
			long lastTimeStamp = pre.getLong("lastTime_notification", 0);

			// Uses Config.DEVICE_ID as it stands; unlike requestFeedback and checkUpdate, this
			// method does not look it up first.
			RequestPush requstPush = new RequestPush(Config.DEVICE_ID, "voiceguide", sysVersion, deviceModel, msgType,
					lastTimeStamp);
			ResponsePush responsePush = service.requestPush(requstPush);
			Log.e("=========", "------------" + responsePush.getRet());
			// The timestamp is saved before show is called, so the same message is not shown again
			// on the next pull.
			if (responsePush.getRet() && responsePush.getTimestamp() > lastTimeStamp) {
				Log.e("====ResponsePush=====", "+++++" + responsePush.getMsgContent());
				SharedPreferences.Editor edit = pre.edit();
				edit.putLong("lastTime_notification", responsePush.getTimestamp());
				edit.commit();

				show(responsePush);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ResponseDataException e) {
			e.printStackTrace();
		}
	}

	public void requestFeedback() {
		ServiceImp service = ServiceImp.getInstance();
		try {
			try {
				// Prefers the telephony device id and falls back to ANDROID_ID when that call
				// throws or returns null.
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Config.DEVICE_ID = tManager.getDeviceId();
			} catch (Exception ex) {
				Config.DEVICE_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			if (Config.DEVICE_ID == null) {
				Config.DEVICE_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String sysVersion = pi.versionName;
			String deviceModel = Build.MODEL;
			String msgType = "feedback";
			SharedPreferences pre = getSharedPreferences("app_setting", Context.MODE_PRIVATE);
			long lastTimeStamp = pre.getLong("lastTime_feedback", 0);

			// Uses RequestPush with msg_type feedback and its own timestamp key, so notification
			// and feedback pulls advance independently.
			RequestPush requstPush = new RequestPush(Config.DEVICE_ID, "voiceguide", sysVersion, deviceModel, msgType,
					lastTimeStamp);
			ResponsePush responsePush = service.requestPush(requstPush);

			if (responsePush.getRet() && responsePush.getTimestamp() > lastTimeStamp) {
				Log.e("====ResponsePush=====", "+++++" + responsePush.getMsgContent());

				SharedPreferences.Editor edit = pre.edit();
				edit.putLong("lastTime_feedback", responsePush.getTimestamp());
				edit.commit();

				show(responsePush);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ResponseDataException e) {
			e.printStackTrace();
		}
	}

	private void show(ResponsePush responsePush) {

		// 顶部状态栏提示
		NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder notify = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis());
		notify.setAutoCancel(true);

		// 点击通知后调用的activity
		Intent toLaunch = new Intent(this, MainTab.class);
		toLaunch.putExtra("push_action", "notification");
		toLaunch.putExtra("data", responsePush);
		// FLAG_UPDATE_CURRENT with request code 0 makes the existing PendingIntent take these
		// extras, so a tap opens MainTab with the latest message.
		PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setContentTitle("来自蚂蜂窝的提醒").setContentText(responsePush.getMsgContent()).setContentIntent(intentBack);
		notifier.notify(4098, notify.build());

		// 震动,需要加 <uses-permission android:name="android.permission.VIBRATE" />
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(500L);
	}

	/*
	 * 检测更新
	 */

	private void checkUpdate() {
		try {
			try {
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Config.DEVICE_ID = tManager.getDeviceId();
			} catch (Exception ex) {
				Config.DEVICE_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			if (Config.DEVICE_ID == null) {
				Config.DEVICE_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			Config.VERSION = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			// Reads the UMENG_CHANNEL meta-data from the manifest into Config.CHANNEL, along with
			// the version name.
			Config.CHANNEL = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("UMENG_CHANNEL");
			Log.i("Voiceguide", Config.VERSION);

			Update updateData = new Update(Config.DEVICE_ID);
			ServiceImp service = ServiceImp.getInstance();

			CheckUpdate responseData = service.checkUpdate(updateData);
			// If there's new version
			if (responseData.getRet()) {
				// Any difference from the installed version name triggers a notice, not only a
				// higher version, and no timestamp is kept, so the notice repeats on every update
				// tick while the names differ.
				if (!responseData.getVer().equals(Config.VERSION)) {
					show(responseData);
				}
			}
		} catch (ServiceException ex) {
			ex.printStackTrace();
		} catch (ResponseDataException ex) {
			ex.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void show(CheckUpdate update) {

		// 顶部状态栏提示
		NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder notify = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis());
		notify.setAutoCancel(true);

		// 点击通知后调用的activity
		Intent toLaunch = new Intent(this, MainTab.class);
		toLaunch.putExtra("push_action", "checkupdate");
		toLaunch.putExtra("data", update);
		PendingIntent intentBack = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		// Title and text come from the server's version and intro; a tap passes the CheckUpdate
		// object to MainTab with push_action checkupdate.
		notify.setContentTitle("旅行翻译官有新版" + update.getVer() + "上线啦！！").setContentText(update.getIntro()).setContentIntent(intentBack);
		notifier.notify(4098, notify.build());

		// 震动,需要加 <uses-permission android:name="android.permission.VIBRATE" />
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(500L);
	}
}
