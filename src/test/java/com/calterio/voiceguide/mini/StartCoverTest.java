/*
 * Checks the splash twice. With network off, it creates the data, localism and tmp folders under
 * ROOT, stores the default version and config and schedules an alarm, then starts MainTab. With no
 * SD card, it shows a warning whose button finishes the splash before any folder is made.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.calterio.voiceguide.mini.data.db.SysInfo;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.StartCover;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The splash. */
public class StartCoverTest extends Device {
	@Test
	public void preparesTheDeviceAndOpensMainTab() throws Exception {
		// Network is turned off before the splash starts, so isEnableNetwork later reads false.
		app.getSharedPreferences("app_setting", 0).edit().putBoolean("isEnableNetwork", false).commit();
		StartCover cover = Robolectric.buildActivity(StartCover.class).setup().get();
		assertTrue(new File(ROOT, "data").exists());
		assertTrue(new File(ROOT, "localism").exists());
		assertTrue(new File(ROOT, "tmp").isDirectory());
		assertEquals("1.0.0.0", SysInfo.loadFromDb("voiceguide").getVer());
		assertNotNull(Config.DEVICE_ID);
		assertEquals("1.0", Config.VERSION);
		assertEquals("official", Config.CHANNEL);
		assertFalse(Config.isEnableNetwork);
		// the start broadcast reached BootBroadcast, which set the repeating alarm
		assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
		waitFor(() -> cover.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withoutSdCardTheWarningFinishes() throws Exception {
		// The removed-storage state must be set before the splash is built, since the check runs
		// during setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		StartCover cover = Robolectric.buildActivity(StartCover.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> cover.isFinishing());
		// The missing data folder shows the warning stops the splash before the device is
		// prepared.
		assertFalse(new File(ROOT, "data").exists());
	}
}
