/*
 * Tests the catalogue sync from three starting points: the first-update prompt of a new MainTab,
 * the update row of the More tab, and SyncService started directly and then paused and resumed by
 * broadcast. The checks read the synced catalogue through VoiceGuideBusiness and the sync_state,
 * vote_state and fav_state preferences. The queued votes and favourites seeded before a sync count
 * as sent once those preferences are empty.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.db.SysInfo;
import com.calterio.voiceguide.mini.service.sync.SyncService;
import com.calterio.voiceguide.mini.ui.MainTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The catalogue sync. */
public class SyncTest extends Device {
	private final VoiceGuideBusiness business = new VoiceGuideBusiness();

	private MainTab start() {
		prepareStorage();
		return Robolectric.buildActivity(MainTab.class).setup().get();
	}

	/**
	 * Checks the latest alert dialog's message, presses its positive button and idles the main
	 * looper so the button's work has run.
	 */
	private static AlertDialog confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void firstSyncFromThePromptFillsTheCatalogue() throws Exception {
		// A queued vote and favourite are seeded; the finished sync must leave both preferences
		// empty.
		app.getSharedPreferences("vote_state", 0).edit().putString("9001", "true").commit();
		app.getSharedPreferences("fav_state", 0).edit().putString("9002", "true").commit();
		MainTab main = start();
		ListView list = main.findViewById(R.id.official_package_list_view);
		// The official list is empty until the prompt is accepted.
		assertEquals(0, list.getAdapter().getCount());
		confirm(main.getString(R.string.first_update));
		runServices();
		waitFor(() -> "数据同步结束".equals(ShadowToast.getTextOfLatestToast()) && business.getHotList(0).size() == 3);

		assertEquals(4, list.getAdapter().getCount());
		assertEquals(3, business.getLangList().size());
		assertEquals(2, business.getChinaPackageList().size());
		assertEquals(2, business.getAbroadPackageList().size());
		for (Pkg pkg : business.getNewestPackageList()) {
			assertNotNull(pkg.getIcon());
		}
		assertEquals(2, business.getCommendPackageList().size());
		for (Pkg pkg : business.getCommendPackageList()) {
			assertNotNull(pkg.getCommendIcon());
		}
		SysInfo info = SysInfo.loadFromDb("voiceguide");
		assertEquals("2", info.getCoverVer());
		assertNotNull(info.getCover());
		assertArrayEquals(new String[] { "暑期出行特惠", "http://example.com/promo" }, business.loadAdInfo(app));
		assertTrue(app.getSharedPreferences("vote_state", 0).getAll().isEmpty());
		assertTrue(app.getSharedPreferences("fav_state", 0).getAll().isEmpty());
	}

	@Test
	public void manualUpdateStartsTheSyncOrSaysNoNetwork() {
		MainTab main = start();
		main.findViewById(R.id.main_tab_button_more).performClick();
		ListView more = main.findViewById(R.id.more_list_view);
		// Row 3 of the More list is the update entry; getView builds it detached from the list.
		View update = more.getAdapter().getView(3, null, more);
		tap(update);
		confirm(main.getString(R.string.manual_update));
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		// The started service carries the extra "update" with the string "true".
		assertEquals("true", sync.getStringExtra("update"));

		setNetwork(false);
		tap(update);
		confirm(main.getString(R.string.noNetwork));
		// With no network the dialog shows noNetwork and no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * A DOWN and then an UP event at (0,0) make the row handle a tap directly, without going
	 * through the list.
	 */
	private static void tap(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void pauseStopsTheSyncAndResumeRestartsIt() throws Exception {
		prepareStorage();
		SharedPreferences votes = app.getSharedPreferences("vote_state", 0);
		votes.edit().putString("9001", "true").commit();
		SharedPreferences state = app.getSharedPreferences("sync_state", 0);
		// The service is built directly with the update extra; startCommand gets flags 0 and start
		// id 1.
		Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class).putExtra("update", "true"))
				.create().startCommand(0, 1);
		waitFor(() -> business.hasPackageList());
		app.sendBroadcast(new Intent(SyncService.COMMAND_INTENT).putExtra(SyncService.COMMAND, SyncService.COMMAND_PAUSE));
		// The pause must leave a state key and the three hot entries, but not yet the ad or the
		// queued votes.
		waitFor(() -> state.contains("state") && business.getHotList(0).size() == 3);
		// stopped before the advertisement and the queued votes
		assertNull(business.loadAdInfo(app));
		assertTrue(votes.contains("9001"));

		app.sendBroadcast(new Intent(SyncService.COMMAND_INTENT).putExtra(SyncService.COMMAND, SyncService.COMMAND_RESUME));
		// After resume the votes are sent, emptying vote_state, and the ad info is stored.
		waitFor(() -> votes.getAll().isEmpty());
		assertNotNull(business.loadAdInfo(app));
	}
}
