/*
 * Drives BuyView, the licence-key form, both inside MainTab after a catalogue sync and alone in a
 * bare Activity. The first test opens the form by clicking package '103', submits an empty key and
 * then a random one the server refuses, and follows the join button to the recommend panel; the
 * second turns the network off before submitting. Messages are read from the latest dialog through
 * DownloadTest.message.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.official.BuyView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The licence key. */
public class BuyViewTest extends Device {
	@Test
	public void aKeyIsCheckedAndRefusedAndJoinOpensTheCommendPanel() throws Exception {
		syncCatalogue();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		ListView list = main.findViewById(R.id.official_package_list_view);
		// The row's position depends on the synced catalogue order, so the adapter is scanned for
		// the Pkg whose uId is "103".
		for (int i = 0; i < list.getCount(); i++) {
			if (((Pkg) list.getItemAtPosition(i)).getUId().equals("103")) {
				list.performItemClick(null, i, 103);
			}
		}
		EditText key = main.findViewById(R.id.view_buy_keytext);
		// The key field is still empty, so this first submit checks the nokey message.
		main.findViewById(R.id.view_buy_submit).performClick();
		assertEquals(main.getString(R.string.nokey), latestMessage());
		// nanoTime makes the key differ on every run.
		key.setText("KEY-" + System.nanoTime());
		main.findViewById(R.id.view_buy_submit).performClick();
		// waitFor runs the main looper until the invalidkey dialog shows; by then the field is
		// cleared and package 103 is still not available.
		waitFor(() -> main.getString(R.string.invalidkey).equals(latestMessage()));
		assertEquals("", key.getText().toString());
		assertEquals("0", Pkg.loadFromDb("103").isAvailable());

		main.findViewById(R.id.view_buy_join).performClick();
		ViewGroup content = main.findViewById(R.id.main_tab_contentview);
		// The join button makes the recommend panel the current view of the ViewAnimator that is
		// the content view's first child.
		assertNotNull(((ViewAnimator) content.getChildAt(0)).getCurrentView().findViewById(R.id.more_commend_becommender_text));
	}

	@Test
	public void withoutNetworkTheKeyIsNotSent() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// BuyView needs a ViewAnimator parent; it gets one holding a single FrameLayout, and null
		// as its third argument.
		ViewAnimator parent = new ViewAnimator(activity);
		parent.addView(new FrameLayout(activity));
		activity.setContentView(parent);
		new BuyView(activity, parent, null).open(new Pkg("103"));
		// The network is cut after open, so only the submit sees it offline; the key is left in
		// the field.
		setNetwork(false);
		EditText key = activity.findViewById(R.id.view_buy_keytext);
		key.setText("KEY");
		activity.findViewById(R.id.view_buy_submit).performClick();
		assertEquals(activity.getString(R.string.noNetwork), latestMessage());
		assertEquals("KEY", key.getText().toString());
	}

	private static String latestMessage() {
		return DownloadTest.message(ShadowDialog.getLatestDialog());
	}
}
