/*
 * Tests the recommend panel that BuyView's join button opens, whose two forms, joining the plan
 * and naming one's recommender, each take a phone number and submit it to the stub server.
 * openPanel builds a bare Activity with a ViewAnimator parent, clicks join and keeps the
 * animator's current view, so both tests look up fields in that panel. Config.DEVICE_ID gets a
 * fresh value for each test, after setUpDevice has reset it to null.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.official.BuyView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The recommend plan, opened from BuyView's join button. */
public class CommendPanelTest extends Device {
	/**
	 * Each row pairs a form's text field id with its submit button id, read by submit as form[0]
	 * and form[1].
	 */
	private static final int[][] FORMS = {
			{ R.id.more_commend_becommender_text, R.id.more_commend_becommender_submit },
			{ R.id.more_commend_mycommender_text, R.id.more_commend_mycommender_submit } };

	private View panel;

	@Before
	public void openPanel() {
		Config.DEVICE_ID = "dev" + System.nanoTime();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewAnimator parent = new ViewAnimator(activity);
		parent.addView(new FrameLayout(activity));
		activity.setContentView(parent);
		new BuyView(activity, parent, null).open(new Pkg("103"));
		activity.findViewById(R.id.view_buy_join).performClick();
		panel = parent.getCurrentView();
	}

	@Test
	public void joinsThePlanAndNamesARecommender() throws Exception {
		for (int[] form : FORMS) {
			// "139" plus nanoTime modulo 100000000, the last eight digits: 1234567890123 gives
			// "13967890123"; a small remainder such as 5 gives the shorter "1395".
			submit(form, "139" + System.nanoTime() % 100000000);
			final Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// Once the progress dialog closes, the sleep and idle give any late dialog time to
			// show, and assertSame checks none did, so a success shows no message dialog.
			waitFor(() -> !progress.isShowing());
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(progress, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void aNonNumberGetsTheMessageAndARefusalVerifyfail() throws Exception {
		// Empty text and text with a letter both get nophonenumber, and after the reset exactly
		// one dialog is shown, so no progress dialog opened.
		for (String text : new String[] { "", "13800x" }) {
			ShadowDialog.reset();
			submit(FORMS[0], text);
			assertEquals(panel.getContext().getString(R.string.nophonenumber), latestMessage());
			assertEquals(1, ShadowDialog.getShownDialogs().size());
		}
		for (int[] form : FORMS) {
			// A negative number is refused with verifyfail on each form; the reset after each wait
			// keeps the next form's wait from passing on the old dialog.
			submit(form, "-13800000000");
			waitFor(() -> panel.getContext().getString(R.string.verifyfail).equals(latestMessage()));
			ShadowDialog.reset();
		}
	}

	private void submit(int[] form, String phone) {
		((EditText) panel.findViewById(form[0])).setText(phone);
		panel.findViewById(form[1]).performClick();
	}

	private static String latestMessage() {
		return DownloadTest.message(ShadowDialog.getLatestDialog());
	}
}
