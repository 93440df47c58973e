/*
 * Exercises HotPanel, MainTab's hot tab. After a sync and hot install, the first test switches
 * between favourite and vote order checking the three rows' counts, then plays, votes for and
 * favours the top row through its popup, checking the cached sound, the player and the hot table.
 * The second starts without a sync, sees the dialect list empty, has the dialect package
 * installed, reopens the list and checks authors, playback and a long-click favourite. player,
 * popup, rows, value and sql come from VoiceHost.
 */
package com.calterio.voiceguide.mini;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.calterio.voiceguide.mini.data.db.Hot;
import com.calterio.voiceguide.mini.ui.MainTab;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Hot and dialect voices in HotPanel, MainTab's hot tab. */
public class HotTest extends VoiceHost {
	@Test
	public void hotListsByVotesAndFavouritesThenPlayVoteAndFavourite() throws Exception {
		syncCatalogue();
		waitForHotInstall();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		main.findViewById(R.id.main_tab_button_hot).performClick();
		ListView list = main.findViewById(R.id.official_voice_list_view);
		main.findViewById(R.id.hot_hotfav_button).performClick();
		assertSortedBy(list, R.id.hot_voice_list_fav);
		main.findViewById(R.id.hot_hotcommend_button).performClick();
		assertSortedBy(list, R.id.hot_voice_list_vote);

		Hot hot = (Hot) list.getItemAtPosition(0);
		popup(list, 0, R.id.voice_item_play_image);
		// Playing writes the row's sound to cache/music.cache, which must equal the voice bytes.
		assertArrayEquals(hot.getVoice(), Files.readAllBytes(new File(ROOT, "cache/music.cache").toPath()));
		assertTrue(player.isPlaying());
		ImageButton vote = popup(list, 0, R.id.voice_item_play_vote);
		// waitFor runs the looper until the vote button shows vote_on, and the favourite button
		// below until it shows favorite_on.
		waitFor(() -> shows(vote, R.drawable.vote_on));
		ImageButton fav = popup(list, 0, R.id.voice_item_play_favorite);
		waitFor(() -> shows(fav, R.drawable.favorite_on));
		// Voting sets the row's hot column to "1", favouring its collection column.
		assertEquals("1", value("data", "select hot from hot where uId='" + hot.getUId() + "'"));
		assertEquals("1", value("data", "select collection from hot where uId='" + hot.getUId() + "'"));
	}

	/** The rows' counts in the text view {@code id} (votes or favourites) go from high to low. */
	private static void assertSortedBy(ListView list, int id) {
		List<String> counts = rows(list, id);
		assertEquals(3, counts.size());
		for (int i = 1; i < counts.size(); i++) {
			// Each count text begins with its number and a space, so "12 x" gives 12; every count
			// must be at least the next one.
			assertTrue(counts.toString(), Integer.parseInt(counts.get(i - 1).split(" ")[0]) >= Integer.parseInt(counts.get(i).split(" ")[0]));
		}
	}

	@Test
	public void dialectUpdateInstallsTheLocalismPackageAndALongClickFavoursOne() throws Exception {
		prepareStorage();
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		main.findViewById(R.id.main_tab_button_hot).performClick();
		View button = main.findViewById(R.id.localism_bt_layout);
		ListView list = main.findViewById(R.id.localism_list_view);
		// With nothing installed the list opens empty.
		button.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0, list.getCount());
		// A second click, with the list open, starts the dialect install waitForHotInstall waits
		// on; back and a new click then reload the list.
		button.performClick();
		waitForHotInstall();
		main.findViewById(R.id.localism_back).performClick();
		button.performClick();
		assertEquals(asList("本地人甲", "本地人乙", "本地人丙"), rows(list, R.id.localism_voice_list_author));
		// Clicking row 2 plays its sound.
		list.performItemClick(null, 2, 2);
		assertTrue(player.isPlaying());
		// A long click on row 1 favours '9502', the second dialect voice.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals("1", value("localism", "select collection from voice where uId='9502'"));
	}
}
