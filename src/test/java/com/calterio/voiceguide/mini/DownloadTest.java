/*
 * Follows a package from the official list through download, install and the server's download
 * count, and checks the error paths. The first test confirms the download, starts the recorded
 * service with runServices, then watches the popup's progress bar, the install progress dialog and
 * the done dialog before checking the database and polling the server. The second opens
 * DownloadView on package 104, which ends in the error dialog, then feeds
 * PackageInstallationService two broken archives and checks pkg/ stays empty so a good install
 * still works. message is shared with BuyViewTest and CommendPanelTest.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.request.GetPackage;
import com.calterio.voiceguide.mini.data.response.PkgList;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.service.install.PackageInstallationService;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.widget.DownloadView;
import com.calterio.voiceguide.mini.ui.widget.TextProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Download and install a package. */
public class DownloadTest extends Device {
	@Test
	public void aFreePackageIsDownloadedInstalledAndCounted() throws Exception {
		syncCatalogue();
		// The server's count from the synced row, to compare with after the install.
		long before = Pkg.loadFromDb("101").getDownloadTimes();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		ListView list = main.findViewById(R.id.official_package_list_view);
		for (int i = 0; i < list.getCount(); i++) {
			if (((Pkg) list.getItemAtPosition(i)).getUId().equals("101")) {
				list.performItemClick(null, i, 101);
			}
		}
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm dialog's message ends with the package's name.
		assertTrue(message(confirm).endsWith("英语旅行会话"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric only records the service the click asks for, so the test waits for the
		// record and runServices then starts it on this thread.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runServices();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		TextProgressBar bar = popup.getContentView().findViewById(R.id.download_progressbar);
		// Secondary progress stands at 100 once the download has finished.
		assertEquals(100, bar.getSecondaryProgress());
		waitFor(() -> "语音包安装完成".equals(message(ShadowDialog.getLatestDialog())));
		Dialog done = ShadowDialog.getLatestDialog();
		// The last ProgressDialog shown is the install's; it reads 100% and is already dismissed
		// when the done dialog shows.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
		assertEquals("正在安装语言包...100%", message(progress));
		assertFalse(progress.isShowing());
		((AlertDialog) done).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !popup.isShowing());

		assertEquals("1", Pkg.loadFromDb("101").isInstalled());
		// Package 101's archive gives 5 categories and 8 voices with lanId '101'.
		assertEquals("5", count("cat"));
		assertEquals("8", count("voice"));
		// waitFor polls the server's list until its count passes the one read before the download.
		waitFor(() -> serverDownloads("101") > before);
	}

	@Test
	public void aRefusalOrABrokenArchiveGivesTheErrorDialog() throws Exception {
		syncCatalogue();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		DownloadView download = new DownloadView(main, main.getWindow().getDecorView());
		// Package 104 ends in the download error dialog and closes the view.
		download.open(Pkg.loadFromDb("104"));
		waitFor(() -> "下载中遇到错误，请重试".equals(message(ShadowDialog.getLatestDialog())));
		assertFalse(download.isShowing());

		// an archive with broken JSON, then the same cut short inside its sound: each leaves pkg/
		// empty, so that a good package installs after them
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The JSON entry stops after "scene":, so it cannot parse; the sound is 8192 bytes from a
		// Random seeded with 1, the same each run, and random bytes barely compress, so the sound
		// is most of the archive and half its length falls inside it.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("999/999.json"));
			out.write("{\"id\":\"999\",\"scene\":".getBytes());
			out.putNextEntry(new ZipEntry("999/files/1.mp3"));
			byte[] sound = new byte[8192];
			new Random(1).nextBytes(sound);
			out.write(sound);
		}
		byte[] whole = bytes.toByteArray();
		for (byte[] archive : new byte[][] { whole, Arrays.copyOf(whole, whole.length / 2) }) {
			String zip = ROOT + "/tmp/broken.zip";
			Files.write(Paths.get(zip), archive);
			// Both archives give the same error text, so the wait also needs a dialog newer than
			// this one.
			Dialog before = ShadowDialog.getLatestDialog();
			// The service is started directly with the archive path and uid, skipping the
			// download.
			main.startService(new Intent(main, PackageInstallationService.class)
					.putExtra("srczipfile", zip).putExtra("uid", "999"));
			runServices();
			waitFor(() -> ShadowDialog.getLatestDialog() != before
					&& "遇到错误，请从新下载并安装".equals(message(ShadowDialog.getLatestDialog())));
			// After each failure pkg/ holds nothing.
			assertEquals(0, new File(ROOT + "/pkg").list().length);
		}
		// A good package still installs after both failures.
		installPackage("101");
		assertEquals("1", Pkg.loadFromDb("101").isInstalled());
	}

	@Test
	public void aRestartWithoutIntentStopsTheInstallService() {
		PackageInstallationService service = Robolectric.buildService(PackageInstallationService.class).create().get();
		// A null intent, as a restarted sticky service receives, makes the service call stopSelf.
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void closingBeforeTheArchiveReplyDownloadsNothing() throws Exception {
		syncCatalogue();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		DownloadView download = new DownloadView(main, main.getWindow().getDecorView());
		download.open(Pkg.loadFromDb("101"));
		// Closed right after opening; the two-second sleep and idle give a pending reply time to
		// arrive, and no archive may be written.
		download.close();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(ROOT + "/tmp/pkg_101.zip").exists());
	}

	static String message(Dialog dialog) {
		// Only an AlertDialog has a message; any other dialog, or null, gives null, and "" + turns
		// a missing message into "null".
		return dialog instanceof AlertDialog ? "" + shadowOf((AlertDialog) dialog).getMessage() : null;
	}

	private static String count(String table) {
		DBAdapter adapter = new DBAdapter();
		adapter.openDb();
		try {
			// Counts only rows with lanId '101'.
			return adapter.selectString(table, "count(*)", "lanId='101'");
		} finally {
			adapter.closeDb();
		}
	}

	private static long serverDownloads(String id) throws Exception {
		// Gives the download count the server lists for the package, parsed from its string, or -1
		// when the package is not listed.
		for (PkgList.Package p : ServiceImp.getInstance().getPackageList(new GetPackage(Config.DEVICE_ID, 0)).getListOfPackage()) {
			if (p.getId().equals(id)) {
				return Long.parseLong(p.getDownload());
			}
		}
		return -1;
	}
}
