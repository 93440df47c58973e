/*
 * Reuses the voice list panel to show search results, passing no category or package and replacing
 * its title, back behaviour and adapter setup.
 */
package com.calterio.voiceguide.mini.ui.official;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Voice;

import java.util.ArrayList;

public final class SearchlistPanel extends VoicePanel {

	public SearchlistPanel(Context context, int resId,
			ViewAnimator contentPanel, ArrayList<Voice> voices) {
		super(context, resId, contentPanel, null, null, voices);
		// Set after the super constructor returns, so any base code that runs during construction
		// still sees the earlier mStyle value.
		mStyle = 2;
	}

	@Override
	protected void onInit() {
		title = (TextView) view.findViewById(R.id.official_voice_title_text);
		title.setText(context.getString(R.string.search));
		business = new VoiceGuideBusiness();
		back = (Button) view.findViewById(R.id.official_voice_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses any open popup first, then detaches this view from the animator
				// without calling showPrevious.
				if (mPopup != null && mPopup.isShowing()) {
					mPopup.dismiss();
				}
				contentPanel.removeView(view);
			}
		});
		voiceList = (ListView) view.findViewById(R.id.official_voice_list_view);

		// Builds the adapter only when a result list is present, while the item click listener is
		// registered in either case.
		if (list != null) {
			adapter = new VoiceListAdapter<Voice>(context, list);
			voiceList.setAdapter(adapter);
		}
		voiceList.setOnItemClickListener(this);
	}

}
