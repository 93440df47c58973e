/*
 * Exercises a statement row of package 101 in a VoicePanel: playing it, voting for it and
 * favouriting it, including a favourite sent while the server is unreachable. Each test first
 * calls statements(), which prepares storage, installs the package and attaches the panel to the
 * host, so this must happen before any row is tapped. The results are checked in the sound cache
 * file, the player, the data database, the vote_state and fav_state preferences and the server's
 * counts.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.db.Voice;
import com.calterio.voiceguide.mini.service.sync.SyncData;
import com.calterio.voiceguide.mini.ui.official.VoicePanel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Play a statement; vote for and favour it. */
public class VoiceTest extends VoiceHost {
	/** Package 101's statements of 见面 (1011101..1011103) in a VoicePanel, built as SubCatPanel does. */
	private ListView statements() throws Exception {
		prepareStorage();
		installPackage("101");
		ViewAnimator panels = host();
		VoicePanel panel = new VoicePanel(panels.getContext(), R.layout.view_official_voice, panels,
				new VoiceGuideBusiness().getSubCatList("1011").get(0), Pkg.loadFromDb("101"), null);
		panels.addView(panel.getView());
		return panel.getView().findViewById(R.id.official_voice_list_view);
	}

	@Test
	public void playWritesTheStoredSoundToTheCacheFileAndPlaysIt() throws Exception {
		ListView list = statements();
		// Row 0 holds 1011101, so its sound is the one expected in the cache.
		popup(list, 0, R.id.voice_item_play_image);
		byte[] stored = new Voice("1011101").getVoice();
		assertTrue(stored.length > 0);
		// Comparing the whole file shows the cache holds exactly the stored bytes and nothing
		// else.
		assertArrayEquals(stored, Files.readAllBytes(new File(ROOT, "cache/music.cache").toPath()));
		assertTrue(player.isPlaying());
	}

	@Test
	public void voteAndFavouriteTellTheServerAndMarkTheRow() throws Exception {
		ListView list = statements();
		// Counts are read before the taps so the checks compare against a baseline, not a fixed
		// number.
		int votes = count("vote", "1011102");
		int favs = count("fav", "1011102");
		ImageButton vote = popup(list, 1, R.id.voice_item_play_vote);
		waitFor(() -> shows(vote, R.drawable.vote_on));
		ImageButton fav = popup(list, 1, R.id.voice_item_play_favorite);
		waitFor(() -> shows(fav, R.drawable.favorite_on));
		// each count() adds one of its own
		assertEquals(votes + 2, count("vote", "1011102"));
		assertEquals(favs + 2, count("fav", "1011102"));
		assertEquals("1", value("data", "select hot from voice where uId='1011102'"));
		assertEquals("1", value("data", "select collection from voice where uId='1011102'"));
		assertTrue(app.getSharedPreferences("vote_state", 0).contains("1011102"));
		assertTrue(app.getSharedPreferences("fav_state", 0).contains("1011102"));
	}

	@Test
	public void aFavouriteTheServerMissedStaysAndTheSyncSendsItLater() throws Exception {
		ListView list = statements();
		String url = Config.SERVICE_URL;
		// Nothing listens on port 1 of loopback, so the favourite request fails to connect.
		Config.SERVICE_URL = "http://127.0.0.1:1";
		try {
			ImageButton fav = popup(list, 2, R.id.voice_item_play_favorite);
			waitFor(() -> shows(fav, R.drawable.favorite_on));
		} finally {
			// Restoring in finally keeps a failed wait from leaving later tests pointed at the
			// dead address.
			Config.SERVICE_URL = url;
		}
		// The row is still marked locally even though the server never received the favourite.
		assertEquals("1", value("data", "select collection from voice where uId='1011103'"));
		SharedPreferences queue = app.getSharedPreferences("fav_state", 0);
		assertTrue(queue.contains("1011103"));
		int favs = count("fav", "1011103");
		new SyncData(app, "sync_state", Config.DEVICE_ID).startSync();
		waitForHotInstall();
		assertFalse(queue.contains("1011103"));
		// Plus two means one favourite sent by the sync and one added by this count().
		assertEquals(favs + 2, count("fav", "1011103"));
	}
}
