/*
 * Shows the list of shared topics, merging the server's list with locally stored ones, and routes
 * taps to recording, adding a topic or playing a saved voice. The constructor shows a progress
 * dialog and loads both lists on a background thread, which reports back through mUpdateHandler;
 * the handler installs ShareListAdapter on the ListView. Each tap first reads the login flag from
 * the app_setting preferences and pushes a login panel when it is false. Otherwise a row opens
 * RecordingPanel for its item, the add button opens AddTopicPanel, and a row's speaker icon plays
 * the item's stored voice.
 */
package com.calterio.voiceguide.mini.ui.record;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Share;
import com.calterio.voiceguide.mini.data.request.ShareListItem;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

import java.util.ArrayList;

public class ShareVoiceListPanel extends ViewElement implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int MSG_UPDATE_BEGIN = 0;
	private static final int MSG_UPDATE_COMPLETE = 1;
	private static final int MSG_UPDATE_FAILED = 2;
	private Button mAddNewBt;
	private Button mBackBt;
	private ListView mShareVoiceList;
	private ArrayList<ShareListItem> mItemList;
	private ProgressDialog mUpdateDialog;

	public ShareVoiceListPanel(Context context, int layoutResId,
			ViewAnimator dstViewAnimator) {
		super(context, layoutResId, dstViewAnimator);

		// add new topic btn
		mAddNewBt = (Button) view.findViewById(R.id.add_new_topic);
		mAddNewBt.setOnClickListener(this);

		// share list view;
		mShareVoiceList = (ListView) view.findViewById(R.id.share_list_view);
		mShareVoiceList.setOnItemClickListener(this);
		mUpdateDialog = new ProgressDialog(context);
		mUpdateDialog.setTitle(R.string.hint);
		mUpdateDialog.setMessage(context.getString(R.string.updating_share_list));
		mUpdateDialog.setCancelable(false);
		mUpdateDialog.setIndeterminate(true);
		// Sent before the thread starts, so the dialog's show is queued ahead of any result
		// message.
		mUpdateHandler.sendEmptyMessage(MSG_UPDATE_BEGIN);
		new Thread() {
			@Override
			public void run() {
				int what = MSG_UPDATE_COMPLETE;
				try {
					// getShareList returns null when there is no network. That still counts as
					// complete, and the list then holds only local items.
					mItemList = getShareList();
				} catch (Exception e) {
					e.printStackTrace();
					what = MSG_UPDATE_FAILED;
				} finally {
					// Whatever happened remotely, locally stored items are appended after the
					// server's items, in the same list object.
					if (mItemList == null)
						mItemList = new ArrayList<ShareListItem>();
					mItemList.addAll(new Share().getShareList());
				}
				// Sent once the local items are in, so the UI never sees the list change.
				mUpdateHandler.sendEmptyMessage(what);
			}
		}.start();
	}

	/**
	 * Returns null without any request when checkNetwork reports no connection, after calling
	 * showMessageBox with a no-network message. Otherwise it returns the inner list from the
	 * business call, and any failure propagates to the loader thread.
	 */
	private ArrayList<ShareListItem> getShareList() throws Exception {
		ArrayList<ShareListItem> list = null;
		if (!NetStatusHelper.checkNetwork(context)) {
			showMessageBox(context.getString(R.string.hint),
					context.getString(R.string.noNetwork));
		} else {
			VoiceGuideBusiness business = new VoiceGuideBusiness();
			list = business.getShareList().getShareList();
		}
		return list;
	}

	/**
	 * Both outcomes close the dialog and show whatever list was gathered; failure also shows a
	 * toast.
	 */
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_BEGIN:
				if (!mUpdateDialog.isShowing())
					mUpdateDialog.show();
				break;
			case MSG_UPDATE_COMPLETE:
				if (mUpdateDialog.isShowing())
					mUpdateDialog.dismiss();
				if (mItemList != null)
					mShareVoiceList.setAdapter(new ShareListAdapter(context,
							mItemList));
				break;
			case MSG_UPDATE_FAILED:
				if (mUpdateDialog.isShowing())
					mUpdateDialog.dismiss();
				if (mItemList != null)
					mShareVoiceList.setAdapter(new ShareListAdapter(context,
							mItemList));
				Toast.makeText(context, R.string.update_share_list_failed, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each click reloads the login state and copies the stored user id and name into Config, which
	 * RecordingPanel later uses in upload file names. When not logged in, the login panel is
	 * pushed whichever control was tapped.
	 */
	@Override
	public void onClick(View v) {
		SharedPreferences sp = context.getSharedPreferences("app_setting",
				Context.MODE_PRIVATE);
		boolean isLogin = sp.getBoolean("isLogin", false);
		final UserLoginPanel userloginpanel = new UserLoginPanel(context,
				R.layout.view_record_userlogin, contentPanel);
		Config.Uid = sp.getString("loginUid", null);
		Config.Uname = sp.getString("loginUname", null);
		if (!isLogin) {
			contentPanel.addView(userloginpanel.getView(),
					MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		} else {
			if (v == mAddNewBt) {
				AddTopicPanel addPanel = new AddTopicPanel(context,
						R.layout.view_record_add_topic, contentPanel);
				contentPanel.addView(addPanel.getView(),
						MainTab.LayoutParamsFillParent);
				contentPanel.showNext();
			} else if (v instanceof ImageView) {
				Share share = new Share();
				try {
					// The voice bytes come from local storage through Share, and any error shows a
					// generic warning.
					byte[] byteSound = share.getItemVoice((ShareListItem) v
							.getTag());
					VoiceGuideBusiness business = new VoiceGuideBusiness();
					business.playVoice(context, byteSound);
				} catch (Exception e) {
					e.printStackTrace();
					showMessageBox(context.getString(R.string.warning),
							context.getString(R.string.exception));
				}
			}
		}
	}

	/**
	 * Same login gate as onClick. For a logged-in user, the row tag set in getView supplies the
	 * item, and setStringInfo runs before the panel is shown so its fields are filled.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SharedPreferences sp = context.getSharedPreferences("app_setting",
				Context.MODE_PRIVATE);
		boolean isLogin = sp.getBoolean("isLogin", false);
		final UserLoginPanel userloginpanel = new UserLoginPanel(context,
				R.layout.view_record_userlogin, contentPanel);
		Config.Uid = sp.getString("loginUid", null);
		Config.Uname = sp.getString("loginUname", null);
		if (!isLogin) {
			contentPanel.addView(userloginpanel.getView(),
					MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		} else {
			ShareListItem item = (ShareListItem) view.getTag();
			RecordingPanel recordingPanel = new RecordingPanel(context,
					R.layout.view_recording, contentPanel);
			recordingPanel.setStringInfo(item);
			contentPanel.addView(recordingPanel.getView(),
					MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		}
	}

	/**
	 * Keeps the list it is given, not a copy. Every id is 0, so ids can't tell rows apart.
	 */
	private class ShareListAdapter<E extends ShareListItem> extends
			BaseAdapter {
		private ArrayList<E> mList;

		public ShareListAdapter(Context c, ArrayList<E> shareList) {
			mList = shareList;
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareListItem sListObj = mList.get(position);
			// Rows are recycled, so the tag and every field are rewritten on each call, not only
			// when a row is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.record_share_list_item, parent, false);
			}

			convertView.setTag(sListObj);
			updateShareListItemView(convertView, sListObj);

			return convertView;
		}

	}

	/**
	 * Fills one row. The count text is the number followed directly by the localized share_count
	 * label, so with 3 users it starts with 3.
	 */
	private void updateShareListItemView(View itemView, ShareListItem item) {
		TextView shareContentText = (TextView) itemView
				.findViewById(R.id.record_share_list_item_text);
		TextView shareCountText = (TextView) itemView
				.findViewById(R.id.record_share_count_text);
		TextView shareLangText = (TextView) itemView
				.findViewById(R.id.record_share_lang_text);
		ImageView hasRecordedImage = (ImageView) itemView
				.findViewById(R.id.record_has_recorded_img);
		shareContentText.setText(item.getSubject());
		shareCountText.setText(item.getShareUserCount()
				+ context.getString(R.string.share_count));
		shareLangText.setText(item.getLangName());
		// Only recorded items get a visible, clickable speaker icon. The GONE branch matters
		// because a recycled row may still show the icon from a recorded item.
		if (item.IsRecorded()) {
			hasRecordedImage.setVisibility(View.VISIBLE);
			hasRecordedImage.setImageResource(R.drawable.speaker_play);
			hasRecordedImage.setTag(item);
			hasRecordedImage.setOnClickListener(this);
		} else {
			hasRecordedImage.setVisibility(View.GONE);
		}

	}
}
