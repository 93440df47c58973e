/*
 * Shows a fixed two-row list built from three arrays indexed by row position, holding name, icon
 * and package id. Tapping row i opens the store page for APP_PACKAGES[i]. Back drops this view
 * from the shared ViewAnimator and then calls the showing listener set on this panel.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.ui.ViewElement;

/**
 * Lists the other travel apps; a row opens the app's store page.
 */
public class MoreAppPanel extends ViewElement implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String MARKET_URL = "market://details?id=";

	/**
	 * The three arrays must keep one length and order: the adapter counts rows from APP_NAMES and
	 * indexes the other two with the same position.
	 */
	private static final String[] APP_NAMES = { "旅行攻略", "旅行游记" };

	private static final int[] APP_ICONS = { R.drawable.icon_gonglue,
			R.drawable.icon_youji };

	private static final String[] APP_PACKAGES = {
			"com.calterio.travel.gonglue", "com.calterio.travel.youji" };

	private Button back;

	private ListView appList;

	public MoreAppPanel(Context context, int layoutID, ViewAnimator contentPanel) {
		super(context, layoutID, contentPanel);

		back = (Button) view.findViewById(R.id.more_app_back);
		back.setOnClickListener(this);

		appList = (ListView) view.findViewById(R.id.more_app_list);
		appList.setAdapter(new AppListAdapter());
		appList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			// The view is removed from the animator, so leaving does not keep it as a child.
			contentPanel.removeView(view);
			contentPanel.showPrevious();
			invokeOnShowingListener();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL
				+ APP_PACKAGES[position]));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有找到应用市场", Toast.LENGTH_SHORT).show();
		}
	}

	private class AppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return APP_NAMES.length;
		}

		@Override
		public Object getItem(int position) {
			return APP_NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only a null convertView inflates a new one.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.more_app_list, parent,
						false);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.more_app_list_item_flag);
			icon.setImageResource(APP_ICONS[position]);
			TextView name = (TextView) convertView
					.findViewById(R.id.more_app_list_item_lang_name);
			name.setText(APP_NAMES[position]);
			return convertView;
		}
	}
}
