/*
 * Marks a voice of package 101, hot voice '9001' and dialect voice '9501' as favourites straight
 * in their databases, opens More, then my favourites, and checks the list shows the three in that
 * order. The favourite button on the first row then takes each off in turn, and collection is
 * cleared in all three tables. The data comes from a catalogue sync, package 101 and the hot
 * install.
 */
package com.calterio.voiceguide.mini;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.ui.MainTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** More → my favourites lists package, hot and dialect favourites; each can be taken off. */
public class FavouritesTest extends VoiceHost {
	@Test
	public void favouritesOfEverySourceAreListedAndRemoved() throws Exception {
		syncCatalogue();
		installPackage("101");
		// Hot row '9001' exists only once the hot archive has installed.
		waitForHotInstall();
		sql("data", "update voice set collection='1' where uId='1011101'", "update hot set collection='1' where uId='9001'");
		// Dialect favourites live in the separate localism database.
		sql("localism", "insert into voice(uId, original, translation, collection, voice) values ('9501', '你好', '雷猴', '1', x'00')");
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		main.findViewById(R.id.main_tab_button_more).performClick();
		ListView more = main.findViewById(R.id.more_list_view);
		// The favourites entry is opened by dispatching a touch down and up to the view the
		// adapter builds for position 5.
		View row = more.getAdapter().getView(5, null, more);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		ListView list = main.findViewById(R.id.official_voice_list_view);
		assertEquals(app.getString(R.string.myfavorite), ((TextView) main.findViewById(R.id.official_voice_title_text)).getText());
		assertEquals(asList("1011101", "9001", "9501"), uids(list));
		// Each removal on row 0 shrinks the list to 2, 1, then 0 rows.
		for (int left = 2; left >= 0; left--) {
			popup(list, 0, R.id.voice_item_play_favorite);
			assertEquals(left, list.getCount());
		}
		assertEquals("0", value("data", "select collection from voice where uId='1011101'"));
		assertEquals("0", value("data", "select collection from hot where uId='9001'"));
		assertEquals("0", value("localism", "select collection from voice where uId='9501'"));
	}

	private static List<String> uids(ListView list) {
		List<String> uids = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			uids.add(((Voice) list.getItemAtPosition(i)).getUId());
		}
		return uids;
	}
}
