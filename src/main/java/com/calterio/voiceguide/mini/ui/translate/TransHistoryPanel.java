/*
 * Shows saved translation entries from the translation cache database in a list, with controls to
 * go back, switch an edit mode, delete entries and play their stored audio. onInit, run from the
 * constructor, binds the back and edit buttons, opens the database and fills the adapter from
 * queryTransCache. Each edit-mode switch and each deletion builds a new adapter from a fresh
 * query, so the list shows the rows as they stand at that moment. Each row's delete button follows
 * the shared isEdit flag. Playing writes the entry's voice bytes to a fixed cache file and hands
 * that file to a new MediaPlayer.
 */
package com.calterio.voiceguide.mini.ui.translate;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.db.DBTranslateCache;
import com.calterio.voiceguide.mini.db.TransCacheInfo;
import com.calterio.voiceguide.mini.ui.ViewElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class TransHistoryPanel extends ViewElement implements View.OnClickListener, ViewElement.OnShowingListener {

	public TransHistoryPanel(Context context, int resourceId,
			ViewAnimator contentPanel) {
		super(context, resourceId, contentPanel);
		// Field initializers such as isEdit and handler run after super returns and before this
		// call, so onInit sees isEdit as false.
		onInit();
	}

	protected TransListAdapter adapter;
	protected Button back;
	private Button edit;
	protected TextView title;
	protected ListView voiceList;
	protected ViewGroup selectedItemView;
	Handler handler = new Handler() {

	};
	protected int selectedItemIndex = -1;
	/**
	 * Read by every row's getView to show or hide its delete button, and flipped by the edit
	 * button.
	 */
	private boolean isEdit = false;
	private DBTranslateCache cacheDB;
	protected VoiceGuideBusiness business;

	protected void onInit() {
		back = (Button) view.findViewById(R.id.trans_history_back);
		back.setOnClickListener(this);
		edit = (Button) view.findViewById(R.id.trans_history_edit);
		edit.setOnClickListener(this);
		business = new VoiceGuideBusiness();

		cacheDB = new DBTranslateCache();
		cacheDB.createDb();

		ArrayList<TransCacheInfo> hisInfos = cacheDB.queryTransCache();

		adapter = new TransListAdapter(context, hisInfos);
		voiceList = (ListView) view.findViewById(R.id.trans_history_list_view);
		voiceList.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		// The animator switches away from this panel before its view is removed from it, and the
		// showing listener is called after the removal.
		if (view == back) {
			contentPanel.showPrevious();
			contentPanel.removeView(this.view);
			invokeOnShowingListener();

		} else if (view == edit) {
			// After relabeling the button, the list is rebuilt so that every row's delete button
			// matches the new mode.
			isEdit = !isEdit;
			if (isEdit) {
				edit.setText(context.getString(R.string.complete));
			} else {
				edit.setText(context.getString(R.string.edit));
			}
			updateListView();
		}

	}

	/**
	 * Replaces the adapter instead of updating the old one, so each call reads the database again.
	 * It runs after the edit toggle and after each row deletion.
	 */
	private void updateListView() {
		ArrayList<TransCacheInfo> hisInfos = cacheDB.queryTransCache();
		adapter = new TransListAdapter(context, hisInfos);
		voiceList = (ListView) view.findViewById(R.id.trans_history_list_view);
		voiceList.setAdapter(adapter);
	}

	/**
	 * Item ids are list positions, so a row's id shifts when a row before it is deleted.
	 */
	protected class TransListAdapter extends BaseAdapter {

		LayoutInflater inflater;
		ArrayList<TransCacheInfo> list;

		public TransListAdapter(Context context, ArrayList<TransCacheInfo> list) {
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TransCacheInfo info = list.get(position);
			// A recycled row is reused as it is. Every text, visibility and listener is set again
			// below, so nothing from the row it showed before carries over.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.trans_history_item,
						parent, false);
			}

			TextView fromLan = (TextView) convertView
					.findViewById(R.id.trans_history_list_item_fromlan);
			TextView toLan = (TextView) convertView
					.findViewById(R.id.trans_history_list_item_tolan);
			fromLan.setText(info.getFromlan());
			toLan.setText(info.getTolan());
			ImageButton delete = (ImageButton) convertView
					.findViewById(R.id.trans_history_list_item_delete);
			if (isEdit) {
				delete.setVisibility(View.VISIBLE);
			} else {
				delete.setVisibility(View.GONE);
			}
			// Each bind makes a new listener that captures this row's info. Deletion passes the
			// row's time string to the database, then reloads the list.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cacheDB.deleteTransInfo(info.getTime());
					updateListView();
				}
			});
			ImageButton speak = (ImageButton) convertView
					.findViewById(R.id.trans_history_list_item_speak);
			speak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Failures in play are only printed, so a missing cache directory or
					// unplayable audio gives the user no message.
					try {
						play(info);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			EditText text = (EditText) convertView
					.findViewById(R.id.trans_history_list_item_content);
			// Shows the source text and its translation, separated by a blank line.
			text.setText(info.getContent() + " \n\n" + info.getResult());
			return convertView;
		}

	}

	/**
	 * Writes the entry's voice bytes to a fixed cache file, replacing any earlier one, then plays
	 * that file with a player that releases itself when playback ends. A null voice does nothing,
	 * and the log line reports 0 for it.
	 */
	private void play(TransCacheInfo info) throws Exception {
		byte[] voice = info.getVoice();
		Log.e("Main", "----------outstream.size()---------" + (voice != null ? voice.length : 0));
		if (voice != null) {
			FileOutputStream out = null;
			FileInputStream in = null;
			File file = new File("/sdcard/mfo/voiceguide/cache", "transhistory.cache");
			if (file.exists()) {
				file.delete();
			}
			// createNewFile throws IOException if the cache directory doesn't exist. The speak
			// button's listener catches that exception.
			file.createNewFile();
			try {
				out = new FileOutputStream(file);
				out.write(voice);
				MediaPlayer mp = new MediaPlayer();
				in = new FileInputStream(file);
				// The player gets a descriptor for the file just written. FileOutputStream.write
				// goes straight to the file, so the bytes are there even though out is still open.
				mp.setDataSource(in.getFD());
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.prepare();
				mp.start();
			} finally {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			}
		}
	}

	@Override
	public void onShowing() {
	}
}
