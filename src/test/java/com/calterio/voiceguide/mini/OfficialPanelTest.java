/*
 * Tests the official package list in MainTab: its order, badges and counts, the China and abroad
 * filters, the commend strip, and what a tap on a row opens. Rows come either from the synced
 * catalogue or from addPkg, which writes one pkg row straight into the database. MainTabTest also
 * uses addPkg to seed a package. uids() and drawable() read back what the list and its image views
 * show.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.ui.MainTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The official lists. */
public class OfficialPanelTest extends Device {
	/** A pkg row as the sync writes it (type 1 China, 2 abroad; avail "1" free). */
	static void addPkg(String uid, String type, String avail, long lasttime) {
		// lasttime is stored as a string of seconds. The taps test shows that a time in the future
		// makes a row publishing soon.
		ContentValues v = new ContentValues();
		v.put("uId", uid);
		v.put("name", "pkg" + uid);
		v.put("type", type);
		v.put("avail", avail);
		v.put("isInstalled", "0");
		v.put("download", 0);
		v.put("lasttime", "" + lasttime);
		// Each call opens and closes its own database connection.
		DBAdapter db = new DBAdapter();
		db.openDb();
		db.insert("pkg", v);
		db.closeDb();
	}

	private static List<String> uids(ListView list) {
		List<String> out = new ArrayList<String>();
		// The items are read from the adapter in display order, as Pkg objects.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((Pkg) list.getAdapter().getItem(i)).getUId());
		}
		return out;
	}

	private static int drawable(View v) {
		// This is the drawable resource the ImageView was created from, so badges can be compared
		// by resource id.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsShowTheCatalogueWithBadgesAndTheCommendStrip() throws Exception {
		syncCatalogue();
		// The hot list fills only after the sync has run, so the test waits for it before building
		// the screen.
		waitFor(() -> new VoiceGuideBusiness().getHotList(0).size() > 0);
		installPackage("101");
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		ListView list = main.findViewById(R.id.official_package_list_view);
		// installed first, then the newest: 104 publishes next month, 103 and 102 came before
		assertEquals(Arrays.asList("101", "104", "103", "102"), uids(list));
		Adapter adapter = list.getAdapter();
		// One badge per row in display order: 101 installed, 104 coming soon, 103 locked, 102
		// free.
		int[] badges = { R.drawable.speaker_package, R.drawable.coming_soon, R.drawable.locker, R.drawable.free };
		for (int i = 0; i < badges.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(badges[i], drawable(row.findViewById(R.id.official_list_item_state)));
			assertNotNull(((ImageView) row.findViewById(R.id.official_list_item_flag)).getDrawable());
		}
		// Row 2 is package 103. Its download count is shown with spaces around it, and its star
		// bar is at 30.
		View row = adapter.getView(2, null, list);
		assertEquals("法语购物会话", ((TextView) row.findViewById(R.id.official_list_item_lang_name)).getText().toString());
		assertEquals(" 35 下载 ", ((TextView) row.findViewById(R.id.official_list_item_download)).getText().toString());
		assertEquals(30, ((ProgressBar) row.findViewById(R.id.official_list_item_star)).getProgress());

		main.findViewById(R.id.official_bt_china).performClick();
		// The China button keeps type 1 rows and the abroad button keeps type 2 rows, each in the
		// same order as the full list.
		assertEquals(Arrays.asList("101", "104"), uids(list));
		main.findViewById(R.id.official_button_abroad).performClick();
		assertEquals(Arrays.asList("103", "102"), uids(list));

		View strip = main.findViewById(R.id.official_commend_view);
		ImageButton first = strip.findViewById(R.id.commend_view_first_button);
		ImageButton second = strip.findViewById(R.id.commend_view_second_button);
		// The strip's buttons carry their Pkg as the tag.
		assertEquals("102", ((Pkg) first.getTag()).getUId());
		assertEquals("101", ((Pkg) second.getTag()).getUId());
		assertNotNull(first.getDrawable());
		assertNotNull(second.getDrawable());
	}

	@Test
	public void tapsOpenTheBuyViewPublishingSoonOrNoNetwork() {
		prepareStorage();
		long now = System.currentTimeMillis() / 1000;
		// All three rows are type 1, and now is in seconds. 201 publishes in an hour, 202 was
		// published an hour ago and 203 two hours ago, so newest first gives 201, 202, 203.
		addPkg("201", "1", "1", now + 3600);
		addPkg("202", "1", "0", now - 3600);
		addPkg("203", "1", "1", now - 7200);
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		ListView list = main.findViewById(R.id.official_package_list_view);
		assertEquals(Arrays.asList("201", "202", "203"), uids(list));

		list.performItemClick(null, 0, 201);
		// 201 is free but its time is in the future, so the tap gives the publishing-soon dialog.
		assertEquals(main.getString(R.string.publishing_soon), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		list.performItemClick(null, 1, 202);
		// 202 is not free and already published, so the tap opens the buy view.
		assertNotNull(main.findViewById(R.id.view_buy_keytext));
		setNetwork(false);
		list.performItemClick(null, 2, 203);
		// Offline, a tap on 203 gives the no-network dialog instead.
		assertEquals(main.getString(R.string.noNetwork), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
