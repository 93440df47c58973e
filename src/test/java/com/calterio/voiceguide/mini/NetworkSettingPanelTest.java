/*
 * Checks NetworkSettingPanel's checkbox. Starting from Config.isEnableNetwork false and no stored
 * key, the box starts unchecked. Each click then flips both the static Config flag and the
 * "isEnableNetwork" boolean in the "app_setting" preferences.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.ui.more.NetworkSettingPanel;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The network setting. */
public class NetworkSettingPanelTest extends Device {
	@Test
	public void checkboxShowsAndStoresTheSetting() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences setting = app.getSharedPreferences("app_setting", 0);
		Config.isEnableNetwork = false;
		NetworkSettingPanel panel = new NetworkSettingPanel(activity, R.layout.view_more_network, new ViewAnimator(activity));
		CheckBox box = panel.getView().findViewById(R.id.more_net_setting_checkbox);
		assertFalse(box.isChecked());
		// Building the panel writes nothing.
		assertFalse(setting.contains("isEnableNetwork"));

		box.performClick();
		assertTrue(Config.isEnableNetwork);
		assertTrue(setting.getBoolean("isEnableNetwork", false));
		box.performClick();
		assertFalse(Config.isEnableNetwork);
		// The default here is true, so a false result proves that false was actually stored.
		assertFalse(setting.getBoolean("isEnableNetwork", true));
	}
}
