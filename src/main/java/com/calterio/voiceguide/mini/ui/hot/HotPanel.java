/*
 * One layout holds two modes, switched by showLocalism and remembered in isLocalism: the tab
 * buttons over voiceList with hotAdapter, or back over localismList with localismAdapter.
 * localismButton enters dialect mode on its first press and starts updateLocalism while dialect
 * mode is shown. Both list clicks arrive in onItemClick and are told apart by parent. The update
 * runs on a worker thread and reports failure through mainHandler. loadLocalismList and
 * onItemLongClick open the localism SQLite file themselves on each call.
 */
package com.calterio.voiceguide.mini.ui.hot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Cat;
import com.calterio.voiceguide.mini.data.db.DBData;
import com.calterio.voiceguide.mini.data.db.Hot;
import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.data.response.HotArchiveInfo;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.service.sync.SyncData;
import com.calterio.voiceguide.mini.ui.official.VoicePanel;

import java.util.ArrayList;

/**
 * Hot voices under two tabs (hot commend, hot favourite) and the dialect (localism) voices of
 * their own database. A hot row gives VoicePanel's popup; a dialect row plays at once and a long
 * click favours it. In dialect mode localism_bt_layout fetches the dialect package (hot type 2),
 * which HotPackageInstaller installs into the localism database.
 * 
 * Fields here get no initializers: onInit runs inside VoicePanel's constructor, before this
 * class's initializers, which would overwrite what onInit set.
 */
public class HotPanel extends VoicePanel implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Fixed path, read by loadLocalismList and written by onItemLongClick.
	 */
	private static final String LOCALISM_DB = "/sdcard/mfo/voiceguide/localism";

	/**
	 * The only what value mainHandler acts on; the update thread sends it when the download does
	 * not start.
	 */
	private static final int MSG_UPDATE_FAILED = 0;

	private Button hotCommend;

	private Button hotFav;

	private Button localismButton;

	private ListView localismList;

	private HotListAdapter<Hot> hotAdapter;

	private LocalismListAdapter<Voice> localismAdapter;

	/**
	 * The layout's own title text, saved in onInit so that leaving dialect mode can put it back.
	 */
	private CharSequence hotTitle;

	/**
	 * False until the first press of localismButton; it decides whether that button enters dialect
	 * mode or starts an update.
	 */
	private boolean isLocalism;

	/**
	 * The no-argument Handler binds to the thread that builds the panel, so the failure toast sent
	 * from the worker thread shows on the UI thread.
	 */
	private Handler mainHandler;

	public HotPanel(Context context, int layoutId, ViewAnimator contentPanel,
			Cat cat) {
		super(context, layoutId, contentPanel, cat, null, null);
	}

	@Override
	protected void onInit() {
		// Must exist before getHotList(0) below fills the first adapter.
		business = new VoiceGuideBusiness();

		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_UPDATE_FAILED) {
					Toast.makeText(context, R.string.noNetwork,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		View.OnClickListener clickListener = new ClickListener();

		// title, back and voiceList are inherited fields, filled here with this layout's own
		// views.
		title = (TextView) view.findViewById(R.id.localism_title);
		hotTitle = title.getText();

		back = (Button) view.findViewById(R.id.localism_back);
		back.setOnClickListener(clickListener);

		localismButton = (Button) view.findViewById(R.id.localism_bt_layout);
		localismButton.setOnClickListener(clickListener);

		hotCommend = (Button) view.findViewById(R.id.hot_hotcommend_button);
		hotCommend.setOnClickListener(clickListener);

		hotFav = (Button) view.findViewById(R.id.hot_hotfav_button);
		hotFav.setOnClickListener(clickListener);

		// The first list is type 0, the one the hot commend tab reloads; the other tab loads type
		// 1.
		hotAdapter = new HotListAdapter<Hot>(context, business.getHotList(0));
		voiceList = (ListView) view.findViewById(R.id.official_voice_list_view);
		voiceList.setAdapter(hotAdapter);
		// Hot rows reach this class's onItemClick, which passes them on to VoicePanel's handler.
		voiceList.setOnItemClickListener(this);

		localismAdapter = new LocalismListAdapter<Voice>(context,
				new ArrayList<Voice>());
		localismList = (ListView) view.findViewById(R.id.localism_list_view);
		localismList.setAdapter(localismAdapter);
		localismList.setOnItemClickListener(this);
		// The long-click listener is set only here, so onItemLongClick always gets a dialect row.
		localismList.setOnItemLongClickListener(this);
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each tab swaps both backgrounds so the pressed one shows its "2" drawable. It closes
			// a popup opened from the old rows and reloads the shared hotAdapter in place.
			if (v == hotCommend) {
				hotCommend.setBackgroundResource(R.drawable.hotcommend2);
				hotFav.setBackgroundResource(R.drawable.hotfav1);
				removePopUp();
				hotAdapter.resetData(business.getHotList(0));
			} else if (v == hotFav) {
				hotCommend.setBackgroundResource(R.drawable.hotcommend1);
				hotFav.setBackgroundResource(R.drawable.hotfav2);
				removePopUp();
				hotAdapter.resetData(business.getHotList(1));
			} else if (v == localismButton) {
				// In dialect mode the button's text reads local_update, so a second press starts
				// the download instead of reloading the view.
				if (isLocalism) {
					updateLocalism();
				} else {
					showLocalism(true);
				}
			} else if (v == back) {
				showLocalism(false);
			}
		}
	}

	/**
	 * Switches between the hot lists and the dialect list. The dialect list is read again each
	 * time it opens, so an installed update shows up.
	 */
	private void showLocalism(boolean localism) {
		// Set first, so the next press of localismButton already acts on the new mode.
		isLocalism = localism;
		removePopUp();
		if (localism) {
			localismAdapter.resetData(loadLocalismList());
			title.setText(R.string.fangyan);
			localismButton.setText(R.string.local_update);
		} else {
			title.setText(hotTitle);
			localismButton.setText(R.string.fangyan);
		}
		// The two groups are always opposite: entering dialect mode hides the tabs and the hot
		// list and shows back and the dialect list, and leaving does the reverse.
		int hotVisibility = localism ? View.GONE : View.VISIBLE;
		int localismVisibility = localism ? View.VISIBLE : View.GONE;
		hotCommend.setVisibility(hotVisibility);
		hotFav.setVisibility(hotVisibility);
		voiceList.setVisibility(hotVisibility);
		back.setVisibility(localismVisibility);
		localismList.setVisibility(localismVisibility);
	}

	/**
	 * Asks the server for the dialect package and hands it to SyncData, which downloads it in its
	 * own thread and installs it through HotPackageInstaller's localism path.
	 */
	private void updateLocalism() {
		Toast.makeText(context, R.string.updating, Toast.LENGTH_SHORT).show();
		// The service call blocks, so it runs on this thread; the toast above shows before it
		// starts.
		new Thread() {
			@Override
			public void run() {
				try {
					HotArchiveInfo info = ServiceImp.getInstance().getHot(
							new com.calterio.voiceguide.mini.data.request.Hot(
									Config.DEVICE_ID, 2));
					// On success the method returns before the failure message. A false ret or any
					// exception thrown here falls through to the same failure toast.
					if (info.getRet()) {
						new SyncData(context, "sync_state", Config.DEVICE_ID)
								.downloadInstallHotArchive(info);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Toast needs the UI thread, so the worker only posts a message and mainHandler
				// shows it.
				mainHandler.sendEmptyMessage(MSG_UPDATE_FAILED);
			}
		}.start();
	}

	/**
	 * Voices of the localism database, marked with hot "6" like the favourites list marks them.
	 * A missing database gives what was read so far.
	 */
	private ArrayList<Voice> loadLocalismList() {
		ArrayList<Voice> result = new ArrayList<Voice>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// NO_LOCALIZED_COLLATORS lets the file open without an android_metadata table. No
			// create flag is passed, so a missing file throws instead of being made empty.
			db = SQLiteDatabase.openDatabase(LOCALISM_DB, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// The column order fixes the cursor indexes 0 to 5 read below.
			cursor = db.query("voice", new String[] { "uId", "original",
					"translation", "author", "collection", "voice" }, null,
					null, null, null, null);
			while (cursor.moveToNext()) {
				Voice voice = new Voice(cursor.getString(0));
				voice.setOriginal(cursor.getString(1));
				voice.setTranslation(cursor.getString(2));
				voice.setAuthor(cursor.getString(3));
				voice.setCollection(cursor.getString(4));
				voice.setVoice(cursor.getBlob(5));
				voice.setHot("6");
				result.add(voice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dialect rows play their stored audio blob at once instead of opening VoicePanel's popup;
		// a playback failure is only logged.
		if (parent == localismList) {
			Voice voice = (Voice) localismAdapter.getItem(position);
			try {
				business.playVoice(context, voice.getVoice());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	/**
	 * Favours a dialect voice in the localism database, where the favourites list reads it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Voice voice = (Voice) localismAdapter.getItem(position);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(LOCALISM_DB, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		ContentValues values = new ContentValues();
		values.put("collection", Voice.TRUE);
		// The row is matched by uId, and the Voice in the adapter is marked too, so it agrees with
		// the file without a reload.
		db.update("voice", values, "uId=?", new String[] { voice.getUId() });
		db.close();
		voice.setCollection(Voice.TRUE);
		Toast.makeText(context, "已收藏", Toast.LENGTH_SHORT).show();
		// Returning true consumes the long press, so the list does not also deliver a click that
		// would play the voice.
		return true;
	}

	private class HotListAdapter<E extends DBData> extends VoiceListAdapter<E> {

		public HotListAdapter(Context context, ArrayList<E> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Hot hot = (Hot) list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.hot_voice_item, parent,
						false);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.official_voice_list_item_text);
			text.setText(hot.getOriginal() + "\n" + hot.getTranslation());
			TextView vote = (TextView) convertView
					.findViewById(R.id.hot_voice_list_vote);
			// A vote count of 12 shows as "12 " followed by the vote string.
			vote.setText(hot.getVote() + " " + context.getString(R.string.vote));
			TextView fav = (TextView) convertView
					.findViewById(R.id.hot_voice_list_fav);
			fav.setText(hot.getFav() + " " + context.getString(R.string.fav));
			return convertView;
		}
	}

	private class LocalismListAdapter<E extends DBData> extends
			VoiceListAdapter<E> {

		public LocalismListAdapter(Context context, ArrayList<E> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Voice voice = (Voice) list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.localism_voice_item,
						parent, false);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.official_voice_list_item_text);
			text.setText(voice.getOriginal() + "\n" + voice.getTranslation());
			TextView author = (TextView) convertView
					.findViewById(R.id.localism_voice_list_author);
			author.setText(voice.getAuthor());
			return convertView;
		}
	}
}
