/*
 * Panel with the same behaviour as the About screen. It puts Config.VERSION into the version text
 * and, on back, removes itself, shows the previous child and notifies the showing listener.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.ui.ViewElement;

public class AdsPanel extends ViewElement implements View.OnClickListener {
	/**
	 * Resolved after the super constructor returns, since field initializers run after super(...).
	 */
	private Button back = (Button)view.findViewById(R.id.more_back);
	private TextView versiontext;

	public AdsPanel(Context context, int layoutID, ViewAnimator contentPanel) {
		super(context, layoutID, contentPanel);
		back.setOnClickListener(this);

		versiontext = (TextView)view.findViewById(R.id.more_about_version_text);
		versiontext.setText(String.format(
				context.getString(R.string.versiontext), Config.VERSION));
	}

	public void onClick(View v) {
		if (v == back) {
			contentPanel.removeView(view);
			contentPanel.showPrevious();
			invokeOnShowingListener();
		}
	}
}
