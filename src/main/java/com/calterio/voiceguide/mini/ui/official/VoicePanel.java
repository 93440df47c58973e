package com.calterio.voiceguide.mini.ui.official;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Cat;
import com.calterio.voiceguide.mini.data.db.DBData;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.ui.ViewElement;

import java.util.ArrayList;

/**
 * Lists the voices of one category. A row click opens a popup to play, vote for or favour the
 * voice. The constructor ends with onInit, which subclasses replace to fill the list their own way;
 * their own fields are not initialized yet when it runs.
 */
public class VoicePanel extends ViewElement implements
		AdapterView.OnItemClickListener {

	private static final int MSG_VOTE_DONE = 0;
	private static final int MSG_VOTE_FAILED = 1;
	private static final int MSG_FAV_DONE = 2;

	protected TextView title;

	protected Button back;

	protected VoiceGuideBusiness business;

	protected ListView voiceList;

	protected ArrayList<Voice> list;

	protected VoiceListAdapter<Voice> adapter;

	protected PopupWindow mPopup;

	/**
	 * 0 category list, 1 favourites, 2 search results.
	 */
	protected int mStyle;

	protected int selectedItemIndex = -1;

	protected Cat cat;

	protected Pkg pkg;

	private Voice selectedVoice;

	private TextView popText;

	private ImageButton popPlay;

	private ImageButton popVote;

	private ImageButton popFav;

	/**
	 * Brings the vote and favourite results of the worker threads back to the UI thread. The
	 * popup images change only if the popup still shows the same voice.
	 */
	private final Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Voice voice = (Voice) msg.obj;
			switch (msg.what) {
			case MSG_VOTE_DONE:
				if (voice == selectedVoice) {
					popVote.setImageResource(R.drawable.vote_on);
				}
				break;
			case MSG_VOTE_FAILED:
				Toast.makeText(context, R.string.votefailed, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_FAV_DONE:
				if (voice == selectedVoice) {
					popFav.setImageResource(R.drawable.favorite_on);
				}
				break;
			}
		}
	};

	public VoicePanel(Context context, int layoutId, ViewAnimator contentPanel,
			Cat cat, Pkg pkg, ArrayList<Voice> list) {
		super(context, layoutId, contentPanel);
		this.cat = cat;
		this.pkg = pkg;
		this.list = list;
		Config.VOICE_PANEL = this;
		onInit();
	}

	protected void onInit() {
		business = new VoiceGuideBusiness();

		title = (TextView) view.findViewById(R.id.official_voice_title_text);
		title.setText(cat.getName());

		back = (Button) view.findViewById(R.id.official_voice_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePopUp();
				contentPanel.showPrevious();
				contentPanel.removeView(view);
				invokeOnShowingListener();
			}
		});

		list = business.getVoiceList(cat.getUId());
		adapter = new VoiceListAdapter<Voice>(context, list);
		voiceList = (ListView) view.findViewById(R.id.official_voice_list_view);
		voiceList.setAdapter(adapter);
		voiceList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedItemIndex = position;
		selectedVoice = (Voice) parent.getItemAtPosition(position);
		if (mPopup == null) {
			createPopup();
		}
		popText.setText(selectedVoice.getOriginal() + "\n"
				+ selectedVoice.getTranslation());
		popVote.setImageResource(Voice.TRUE.equals(selectedVoice.getHot()) ? R.drawable.vote_on
				: R.drawable.vote_off);
		popFav.setImageResource(Voice.TRUE.equals(selectedVoice
				.getCollection()) ? R.drawable.favorite_on
				: R.drawable.favorite_off);
		if (!mPopup.isShowing()) {
			mPopup.showAtLocation(this.view, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Built on the first row click. It does not take focus, so the back key still reaches MainTab,
	 * which closes it through removePopUp; a touch outside closes it too.
	 */
	private void createPopup() {
		View popView = inflater.inflate(R.layout.official_voice_item_play,
				null);
		popText = (TextView) popView.findViewById(R.id.voice_item_play_text);
		popPlay = (ImageButton) popView.findViewById(R.id.voice_item_play_image);
		popVote = (ImageButton) popView.findViewById(R.id.voice_item_play_vote);
		popFav = (ImageButton) popView
				.findViewById(R.id.voice_item_play_favorite);

		View.OnClickListener listener = new PopupClickListener();
		popPlay.setOnClickListener(listener);
		popVote.setOnClickListener(listener);
		popFav.setOnClickListener(listener);

		mPopup = new PopupWindow(popView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside touches dismiss the popup only when it has a background.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
	}

	private class PopupClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final Voice voice = selectedVoice;
			if (v == popPlay) {
				try {
					business.playVoice(context, voice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (v == popVote) {
				// A voice is voted for once; the vote goes to the server off the UI thread.
				if (Voice.TRUE.equals(voice.getHot())) {
					return;
				}
				new Thread() {
					@Override
					public void run() {
						int what = MSG_VOTE_FAILED;
						try {
							business.vote(context, voice);
							if (Voice.TRUE.equals(voice.getHot())) {
								what = MSG_VOTE_DONE;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mainHandler.sendMessage(mainHandler.obtainMessage(what,
								voice));
					}
				}.start();
			} else if (v == popFav) {
				// Everything in the favourites list is a favourite already.
				if (mStyle == 1 || Voice.TRUE.equals(voice.getCollection())) {
					popFav.setImageResource(R.drawable.favorite_off);
					// In the favourites list the row goes away, and the popup with it.
					if (mStyle == 1) {
						removePopUp();
					}
					removeFavListItem(voice);
				} else {
					new Thread() {
						@Override
						public void run() {
							try {
								business.fav(context, voice);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mainHandler.sendMessage(mainHandler.obtainMessage(
									MSG_FAV_DONE, voice));
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Takes the voice out of the favourites: its row's collection goes back to "0".
	 */
	public void removeFavListItem(Voice voice) {
		ContentValues cv = new ContentValues();
		cv.put("collection", Voice.FALSE);
		voice.openDb();
		voice.update(cv);
		voice.closeDb();
		voice.setCollection(Voice.FALSE);
		((BaseAdapter) voiceList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Dismisses the popup if it shows. True when it did, so the back key stops here.
	 */
	public boolean removePopUp() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
			return true;
		}
		return false;
	}

	protected class VoiceListAdapter<E extends DBData> extends
			AbstractListAdapter<E> {

		public VoiceListAdapter(Context context, ArrayList<E> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Voice voice = (Voice) list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.official_voice_item,
						parent, false);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.official_voice_list_item_text);
			text.setText(voice.getOriginal() + "\n" + voice.getTranslation());
			return convertView;
		}
	}
}
