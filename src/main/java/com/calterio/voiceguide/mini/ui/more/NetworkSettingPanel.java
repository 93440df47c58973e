/*
 * Shows a settings screen with one checkbox that mirrors a static network flag. Each change is
 * applied both in memory and in preferences straight away, and the back button pops this view off
 * contentPanel.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.ui.ViewElement;

/**
 * Toggles Config.isEnableNetwork and persists it as "isEnableNetwork" in "app_setting".
 */
public class NetworkSettingPanel extends ViewElement implements
		View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	private Button back;
	private CheckBox checkbox;
	
	private SharedPreferences preference;

	public NetworkSettingPanel(Context context, int layoutResId,
			ViewAnimator contentPanel) {
		super(context, layoutResId, contentPanel);

		preference = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);

		back = (Button) view.findViewById(R.id.more_back);
		back.setOnClickListener(this);
		
		checkbox = (CheckBox)view.findViewById(R.id.more_net_setting_checkbox);
		// The initial state is set before the listener is attached, so loading the screen does not
		// trigger a preference write.
		checkbox.setChecked(Config.isEnableNetwork);
		checkbox.setOnCheckedChangeListener(this);
	}

	/** {@inheritDoc} */
	public void onClick(View v) {
		// Removes this view, returns to the previous child and then notifies the showing listener.
		if (v == back) {
			contentPanel.removeView(view);
			contentPanel.showPrevious();
			invokeOnShowingListener();
		}
	}

	/** {@inheritDoc} */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Config.isEnableNetwork = isChecked;

		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("isEnableNetwork", Config.isEnableNetwork);
		// commit writes synchronously on the calling thread, so the value is persisted before this
		// callback returns.
		editor.commit();
	}

}
