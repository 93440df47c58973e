/*
 * Records a short voice clip for one shared topic, lets the user replay it, and uploads it under a
 * name built from the language, subject and user. setStringInfo fills the panel. The start button
 * then opens a MediaRecorder on a temporary file and starts RecordingThread, which advances the
 * progress bar for about ten seconds. When the thread's loop ends, on timeout or because the stop
 * button cleared mIsRecording, it messages mProgressHandler. The handler runs stopRecording on its
 * own thread and switches to the listen, record-again and upload layout.
 */
package com.calterio.voiceguide.mini.ui.record;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Lang;
import com.calterio.voiceguide.mini.data.db.Share;
import com.calterio.voiceguide.mini.data.request.ShareListItem;
import com.calterio.voiceguide.mini.ui.ViewElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecordingPanel extends ViewElement implements
		View.OnClickListener {
	private static final int MSG_RECORING_FINISHED = 1;
	private static final String RECORD_TMP_FILE_NAME = "record_tmp";
	private static final String RECORD_FILE_SUFFIX = ".mp3";
	private static final int AUDIO_BIT_RATE = 32;
	private static final int AUDIO_SAMPLING_RATE = 96000;

	/**
	 * Topic being recorded. setStringInfo sets it, and the upload and the database save both read
	 * it, so setStringInfo must run before any upload.
	 */
	private ShareListItem mItem;
	private Button mStartRecBt;
	private Button mStopRecBt;
	private Button mBackBt;
	private TextView mSubject;
	private TextView mNote;
	private ProgressBar mProgressBar;
	private LinearLayout mRecordingLayout;
	private LinearLayout mRecordedLayout;
	private Button mListenBt;
	private Button mRecordAgainBt;
	private Button mUploadBt;
	private Spinner mLangSpinner;
	private ArrayAdapter<String> mLangSpinnerAdapter;

	/**
	 * Looks up each control in the inflated layout and makes this panel the click listener of all
	 * six buttons. The language names are loaded through VoiceGuideBusiness before the spinner
	 * gets its adapter.
	 */
	public RecordingPanel(Context context, int layoutResId,
			ViewAnimator dstViewAnimator) {
		super(context, layoutResId, dstViewAnimator);

		// language spinner
		mLangSpinner = (Spinner) view.findViewById(R.id.recording_lang_spinner);
		initLangAdapter();
		mLangSpinner.setAdapter(mLangSpinnerAdapter);

		// start recording bt
		mStartRecBt = (Button) view.findViewById(R.id.recording_start_bt);
		mStartRecBt.setOnClickListener(this);

		// stop recording bt
		mStopRecBt = (Button) view.findViewById(R.id.recording_stop_bt);
		mStopRecBt.setOnClickListener(this);

		// back bt
		mBackBt = (Button) view.findViewById(R.id.recording_back);
		mBackBt.setOnClickListener(this);

		// subject txtview
		mSubject = (TextView) view.findViewById(R.id.recording_subject);

		// note txtview
		mNote = (TextView) view.findViewById(R.id.recording_note);

		// progress bar
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.recording_progressbar);

		// listen to presently recorded file bt
		mRecordingLayout = (LinearLayout) view
				.findViewById(R.id.recording_record_layout);
		mRecordedLayout = (LinearLayout) view
				.findViewById(R.id.recording_recorded_layout);
		mListenBt = (Button) view.findViewById(R.id.recording_listen_bt);
		mListenBt.setOnClickListener(this);

		// record again bt
		mRecordAgainBt = (Button) view.findViewById(R.id.recording_again_bt);
		mRecordAgainBt.setOnClickListener(this);

		// save & upload bt
		mUploadBt = (Button) view.findViewById(R.id.recording_upload_bt);
		mUploadBt.setOnClickListener(this);

	}

	/**
	 * Shows the topic's subject and note, then preselects the spinner entry whose text equals the
	 * topic's language name. The loop stops at the first match; with no match the spinner keeps
	 * its current selection.
	 */
	public void setStringInfo(ShareListItem item) {
		mItem = item;
		mSubject.setText(mItem.getSubject());
		// The note line is the localized note label with the topic's text appended directly; no
		// separator is added here.
		mNote.setText(context.getString(R.string.note) + mItem.getText());
		for (int i = 0; i < mLangSpinnerAdapter.getCount(); i++) {
			if (mLangSpinnerAdapter.getItem(i).equals(mItem.getLangName())) {
				mLangSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Entries are language names in the order getLangList returns them; the selected name later
	 * becomes the first part of the upload file name.
	 */
	private void initLangAdapter() {
		mLangSpinnerAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		mLangSpinnerAdapter
				.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		VoiceGuideBusiness business = new VoiceGuideBusiness();
		ArrayList<Lang> langList = business.getLangList();
		for (Lang lang : langList)
			mLangSpinnerAdapter.add(lang.getName());
	}

	@Override
	public void onClick(View v) {
		if (v == mStartRecBt) {
			startRecording();
		} else if (v == mStopRecBt) {
			// Stop only clears the flag. RecordingThread sees it on its next pass, leaves its loop
			// and asks mProgressHandler to run stopRecording, so the recorder is released there,
			// not here.
			mIsRecording = false;
		} else if (v == mBackBt) {
			// Back is ignored while recording, so the panel is never removed while the recorder
			// still runs.
			if (!mIsRecording) {
				contentPanel.showPrevious();
				contentPanel.removeView(view);
			}
		} else if (v == mListenBt) {
			playCurRecordedFile();
		} else if (v == mRecordAgainBt) {
			// Only swaps the layouts back; the next start builds a new recorder writing to the
			// same temporary path.
			mRecordedLayout.setVisibility(View.GONE);
			mRecordingLayout.setVisibility(View.VISIBLE);
		} else if (v == mUploadBt) {
			uploadRecordVoice();
		}
	}

	/**
	 * Uses a fresh MediaPlayer for each call. Setup errors are only printed, and because the
	 * button state changes only after start succeeds, the buttons stay enabled on failure.
	 */
	private void playCurRecordedFile() {
		try {
			if (mRecordFile != null) {
				// Buttons are disabled once playback starts and re-enabled by the completion
				// listener, which also releases the player.
				MediaPlayer mp = new MediaPlayer();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						setAfterRecordButtonState(false);
						mp.release();
					}
				});
				mp.setDataSource(mRecordFile.getAbsolutePath());
				mp.prepare();
				mp.start();
				setAfterRecordButtonState(true);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads synchronously inside the click handler, with the three result buttons disabled
	 * meanwhile. A false return and any exception both show the same failure message, and only a
	 * successful upload stores the item locally through saveToDb.
	 */
	private void uploadRecordVoice() {
		if (mRecordFile != null) {
			setAfterRecordButtonState(true);
			VoiceGuideBusiness business = new VoiceGuideBusiness();
			// For example, language English, subject Museum and user name amy give
			// English_Museum_amy.mp3. Config.Uname is reloaded from preferences by the share list
			// panel just before it opens this panel.
			String newFileName = mLangSpinner.getSelectedItem() + "_"
					+ mSubject.getText() + "_" + Config.Uname
					+ RECORD_FILE_SUFFIX;
			try {
				if (business.uploadVoiceItem(newFileName, mRecordFile, mItem)) {
					showMessageBox(
							context.getString(R.string.hint),
							context.getString(R.string.upload_success));
					saveToDb();
				} else
					showMessageBox(context.getString(R.string.hint), context
							.getString(R.string.upload_failed));
			} catch (Exception e) {
				e.printStackTrace();
				showMessageBox(context.getString(R.string.hint), context
						.getString(R.string.upload_failed));
			}
			// Reached after success, failure and caught exceptions alike, so the buttons are
			// re-enabled in every case.
			setAfterRecordButtonState(false);
		}
	}

	private void saveToDb() {
		Share share = new Share();
		share.addShareItem(mItem, mRecordFile);
	}

	/**
	 * true disables listen, record again and upload, and false enables them. It brackets playback
	 * and upload so that neither can be started twice at once.
	 */
	private void setAfterRecordButtonState(boolean isPlaying) {
		mListenBt.setEnabled(!isPlaying);
		mRecordAgainBt.setEnabled(!isPlaying);
		mUploadBt.setEnabled(!isPlaying);
	}

	/**
	 * Keeps one of start and stop enabled: true while recording, which enables only stop.
	 */
	private void updateRecordButton(boolean isStartRecord) {
		mStartRecBt.setEnabled(!isStartRecord);
		mStopRecBt.setEnabled(isStartRecord);
	}

	// media recorder
	private MediaRecorder mRecorder;
	/**
	 * Written by clicks and by RecordingThread and read by the thread's loop, hence volatile; it
	 * is the signal that ends the progress loop.
	 */
	private volatile boolean mIsRecording = false;
	/**
	 * Null until the first start; playback and upload both do nothing while it is null.
	 */
	File mRecordFile;
	/**
	 * Fixed directory for the temporary recording, created on demand by startRecording.
	 */
	File mRecordFilePath = new File("/sdcard/mfo/voiceguide/tmp");

	/**
	 * Shows a toast and records nothing when external storage isn't mounted.
	 */
	private void startRecording() {
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED))
			Toast.makeText(context, R.string.recording_no_sdcard, 2000).show();
		else {
			// set up media recorder
			try {
				if (!mRecordFilePath.exists())
					mRecordFilePath.mkdirs();
				mRecordFile = new File(mRecordFilePath, RECORD_TMP_FILE_NAME);
				mRecordFile.createNewFile();
				// A recorder is built only when none exists. stopRecording and the failure path
				// below both null it, so each recording gets a newly prepared recorder.
				if (mRecorder == null) {
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
					mRecorder.prepare();
					mRecorder.start();
				}
				// A Thread can be started only once, so stopRecording drops the old one and a new
				// thread is made for each recording. The flag is set before start so the loop's
				// first check passes.
				if (mRecordingThread == null)
					mRecordingThread = new RecordingThread();
				mIsRecording = true;
				updateRecordButton(mIsRecording);
				mRecordingThread.start();
			} catch (IOException e) {
				e.printStackTrace();
				// A recorder that failed to prepare is dropped, so the next start sets up a new one.
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
			}
		}
	}

	/**
	 * Runs on mProgressHandler's thread after RecordingThread has left its loop. It stops and
	 * releases the recorder, resets the flag and buttons, drops the finished thread and shows the
	 * recorded layout.
	 */
	private void stopRecording() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}

		if (mRecordingThread != null) {
			mIsRecording = false;
			updateRecordButton(mIsRecording);
			mRecordingThread.interrupt();
			mRecordingThread = null;
		}
		afterRecording();
	}

	private void afterRecording() {
		mRecordedLayout.setVisibility(View.VISIBLE);
		mRecordingLayout.setVisibility(View.GONE);
	}

	// progress bar threads
	private RecordingThread mRecordingThread;
	/**
	 * Created with the panel, so it runs its messages on the thread that built the panel;
	 * stopRecording and the layout switch run there.
	 */
	private Handler mProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECORING_FINISHED:
				stopRecording();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Drives the progress bar for one recording, about ten seconds in total, then hands control
	 * back through mProgressHandler.
	 */
	private class RecordingThread extends Thread {
		public void run() {
			try {
				int maxDelay = 10000;
				int cur = 0;
				// The bar's maximum must be at least 10, because the per-step sleep divides by it
				// and timePerSecond divides it by 10. With a maximum of 100, each step sleeps
				// 10000 / 100 = 100 ms and cur runs from 0 to 100, so a recording lasts about 10.1
				// s unless stop is pressed.
				while (mIsRecording && cur <= mProgressBar.getMax()) {
					sleep(maxDelay / mProgressBar.getMax());
					mProgressBar.setProgress(cur);
					int maxSecond = 10;
					int timePerSecond = mProgressBar.getMax() / maxSecond;
					int curSecond = cur / timePerSecond;
					// At each whole second the secondary progress jumps one second ahead. With a
					// maximum of 100, timePerSecond is 10; at cur = 30, curSecond is 3, so the
					// secondary progress becomes 40.
					if (cur % timePerSecond == 0)
						mProgressBar
								.setSecondaryProgress(((curSecond == mProgressBar
										.getMax()) ? curSecond : curSecond + 1)
										* timePerSecond);
					cur++;
				}
				// stop
				mIsRecording = false;
				mProgressHandler.sendEmptyMessage(MSG_RECORING_FINISHED);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
