/*
 * Tests the install side on its own: PackageInstaller and HotPackageInstaller on archives fetched
 * from the stub server or built by zip, ZipFileHandler on entry paths, FileHandler's read and
 * clear, and DownloadTask on a missing file. Storage is prepared before each test, and most tests
 * end by checking that pkg/ or tmp/ is empty. Listener events are asserted right after
 * startInstall returns, so they must be delivered before it returns.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.service.install.HotPackageInstaller;
import com.calterio.voiceguide.mini.service.install.PackageInstaller;
import com.calterio.voiceguide.mini.utility.file.FileHandler;
import com.calterio.voiceguide.mini.utility.file.ZipFileHandler;
import com.calterio.voiceguide.mini.utility.net.DownloadInfo;
import com.calterio.voiceguide.mini.utility.net.DownloadListener;
import com.calterio.voiceguide.mini.utility.net.DownloadTask;
import com.calterio.voiceguide.mini.utility.net.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The rules installing packages and hot voices rest on: installers, unzip and download. */
public class InstallerTest extends Device {
	@Before
	public void storage() {
		prepareStorage();
	}

	@Test
	public void packageInstallerReportsProgressToHundred() throws Exception {
		// Collects callbacks in order: names for events, ints for progress.
		final List<Object> events = new ArrayList<Object>();
		String zip = fetch("pkg_102.zip");
		PackageInstaller installer = new PackageInstaller(app, zip, ROOT + "/pkg");
		installer.setPackageInstallationListener(new PackageInstaller.Listener() {
			public void onStart() { events.add("start"); }
			public void onProgress(int progress) { events.add(progress); }
			public void onException(String errorMsg) { events.add(errorMsg); }
			public void onHasOngoingTask() { events.add("ongoing"); }
			public void onComplete() { events.add("complete"); }
		});
		installer.startInstall();
		// Package 102 reports 50, 75 and 100 between start and complete, leaves no ongoing task
		// and deletes its archive.
		assertEquals(Arrays.<Object>asList("start", 50, 75, 100, "complete"), events);
		assertFalse(installer.hasOngoingTask());
		assertFalse(new File(zip).exists());
	}

	@Test
	public void unzipRefusesEntriesOutsideTheFolder() throws Exception {
		// Both names climb out of pkg/ with ".."; the second lands in a sibling whose name starts
		// with "pkg", which a check by string prefix alone would take for inside.
		for (String name : new String[] { "../escape.txt", "../pkg2/escape.txt" }) {
			String zip = ROOT + "/tmp/evil.zip";
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				out.putNextEntry(new ZipEntry(name));
				out.write(1);
			}
			try {
				new ZipFileHandler().unzipFile(zip, ROOT + "/pkg");
				fail(name);
			} catch (IOException expected) {
			}
			// Nothing may be written outside the folder either.
			assertFalse(new File(ROOT + "/pkg", name).exists());
		}
	}

	@Test
	public void tempFoldersAreClearedAndLongTextReadWhole() throws Exception {
		File folder = new File(ROOT + "/pkg");
		new File(folder, "abc").mkdirs();
		// 1000 copies of a two-character text: 2000 characters, 6000 bytes in UTF-8 at three bytes
		// each, all of which must come back.
		String text = new String(new char[1000]).replace("\0", "你好");
		Files.write(new File(folder, "abc.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, FileHandler.readTextFromFile(new File(folder, "abc.json")));
		// Clears the folder's contents, subfolder abc included, but keeps the folder, so list()
		// gives an empty array rather than null.
		FileHandler.deleteFileOrFolderContent(folder);
		assertEquals(0, folder.list().length);
	}

	@Test
	public void aMissingFileIsAnException() throws Exception {
		// Capacity 2: the first result and one more.
		final BlockingQueue<String> results = new ArrayBlockingQueue<String>(2);
		DownloadTask task = new DownloadTask(app, new DownloadInfo(Config.SERVICE_URL + "/files/none.zip", ROOT + "/tmp", ROOT + "/tmp", "none.zip"));
		task.setDownlaodListener(new DownloadListener() {
			public void onStarted(DownloadInfo info) { results.add("started"); }
			public void onProgressUpdate(long size, long length) { }
			public void onException(DownloadInfo info, String message) { results.add(message); }
			public void onComplete(DownloadInfo info) { results.add("complete"); }
		});
		task.start();
		// The first result must hold "404", so a missing file is reported as an exception before
		// anything else, and nothing is left in tmp/.
		assertTrue(results.poll(20, TimeUnit.SECONDS).contains("404"));
		assertEquals(0, new File(ROOT + "/tmp").list().length);
	}

	@Test
	public void hotAndDialectArchivesFillTheirTables() throws Exception {
		// Type 0 fills the hot table of the data database, each row with a sound.
		new HotPackageInstaller(app, fetch("hot_0.zip"), ROOT + "/pkg").startInstall(0);
		DBAdapter adapter = new DBAdapter();
		adapter.openDb();
		assertEquals("3", adapter.selectString("hot", "count(*)", "hottype='0' and uId in ('9001','9002','9003') and length(voice)>0"));
		adapter.closeDb();

		// Type 2 fills the separate localism database, including its language row '21'.
		new HotPackageInstaller(app, fetch("hot_2.zip"), ROOT + "/pkg").startInstall(2);
		SQLiteDatabase localism = SQLiteDatabase.openDatabase(ROOT + "/localism", null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(3, DatabaseUtils.longForQuery(localism, "select count(*) from voice where uId in ('9501','9502','9503') and length(voice)>0", null));
		assertEquals("粤语", DatabaseUtils.stringForQuery(localism, "select name from lang where id='21'", null));
		localism.close();
		// Both installs leave pkg/ empty.
		assertEquals(0, new File(ROOT + "/pkg").list().length);
	}

	@Test
	public void aFailedInsertIsNotReportedComplete() throws Exception {
		final List<Object> events = new ArrayList<Object>();
		// an archive whose cover image is missing
		PackageInstaller installer = new PackageInstaller(app, zip("999/999.json",
				"{\"id\":\"999\",\"name\":\"x\",\"lang_id\":\"1\",\"download\":\"0\",\"scene\":{}}"), ROOT + "/pkg");
		// Records "error" instead of the message, so only the order of events is compared.
		installer.setPackageInstallationListener(new PackageInstaller.Listener() {
			public void onStart() { events.add("start"); }
			public void onProgress(int progress) { events.add(progress); }
			public void onException(String errorMsg) { events.add("error"); }
			public void onHasOngoingTask() { events.add("ongoing"); }
			public void onComplete() { events.add("complete"); }
		});
		installer.startInstall();
		// The insert fails after 50 percent, so there is an error and no complete, and pkg/ is
		// emptied.
		assertEquals(Arrays.<Object>asList("start", 50, "error"), events);
		assertEquals(0, new File(ROOT + "/pkg").list().length);
	}

	@Test
	public void aPackageInstallsWhenTheDialectFileIsMissing() throws Exception {
		// Without the dialect database file the package still installs.
		new File(ROOT, "localism").delete();
		installPackage("102");
		assertEquals("1", Pkg.loadFromDb("102").isInstalled());
	}

	@Test
	public void aLongDialectFileIsReadWhole() throws Exception {
		List<String> entries = new ArrayList<String>();
		StringBuilder json = new StringBuilder("{");
		// 1300 entries of about 170 characters each make a dialect JSON of over 200 KB, which must
		// be read whole.
		for (int i = 1; i <= 1300; i++) {
			json.append((i > 1 ? ",\"" : "\"") + i + "\":{\"author\":\"Ann\",\"lang_id\":\"21\",\"ctime\":\"1\",\"subject\":\"Where is the nearest station?\","
					+ "\"text\":\"Excuse me, could you tell me the way to the nearest railway station, please?\"}");
			// Entries alternate name and text, as zip expects; each sound is the one byte "x".
			entries.addAll(Arrays.asList("localism/files/" + i + ".mp3", "x"));
		}
		entries.addAll(Arrays.asList("localism/localism.json", json.append("}").toString()));
		new HotPackageInstaller(app, zip(entries.toArray(new String[0])), ROOT + "/pkg").startInstall(2);
		// All 1300 entries become rows.
		assertEquals("1300", VoiceHost.value("localism", "select count(*) from voice where lanId='21'"));
	}

	@Test
	public void aFullHotTypeDropsOnlyItsOwnOldestRows() throws Exception {
		// 'other' (type 1, ctime 1) is the oldest row but of another type, 'kept' (type 0, ctime
		// 2) is a favourite, and the recursive query adds h1 to h51 of type 0 with ctime 101 to
		// 151.
		VoiceHost.sql("data", "insert into hot(uId, hottype, ctime, collection) values ('other', 1, 1, '0'), ('kept', 0, 2, '1')",
				"insert into hot(uId, hottype, ctime) with recursive n(i) as (select 1 union all select i + 1 from n where i < 51)"
						+ " select 'h' || i, 0, 100 + i from n");
		new HotPackageInstaller(app, fetch("hot_0.zip"), ROOT + "/pkg").startInstall(0);
		assertEquals("2", VoiceHost.value("data", "select count(*) from hot where uId in ('other', 'kept')"));
		// After the type 0 install, h1 and h5, among the oldest plain type 0 rows, are gone while
		// 'other' and 'kept' remain.
		assertEquals("0", VoiceHost.value("data", "select count(*) from hot where uId in ('h1', 'h5')"));
	}

	/** A zip in tmp/ of the given entries: name, text, name, text... */
	private static String zip(String... entries) throws Exception {
		// Every call overwrites the same tmp/test.zip.
		String zip = ROOT + "/tmp/test.zip";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries come in pairs, so an odd count would read past the array.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return zip;
	}

	private static String fetch(String name) throws Exception {
		// Saves the server's file into tmp/ under the same name and returns its path.
		File file = new File(ROOT + "/tmp", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new HttpHandler(Config.SERVICE_URL + "/files/" + name).executeByteResponse());
		}
		return file.getPath();
	}
}
