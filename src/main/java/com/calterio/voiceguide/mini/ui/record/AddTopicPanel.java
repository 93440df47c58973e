/*
 * Collects a subject, a language and a note for a new topic, packs them into a ShareListItem and
 * hands it to a new RecordingPanel pushed onto the same ViewAnimator. The spinner rows are added
 * in the order of the language list, so a spinner position indexes mLangList directly. The add
 * button validates first and pushes nothing on bad input. The back button pops this panel, removes
 * its view and notifies the showing listener.
 */
package com.calterio.voiceguide.mini.ui.record;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Lang;
import com.calterio.voiceguide.mini.data.request.ShareListItem;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;

import java.util.ArrayList;

/**
 * Form for a new topic: subject, language and note. Adding opens RecordingPanel for the topic, so
 * it is recorded and uploaded through the usual flow.
 */
public class AddTopicPanel extends ViewElement implements View.OnClickListener {

	private Button mBackBt;
	private Button mAddBt;
	private EditText mContent;
	private EditText mNote;
	private Spinner mLangSpinner;
	/**
	 * Same order as the spinner's rows; addTopic maps the selected position back to a Lang through
	 * it.
	 */
	private ArrayList<Lang> mLangList;

	public AddTopicPanel(Context context, int layoutResId,
			ViewAnimator dstViewAnimator) {
		super(context, layoutResId, dstViewAnimator);

		mBackBt = (Button) view.findViewById(R.id.recording_topic_back);
		mBackBt.setOnClickListener(this);

		mAddBt = (Button) view.findViewById(R.id.recording_topic_add_bt);
		mAddBt.setOnClickListener(this);

		mContent = (EditText) view.findViewById(R.id.recording_topic_content);
		mNote = (EditText) view.findViewById(R.id.recording_topic_note);

		// language spinner, in the order of the lang list
		mLangList = new VoiceGuideBusiness().getLangList();
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		langAdapter
				.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		for (Lang lang : mLangList)
			langAdapter.add(lang.getName());
		mLangSpinner = (Spinner) view
				.findViewById(R.id.recording_topic_lang_spinner);
		mLangSpinner.setAdapter(langAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v == mAddBt) {
			addTopic();
		} else if (v == mBackBt) {
			// Shows the previous page first, then drops this view so the animator does not keep
			// it, and then notifies the showing listener.
			contentPanel.showPrevious();
			contentPanel.removeView(view);
			invokeOnShowingListener();
		}
	}

	private void addTopic() {
		String subject = mContent.getText().toString().trim();
		// The subject is trimmed, so one made only of spaces is refused with the content hint and
		// no page is pushed.
		if (subject.length() == 0) {
			showMessageBox(context.getString(R.string.hint),
					context.getString(R.string.content_hint));
			return;
		}
		// No language to choose until the language list has been synced.
		int position = mLangSpinner.getSelectedItemPosition();
		if (position == Spinner.INVALID_POSITION) {
			showMessageBox(context.getString(R.string.hint),
					context.getString(R.string.select_lang));
			return;
		}
		Lang lang = mLangList.get(position);
		// The note is trimmed like the subject and may be empty; the last two arguments are always
		// 0 and false here.
		ShareListItem item = new ShareListItem(lang.getId(), lang.getName(),
				subject, mNote.getText().toString().trim(), 0, false);

		RecordingPanel recordingPanel = new RecordingPanel(context,
				R.layout.view_recording, contentPanel);
		recordingPanel.setStringInfo(item);
		// Added after this panel and made current with showNext, so this form stays underneath it
		// in the animator.
		contentPanel.addView(recordingPanel.getView(),
				MainTab.LayoutParamsFillParent);
		contentPanel.showNext();
	}
}
