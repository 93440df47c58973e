/*
 * Checks that the ads panel shows the configured version and that its back button returns to the
 * page underneath.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.ui.more.AdsPanel;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The ads page. */
public class AdsPanelTest extends Device {
	@Test
	public void showsTheVersionAndBackLeaves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the panel is built; the assertion below expects this value in the version
		// text.
		Config.VERSION = "1.0";
		ViewAnimator animator = new ViewAnimator(activity);
		View previous = new View(activity);
		animator.addView(previous);
		AdsPanel panel = new AdsPanel(activity, R.layout.view_more_about, animator);
		boolean[] told = { false };
		panel.setOnShowingListener(() -> told[0] = true);
		// Placed at index 1, after the previous page, so the back button has a page to return to.
		animator.addView(panel.getView(), 1);
		animator.showNext();

		TextView version = panel.getView().findViewById(R.id.more_about_version_text);
		assertEquals("当前版本：1.0", version.getText().toString());
		panel.getView().findViewById(R.id.more_back).performClick();
		// Back must remove the panel's view, show the previous page and call the showing listener.
		assertEquals(1, animator.getChildCount());
		assertSame(previous, animator.getCurrentView());
		assertTrue(told[0]);
	}
}
