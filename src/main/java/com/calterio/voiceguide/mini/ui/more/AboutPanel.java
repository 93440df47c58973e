/*
 * About screen showing the app version by formatting Config.VERSION, which StartCover reads from
 * the package info, into a string resource. Back removes this panel from the ViewAnimator, shows
 * the previous child and notifies the showing listener.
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

public class AboutPanel extends ViewElement implements View.OnClickListener {
    /**
     * Field initializers run after the ViewElement constructor returns, so view is read only once
     * super(...) has finished.
     */
    private Button back = (Button)view.findViewById(R.id.more_back);
    private TextView versiontext;

    public AboutPanel(Context context, int layoutID, ViewAnimator contentPanel) {
        super(context, layoutID, contentPanel);
        back.setOnClickListener(this);

        versiontext = (TextView)view.findViewById(R.id.more_about_version_text);
        versiontext.setText(String.format(
                context.getString(R.string.versiontext), Config.VERSION));
    }

    public void onClick(View v) {
        if (v == back) {
            contentPanel.removeView(view);
            // The view is removed first and the previous child shown before listeners are told, so
            // they see the restored screen.
            contentPanel.showPrevious();
            invokeOnShowingListener();
        }
    }
}
