/*
 * Pulls catalogue data from the remote service into the local database and shared preferences, and
 * tells the UI how far it has got through broadcasts on one intent action. startSync runs sync
 * either on the caller's thread or on a new thread. sync makes a single pass in a fixed order:
 * language list, the three package lists, recommended packages, hot archives, then the cover
 * image, advertisement, and queued votes and favourites. Network and stop checks between these
 * steps can end the pass early. The pass state and the sleep duration are kept in a preferences
 * file named by the caller, so saveState and loadState share it with any other SyncData opened on
 * the same name.
 */
package com.calterio.voiceguide.mini.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.util.Log;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.SysInfo;
import com.calterio.voiceguide.mini.data.request.GetPackage;
import com.calterio.voiceguide.mini.data.request.Hot;
import com.calterio.voiceguide.mini.data.request.RequestAd;
import com.calterio.voiceguide.mini.data.request.RequestData;
import com.calterio.voiceguide.mini.data.request.VoteAndFav;
import com.calterio.voiceguide.mini.data.response.Advertisement;
import com.calterio.voiceguide.mini.data.response.Cover;
import com.calterio.voiceguide.mini.data.response.HotArchiveInfo;
import com.calterio.voiceguide.mini.data.response.LangList;
import com.calterio.voiceguide.mini.data.response.OList;
import com.calterio.voiceguide.mini.data.response.PkgList;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.service.install.HotPackageInstaller;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;
import com.calterio.voiceguide.mini.utility.net.DownloadInfo;
import com.calterio.voiceguide.mini.utility.net.DownloadListener;
import com.calterio.voiceguide.mini.utility.net.DownloadTask;
import com.calterio.voiceguide.mini.utility.net.HttpHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SyncData {
	/**
	 * Every broadcast from this class uses this action; receivers tell the message kinds apart by
	 * which of the extra keys below are present.
	 */
	public static final String RECEIVER_INTENT_NAME = "com.calterio.voiceguide.service.sync.SyncData";
	public static final String SYN_INTENT_KEY_SCREEN = "screen";
	public static final String SYN_INTENT_KEY_MSG = "message";
	public static final String SYN_INTENT_KEY_PACKAGE_TYPE = "type";
	public static final String SYN_INTENT_KEY_COMMEND_UPDATE = "commend";
	public static final String SYN_INTENT_KEY_TOASTMSG = "toast";

	/**
	 * Server timestamps of the last hot archives seen, loaded from the "last_time" preferences.
	 * They are written back only when a hot package install completes.
	 */
	private long mHotCommendTime;
	private long mHotFavTime;
	private static final long DEFAULT_CHECKSTATE_DURATION = 1000;
	private static final long DEFAULT_SLEEP_DURATION = 60 * 1000;
	private static final int STATE_DONE = 0;
	private static final int STATE_ONGONING = 1;
	private static final String PRE_SYNC_STATE = "state";
	private static final String PRE_SLEEP_TIME = "sleepTime";

	/**
	 * Volatile so that a stop() call from another thread is seen by the loop in sync, which may
	 * run on its own thread.
	 */
	private volatile boolean isStop = false;
	private int currentState;
	private long sleepTime = DEFAULT_SLEEP_DURATION;
	private Context context;
	private SharedPreferences preference;
	private ServiceImp serviceApi;
	private String deviceId;
	private boolean startInThread;

	public SyncData(Context context, String prename, String deviceId) {
		this.context = context;
		this.preference = context.getSharedPreferences(prename,
				Context.MODE_PRIVATE);
		serviceApi = ServiceImp.getInstance();
		this.deviceId = deviceId;
	}

	/**
	 * Returns true once any key is stored, for example after the first saveState. A fresh
	 * preferences name gives false.
	 */
	public boolean hasPreference() {
		return preference.getAll().size() > 0;
	}

	/**
	 * Saved right away, because loadState at the top of each loop iteration replaces sleepTime
	 * with the stored value.
	 */
	public void setSyncDuration(long duration) {
		this.sleepTime = duration;
		saveState();
	}

	public void stop() {
		isStop = true;
	}

	public void startInThread(boolean done) {
		startInThread = done;
	}

	/**
	 * Clears any earlier stop request first. When startInThread is false, this call blocks until
	 * the whole pass has finished.
	 */
	public void startSync() {
		isStop = false;
		if (startInThread) {
			new Thread() {
				@Override
				public void run() {
					sync();
				}
			}.start();
		} else {
			sync();
		}
	}

	/**
	 * Each iteration reloads the stored state and waits one second. While the stored state is
	 * ongoing, it keeps polling once a second until the state changes, stop() is called or
	 * networking is disabled. Every other path ends in break, so at most one full pass runs per
	 * startSync call.
	 */
	private void sync() {

		while (!isStop && Config.isEnableNetwork) {

			loadState();
			waitForWhile(DEFAULT_CHECKSTATE_DURATION);
			if (currentState == STATE_ONGONING) {
				continue;
			}
			if (isStopSync()) {
				currentState = STATE_DONE;
				saveState();
				Log.i("SyncData", "sync finish !!!!!!");
				break;
			}
			Log.i("Voiceguide", "Start sync data !!!!");
			sendToastMessageIntent("开始同步数据,请稍候....");

			// sync lang list
			syncLangList();
			// The lock broadcast with its message goes out after the language list has already
			// been fetched. The unlock below follows the package, recommended and hot steps.
			sendLockScreenIntent("正在更新语言包列表..");
			Log.i("Voiceguide", "sync newest data!!!!!!");
			// Types 0, 1 and 2 are requested one after another. The log lines name them as newest,
			// in-China and abroad.
			syncPackageData(0);
			Log.i("Voiceguide", "sync inchina data!!!!!!");
			syncPackageData(1);
			Log.i("Voiceguide", "sync abroad data!!!!!!");
			syncPackageData(2);
			Log.i("Voiceguide", "sync commend data!!!!!!");
			syncCommendData();
			Log.i("Voiceguide", "sync hot data!!!!!!");
			syncHotData();
			sendUnlockScreenIntent();
			// Per-type refresh broadcasts go out in the order 1, 2, 0 and are spaced 500 ms apart.
			// The recommended-list update follows them.
			sendPackageSyncIntent(1);
			waitForWhile(500);
			sendPackageSyncIntent(2);
			waitForWhile(500);
			sendPackageSyncIntent(0);
			waitForWhile(500);
			sendCommendUpdate();
			waitForWhile(500);

			// sync cover ver
			if (isStopSync()) {
				currentState = STATE_DONE;
				saveState();
				Log.i("SyncData", "sync finish !!!!!!");
				sendToastMessageIntent("数据同步结束");
				break;
			}
			Log.i("Voiceguide", "sync cover data!!!!!!");
			syncCover();

			Log.i("Voiceguide", "sync ad data!!!!!!");
			syncAd();

			waitForWhile(500);

			if (isStopSync()) {
				currentState = STATE_DONE;
				saveState();
				Log.i("SyncData", "sync finish !!!!!!");
				sendToastMessageIntent("数据同步结束");
				break;
			}
			Log.i("Voiceguide", "sync vote data!!!!!!");
			syncVote();
			Log.i("Voiceguide", "sync fav data!!!!!!");
			syncFav();
			currentState = STATE_DONE;
			saveState();
			Log.i("SyncData", "sync finish !!!!!!");
			sendToastMessageIntent("数据同步结束");
			break;
		}

	}

	/**
	 * The pass counts as stopped on a stop() request, when networking is switched off in Config,
	 * or when NetStatusHelper reports no network.
	 */
	private boolean isStopSync() {
		return isStop || (!Config.isEnableNetwork)
				|| (!NetStatusHelper.checkNetwork(context));
	}

	/**
	 * Interruptions are swallowed, so an interrupted sleep just returns early and the loop carries
	 * on.
	 */
	private void waitForWhile(long duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception e) {

		}
	}

	/**
	 * The boolean toast flag tells receivers to show the message as a toast. The lock intent
	 * carries the same message key without this flag.
	 */
	private void sendToastMessageIntent(String msg) {
		Intent i = new Intent(RECEIVER_INTENT_NAME);
		i.putExtra(SYN_INTENT_KEY_TOASTMSG, true);
		i.putExtra(SYN_INTENT_KEY_MSG, msg);
		context.sendBroadcast(i);
	}

	private void sendPackageSyncIntent(int type) {
		Intent cIntent = new Intent(RECEIVER_INTENT_NAME);
		cIntent.putExtra(SYN_INTENT_KEY_PACKAGE_TYPE, type);
		context.sendBroadcast(cIntent);
	}

	private void sendCommendUpdate() {
		Intent cIntent = new Intent(RECEIVER_INTENT_NAME);
		cIntent.putExtra(SYN_INTENT_KEY_COMMEND_UPDATE, true);
		context.sendBroadcast(cIntent);
	}

	/**
	 * The screen extra is 1 for lock, with a prompt text, and 0 for unlock.
	 */
	private void sendLockScreenIntent(String promot) {
		Intent cIntent = new Intent(RECEIVER_INTENT_NAME);
		cIntent.putExtra(SYN_INTENT_KEY_SCREEN, 1);
		cIntent.putExtra(SYN_INTENT_KEY_MSG, promot);
		context.sendBroadcast(cIntent);
	}

	private void sendUnlockScreenIntent() {
		Intent cIntent = new Intent(RECEIVER_INTENT_NAME);
		cIntent.putExtra(SYN_INTENT_KEY_SCREEN, 0);
		context.sendBroadcast(cIntent);
	}

	/**
	 * Every language row is inserted inside one transaction. If the request or any insert throws,
	 * setTransationSuccessful is skipped, and the finally block still ends the transaction and
	 * closes the database.
	 */
	private void syncLangList() {
		DBAdapter adapter = null;
		try {
			// get lang list
			LangList langlist = serviceApi
					.getLangList(new RequestData(deviceId));

			List<LangList.Lang> langs = langlist.getLangList();
			ContentValues values = null;
			adapter = new DBAdapter();
			adapter.openDb();
			adapter.beginTransation();

			for (LangList.Lang lang : langs) {
				values = new ContentValues();
				values.put("id", lang.getId());
				values.put("type", lang.getType());
				values.put("name", lang.getName());
				adapter.insert("lang", values);
			}
			adapter.setTransationSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) {
				adapter.endTransation();
				adapter.closeDb();
			}
		}
	}

	/**
	 * There is no transaction here, and the try wraps the whole loop. An exception on one package,
	 * such as an unparsable fee or lasttime, stops the rest of that list, but rows already written
	 * stay.
	 */
	private void syncPackageData(int type) {
		DBAdapter adapter = null;
		String selection;
		String oldTime;

		try {
			GetPackage reqObj = new GetPackage(deviceId, type);
			PkgList pkgList = serviceApi.getPackageList(reqObj);

			ArrayList<PkgList.Package> list = pkgList.getListOfPackage();
			adapter = new DBAdapter();
			adapter.openDb();
			for (PkgList.Package pkg : list) {

				// Each package's star value is stored in the "pkg_star" preferences under its id,
				// whether or not the database row changes.
				SharedPreferences preference = context
						.getSharedPreferences("pkg_star", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.putString(pkg.getId(), pkg.getStar());
				editor.commit();

				ContentValues values = new ContentValues();
				values.put("uId", pkg.getId());
				values.put("name", pkg.getName());
				values.put("cost", pkg.getFee());
				values.put("type", pkg.getType());
				values.put("lanId", pkg.getLangId());
				values.put("download", Long.valueOf(pkg.getDownload()));
				values.put("lasttime", pkg.getLasttime());

				// sqlEscapeString quotes the id. For example, id 12 becomes uId='12', so ids with
				// quotes cannot break the selection.
				selection = String.format("%s=%s", "uId",
						DatabaseUtils.sqlEscapeString(pkg.getId()));

				oldTime = adapter.selectString("pkg",
						"lasttime", selection);
				HttpHandler downloader = new HttpHandler(pkg.getCover());
				// not in the table yet
				if (oldTime == null) {
					values.put("isCommend", "0");
					values.put("isInstalled", "0");
					values
							.put("avail",
									Double.parseDouble(pkg.getFee()) == 0 ? "1"
											: "0");
					byte[] by = downloader.executeByteResponse();
					values.put("icon", by);
					values.put("iconLen", by.length);
					adapter.insert("pkg", values);
				} else {
					// Any change in lasttime, older or newer, parsed as integers, triggers a fresh
					// icon download and a full row update. When the times are equal, nothing is
					// written.
					if (Integer.parseInt(pkg.getLasttime()) != Integer
							.parseInt(oldTime)) {
						byte[] by = downloader.executeByteResponse();
						values.put("icon", by);
						values.put("iconLen", by.length);
						adapter.update("pkg", selection,
								values);
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) {
				adapter.closeDb();
			}
		}
	}

	/**
	 * The listed packages are marked as recommended inside one transaction. The update matches
	 * only existing uId rows, so an id that is not yet in pkg changes nothing.
	 */
	private void syncCommendData() {
		DBAdapter adapter = null;
		String selection;
		String oldTime;
		String oldLen;
		try {
			OList olist = serviceApi.getCommendList(new RequestData(deviceId));
			ArrayList<OList.Package> list = olist.getListOfPackage();
			adapter = new DBAdapter();
			adapter.openDb();
			adapter.beginTransation();
			for (OList.Package pkg : list) {
				selection = String.format("%s=%s", "uId",
						DatabaseUtils.sqlEscapeString(pkg.getId()));
				// Both old values are read before the update, so the comparison below sees the row
				// as it was before this pass.
				oldTime = adapter.selectString("pkg",
						"lasttime", selection);
				oldLen = adapter.selectString("pkg",
						"commendIconLen", selection);
				ContentValues values = new ContentValues();
				values.put("name", pkg.getName());
				values.put("download", Long.valueOf(pkg.getDownload()));
				values.put("lasttime", pkg.getLasttime());

				values.put("isCommend", "1");
				HttpHandler downloader;

				// only refresh images of existing packages that are outdated or lack a commend icon
				if (oldTime != null) {
					if ((Integer.parseInt(pkg.getLasttime()) > Integer
							.parseInt(oldTime))
							|| (oldLen == null)) {

						downloader = new HttpHandler(pkg.getCover());
						byte[] by = downloader.executeByteResponse();

						values.put("commendIcon", by);
						values.put("commendIconLen", by.length);

						downloader = new HttpHandler(pkg.getIcon());
						byte[] ic = downloader.executeByteResponse();
						values.put("icon", ic);
						values.put("iconLen", ic.length);
					}
				}

				adapter.update("pkg", selection, values);
			}
			adapter.setTransationSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) {
				adapter.endTransation();
				adapter.closeDb();
			}
		}

	}

	/**
	 * If either hot request throws, the method returns before either archive is handled.
	 */
	private void syncHotData() {
		SharedPreferences prehot = context.getSharedPreferences("last_time",
				Context.MODE_PRIVATE);
		mHotCommendTime = prehot.getLong("hotcommend", 0l);
		mHotFavTime = prehot.getLong("hotfav", 0l);
		HotArchiveInfo hotcommend;
		HotArchiveInfo hotfav;
		try {
			hotcommend = serviceApi.getHot(new Hot(Config.DEVICE_ID, 0));
			hotfav = serviceApi.getHot(new Hot(Config.DEVICE_ID, 1));
		} catch (Exception e) {
			return;
		}

		// The timestamp is advanced in memory before the download starts. It reaches preferences
		// only through CurrentPackageInstallerListener.onComplete, so a failed download or install
		// leaves the stored time old and the next sync tries again. For example, stored 100 and
		// server "120" leads to a download.
		if (hotcommend != null
				&& mHotCommendTime < Long.parseLong(hotcommend
						.getLasttime())) {
			mHotCommendTime = Long.parseLong(hotcommend.getLasttime());
			downloadInstallHotArchive(hotcommend);
		}
		// The favourite hot time only advances in memory; no archive is downloaded for it.
		if (hotfav != null
				&& mHotFavTime < Long.parseLong(hotfav.getLasttime())) {
			mHotFavTime = Long.parseLong(hotfav.getLasttime());
			// 收藏的热门包忽略不处理
		}
	}

	/**
	 * Carries the hot type from the archive through the asynchronous download, so the installer
	 * receives it when the file arrives.
	 */
	private class CurrentDownloadListener implements DownloadListener {
		private int hottype;

		public CurrentDownloadListener(int hotType) {
			this.hottype = hotType;
		}

		@Override
		public void onStarted(DownloadInfo info) {
			Log.i("Voiceguid", "start to download hot pkg");
		}

		@Override
		public void onProgressUpdate(long count, long length) {

		}

		@Override
		public void onException(DownloadInfo info, String errorMsg) {
			Log.i("Voiceguid", "download hot pkg error " + errorMsg);
		}

		@Override
		public void onComplete(DownloadInfo info) {
			Log.i("Voiceguid", "download hot pkg complete");
			// The downloaded zip is found by joining the target path and file name from
			// DownloadInfo. It is then installed into the fixed package folder.
			String srcZipFile = info.getTargetPath() + "/"
					+ info.getTargetFile();
			// 入库文件夹
			String minipackagepath = "/sdcard/mfo/voiceguide/pkg";
			HotPackageInstaller installer = new HotPackageInstaller(context,
					srcZipFile, minipackagepath);
			installer
					.setPackageInstallationListener(new CurrentPackageInstallerListener());
			installer.startInstall(hottype);
		}
	}

	/**
	 * A finished install is the only point where both hot timestamps are persisted. Both keys are
	 * written together, whichever archive was installed.
	 */
	private class CurrentPackageInstallerListener implements HotPackageInstaller.Listener {

		@Override
		public void onStart() {
			Log.i("Voiceguid", "start install hot package");
		}

		@Override
		public void onException(String errorMsg) {
			Log.i("Voiceguid", "install hot package error : " + errorMsg);
		}

		@Override
		public void onComplete() {
			SharedPreferences prehot = context.getSharedPreferences("last_time",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prehot.edit();
			edit.putLong("hotcommend", mHotCommendTime);
			edit.putLong("hotfav", mHotFavTime);
			edit.commit();
			Log.i("Voiceguid", "install hot package done");
		}
	}

	/**
	 * The file name is the text after the last slash of the URI. For example, ".../hot/a.zip"
	 * gives "a.zip". It is saved under the tmp folder, which is passed as both path arguments.
	 */
	public void downloadInstallHotArchive(HotArchiveInfo archive) {
		String address = archive.getUri().toString();
		String fileName = address.substring(address.lastIndexOf('/') + 1);
		DownloadInfo dInfo = new DownloadInfo(address,
				"/sdcard/mfo/voiceguide/tmp",
				"/sdcard/mfo/voiceguide/tmp",
				fileName);
		DownloadTask task = new DownloadTask(context, dInfo);

		task.setDownlaodListener(new CurrentDownloadListener(archive
				.getHotType()));
		try {
			task.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void syncCover() {
		DBAdapter adapter = null;
		try {
			RequestData req = new RequestData(Config.DEVICE_ID);
			Cover cover = serviceApi.getCover(req);
			SysInfo info = new SysInfo("voiceguide");
			info.setVer("1.0.0.0");
			SysInfo oldinfo = SysInfo.loadFromDb("voiceguide");
			if (oldinfo == null) {
				info.openDb();
				info.insert();
				info.closeDb();
			} else {
				info = oldinfo;
			}
			String localver = info.getCoverVer();
			if (localver == null || localver.equals("")
					|| (Integer.parseInt(localver) < cover.getLasttime())) {
				// download cover image
				HttpHandler downloader = new HttpHandler(cover.getCoverUrl());
				byte[] by = downloader.executeByteResponse();
				if (by != null) {
					// save the cover image into db
					ContentValues values = new ContentValues();
					// The version and length are stored as strings, which is why localver is
					// parsed back with Integer.parseInt above.
					values.put("coverVer", cover.getLasttime()
							+ "");
					values.put("coverLen", by.length + "");
					values.put("cover", by);
					adapter = new DBAdapter();
					adapter.openDb();
					String selection = String.format("%s='%s'",
							"uId", "voiceguide");
					adapter.update("sysInfo", selection,
							values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) {
				adapter.closeDb();
			}
		}
	}

	/**
	 * The ad is saved only when the response's ret flag is true. Any failure is logged and the
	 * previous ad stays.
	 */
	private void syncAd() {
		try {
			RequestAd req = new RequestAd(Config.DEVICE_ID, Config.DEVICE_TYPE);
			Advertisement ad = serviceApi.getAdInfo(req);
			if (ad.getRet()) {
				VoiceGuideBusiness business = new VoiceGuideBusiness();
				business.saveAdInfo(context, ad.getSubject(), ad.getUrl()
						.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every key in "vote_state" is a package id still waiting to be sent. Ids are removed only
	 * after the server returns true, so failed or thrown requests stay queued for the next pass.
	 * All removals go in one commit after the loop.
	 */
	private void syncVote() {
		SharedPreferences pre = context.getSharedPreferences("vote_state",
				Context.MODE_PRIVATE);
		Map<String, ?> map = pre.getAll();
		ArrayList<String> ids = new ArrayList<String>();
		for (String key : map.keySet()) {
			try {
				boolean ret = serviceApi.vote(new VoteAndFav(Config.DEVICE_ID,
						key));
				if (ret) {
					ids.add(key);
				}
			} catch (Exception e) {
				Log.e("voiceguide", "" + e.getMessage());
			}
		}
		SharedPreferences.Editor editor = pre.edit();
		for (String key : ids) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * The same queue scheme as syncVote, using the "fav_state" preferences and the fav request.
	 */
	private void syncFav() {
		SharedPreferences pre = context.getSharedPreferences("fav_state",
				Context.MODE_PRIVATE);
		Map<String, ?> map = pre.getAll();
		ArrayList<String> ids = new ArrayList<String>();
		for (String key : map.keySet()) {
			try {
				boolean ret = serviceApi.fav(new VoteAndFav(Config.DEVICE_ID,
						key));
				if (ret) {
					ids.add(key);
				}
			} catch (Exception e) {
				Log.e("voiceguide", "" + e.getMessage());
			}
		}
		SharedPreferences.Editor editor = pre.edit();
		for (String key : ids) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Writes the state and the sleep duration together, so loadState always reads a matching pair.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(PRE_SYNC_STATE, currentState);
		editor.putLong(PRE_SLEEP_TIME, sleepTime);
		editor.commit();
	}

	/**
	 * Defaults apply when nothing is stored yet: the done state and a sleep time of 60 000 ms.
	 */
	private void loadState() {
		currentState = preference.getInt(PRE_SYNC_STATE, STATE_DONE);
		sleepTime = preference.getLong(PRE_SLEEP_TIME, DEFAULT_SLEEP_DURATION);
	}
}
