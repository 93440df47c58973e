/*
 * Implements the root "more" menu: a list of seven fixed entries taken from string resources. A
 * touch listener on each row draws the pressed look. On release it opens the matching sub-panel by
 * inserting its view at child index 1 of contentPanel and calling showNext. The update entry only
 * shows a dialog that can start SyncService. Most sub-panels register this panel as their
 * OnShowingListener, whose callback here does nothing. The touched row is remembered so
 * restoreSelectedItemAlpha can replay its alpha animation.
 */
package com.calterio.voiceguide.mini.ui.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.service.sync.SyncService;
import com.calterio.voiceguide.mini.ui.AnimHandler;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;
import com.calterio.voiceguide.mini.ui.fav.FavlistPanel;
import com.calterio.voiceguide.mini.ui.official.OfficialPanel;
import com.calterio.voiceguide.mini.ui.record.UserLoginPanel;
import com.calterio.voiceguide.mini.utility.helper.NetStatusHelper;

public class MorePanel extends ViewElement implements ViewElement.OnShowingListener {

	private boolean hasPackageList;

	private OfficialPanel officialPanel;

	/**
	 * Replaced by a fresh builder each time manualUpdate runs.
	 */
	private AlertDialog.Builder builder;

	private ViewAnimator officialViews;

	Handler handler = new Handler() {

	};

	private View selectedItemView;
	
	/**
	 * -1 means no entry has been opened yet.
	 */
	private int selectedItemPosition = -1;
	
	/**
	 * The order of these entries must match the position branches in gotoNextView. Field
	 * initializers run after the superclass constructor returns, so they rely on context already
	 * being assigned by then.
	 */
	private String[] items = {
			context.getString(R.string.package_manager),
			context.getString(R.string.userlogin_manager),
			context.getString(R.string.feedback),
			context.getString(R.string.manualupdate),
			context.getString(R.string.about_voiceguide),
			context.getString(R.string.my_fav),
			context.getString(R.string.more_app),
			};

	private MoreListAdapter adapter;
	private ListView moreList;

	public MorePanel(Context context, int layoutResId, ViewAnimator contentPanel) {
		super(context, layoutResId, contentPanel);
		// The adapter can only be built here, after the items array has been filled.
		adapter = new MoreListAdapter(items);
		
		moreList = (ListView) view.findViewById(R.id.more_list_view);
		moreList.setAdapter(adapter);

	}
	
	public void restoreSelectedItemAlpha() {
		// The animation only runs after an entry has been opened, because both fields are set
		// together on ACTION_UP.
		if (selectedItemView != null && selectedItemPosition != -1) {
			AnimHandler.startItemAlphaAnim(context, selectedItemView);
		}
	}

	/**
	 * 设置下一个View
	 * 
	 * @param position
	 */
	private void gotoNextView(int position) {

		// Each sub-panel view is added at child index 1 and shown with showNext. Sub-panels such
		// as FeedbackPanel remove their own view and call showPrevious on back.
		if (position == 0) {// 离线数据包管理
			PackageManagerPanel packagePanel = new PackageManagerPanel(context,R.layout.view_more_package_manage, contentPanel);
			packagePanel.setOnShowingListener(this);
			contentPanel.addView(packagePanel.getView(), 1,MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		}
		else if (position == 1) {// 用户登录
			// Login state is read from "app_setting", and Config.Uid and Config.Uname are loaded
			// before the panel is shown. A stored login switches it straight to the logged-in UI.
			SharedPreferences pref = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);

			boolean islogin = pref.getBoolean("isLogin", false);
			UserLoginPanel userlogin = new UserLoginPanel(context,
					R.layout.view_record_userlogin, contentPanel);

			Config.Uid = pref.getString("loginUid", null);
			Config.Uname = pref.getString("loginUname", null);
			if (islogin) {
				userlogin.showLoginSuccessUI();
			}

			contentPanel.addView(userlogin.getView(), 1,MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		}
		else if (position == 2) {// 意见反馈
			FeedbackPanel feedback = new FeedbackPanel(context,R.layout.view_more_feedback, contentPanel);
			feedback.setOnShowingListener(this);

			contentPanel.addView(feedback.getView(), 1,MainTab.LayoutParamsFillParent);

			contentPanel.showNext();
		}
		else if (position == 3) {// 手动更新
			// No panel is pushed for this entry; only a dialog appears.
			manualUpdate();
		}
		else if (position == 4) { // 关于Voiceguide
			AboutPanel aboutPanel = new AboutPanel(context,R.layout.view_more_about, contentPanel);
			aboutPanel.setOnShowingListener(this);

			contentPanel.addView(aboutPanel.getView(), 1,MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		}
		else if (position == 5) { // 我的收藏
			FavlistPanel favPanel = new FavlistPanel(context,R.layout.view_official_voice, contentPanel, null);
			favPanel.setOnShowingListener(this);

			contentPanel.addView(favPanel.getView(), 1,MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		}
		else if (position == 6) { // 更多应用
			MoreAppPanel moreAppPanel = new MoreAppPanel(context,R.layout.view_more_more_app, contentPanel);
			moreAppPanel.setOnShowingListener(this);

			contentPanel.addView(moreAppPanel.getView(), 1,MainTab.LayoutParamsFillParent);
			contentPanel.showNext();
		} 
	}

	/**
	 * Picks the pressed background by position: with seven items, position 0 gets bg_1, position 6
	 * gets bg_3 and positions 1 to 5 get bg_2. The arrow icon is also switched to its selected
	 * image.
	 */
	private void setItemViewDown(View itemView, int position) {
		if (position == 0) {
			itemView.setBackgroundResource(R.drawable.cat_item_bg_1_on);
		} else if (position == adapter.getCount() - 1) {
			itemView.setBackgroundResource(R.drawable.cat_item_bg_3_on);
		} else {
			itemView.setBackgroundResource(R.drawable.cat_item_bg_2_on);
		}

		ImageView rightArrow = (ImageView) itemView
				.findViewById(R.id.official_cat_list_item_rightarrow);
		rightArrow.setImageResource(R.drawable.right_arrow_sel);
	}

	/**
	 * Restores the platform list selector background and the normal arrow.
	 */
	private void setItemViewUp(View itemView) {
		itemView.setBackgroundResource(android.R.drawable.list_selector_background); 
		ImageView rightArrow = (ImageView) itemView
				.findViewById(R.id.official_cat_list_item_rightarrow);
		rightArrow.setImageResource(R.drawable.right_arrow);
	}

	/**
	 * Reads the row's position from the tag set in getView. Returning true consumes every event,
	 * so the ListView's own click handling never sees these touches.
	 */
	private class ItemOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int position = (Integer) view.getTag();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 改变View的布局，是家像处于点击状态。选中特效
				setItemViewDown(view, position);
				break;
			case MotionEvent.ACTION_UP:
				setItemViewUp(view);
				// Navigation happens before the selection is recorded; the row's look is already
				// restored by then.
				gotoNextView(position);
				selectedItemView = view;
				selectedItemPosition = position;
				break;
			// A cancelled gesture, such as one the list takes over for scrolling, restores the row
			// without navigating.
			case MotionEvent.ACTION_CANCEL:
				setItemViewUp(view);
				break;
			}

			return true;
		}
	}

	private class MoreListAdapter extends BaseAdapter {
		private String[] listItems;

		private ItemOnTouchListener itemTouchListener;

		public MoreListAdapter(String[] listItems) {
			this.listItems = listItems;
			this.itemTouchListener = new ItemOnTouchListener();
		}

		@Override
		public int getCount() {
			return listItems.length;
		}

		@Override
		public Object getItem(int position) {
			return listItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String text = listItems[position];
			View view = null;
			// The touch listener is attached only to newly inflated rows and stays on them when
			// they are recycled. The tag is rewritten on every call, so a recycled row reports its
			// current position.
			if (convertView == null) {
				view = inflater.inflate(R.layout.official_subcat_list_item,
						parent, false);

				view.setOnTouchListener(itemTouchListener);
			} else {
				view = convertView;
			}

			view.setTag(position);
			TextView textView = (TextView) view
					.findViewById(R.id.official_cat_list_item_text);
			textView.setText(text);

			return view;
		}
	}


	/**
	 * Nothing is refreshed when a sub-panel returns to this menu.
	 */
	@Override
	public void onShowing() {

	}



	/**
	 * Checks the network first. With a network, confirming starts SyncService with the extra
	 * "update" set to "true". Without one, it only shows the no-network hint.
	 */
	public void manualUpdate() {
		if(NetStatusHelper.checkNetwork(context)){
			builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.hint);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(context,SyncService.class);
							i.putExtra("update", "true");
							context.startService(i);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.setMessage(R.string.manual_update);
			builder.create().show();
		}
		else {//网络不可用
			builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.hint);
			builder.setPositiveButton(R.string.confirm, null);
			builder.setMessage(R.string.noNetwork);
			builder.create().show();
		}
	}

}
