/*
 * Robolectric tests of MainTab that each build the activity through start(), which prepares
 * storage first, then drive tab clicks, back presses or broadcasts and check the content panel,
 * tab images, dialogs, toasts and started intents. The sync state is kept in the "sync_state"
 * preferences as the day of year under "update_pkg". today() writes the current day there, and
 * with a package row present that lets MainTab start with no sync prompt. install() sends the
 * installation broadcast either with an action code or with a progress value.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.service.install.PackageInstallationService;
import com.calterio.voiceguide.mini.service.sync.SyncService;
import com.calterio.voiceguide.mini.ui.MainTab;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main tabs. */
public class MainTabTest extends Device {
	/**
	 * Storage is prepared before the build so the activity has its data when setup() runs it
	 * through create, start and resume.
	 */
	private MainTab start() {
		prepareStorage();
		return Robolectric.buildActivity(MainTab.class).setup().get();
	}

	/**
	 * Robolectric records which drawable resource a background was inflated from, so the tab
	 * images can be compared by resource id.
	 */
	private static int image(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * This is the latest AlertDialog shown in the current test, or null when none has been shown
	 * yet.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tabsSwapPanelsAndImages() {
		// No ad has been saved here, so the ad bar stays invisible.
		MainTab main = start();
		ViewGroup content = main.findViewById(R.id.main_tab_contentview);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_tab_adview).getVisibility());
		int[] buttons = { R.id.main_tab_button_official, R.id.main_tab_button_hot, R.id.main_tab_button_fav, R.id.main_tab_button_more };
		int[] off = { R.drawable.official1, R.drawable.hot1, R.drawable.fav1, R.drawable.more1 };
		int[] on = { R.drawable.official2, R.drawable.hot2, R.drawable.fav2, R.drawable.more2 };
		// tab button, a view of its panel, index of the tab image turned on (-1: none)
		int[][] tabs = { { R.id.main_tab_button_hot, R.id.hot_hotcommend_button, 1 },
				{ R.id.main_tab_button_record, R.id.share_list_view, -1 },
				{ R.id.main_tab_button_fav, R.id.trans_text, 2 },
				{ R.id.main_tab_button_more, R.id.more_list_view, 3 },
				{ R.id.main_tab_button_official, R.id.official_package_list_view, 0 } };
		// The record tab has no image in the buttons array, so its row uses -1 and expects all
		// four images off.
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			// Exactly one child after every click shows that each tab replaces the previous panel
			// rather than adding to it.
			assertEquals(1, content.getChildCount());
			assertNotNull(content.findViewById(tab[1]));
			for (int i = 0; i < buttons.length; i++) {
				// For example, after the hot click, index 1 expects hot2 and the others expect
				// official1, fav1 and more1.
				assertEquals(i == tab[2] ? on[i] : off[i], image(main.findViewById(buttons[i])));
			}
		}
	}

	@Test
	public void backClosesTheBuyViewFirstThenAsksToQuit() throws Exception {
		prepareStorage();
		// The package row is abroad, not free and has a lasttime long past, so tapping it opens
		// the buy view rather than a publishing-soon dialog.
		OfficialPanelTest.addPkg("103", "2", "0", 1000);
		// With today's date stored, no update dialog appears, so the null dialog check after the
		// first back press concerns only the back key.
		today();
		MainTab main = start();
		ListView list = main.findViewById(R.id.official_package_list_view);
		list.performItemClick(null, 0, 0);
		assertNotNull(main.findViewById(R.id.view_buy_keytext));
		// The first back press is consumed by closing the buy view, and it returns true without
		// asking to quit.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(main.findViewById(R.id.view_buy_keytext));
		assertNull(dialog());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.confirm_quit), shadowOf(dialog()).getMessage());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitFor polls because finishing may happen after the click handler returns.
		waitFor(() -> main.isFinishing());
	}

	@Test
	public void savedAdvertisementShowsAndOpensItsUrl() {
		// The ad is saved before the activity is built, so MainTab reads it on start and shows its
		// text and link.
		new VoiceGuideBusiness().saveAdInfo(app, "Summer deals", "http://example.com/promo");
		MainTab main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_adview).getVisibility());
		View text = main.findViewById(R.id.ad_text);
		assertEquals("Summer deals", ((TextView) text).getText().toString());
		text.performClick();
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.com/promo", browse.getDataString());
	}

	@Test
	public void noNetworkOrNetworkSettingOffGivesTheToastAndNoPrompt() {
		// Case 0 has no network while the setting is on. Case 1 has a network while the setting is
		// off. Both must give the same toast.
		for (int i = 0; i < 2; i++) {
			setNetwork(i == 1);
			Config.isEnableNetwork = i == 0;
			// The toast is reset so that the latest toast comes from this round's start.
			ShadowToast.reset();
			start();
			assertEquals("网络设置已关闭，无法更新数据", ShadowToast.getTextOfLatestToast());
			assertNull(dialog());
		}
	}

	@Test
	public void firstSyncAndWeeklyUpdatePrompts() {
		MainTab main = start();
		// With an empty package table, the first start asks for the first update.
		assertEquals(main.getString(R.string.first_update), shadowOf(dialog()).getMessage());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled so that a service start posted from the click has happened before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals("true", sync.getStringExtra("update"));

		OfficialPanelTest.addPkg("101", "1", "1", 1000);
		today();
		AlertDialog first = dialog();
		start();
		// The same dialog object is still the latest one, so this start showed no new prompt.
		assertSame(first, dialog());

		int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// seven days ago (in early January that is a day of last year)
		app.getSharedPreferences("sync_state", 0).edit().putInt("update_pkg", (now + 358) % 365).commit();
		start();
		assertEquals(main.getString(R.string.confirm_update), shadowOf(dialog()).getMessage());
		// Showing the prompt rewrites the stored day to today.
		assertEquals(now, app.getSharedPreferences("sync_state", 0).getInt("update_pkg", 0));
	}

	@Test
	public void installBroadcastsInAnyOrderLeaveNoProgressShown() {
		// an error, a completion and a progress (-1) each reach a screen that saw no start
		for (int action : new int[] { 2, 3, -1 }) {
			start();
			install(action);
		}
		// These go to the last screen built. The check below covers every dialog shown during the
		// test, so any ProgressDialog opened along the way must be closed again.
		for (int action : new int[] { 0, 1, 3 }) {
			install(action);
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	private void install(int action) {
		// A negative action means a progress broadcast. install(-1) puts current = 50, while
		// install(2) puts action = 2.
		app.sendBroadcast(new Intent(PackageInstallationService.RECEIVER_INTENT_NAME)
				.putExtra(action < 0 ? "current" : "action", action < 0 ? 50 : action));
		// Idling lets the receivers run before the next broadcast or assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void today() {
		app.getSharedPreferences("sync_state", 0).edit().putInt("update_pkg", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
	}
}
