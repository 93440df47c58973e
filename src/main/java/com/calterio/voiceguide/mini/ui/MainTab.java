/*
 * Builds the app's main tabbed screen as an ActivityGroup: five buttons swap panels into a shared
 * content area, and only one tab's ViewAnimator is attached at a time. Startup checks the network
 * and, when it is on, handles any push intent and asks whether to sync the package list. Three
 * broadcast receivers react to connectivity changes, sync progress and package installation, and
 * most of them end by refreshing the official panel. Static Config fields are shared with other
 * code: network enablement, the last update day and the two popup panels, which every tab switch
 * and the back key close first.
 */
package com.calterio.voiceguide.mini.ui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.request.Archive;
import com.calterio.voiceguide.mini.data.response.CheckUpdate;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.db.DBHandler;
import com.calterio.voiceguide.mini.push.ResponsePush;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.service.sync.SyncService;
import com.calterio.voiceguide.mini.ui.hot.HotPanel;
import com.calterio.voiceguide.mini.ui.more.MorePanel;
import com.calterio.voiceguide.mini.ui.official.OfficialPanel;
import com.calterio.voiceguide.mini.ui.record.ShareVoiceListPanel;
import com.calterio.voiceguide.mini.ui.translate.TransPanel;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;
import com.mobclick.android.MobclickAgent;

import java.util.Calendar;

public class MainTab extends ActivityGroup implements View.OnClickListener {
	/**
	 * Shared layout params reused for every panel that is added to a ViewAnimator or to the
	 * content area.
	 */
	public static final LayoutParams LayoutParamsFillParent = new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	public static final LayoutParams LayoutParamsWrapCotent = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	private AlertDialog.Builder builder;

	/**
	 * True until the first connectivity broadcast arrives, so only that first broadcast triggers a
	 * network check.
	 */
	private boolean mStartUp = true;
	
	/**
	 * Set by hint(); while it stays false, every typed sync-completion broadcast refreshes the
	 * official list. If hint() never ran because the network was off, it keeps this default.
	 */
	private boolean hasPackageList = false;

	/**
	 * Tab button whose panel is showing; the hot, record, fav and more branches compare against it
	 * to ignore repeat clicks.
	 */
	private View current;

	/**
	 * Holds exactly one tab's ViewAnimator after each switch, because every branch calls
	 * removeAllViews before adding.
	 */
	private ViewGroup contentPanel;

	/**
	 * One animator per tab; each click rebuilds its contents instead of keeping the old panel.
	 */
	private ViewAnimator officialViews;
	private ViewAnimator hotViews;
	private ViewAnimator recordViews;
	private ViewAnimator favViews;
	private ViewAnimator moreViews;

	/**
	 * Built once in loadView and reused for every return to the official tab, unlike the other
	 * tabs' panels.
	 */
	private OfficialPanel officialPanel;

	private Button official;
	private Button hot;
	private Button record;
	private Button fav;
	private Button more;

	/**
	 * Created in onCreate and unregistered and nulled in onDestroy; the null checks keep
	 * unregister from running twice.
	 */
	private SyncEventReceiver syncReceiver;
	private PackageEventReceiver pkgReceiver;
	private ConnectivityChangeReceiver connReceiver;

	private RelativeLayout adview;
	private TextView mAdText;
	/**
	 * Link opened when the ad text is tapped; it comes from the second element of the ad info
	 * array.
	 */
	private String mUpdateUrl;
	private CheckUpdate mCheck;
	
	/**
	 * The OR of nothing: it is the AND of the live network check and the global enable flag, and
	 * it is cleared when the user declines the sync prompt.
	 */
	private boolean mNetStatus;
	
	private static final int MSG_CLOSE_ADVIEW = 0;
	/**
	 * Created on the UI thread so the ad timer thread can hide the ad view through a message
	 * instead of touching the view from a background thread.
	 */
	private final Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLOSE_ADVIEW:
				adview.setVisibility(View.INVISIBLE);
				break;
			}
		}

	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, and the display density is
		// stored in Config before any panel is built.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Config.DENSITY = dm.density;

		setContentView(R.layout.main_tab);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The non-short-circuit & makes checkNetwork run even when Config.isEnableNetwork is
		// false, so its side effects always happen.
		mNetStatus = NetStatusHelper.checkNetwork(this) & Config.isEnableNetwork;
		if (!mNetStatus) {
			Toast.makeText(this, "网络设置已关闭，无法更新数据", Toast.LENGTH_LONG).show();			
		}else{
			// The launch intent goes through the same push handling as later intents, so a push
			// that started the activity still shows its dialog.
			if (getIntent() != null) {
				onNewIntent(getIntent());
			}
			
			hint();
		}

		// The database path is set again here even though onNewIntent may already have set it,
		// because the network-off branch skips onNewIntent.
		setupDatabase();
		loadView();

		// Receivers are registered last, after loadView, so officialPanel exists before any sync
		// or install broadcast can refresh it.
		connReceiver = new ConnectivityChangeReceiver();

		registerReceiver(connReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		syncReceiver = new SyncEventReceiver();
		registerReceiver(syncReceiver, new IntentFilter(
				"com.calterio.voiceguide.service.sync.SyncData"));

		pkgReceiver = new PackageEventReceiver();
		registerReceiver(pkgReceiver, new IntentFilter(
				"com.calterio.voiceguide.service.install.PackageInstallationServiceReceiver"));
	}

	/**
	 * Sets the shared DBHandler path, then opens and immediately closes the database; no handle is
	 * kept open.
	 */
	private void setupDatabase() {
		DBHandler.setDBPath("/sdcard/mfo/voiceguide", "data");
		DBAdapter adapter = new DBAdapter();
		adapter.openDb(this);
		adapter.closeDb();
	}

	/**
	 * ask the user whether to sync the package list
	 */
	public void hint() {
		// The package-list check runs before the dialog is built, so the result also controls
		// which sync broadcasts refresh the list later.
		VoiceGuideBusiness business = new VoiceGuideBusiness();
		hasPackageList = business.hasPackageList();
		
		builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.hint);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming starts SyncService with the "update" extra set to "true".
						startSyncService();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining turns networking off for the whole session through the static
						// Config flag, not only for this screen.
						mNetStatus=false;
						Config.isEnableNetwork=false;
					}
				});
		// A missing package list always prompts. Otherwise the prompt appears only when checkDate
		// reports that a week has passed.
		if (hasPackageList == false) {
			builder.setMessage(R.string.first_update);
			builder.create().show();
		} else if (checkDate()) {
			SharedPreferences sp = this.getSharedPreferences("sync_state",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Today's day is saved before the user answers, so the next prompt is at least seven
			// days away even if this one is declined.
			Config.UPDATE_PKG_DAY = Calendar.getInstance().get(
					Calendar.DAY_OF_YEAR);
			editor.putInt("update_pkg", Config.UPDATE_PKG_DAY);
			editor.commit();
			builder.setMessage(R.string.confirm_update);
			builder.create().show();
		}

	}

	/**
	 * Reads the saved day of year into Config.UPDATE_PKG_DAY and returns true when it is at least
	 * seven days old or later than today. With a saved day of 100, today 107 gives 100 >= 100, so
	 * true, and today 106 gives 99 >= 100, so false. With a saved day of 360, today 3 is caught by
	 * now < saved. The default 0 returns true once today is 7 or later.
	 */
	private boolean checkDate() {
		boolean flag = false;
		int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		int sevendays = now - 7;
		SharedPreferences sp = this.getSharedPreferences("sync_state",
				Context.MODE_PRIVATE);
		Config.UPDATE_PKG_DAY = sp.getInt("update_pkg", 0);
		// the day of year restarts after new year
		if (sevendays >= Config.UPDATE_PKG_DAY || now < Config.UPDATE_PKG_DAY)
			flag = true;
		return flag;
	}

	/**
	 * Wires all five tab buttons to this activity's onClick and starts with the official tab
	 * highlighted and current.
	 */
	private void loadView() {
		official = (Button) findViewById(R.id.main_tab_button_official);
		official.setOnClickListener(this);
		official.setBackgroundResource(R.drawable.official2);
		current = official;

		hot = (Button) findViewById(R.id.main_tab_button_hot);
		hot.setOnClickListener(this);

		record = (Button) findViewById(R.id.main_tab_button_record);
		record.setOnClickListener(this);

		fav = (Button) findViewById(R.id.main_tab_button_fav);
		fav.setOnClickListener(this);

		more = (Button) findViewById(R.id.main_tab_button_more);
		more.setOnClickListener(this);

		contentPanel = (ViewGroup) findViewById(R.id.main_tab_contentview);
		adview = (RelativeLayout) findViewById(R.id.main_tab_adview);

		// Every animator uses slide transitions except the record animator, which fades.
		officialViews = new ViewAnimator(this);
		officialViews.setOutAnimation(this, android.R.anim.slide_out_right);
		officialViews.setInAnimation(this, android.R.anim.slide_in_left);

		hotViews = new ViewAnimator(this);
		hotViews.setOutAnimation(this, android.R.anim.slide_out_right);
		hotViews.setInAnimation(this, android.R.anim.slide_in_left);

		recordViews = new ViewAnimator(this);
		recordViews.setOutAnimation(this, android.R.anim.fade_out);
		recordViews.setInAnimation(this, android.R.anim.fade_in);

		favViews = new ViewAnimator(this);
		favViews.setOutAnimation(this, android.R.anim.slide_out_right);
		favViews.setInAnimation(this, android.R.anim.slide_in_left);

		moreViews = new ViewAnimator(this);
		moreViews.setOutAnimation(this, android.R.anim.slide_out_right);
		moreViews.setInAnimation(this, android.R.anim.slide_in_left);

		// Only the official animator is attached at startup; the other tabs' panels are created
		// when their buttons are first clicked.
		contentPanel.addView(officialViews, LayoutParamsFillParent);

		officialPanel = new OfficialPanel(this, R.layout.view_official,
				officialViews);
		officialViews.addView(officialPanel.getView(), 0, LayoutParamsFillParent);
	}

	/**
	 * Shows the ad bar only when loadAdInfo returns a non-null array: element 0 is the displayed
	 * text and element 1 is the link.
	 */
	private void showAdView() {
		VoiceGuideBusiness business = new VoiceGuideBusiness();
		String[] adInfo = business.loadAdInfo(this);
		if (adInfo != null) {
			mUpdateUrl = adInfo[1];
			mAdText = (TextView) adview.findViewById(R.id.ad_text);
			mAdText.setText(adInfo[0]);
			mAdText.setOnClickListener(this);
			adview.setVisibility(View.VISIBLE);
			// After sleeping 10000 ms (ten seconds), the thread asks mainHandler to hide the ad;
			// an interrupted sleep is swallowed and the ad is still hidden.
			new Thread() {
				public void run() {
					try {
						sleep(10000);
					} catch (Exception e) {
					}
					mainHandler.sendEmptyMessage(MSG_CLOSE_ADVIEW);
				}
			}.start();
		}
	}

	/**
	 * The "update" extra is passed as the string "true", not as a boolean.
	 */
	private void startSyncService() {
		Intent i = new Intent(this, SyncService.class);
		i.putExtra("update", "true");
		startService(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While the activity is visible, the hardware volume keys control the music stream; onStop
		// restores the default stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Runs on every start, so the ad bar reappears for ten seconds each time the activity
		// returns to the foreground.
		showAdView();

	}

	@Override
	protected void onStop() {
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Re-applies the same database path used by setupDatabase each time the activity resumes.
		DBHandler.setDBPath("/sdcard/mfo/voiceguide", "data");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs before the extra check, so every new intent resets the database path, even one
		// without a push action.
		setupDatabase();
		if (intent.hasExtra("push_action")) {
			String pushAction = intent.getStringExtra("push_action");
			if (pushAction != null
					&& pushAction.equals("notification")) {
				final ResponsePush res = (ResponsePush) intent
						.getSerializableExtra("data");
				if (res.getCommand() != null) {
					// A command such as "url:abc" has "url" before its first colon. Confirming
					// then opens "abc", the part after "url:", with ACTION_VIEW.
					if (res.getCommand().split(":")[0].equals("url")) {
						new AlertDialog.Builder(this.getActivity())
								.setTitle(R.string.hint)
								.setMessage(res.getMsgContent())
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Uri uri = Uri.parse(res
														.getCommand().split(
																"url:")[1]);
												Intent i = new Intent(
														Intent.ACTION_VIEW, uri);
												startActivity(i);
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.create().show();
					} else {
						// A command with any other prefix, or no command at all, only shows the
						// message text with a confirm button.
						new AlertDialog.Builder(this.getActivity())
								.setTitle(R.string.hint)
								.setMessage(res.getMsgContent())
								.setPositiveButton(R.string.confirm, null)
								.create().show();
					}
				} else {
					new AlertDialog.Builder(this.getActivity())
							.setTitle(R.string.hint)
							.setMessage(res.getMsgContent())
							.setPositiveButton(R.string.confirm, null).create()
							.show();
				}
			} else if (pushAction != null
					&& pushAction.equals("checkupdate")) {
				// Update intents carry a CheckUpdate whose intro is shown as the message and whose
				// URL is opened on confirm.
				final CheckUpdate update = (CheckUpdate) intent
						.getSerializableExtra("data");
				new AlertDialog.Builder(this.getActivity())
						.setTitle(R.string.version)
						.setMessage(update.getIntro())
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Uri uri = Uri.parse(update.getUrl());
										Intent i = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(i);
									}
								})
						.setNegativeButton(R.string.cancel, null).create()
						.show();
			}
			// The superclass is called only when the intent has a push_action extra.
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// The sync service is stopped before the receivers are removed, so no further sync
		// broadcasts are expected.
		Intent i = new Intent(this, SyncService.class);
		stopService(i);

		if (syncReceiver != null) {
			this.unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}

		if (pkgReceiver != null) {
			// The install progress dialog is dismissed so it does not outlive its window.
			if (pkgReceiver.dialog != null) {
				pkgReceiver.dialog.dismiss();
			}
			this.unregisterReceiver(pkgReceiver);
			pkgReceiver = null;
		}

		if (connReceiver != null) {
			this.unregisterReceiver(connReceiver);
			connReceiver = null;
		}
		if (officialPanel != null) {
			// Bitmap cleanup runs before views are detached.
			officialPanel.cleanUpBitmap();
		}

		if (contentPanel != null) {
			contentPanel.removeAllViews();
		}

		if (recordViews != null) {
			recordViews.removeAllViews();
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: in order, the official panel, then the voice popup,
		// then the category popup get a chance to close something, and only if none did is the
		// quit dialog shown.
		boolean processed = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			/**
			 * let the official panel handle the back key first
			 */
			if (officialPanel != null && officialPanel.onPressBackButton()) {
				processed = true;
				break;
			}
			/**
			 * if voice panel is showing, close it.
			 */
			if (Config.VOICE_PANEL != null && Config.VOICE_PANEL.removePopUp()) {
				processed = true;
				break;
			}
			if (Config.CAT_PANEL != null && Config.CAT_PANEL.removePopUp()) {
				processed = true;
				break;
			}

			showConfirmQuitDialog();
			processed = true;
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
			break;
		}
		return processed;
	}

	/**
	 * Only the confirm button finishes the activity; cancel dismisses the dialog and keeps the app
	 * running.
	 */
	private void showConfirmQuitDialog() {
		new AlertDialog.Builder(MainTab.this.getActivity())
				.setTitle(R.string.confirm_quit_title)
				.setMessage(R.string.confirm_quit)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	@Override
	public void onClick(View v) {
		// Unlike the other tabs, the official tab has no early return when it is already current,
		// so clicking it again refreshes and reattaches the same panel.
		if (v == official) {

			if (Config.VOICE_PANEL != null) {
				Config.VOICE_PANEL.removePopUp();
			}
			if (Config.CAT_PANEL != null) {
				Config.CAT_PANEL.removePopUp();
			}
			officialPanel.refreshCurrentList();
			contentPanel.removeAllViews();

			official.setBackgroundResource(R.drawable.official2);
			hot.setBackgroundResource(R.drawable.hot1);
			more.setBackgroundResource(R.drawable.more1);
			fav.setBackgroundResource(R.drawable.fav1);

			// Clearing the animator before adding keeps index 0 as the only child, and detaches
			// the panel's view so it can be added again.
			if (officialViews.getChildCount() != 0) {
				officialViews.removeAllViews();
			}

			officialViews.addView(officialPanel.getView(), 0,
					LayoutParamsFillParent);

			contentPanel.addView(officialViews, LayoutParamsFillParent);
			current = official;

		} else if (v == hot) {
			// A repeat click on the current tab does nothing, so the hot panel is not rebuilt.
			if (current == hot) {
				return;
			}

			if (Config.VOICE_PANEL != null) {
				Config.VOICE_PANEL.removePopUp();
			}

			if (Config.CAT_PANEL != null) {
				Config.CAT_PANEL.removePopUp();
			}

			contentPanel.removeAllViews();

			hotViews.removeAllViews();
			official.setBackgroundResource(R.drawable.official1);
			hot.setBackgroundResource(R.drawable.hot2);
			more.setBackgroundResource(R.drawable.more1);
			fav.setBackgroundResource(R.drawable.fav1);
			if (hotViews.getChildCount() != 0) {
				hotViews.removeAllViews();
			}

			// A new HotPanel is built on every switch to this tab, so it starts from fresh state.
			HotPanel hotPanel = new HotPanel(this, R.layout.view_hot, hotViews,
					null);
			hotViews.addView(hotPanel.getView(), 0, LayoutParamsFillParent);
			contentPanel.addView(hotViews, LayoutParamsFillParent);

			current = hot;

		} else if (v == record) {
			if (current == record) {
				return;
			}

			if (Config.VOICE_PANEL != null) {
				Config.VOICE_PANEL.removePopUp();
			}

			if (Config.CAT_PANEL != null) {
				Config.CAT_PANEL.removePopUp();
			}

			contentPanel.removeAllViews();
			official.setBackgroundResource(R.drawable.official1);
			hot.setBackgroundResource(R.drawable.hot1);
			more.setBackgroundResource(R.drawable.more1);
			fav.setBackgroundResource(R.drawable.fav1);
			if (recordViews.getChildCount() != 0) {
				recordViews.removeAllViews();
			}
			// Each switch to the record tab builds a new ShareVoiceListPanel inside the fading
			// animator.
			ShareVoiceListPanel sharePanel = new ShareVoiceListPanel(this,
					R.layout.view_record_sharelist, recordViews);
			recordViews.addView(sharePanel.getView(), 0, LayoutParamsFillParent);

			contentPanel.addView(recordViews, LayoutParamsFillParent);
			current = record;

		} else if (v == fav) {
			if (current == fav) {
				return;
			}

			if (Config.VOICE_PANEL != null) {
				Config.VOICE_PANEL.removePopUp();
			}
			if (Config.CAT_PANEL != null) {
				Config.CAT_PANEL.removePopUp();
			}

			contentPanel.removeAllViews();
			favViews.removeAllViews();

			official.setBackgroundResource(R.drawable.official1);
			hot.setBackgroundResource(R.drawable.hot1);
			more.setBackgroundResource(R.drawable.more1);
			fav.setBackgroundResource(R.drawable.fav2);
			if (favViews.getChildCount() != 0) {
				favViews.removeAllViews();
			}

			// The fav button shows a TransPanel built from the translate layout.
			TransPanel transPanel = new TransPanel(this,
					R.layout.view_translate, favViews);
			favViews.addView(transPanel.getView(), 0, LayoutParamsFillParent);

			contentPanel.addView(favViews, LayoutParamsFillParent);
			current = fav;

		} else if (v == more) {
			if (current == more) {
				return;
			}

			if (Config.VOICE_PANEL != null) {
				Config.VOICE_PANEL.removePopUp();
			}
			if (Config.CAT_PANEL != null) {
				Config.CAT_PANEL.removePopUp();
			}

			contentPanel.removeAllViews();

			official.setBackgroundResource(R.drawable.official1);
			hot.setBackgroundResource(R.drawable.hot1);
			fav.setBackgroundResource(R.drawable.fav1);
			more.setBackgroundResource(R.drawable.more2);
			if (moreViews.getChildCount() != 0) {
				moreViews.removeAllViews();
			}

			// The more tab is rebuilt on every switch, like the hot, record and fav tabs.
			MorePanel morePanel = new MorePanel(this, R.layout.view_more,
					moreViews);
			moreViews.addView(morePanel.getView(), 0, LayoutParamsFillParent);

			contentPanel.addView(moreViews, LayoutParamsFillParent);

			current = more;

		} else if (v == mAdText) {
			if (Config.VOICE_PANEL != null) {
				Config.VOICE_PANEL.removePopUp();
			}
			if (Config.CAT_PANEL != null) {
				Config.CAT_PANEL.removePopUp();
			}

			try {
				Uri uri = Uri.parse(mUpdateUrl);
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ConnectivityChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the network only on the first broadcast, and only if networking is still
			// enabled; the flag is cleared either way.
			if (mStartUp && Config.isEnableNetwork)
				NetStatusHelper.checkNetwork(context);
			mStartUp = false;
		}
	}

	private class SyncEventReceiver extends BroadcastReceiver {

		private ProgressDialog dialog;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A toast broadcast takes precedence. Otherwise a "screen" extra of 0 or 1 cancels the
			// dialog, a "type" extra of 0 to 2 marks one sync as finished, and with neither extra
			// a true "commend" flag forces a refresh.
			boolean isToastMessage = intent.getBooleanExtra("toast", false);
			if (isToastMessage) {
				String msg = intent.getStringExtra("message");
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			} else {
				int screen = intent.getIntExtra("screen", -1);
				if (screen != -1) {
					switch (screen) {
					case 0:
					case 1:
						if (dialog != null) {
							dialog.cancel();
						}
						break;
					default:
						break;
					}
				} else {
					int pkgType = intent.getIntExtra("type", -1);
					if (pkgType != -1) {
						switch (pkgType) {
						case 0:
							Log.e("SyncReceiver", "newest sync done ......."
									+ pkgType);
							// Refreshes only when no package list existed at prompt time. Other
							// type values are ignored.
							if(hasPackageList == false)
								officialPanel.refreshCurrentList();
							break;
						case 1:
							Log.d("SyncReceiver", "china sync done ........" + pkgType);
							if(hasPackageList == false)
								officialPanel.refreshCurrentList();
							break;
						case 2:
							Log.d("SyncReceiver", "abroad sync done" + pkgType);
							if(hasPackageList == false)
								officialPanel.refreshCurrentList();
							break;
						}
					} else {
						boolean isCommendedSync = intent.getBooleanExtra(
								"commend", false);
						if (isCommendedSync) {
							officialPanel.refreshCurrentList();
						}
					}
				}
			}
		}
	}

	private class PackageEventReceiver extends BroadcastReceiver {

		private ProgressDialog dialog;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "action" code chooses the lifecycle step: 0 ongoing, 1 start, 2 error, 3
			// complete. A "current" percentage is handled separately afterwards, so one broadcast
			// can carry both.
			int action = intent.getIntExtra("action", -1);
			switch (action) {
			case 0:
				onHasOngoingTask();
				break;
			case 1:
				// Inside this receiver, this call resolves to its own private onStart, not the
				// activity's lifecycle method.
				onStart();
				break;
			case 2:
				String message = intent.getStringExtra("message");
				onException(message);
				break;
			case 3:
				String uid = intent.getStringExtra("uid");
				onComplete(uid);
				break;
			}

			int progress = intent.getIntExtra("current", -1);
			if (progress != -1) {
				updateProgress(progress);
			}
		}

		/**
		 * Reuses an existing dialog if there is one, so repeated ongoing-task broadcasts do not
		 * stack dialogs.
		 */
		private void onHasOngoingTask() {
			Log.i("Voiceguide", "has language package installation");
			if (dialog == null) {
				dialog = createProgressDialog("提示", "正在安装语言包...", false);
			}
			dialog.show();
		}

		/**
		 * Creates the dialog lazily if no start broadcast came first, then appends the percentage,
		 * so a value of 40 is shown followed by "40%".
		 */
		private void updateProgress(int current) {
			if (dialog == null) {
				dialog = createProgressDialog("提示", "正在安装语言包...", false);
			}
			dialog.setMessage("正在安装语言包..." + current + "%");
			dialog.show();
		}

		/**
		 * Cancels any previous dialog and always creates a new one, so each installation starts
		 * with a fresh progress display.
		 */
		private void onStart() {
			Log.i("Voiceguide", "start language package installation");
			if (dialog != null) {
				dialog.cancel();
			}
			dialog = createProgressDialog("提示", "正在安装语言包...", false);
			dialog.show();
		}

		private void onException(String message) {
			Log.e("Voiceguide", "exception on package installer: " + message);
			if (dialog != null) {
				dialog.cancel();
			}
			// The error dialog's only button dismisses it, and the progress dialog is already
			// cancelled.
			new AlertDialog.Builder(MainTab.this.getActivity())
					.setTitle("错误信息").setMessage("遇到错误，请从新下载并安装")
					.setNegativeButton(R.string.confirm, null).create().show();
		}

		private void onComplete(final String uid) {
			Log.i("Voiceguide", "package install complete");
			if (dialog != null) {
				dialog.cancel();
			}
			new AlertDialog.Builder(MainTab.this.getActivity()).setTitle("提示")
					.setMessage("语音包安装完成")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download view is closed and the list refreshed only when the
							// user confirms the completion dialog.
							officialPanel.closeDownloadView();
							officialPanel.refreshCurrentList();
						}
					}).create().show();

			// Reports the installed package id, together with the device id and the value "1", on
			// a background thread so the network call stays off the UI thread; failures are only
			// printed.
			new Thread() {
				public void run() {
					try {
						ServiceImp service = ServiceImp.getInstance();
						Archive archive = new Archive(Config.DEVICE_ID, uid,
								"1");
						service.confirmArchive(archive);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Every caller in this file passes false for cancelable, so the back key cannot dismiss these
	 * progress dialogs.
	 */
	private ProgressDialog createProgressDialog(String title,
			String description, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(description);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Returns this activity, which the alert builders use as their context.
	 */
	private ActivityGroup getActivity() {
		return this;
	}

}
