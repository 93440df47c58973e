package com.calterio.voiceguide.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.calterio.voiceguide.mini.data.request.RequestData;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.db.DBHandler;
import com.calterio.voiceguide.mini.service.install.PackageInstaller;
import com.calterio.voiceguide.mini.service.sync.SyncData;
import com.calterio.voiceguide.mini.utility.net.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for every test: the stubs/ server up, an SD card mounted, a connected network,
 * an Android id, and a clean /sdcard/mfo.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
	static final String ROOT = "/sdcard/mfo/voiceguide";

	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		int port = Integer.parseInt(Config.SERVICE_URL.replaceAll(".*:", ""));
		if (open(port)) {
			return;
		}
		final Process server = new ProcessBuilder("python3", "stubs/server.py", "" + port).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		for (int i = 0; i < 100 && !open(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean open(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		delete(new File("/sdcard/mfo"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
		Config.DEVICE_ID = null;
		Config.isEnableNetwork = true;
		Config.VOICE_PANEL = null;
		Config.CAT_PANEL = null;
		Config.Uid = null;
		Config.Uname = null;
	}

	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** What StartCover does before MainTab: folders, database path, device id. */
	protected void prepareStorage() {
		Config.initDirectory();
		DBHandler.setDBPath(ROOT, "data");
		DBAdapter adapter = new DBAdapter();
		adapter.openDb(app);
		adapter.closeDb();
		Config.DEVICE_ID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The catalogue sync as SyncService runs it, here on the test thread. */
	protected void syncCatalogue() throws Exception {
		prepareStorage();
		SyncData sync = new SyncData(app, "sync_state", Config.DEVICE_ID);
		sync.startSync();
		// the hot archive the sync started installs in its own thread
		waitFor(() -> app.getSharedPreferences("last_time", 0).getLong("hotcommend", 0) != 0);
	}

	/** Downloads a package archive from the server and installs it with the app's installer. */
	protected void installPackage(String id) throws Exception {
		byte[] zip = new HttpHandler(Config.SERVICE_URL + "/files/pkg_" + id + ".zip").executeByteResponse();
		File file = new File(ROOT + "/tmp", "pkg_" + id + ".zip");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(zip);
		}
		new PackageInstaller(app, file.getPath(), ROOT + "/pkg").startInstall();
	}

	/** The host starts the services the app asked for (Robolectric only records them). */
	protected void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached in time");
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	static RequestData request() {
		return new RequestData(Config.DEVICE_ID);
	}
}
