/*
 * Lets the user pick source and target languages, translate typed text on a background thread,
 * hear the result and open the history panel. A spinner position indexes languageKey. That name
 * maps through languageTag to a Language constant, whose toString value goes to TransPage as the
 * language code. The submit thread fills translatedText and hasVoice, then sends
 * TRANSLATE_COMPLETE to the handler. On the handler's thread, the handler shows the result and,
 * when audio was written, saves the entry with that audio and shows the speak button. The speak
 * button plays the same cache file that TransPage.speak wrote.
 */
package com.calterio.voiceguide.mini.ui.translate;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.api.translate.Language;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.db.DBTranslateCache;
import com.calterio.voiceguide.mini.db.TransCacheInfo;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.utility.file.FileHandler;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransPanel extends ViewElement implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	private static final int TRANSLATE_COMPLETE = 0;
	private Button transHistory;
	private EditText transtext;

	private Spinner transfrom;
	private Spinner transto;
	private EditText transresult;
	private Button submit;
	private Button alter;
	private Button speak;

	List<String> list;
	ArrayAdapter adapter;
	private ProgressDialog mProgressDialog = null;
	private String translatedText;
	/**
	 * Maps each Language constant's name to the constant. It is filled once in the constructor.
	 */
	Map<String, Language> languageTag = new HashMap<String, Language>();
	/**
	 * Entry i names the Language for spinner position i, so the language and languageKey arrays
	 * need the same order and length.
	 */
	String[] languageKey;

	public TransPanel(Context context, int resourceId,
			ViewAnimator contentPanel) {
		super(context, resourceId, contentPanel);
		transHistory = (Button) view.findViewById(R.id.trans_history);
		transHistory.setOnClickListener(this);
		transtext = (EditText) view.findViewById(R.id.trans_text);
		transresult = (EditText) view.findViewById(R.id.trans_result);
		transfrom = (Spinner) view.findViewById(R.id.translate_main_from);
		transto = (Spinner) view.findViewById(R.id.translate_main_to);
		alter = (Button) view.findViewById(R.id.translate_main_alter);
		alter.setOnClickListener(this);
		submit = (Button) view.findViewById(R.id.trans_submit);
		submit.setOnClickListener(this);
		speak = (Button) view.findViewById(R.id.trans_speak);
		speak.setOnClickListener(this);

		Language[] googlelanguage = Language.values();
		for (int i = 0; i < googlelanguage.length; i++) {
			languageTag.put(googlelanguage[i].name(), googlelanguage[i]);
		}
		String[] language = view.getResources().getStringArray(
				R.array.language);
		list = new ArrayList<String>();
		for (int i = 0; i < language.length; i++) {
			list.add(language[i]);
		}
		languageKey = view.getResources().getStringArray(R.array.languageKey);
		adapter = new ArrayAdapter(context,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Both spinners share one adapter, so they list the same languages in the same order.
		transfrom.setAdapter(adapter);
		transto.setAdapter(adapter);
		transfrom.setPromptId(R.string.trans_pro_tile);
		transto.setPromptId(R.string.trans_pro_tile);
		// The target starts at position 3 of the language list, and the source stays at position
		// 0.
		transto.setSelection(3);
		transfrom.setOnItemSelectedListener(this);
		transto.setOnItemSelectedListener(this);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the panel, so
	 * handleMessage runs on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TRANSLATE_COMPLETE) {
				try {
					// Errors from dismiss are swallowed, so the result is still shown.
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
				transresult.setText(translatedText);
				// hasVoice is true only when the speak request wrote audio, so only then is the entry
				// saved with its voice and the speak button shown.
				if (hasVoice) {
					saveTransCache();
					speak.setVisibility(View.VISIBLE);
				} else {
					speak.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Inserts the history panel as child index 1 and shows it. Its back button later removes
		// it.
		if (view == transHistory) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			TransHistoryPanel historyPanel = new TransHistoryPanel(context,
					R.layout.view_trans_history, contentPanel);
			contentPanel.addView(historyPanel.getView(), 1,
					MainTab.LayoutParamsFillParent);
			contentPanel.showNext();

		} else if (view == submit) {
			// Reset before the request, so a failure in the thread leaves speak hidden, nothing
			// saved and no earlier result shown.
			hasVoice = false;
			translatedText = null;
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// 首先判断网络
			if (!NetStatusHelper.checkNetwork(context)) {
				Toast.makeText(context, R.string.noNetwork, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Empty input stops here, before any dialog or thread is created.
				final String text = transtext.getText().toString();
				if (text == null || text.equals("")) {
					Toast.makeText(context, R.string.notranstext,
							Toast.LENGTH_SHORT).show();
					return;
				}
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setTitle(R.string.hint);
				mProgressDialog.setMessage(context
						.getString(R.string.transing));
				try {
					mProgressDialog.show();
				} catch (Exception e) {
				}

				// Both requests run here. If the translation fails, translatedText stays null, and
				// the handler shows an empty result.
				Thread translateThread = new Thread() {
					@Override
					public void run() {
						try {

							// Position, then languageKey name, then Language, then toString gives
							// the code. For example, target position 3 looks up languageKey[3]. A
							// name missing from languageTag makes get return null, the exception
							// is caught below, and translatedText stays null.
							translatedText = TransPage
									.trans(text,
											languageTag
													.get(languageKey[transfrom
															.getSelectedItemPosition()])
													.toString(),
											languageTag
													.get(languageKey[transto
															.getSelectedItemPosition()])
													.toString()).toString();
							// Runs only if trans returned, because an exception above skips it.
							// The audio is requested for the translated text in the target
							// language.
							hasVoice = TransPage
									.speak(translatedText,
											languageTag
													.get(languageKey[transto
															.getSelectedItemPosition()])
													.toString());
							Log.e("Main", "=========flag================" + hasVoice);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d("main", "--------------------" + translatedText);
						// Sent after success or after a caught exception, so the dialog is
						// dismissed in both cases.
						handler.sendEmptyMessage(TRANSLATE_COMPLETE);

					}
				};
				translateThread.start();
			}
		}

		// Plays trans.cache as left by the last successful speak request. Closing the stream right
		// after setDataSource is allowed because the player has already taken the descriptor.
		if (view == speak) {
			MediaPlayer mp = new MediaPlayer();
			try {
				FileInputStream in = new FileInputStream(new File(
						"/sdcard/mfo/voiceguide/cache", "trans.cache"));
				mp.setDataSource(in.getFD());
				in.close();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Swaps the two selections. Because the adapter is shared, a position means the same
		// language in either spinner.
		if (view == alter) {
			int fromPosition = transfrom.getSelectedItemPosition();
			transfrom.setSelection(transto.getSelectedItemPosition());
			transto.setSelection(fromPosition);
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast relies on simple_spinner_item being a TextView.
		TextView v = (TextView) view;
		// Restyles the selected view on each selection of either spinner.
		v.setTextColor(Color.WHITE);
		v.setTextSize(15);
		v.setPadding(5, 0, 20, 0);
		v.setGravity(Gravity.CENTER);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Written by the submit thread and read by the handler. It is reset to false at each submit.
	 */
	private boolean hasVoice;

	/**
	 * Reads trans.cache back as bytes. Returns null if reading throws.
	 */
	private byte[] getCacheVoice() {
		File voiceFile = new File("/sdcard/mfo/voiceguide/cache", "trans.cache");
		byte[] voice = null;
		try {
			voice = FileHandler.readRawDataFromFile(voiceFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return voice;
	}

	/**
	 * Stores one entry keyed by the current time in milliseconds. The entry holds the spinners'
	 * displayed language names, the input text as it reads when the handler runs, the translation,
	 * and the cached audio.
	 */
	private void saveTransCache() {
		// A new database helper is made for each save, with createDb called first, as
		// TransHistoryPanel also does.
		DBTranslateCache cacheDB = new DBTranslateCache();
		cacheDB.createDb();
		TransCacheInfo info = new TransCacheInfo();
		info.setTime(String.valueOf(System.currentTimeMillis()));
		info.setFromlan(transfrom.getSelectedItem().toString());
		info.setTolan(transto.getSelectedItem().toString());
		info.setContent(transtext.getText().toString());
		info.setResult(translatedText);
		info.setVoice(getCacheVoice());
		cacheDB.insertTransInfo(info);
	}
}
