/*
 * Builds the package-browsing panel: three tab buttons choose which package list feeds the
 * ListView, and a recommended strip above it shows icon buttons for recommended packages. Tapping
 * a list row or a strip button goes through pkgClickedEvent, which opens the installed package's
 * category panel, confirms a download, or opens the buy view. The `current` field records the
 * selected tab and is compared by identity, so refreshCurrentList can reload the matching list.
 * Strip bitmaps live in their own map and are recycled before each rebuild and in cleanUpBitmap,
 * while list icons are cached in the inherited bitmapManager.
 */
package com.calterio.voiceguide.mini.ui.official;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.DBData;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.ui.widget.DownloadView;
import com.calterio.voiceguide.mini.utility.helper.ImageHelper;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class OfficialPanel extends ViewElement implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Decoded strip icons, keyed by package UId; every value is recycled and the map cleared
	 * before the strip is rebuilt and again in cleanUpBitmap.
	 */
	private WeakHashMap<String, Bitmap> commendBitmapManager;

	private VoiceGuideBusiness business;

	private DownloadView downloadView;

	private BuyView buyView;

	private ImageButton newest;

	/**
	 * Holds whichever of newest, inchina or abroad is selected; the other methods compare it by
	 * reference to choose the list to load.
	 */
	private ImageButton current;

	private ImageButton inchina;

	private ImageButton abroad;

	/**
	 * Set just before the download dialog is shown, so the confirm callback reads this field when
	 * it is pressed rather than a captured local.
	 */
	private Pkg mClickedPkg;

	/**
	 * Copied from Config.DENSITY on each strip rebuild and used to scale strip icons in the
	 * non-pair layout.
	 */
	private float mImageScale;

	private LinearLayout commendView;

	private ListView packageListView;

	private PackageListAdapter<Pkg> listAdapter;

	public OfficialPanel(Context context, int resId, ViewAnimator contentLayout) {
		super(context, resId, contentLayout);

		downloadView = new DownloadView(context, contentLayout.getRootView());
		buyView = new BuyView(context, contentLayout, this);

		business = new VoiceGuideBusiness();

		commendBitmapManager = new WeakHashMap<String, Bitmap>();

		newest = (ImageButton) view.findViewById(R.id.official_button_newest);
		newest.setOnClickListener(this);
		// Starts on the newest tab, which matches the newest list the adapter is built with below;
		// the "2" drawable marks the selected tab and "1" an unselected one.
		current = newest;
		current.setImageResource(R.drawable.newest2);

		inchina = (ImageButton) view.findViewById(R.id.official_bt_china);
		inchina.setOnClickListener(this);

		abroad = (ImageButton) view.findViewById(R.id.official_button_abroad);
		abroad.setOnClickListener(this);

		commendView = (LinearLayout) view
				.findViewById(R.id.official_commend_view);

		packageListView = (ListView) view
				.findViewById(R.id.official_package_list_view);
		// set real adapter
		listAdapter = new PackageListAdapter<Pkg>(context,
				business.getNewestPackageList());
		packageListView.setAdapter(listAdapter);
		packageListView.setOnItemClickListener(this);

		commendView = (LinearLayout) view
				.findViewById(R.id.official_commend_view);
		// Fills the strip once at construction; refreshCommendView repeats this with fresh data.
		updateCommendView(business.getCommendPackageList());
	}

	/**
	 * Reloads the list for whichever tab `current` points at, then rebuilds the strip, so both
	 * reflect the latest business data.
	 */
	public void refreshCurrentList() {
		if (current == newest) {
			listAdapter.resetData(business.getNewestPackageList());
		} else if (current == inchina) {
			listAdapter.resetData(business.getChinaPackageList());
		} else if (current == abroad) {
			listAdapter.resetData(business.getAbroadPackageList());
		}
		refreshCommendView();
	}

	public void refreshCommendView() {
		updateCommendView(business.getCommendPackageList());
	}

	/**
	 * Rebuilds the strip from scratch: it removes the old views, recycles the old bitmaps, then
	 * lays out either a two-button table or a vertical stack, depending on how many packages are
	 * passed in.
	 */
	private void updateCommendView(ArrayList<Pkg> commendPkgList) {
		commendView.removeAllViews();

		Bitmap bitmap1;
		Bitmap bitmap2;
		Pkg pkg1;
		Pkg pkg2;
		byte[] raw1;
		byte[] raw2;

		mImageScale = Config.DENSITY;

		// clean bitmaps
		Iterator<Map.Entry<String, Bitmap>> iter = commendBitmapManager.entrySet()
				.iterator();
		// The old buttons were removed above, so no view still draws these bitmaps when they are
		// recycled; clearing afterwards leaves the map ready for the new icons.
		while (iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			bitmap1 = entry.getValue();
			bitmap1.recycle();
		}
		commendBitmapManager.clear();

		int size = commendPkgList.size();
		// Exactly two packages use the inflated table layout with unscaled icons, and a package
		// without an icon still gets a button, just with a null image.
		if (size == 2) {
			bitmap1 = bitmap2 = null;
			pkg1 = commendPkgList.get(0);

			raw1 = pkg1.getCommendIcon();
			if (raw1 != null) {
				bitmap1 = ImageHelper.bytesToBitmap(pkg1.getCommendIcon());
				commendBitmapManager.put(pkg1.getUId(), bitmap1);
			}

			pkg2 = commendPkgList.get(1);
			raw2 = pkg2.getCommendIcon();
			if (raw2 != null) {
				bitmap2 = ImageHelper.bytesToBitmap(pkg2.getCommendIcon());
				commendBitmapManager.put(pkg2.getUId(), bitmap2);
			}

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TableLayout commendTable = (TableLayout) inflater.inflate(
					R.layout.commend_view_table_layout, commendView, false);

			ImageButton first = (ImageButton) commendTable
					.findViewById(R.id.commend_view_first_button);
			first.setImageBitmap(bitmap1);
			first.setTag(pkg1);
			first.setOnTouchListener(new IconOnTouchListener());

			ImageButton second = (ImageButton) commendTable
					.findViewById(R.id.commend_view_second_button);
			second.setImageBitmap(bitmap2);
			second.setTag(pkg2);
			second.setOnTouchListener(new IconOnTouchListener());

			commendView.addView(commendTable, MainTab.LayoutParamsWrapCotent);
		} else {
			LinearLayout group;
			LinearLayout.LayoutParams params;
			// Runs size + 1 times: i == 0 adds a blank leading button and each later i shows
			// package i - 1. For example, three packages give i = 0..3 and use packages 0..2,
			// while an empty list yields only the blank button.
			for (int i = 0; i < (size + 1); i++) {
				if (i == 0) {
					group = new LinearLayout(context);
					group.setOrientation(LinearLayout.VERTICAL);

					params = new LinearLayout.LayoutParams(
							MainTab.LayoutParamsWrapCotent);
					// Negative left, top and right margins (in pixels) pull each button slightly
					// past its group's edges, with a 10-pixel gap below.
					params.setMargins(-5, -5, -5, 10);

					ImageButton button = new ImageButton(context);
					button.setBackgroundColor(Color.TRANSPARENT);
					// This leading button has no tag, so its touch listener still dims it on
					// press, but the null tag check keeps pkgClickedEvent from running.
					button.setOnTouchListener(new IconOnTouchListener());
					group.addView(button, params);

					commendView.addView(group, MainTab.LayoutParamsWrapCotent);
				} else {
					bitmap1 = null;
					pkg1 = commendPkgList.get(i - 1);

					if (pkg1.getCommendIcon() != null) {
						bitmap1 = ImageHelper.bytesToBitmap(pkg1
								.getCommendIcon());
						// Scales each side by the density, so a 120×80 icon at density 1.5 becomes
						// 180×120, and the scaled copy is the one stored for recycling.
						bitmap1 = Bitmap.createScaledBitmap(bitmap1,
								(int) (bitmap1.getWidth() * mImageScale),
								(int) (bitmap1.getHeight() * mImageScale), true);
						commendBitmapManager.put(pkg1.getUId(), bitmap1);
					}

					// A package with no icon bytes gets no group at all in this layout, so the
					// stack can hold fewer buttons than there are packages.
					if (bitmap1 != null) {
						group = new LinearLayout(context);
						group.setOrientation(LinearLayout.VERTICAL);

						params = new LinearLayout.LayoutParams(
								MainTab.LayoutParamsWrapCotent);
						params.setMargins(-5, -5, -5, 10);

						if (bitmap1 != null) {
							ImageButton button = new ImageButton(context);
							button.setTag(pkg1);
							button.setBackgroundColor(Color.TRANSPARENT);
							button.setImageBitmap(bitmap1);
							button.setOnTouchListener(new IconOnTouchListener());
							group.addView(button, params);
						}
						commendView.addView(group, MainTab.LayoutParamsWrapCotent);
					}
				}
			}
		}
	}

	/**
	 * Gives strip buttons press feedback by hand: alpha drops on down and is restored on up or
	 * cancel, and only up opens the tagged package. It returns true for ImageButtons so the whole
	 * gesture keeps coming here.
	 */
	private class IconOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			if (v instanceof ImageButton) {
				result = true;
				ImageButton button = (ImageButton) v;
				Pkg pkg = null;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Alpha uses the 0–255 scale, so 100 dims the icon to about 40 percent while
					// it is pressed.
					button.setAlpha(100);
					break;
				case MotionEvent.ACTION_UP:
					button.setAlpha(255);

					pkg = (Pkg) button.getTag();
					if (pkg != null) {
						pkgClickedEvent(pkg);
					}

					break;
				case MotionEvent.ACTION_CANCEL:
					button.setAlpha(255);
					break;
				default:
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Recycles the strip bitmaps and empties their map, then defers to the base class for its own
	 * cleanup.
	 */
	@Override
	public void cleanUpBitmap() {
		Iterator<Map.Entry<String, Bitmap>> iter = commendBitmapManager.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			Bitmap bm = entry.getValue();
			bm.recycle();
		}
		commendBitmapManager.clear();
		super.cleanUpBitmap();
	}

	/**
	 * An installed package ("1") opens its category panel at child index 1 of the content
	 * animator. Otherwise the package must be available ("1"), the device must be connected, and
	 * the publish time must already have passed before a download is offered. A package that is
	 * neither installed nor available opens the buy view for a licence key.
	 */
	private void pkgClickedEvent(Pkg pkg) {
		if (pkg.isInstalled().equals("1")) {
			CatPanel catPanel = new CatPanel(context,
					R.layout.view_official_cat, contentPanel, pkg.getUId());

			// Inserts the category panel at index 1 and then calls showNext, which shows it only
			// while this panel is the animator's child 0.
			contentPanel.addView(catPanel.getView(), 1, MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		} else {
			boolean connected = NetStatusHelper.checkNetwork(context);

			if (pkg.isAvailable().equals("1")) {
				if (connected) {
					// Converts the current time to seconds, because getLasttime is compared as an
					// epoch-seconds value; a non-numeric value makes Long.valueOf throw.
					long curTime = System.currentTimeMillis() / 1000;
					long lastTime = Long.valueOf(pkg.getLasttime());
					if (lastTime < curTime) {
						mClickedPkg = pkg;
						AlertDialog confirmDownloadPkg = new AlertDialog.Builder(
								context)
								.setTitle(R.string.hint)
								.setMessage(
										context.getString(R.string.comfirm_down_pkg)
												+ mClickedPkg.getName())
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												downloadView.open(mClickedPkg);
											}
										}).setNegativeButton(R.string.cancel,
										null).create();
						confirmDownloadPkg.show();
					} else {
						new AlertDialog.Builder(context)
								.setTitle(R.string.hint)
								.setMessage(R.string.publishing_soon)
								.setPositiveButton(R.string.confirm, null)
								.create().show();
					}

				} else {
					new AlertDialog.Builder(context).setTitle(R.string.hint)
							.setMessage(R.string.noNetwork)
							.setPositiveButton(R.string.confirm, null).create()
							.show();
				}
			} else {
				buyView.open(pkg);
			}
		}
	}

	/**
	 * Creates a fresh row on every getView call without reusing convertView; icons stay cheap
	 * because updatePackageListItemView caches them by UId.
	 */
	private class PackageListAdapter<E extends DBData> extends
			AbstractListAdapter<E> {

		public PackageListAdapter(Context context, ArrayList<E> dataList) {
			super(context, dataList);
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
		public long getItemId(int position) {
			// Uses the UId string as the row id, so each UId must parse as a long, otherwise
			// parseLong throws NumberFormatException.
			String uid = list.get(position).getUId();
			return Long.parseLong(uid);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Pkg pkgObj = (Pkg) list.get(position);
			View view = inflater.inflate(R.layout.official_list_item, parent,
					false);
			updatePackageListItemView(view, pkgObj);
			return view;
		}
	}

	/**
	 * Fills one list row with icon, name, download count, rating bar and status badge, in that
	 * order.
	 */
	private void updatePackageListItemView(View view, Pkg pkgObj) {
		Bitmap bm = null;

		ImageView flagImage = (ImageView) view
				.findViewById(R.id.official_list_item_flag);
		// Decodes an icon only on a cache miss and stores it under the UId, so later rows for the
		// same package reuse the bitmap; a package without icon bytes leaves the image unset.
		bm = bitmapManager.get(pkgObj.getUId());
		if (null == bm) {
			byte[] iconRaw = pkgObj.getIcon();
			if (null != iconRaw) {
				bm = ImageHelper.bytesToBitmap(pkgObj.getIcon());
				bitmapManager.put(pkgObj.getUId(), bm);
				flagImage.setImageBitmap(bm);
			}
		} else {
			flagImage.setImageBitmap(bm);
		}

		TextView langText = (TextView) view
				.findViewById(R.id.official_list_item_lang_name);
		langText.setText(pkgObj.getName());

		TextView downloadText = (TextView) view
				.findViewById(R.id.official_list_item_download);
		downloadText.setText(String.format(" %s 下载 ",
				pkgObj.getDownloadTimes()));

		long ratingNumber = pkgObj.getDownloadTimes();
		ProgressBar ratingbar = (ProgressBar) view
				.findViewById(R.id.official_list_item_star);

		// a stored star rating wins over the download-count estimate
		SharedPreferences pre = context.getSharedPreferences("pkg_star",
				Context.MODE_PRIVATE);
		// Stored ratings are strings scaled by ten, so "4.5" becomes 45; a missing key defaults to
		// "0" and gives 0.
		int star = (int) (Float.valueOf(pre.getString(pkgObj.getUId(), "0")) * 10);

		if (star == 0) {
			// With no stored rating, the bar shows downloads divided by 1000 with integer
			// division, so 23,500 downloads give 23 and anything under 1000 gives 0.
			ratingbar.setProgress((int) (ratingNumber / 1000));
		} else {
			ratingbar.setProgress(star);
		}

		ImageView statusImage = (ImageView) view
				.findViewById(R.id.official_list_item_state);
		// Badge precedence is installed, then available, then a time check: a future publish time
		// shows coming soon, and a time that is now or past shows the lock.
		if (pkgObj.isInstalled().equals("1")) {
			statusImage.setImageResource(R.drawable.speaker_package);
		} else if (pkgObj.isAvailable().equals("1")) {
			statusImage.setImageResource(R.drawable.free);
		} else {
			long curTime = System.currentTimeMillis() / 1000;
			long lastTime = Long.valueOf(pkgObj.getLasttime());
			if (lastTime > curTime) {
				statusImage.setImageResource(R.drawable.coming_soon);
			} else {
				statusImage.setImageResource(R.drawable.locker);
			}
		}
	}

	public void closeDownloadView() {
		if (downloadView != null && downloadView.isShowing()) {
			downloadView.close();
		}
	}

	/**
	 * Closes at most one overlay per back press, checking the buy view before the download view,
	 * and returns true only when it closed one so the caller can skip its own back handling.
	 */
	public boolean onPressBackButton() {
		boolean intercept = false;
		if (buyView.isShowing()) {
			buyView.close();
			intercept = true;
		} else if (downloadView.isShowing()) {
			downloadView.close();
			intercept = true;
		}
		return intercept;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks the package up by position in the adapter rather than through the id argument, so
		// the ListView positions must match adapter indices.
		Pkg pkg = (Pkg) listAdapter.getItem(position);
		pkgClickedEvent(pkg);
	}

	@Override
	public void onClick(View v) {
		// A tagged ImageButton is handled as a package tap and returns early, so the tab buttons
		// reach the switching code below only when their tag holds no Pkg.
		if (v instanceof ImageButton) {
			ImageButton commendButton = (ImageButton) v;
			Pkg pkg = (Pkg) commendButton.getTag();
			if (pkg != null) {
				pkgClickedEvent(pkg);
				return;
			}
		}
		if (v == newest) {
			Log.i("Official", "newest.....");
			// Tapping the tab that is already selected does nothing; otherwise all three images
			// are swapped before the list data is replaced.
			if (current != newest) {
				newest.setImageResource(R.drawable.newest2);
				inchina.setImageResource(R.drawable.inchina1);
				abroad.setImageResource(R.drawable.aborad1);
				listAdapter.resetData(business.getNewestPackageList());
				current = newest;
			}
		} else if (v == inchina) {
			Log.i("Official", "inchina.....");
			if (current != inchina) {
				newest.setImageResource(R.drawable.newest1);
				inchina.setImageResource(R.drawable.inchina2);
				abroad.setImageResource(R.drawable.aborad1);
				listAdapter.resetData(business.getChinaPackageList());
				current = inchina;
			}
		} else if (v == abroad) {
			Log.i("Official", "abroad.....");
			if (current != abroad) {
				newest.setImageResource(R.drawable.newest1);
				inchina.setImageResource(R.drawable.inchina1);
				abroad.setImageResource(R.drawable.aborad2);
				listAdapter.resetData(business.getAbroadPackageList());
				current = abroad;
			}
		}
	}
}
