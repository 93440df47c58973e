/*
 * Lists the child categories of one parent category and lets each row open a voice panel for that
 * category and package. Each row handles its own touches: on press it sets a position-dependent
 * background, and on release it pushes a VoicePanel onto the animator. The panel's OnShowingEvent
 * is passed to every VoicePanel it opens, so when that panel invokes it, the row last tapped plays
 * an alpha animation. The back button steps the animator back, removes this view and fires this
 * panel's own showing listener.
 */
package com.calterio.voiceguide.mini.ui.official;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Cat;
import com.calterio.voiceguide.mini.data.db.DBData;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.AnimHandler;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.ViewElement;

import java.util.ArrayList;

public class SubCatPanel extends ViewElement implements View.OnClickListener {

	private VoiceGuideBusiness business;

	private Pkg pkg;
	
	private Cat parentCat;

	private ListView list;

	private SubCatListAdapter<Cat> adapter;

	private TextView title;

	private Button share;

	private Button back;

	/**
	 * One shared instance handed to every VoicePanel this panel opens.
	 */
	private ViewElement.OnShowingListener onShowingListener;

	/**
	 * Row last released; OnShowingEvent animates it when a child panel fires its listener.
	 */
	private View selectedItemView;

	public SubCatPanel(Context context, int resId,
			ViewAnimator contentLayout, Cat parentCat, Pkg pkg) {
		super(context, resId, contentLayout);

		this.parentCat = parentCat;
		
		this.pkg = pkg;
		
		business = new VoiceGuideBusiness();
		
		onShowingListener = new OnShowingEvent();

		title = (TextView) view.findViewById(R.id.official_cat_title_text);
		title.setText(parentCat.getName());

		share = (Button) view.findViewById(R.id.official_cat_share);
		share.setVisibility(View.GONE);

		back = (Button) view.findViewById(R.id.official_cat_back);
		back.setOnClickListener(this);

		// The row data is loaded once, from the parent category's UId, and is not reloaded later.
		adapter = new SubCatListAdapter<Cat>(context, business.getSubCatList(parentCat.getUId()));
		list = (ListView) view.findViewById(R.id.official_cat_list_view);
		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
            // Steps the animator back before this view is detached, then notifies whoever
            // registered on this panel.
            contentPanel.showPrevious();
            contentPanel.removeView(view);
            invokeOnShowingListener();
        }
	}

	private void updateSubCatListItem(View view, Cat subCat) {
		TextView text = (TextView) view
				.findViewById(R.id.official_cat_list_item_text);
		text.setText(subCat.getName());
	}

	private class SubCatListAdapter<E extends DBData> extends
			AbstractListAdapter<E> {

		private ItemOnTouchListener itemTouchListener;
		
		public SubCatListAdapter(Context context, ArrayList<E> dataList) {
			super(context, dataList);
			itemTouchListener = new ItemOnTouchListener();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cat subCat = (Cat) list.get(position);

			// A recycled row keeps the touch listener it got when it was inflated, so the listener
			// is attached only once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.official_subcat_list_item, parent, false);
				convertView.setOnTouchListener(itemTouchListener);
			}

			// The tag is replaced on every bind, so a recycled row always carries its current
			// position and category for the touch listener.
			convertView.setTag(new Object[] { position, subCat });

			updateSubCatListItem(convertView, subCat);
			return convertView;
		}

	}

	private class ItemOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			Object[] tag = (Object[]) view.getTag();
			int position = (Integer) tag[0];
			Cat cat = (Cat) tag[1];

			ImageView arrowImg = (ImageView) view
					.findViewById(R.id.official_cat_list_item_rightarrow);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Chooses the pressed background by position: first row, last row or middle. A
				// list with one row takes the first-row style, because position 0 is checked
				// first.
				if (position == 0) {
					view.setBackgroundResource(R.drawable.cat_item_bg_1_on);
				} else if (position == adapter.getCount() - 1) {
					view.setBackgroundResource(R.drawable.cat_item_bg_3_on);
				} else {
					view.setBackgroundResource(R.drawable.cat_item_bg_2_on);
				}

				arrowImg.setImageResource(R.drawable.right_arrow_sel);
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(android.R.drawable.list_selector_background);
				arrowImg.setImageResource(R.drawable.right_arrow);

				// Opens the voice panel for the tapped category and this panel's package, with no
				// preset voice list, and stacks it above the current child.
				VoicePanel voicePanel = new VoicePanel(context,
						R.layout.view_official_voice, contentPanel, cat, pkg,
						null);
				voicePanel.setOnShowingListener(onShowingListener);
				contentPanel.addView(voicePanel.getView(),
						MainTab.LayoutParamsFillParent);
				contentPanel.showNext();

				selectedItemView = view;
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundResource(android.R.drawable.list_selector_background);
				arrowImg.setImageResource(R.drawable.right_arrow);
				// Returning false on cancel, unlike the other cases, leaves the cancel event
				// unconsumed.
				return false;
			default:
				break;
			}
			return true;
		}

	}

	/**
	 * Runs when an opened VoicePanel invokes its showing listener, and does nothing until a row
	 * has been released at least once.
	 */
	private class OnShowingEvent implements ViewElement.OnShowingListener {

		@Override
		public void onShowing() {
			if (selectedItemView != null) {
				AnimHandler.startItemAlphaAnim(context, selectedItemView);
			}
		}

	}
}
