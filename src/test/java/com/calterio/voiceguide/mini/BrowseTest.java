/*
 * Drives the official browsing pages inside a ViewAnimator: package list, categories,
 * subcategories and voice list, then back out one page at a time, plus the category search. Each
 * test keeps its animator in panels, so find looks up views in whichever page is current. The data
 * comes from the VoiceHost helpers, and the assertions fix the titles and row texts expected for
 * packages 101 and 102.
 */
package com.calterio.voiceguide.mini;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.official.CatPanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browse an installed package; search it. */
public class BrowseTest extends VoiceHost {
	private ViewAnimator panels;

	@Test
	public void categoriesSubcategoriesStatementsAndBackStepByStep() throws Exception {
		syncCatalogue();
		waitForHotInstall();
		installPackage("101");
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		// The animator holding the pages is the first child of the tab content view.
		panels = (ViewAnimator) ((ViewGroup) main.findViewById(R.id.main_tab_contentview)).getChildAt(0);
		View official = panels.getCurrentView();
		ListView packages = find(R.id.official_package_list_view);
		for (int i = 0; i < packages.getCount(); i++) {
			if (((Pkg) packages.getItemAtPosition(i)).getUId().equals("101")) {
				// Clicks the row whose package uid is 101, whatever its position in the list.
				packages.performItemClick(null, i, i);
			}
		}
		View cats = panels.getCurrentView();
		assertEquals("英语旅行会话", this.<TextView>find(R.id.official_cat_title_text).getText().toString());
		assertEquals(asList("问候", "餐厅"), rows(find(R.id.official_cat_list_view), R.id.official_cat_list_item_text));
		this.<ListView>find(R.id.official_cat_list_view).performItemClick(null, 0, 0);

		View subcats = panels.getCurrentView();
		assertEquals("问候", this.<TextView>find(R.id.official_cat_title_text).getText().toString());
		ListView list = find(R.id.official_cat_list_view);
		assertEquals(asList("见面", "告别"), rows(list, R.id.official_cat_list_item_text));
		// This level is opened by sending a touch down and a touch up to a row view taken from the
		// adapter, rather than by an item click.
		View row = list.getAdapter().getView(0, null, list);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		assertEquals("见面", this.<TextView>find(R.id.official_voice_title_text).getText().toString());
		assertEquals(asList("你好\nHello", "很高兴认识你\nNice to meet you", "你好吗\nHow are you?"),
				rows(find(R.id.official_voice_list_view), R.id.official_voice_list_item_text));
		// Each back pops exactly one page; after the third, only the first page is left.
		find(R.id.official_voice_back).performClick();
		assertSame(subcats, panels.getCurrentView());
		find(R.id.official_cat_back).performClick();
		assertSame(cats, panels.getCurrentView());
		find(R.id.official_cat_back).performClick();
		assertSame(official, panels.getCurrentView());
		assertEquals(1, panels.getChildCount());
	}

	@Test
	public void searchListsTheMatchesOfThatPackageAndRefusesEmptyText() throws Exception {
		prepareStorage();
		installPackage("101");
		installPackage("102");
		panels = host();
		panels.addView(new CatPanel(panels.getContext(), R.layout.view_official_cat, panels, "101").getView());
		// Spaces only: the search must show an alert with the search string and push no page, so
		// the child count stays at 1.
		this.<EditText>find(R.id.official_cat_search_text).setText("  ");
		find(R.id.official_cat_search_button).performClick();
		assertEquals(app.getString(R.string.search), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, panels.getChildCount());

		// 102 has "请带我去这里"; only 101's statements are listed
		this.<EditText>find(R.id.official_cat_search_text).setText("请");
		find(R.id.official_cat_search_button).performClick();
		// The result page is a voice list whose title is the search string.
		assertEquals(app.getString(R.string.search), this.<TextView>find(R.id.official_voice_title_text).getText().toString());
		assertEquals(asList("请给我菜单\nThe menu, please", "请结账\nThe bill, please"),
				rows(find(R.id.official_voice_list_view), R.id.official_voice_list_item_text));
	}

	/**
	 * Looks only in the current page, so a view id shared by several stacked pages resolves to the
	 * one on top.
	 */
	private <T extends View> T find(int id) {
		return panels.getCurrentView().findViewById(id);
	}
}
