/*
 * The constructor builds the whole screen and stores the panel in the static Config.CAT_PANEL,
 * replacing any earlier one. Deeper screens are pushed by adding their view to the shared
 * ViewAnimator and calling showNext, and back pops this one with showPrevious and removeView. The
 * share popup is created on the first share press, and removePopUp closes it before leaving or
 * sharing. When an opened SubCatPanel shows this panel again, its showing listener animates the
 * row that opened it.
 */
package com.calterio.voiceguide.mini.ui.official;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.calterio.voiceguide.mini.ui.AnimHandler;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.utility.helper.ImageHelper;

import java.util.ArrayList;

/**
 * Lists the top categories of an installed package. A row opens a SubCatPanel; the search row
 * lists the package's voices whose original holds the text; share hands the package name to the
 * renren or weibo app.
 */
public class CatPanel extends ViewElement implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Used with setPackage, so the share intent goes to that one app only.
	 */
	private static final String RENREN_PACKAGE = "com.renren.mobile.android";

	private static final String WEIBO_PACKAGE = "com.sina.weibo";

	private VoiceGuideBusiness business;

	private String pkgUid;

	private Pkg pkg;

	private TextView title;

	private Button back;

	private Button share;

	private EditText searchText;

	private Button searchButton;

	private ListView list;

	private CatListAdapter<Cat> adapter;

	/**
	 * Null until the first share press creates it.
	 */
	private PopupWindow sharePopup;

	private Button shareWeibo;

	private Button shareRenren;

	/**
	 * The row last opened, animated by OnShowingEvent when its SubCatPanel returns.
	 */
	private View selectedItemView;

	public CatPanel(Context context, int resId, ViewAnimator contentLayout,
			String pkgUid) {
		super(context, resId, contentLayout);
		Config.CAT_PANEL = this;

		this.pkgUid = pkgUid;
		business = new VoiceGuideBusiness();
		// This row is passed to every SubCatPanel opened from the list.
		pkg = Pkg.loadFromDb(pkgUid);

		title = (TextView) view.findViewById(R.id.official_cat_title_text);
		// The title shows the package name, and sharePackage sends that same text.
		title.setText(business.getPkg(pkgUid).getName());

		back = (Button) view.findViewById(R.id.official_cat_back);
		back.setOnClickListener(this);

		share = (Button) view.findViewById(R.id.official_cat_share);
		share.setOnClickListener(this);

		searchText = (EditText) view.findViewById(R.id.official_cat_search_text);
		searchButton = (Button) view
				.findViewById(R.id.official_cat_search_button);
		searchButton.setOnClickListener(this);

		adapter = new CatListAdapter<Cat>(context, business.getCatList(pkgUid));
		list = (ListView) view.findViewById(R.id.official_cat_list_view);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			// The popup is closed first, since it is a separate window and would stay on screen
			// after the panel leaves.
			removePopUp();
			// showPrevious runs while this view is still a child; then the view is dropped from
			// the animator.
			contentPanel.showPrevious();
			contentPanel.removeView(view);
		} else if (v == searchButton) {
			search();
		} else if (v == share) {
			if (sharePopup == null) {
				createSharePopup();
			}
			// Pressing share while the popup shows leaves it as it is.
			if (!sharePopup.isShowing()) {
				sharePopup.showAsDropDown(share);
			}
		} else if (v == shareWeibo) {
			sharePackage(WEIBO_PACKAGE);
		} else if (v == shareRenren) {
			sharePackage(RENREN_PACKAGE);
		}
	}

	/**
	 * The installer keeps the package id in each voice's lanId, so the search runs over that id.
	 */
	private void search() {
		String text = searchText.getText().toString().trim();
		// The text is trimmed first, so input of only spaces also gets the hint box instead of a
		// search.
		if (text.length() == 0) {
			showMessageBox(context.getString(R.string.hint),
					context.getString(R.string.search));
			return;
		}
		ArrayList<Voice> result = business.getSearchVoiceList(pkgUid, text);
		// Each search pushes a new SearchlistPanel, even with the same text.
		SearchlistPanel searchPanel = new SearchlistPanel(context,
				R.layout.view_official_voice, contentPanel, result);
		contentPanel.addView(searchPanel.getView(),
				MainTab.LayoutParamsFillParent);
		contentPanel.showNext();
	}

	private void createSharePopup() {
		View popView = inflater.inflate(R.layout.sharelist_popup, null);
		shareWeibo = (Button) popView.findViewById(R.id.sharelist_weibo);
		shareWeibo.setOnClickListener(this);
		shareRenren = (Button) popView.findViewById(R.id.sharelist_renren);
		shareRenren.setOnClickListener(this);

		sharePopup = new PopupWindow(popView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside touches dismiss the popup only when it has a background.
		sharePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Together with the transparent background, this lets a touch outside the popup close it.
		sharePopup.setOutsideTouchable(true);
	}

	private void sharePackage(String appPackage) {
		removePopUp();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, title.getText().toString());
		// If that app is missing, startActivity throws ActivityNotFoundException and a toast shows
		// instead.
		intent.setPackage(appPackage);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有找到可以分享的应用", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dismisses the share popup if it shows. True when it did, so the back key stops here.
	 */
	public boolean removePopUp() {
		// With no popup created yet, this just returns false.
		if (sharePopup != null && sharePopup.isShowing()) {
			sharePopup.dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cat cat = (Cat) adapter.getItem(position);
		SubCatPanel subCatPanel = new SubCatPanel(context,
				R.layout.view_official_subcat, contentPanel, cat, pkg);
		// The listener lets this panel react once the SubCatPanel view is left and this one shows
		// again.
		subCatPanel.setOnShowingListener(new OnShowingEvent());
		contentPanel.addView(subCatPanel.getView(),
				MainTab.LayoutParamsFillParent);
		contentPanel.showNext();

		// Kept after the push so OnShowingEvent can animate it later.
		selectedItemView = view;
	}

	/**
	 * The icon and its selected variant are decoded once per category and kept in bitmapManager
	 * under the uid and the uid + "_s". The selected icon shows while the row is pressed.
	 */
	private void updateCatListItem(View itemView, Cat cat) {
		ImageView icon = (ImageView) itemView
				.findViewById(R.id.official_cat_list_item_icon);
		Bitmap bm = getIconBitmap(cat, false);
		Bitmap selBm = getIconBitmap(cat, true);
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state is added first because StateListDrawable takes the first matching
		// entry and the empty set matches every state; in the other order the selected icon would
		// never show.
		if (selBm != null) {
			drawable.addState(new int[] { android.R.attr.state_pressed },
					new BitmapDrawable(context.getResources(), selBm));
		}
		// A category without an icon adds no state, so the row shows an empty drawable.
		if (bm != null) {
			drawable.addState(new int[] {},
					new BitmapDrawable(context.getResources(), bm));
		}
		icon.setImageDrawable(drawable);

		TextView text = (TextView) itemView
				.findViewById(R.id.official_cat_list_item_text);
		text.setText(cat.getName());
	}

	private Bitmap getIconBitmap(Cat cat, boolean selected) {
		// For uid "12" the keys are "12" and "12_s", so both variants share one cache without
		// clashing.
		String key = selected ? cat.getUId() + "_s" : cat.getUId();
		Bitmap bm = bitmapManager.get(key);
		if (bm == null) {
			// The blob is read from the table only until its bitmap is cached.
			byte[] raw = selected ? cat.getSelIcon() : cat.getIcon();
			// A null blob is not cached, so the lookup is tried again each time the row binds.
			if (raw != null) {
				bm = ImageHelper.bytesToBitmap(raw);
				bitmapManager.put(key, bm);
			}
		}
		return bm;
	}

	private class CatListAdapter<E extends DBData> extends
			AbstractListAdapter<E> {

		public CatListAdapter(Context context, ArrayList<E> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cat cat = (Cat) list.get(position);
			// Only a null convertView inflates a new row; recycled rows are refilled by
			// updateCatListItem.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.official_cat_list_item,
						parent, false);
			}
			updateCatListItem(convertView, cat);
			return convertView;
		}
	}

	private class OnShowingEvent implements ViewElement.OnShowingListener {

		@Override
		public void onShowing() {
			// Null when no row has been opened yet.
			if (selectedItemView != null) {
				AnimHandler.startItemAlphaAnim(context, selectedItemView);
			}
		}

	}
}
