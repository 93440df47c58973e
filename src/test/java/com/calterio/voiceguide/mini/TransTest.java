/*
 * Tests the translator panel and its history. Media playback is faked: every source is recorded in
 * played with a 1000 ms duration, and the latest MediaPlayer is kept in player so releasedWhenDone
 * can check that it reached END. The panels come from MainTab's fav tab or from a bare Activity
 * holding TransPanel, and every helper finds its views in the animator's current child. Unlike the
 * record tests, click here does not idle the looper, so each test idles where posted work must
 * finish.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calterio.voiceguide.mini.db.DBTranslateCache;
import com.calterio.voiceguide.mini.db.TransCacheInfo;
import com.calterio.voiceguide.mini.ui.MainTab;
import com.calterio.voiceguide.mini.ui.translate.TransPanel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The translator and its history. */
public class TransTest extends Device {
	private ViewAnimator panels;
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * Replaced on each creation, so it always holds the newest player.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() {
		prepareStorage();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
	}

	@Test
	public void translatesSpeaksSwapsAndSaves() throws Exception {
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		main.findViewById(R.id.main_tab_button_fav).performClick();
		panels = (ViewAnimator) ((ViewGroup) main.findViewById(R.id.main_tab_contentview)).getChildAt(0);
		type("good morning");
		click(R.id.trans_submit);
		waitFor(() -> find(R.id.trans_speak).isShown());
		// The expected text, quotes included, names the zh-CN to fr pair, which is saved below as
		// 中文 and 法语.
		String result = "\"[zh-CN>fr] good morning\"";
		assertEquals(result, ((TextView) find(R.id.trans_result)).getText().toString());
		click(R.id.trans_speak);
		assertEquals(1, played.size());
		releasedWhenDone();
		byte[] voice = Files.readAllBytes(new File(ROOT + "/cache/trans.cache").toPath());
		// The cached voice must begin with a RIFF header.
		assertEquals("RIFF", new String(voice, 0, 4));

		// A successful translation is stored in the history with its text, result, language names
		// and voice bytes.
		ArrayList<TransCacheInfo> saved = new DBTranslateCache().queryTransCache();
		assertEquals(1, saved.size());
		assertEquals("good morning", saved.get(0).getContent());
		assertEquals(result, saved.get(0).getResult());
		assertEquals("中文", saved.get(0).getFromlan());
		assertEquals("法语", saved.get(0).getTolan());
		assertArrayEquals(voice, saved.get(0).getVoice());

		click(R.id.translate_main_alter);
		// Idling lets the spinners apply the swapped selections, 3 and 0, before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((Spinner) find(R.id.translate_main_from)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) find(R.id.translate_main_to)).getSelectedItemPosition());

		// the translator host unreachable: the earlier result is not shown again
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			click(R.id.trans_submit);
			waitFor(() -> !find(R.id.trans_speak).isShown());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The failed request clears the result field rather than showing the earlier result again.
		assertEquals("", ((TextView) find(R.id.trans_result)).getText().toString());
	}

	@Test
	public void emptyTextAndNoNetworkGetToasts() throws Exception {
		showTransPanel();
		// Empty text gives the notranstext toast; with the network off, filled text gives the
		// noNetwork toast.
		click(R.id.trans_submit);
		assertEquals(app.getString(R.string.notranstext), ShadowToast.getTextOfLatestToast());
		setNetwork(false);
		type("hello");
		click(R.id.trans_submit);
		assertEquals(app.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyListsDeletesAndReplays() throws Exception {
		DBTranslateCache cache = new DBTranslateCache();
		cache.createDb();
		// Two entries with times 1000 and 2000; the list shows the later one first, so row 0 is
		// "two".
		cache.insertTransInfo(entry("1000", "one", new byte[] { 1 }));
		cache.insertTransInfo(entry("2000", "two", new byte[] { 2, 2 }));
		showTransPanel();
		click(R.id.trans_history);
		assertEquals(2, history().getCount());
		View newest = row(0);
		// A row joins the content, a space, two newlines and the result.
		assertEquals("two \n\n=two", ((TextView) newest.findViewById(R.id.trans_history_list_item_content)).getText().toString());
		newest.findViewById(R.id.trans_history_list_item_speak).performClick();
		assertArrayEquals(new byte[] { 2, 2 }, Files.readAllBytes(new File(ROOT + "/cache/transhistory.cache").toPath()));
		assertEquals(1, played.size());
		releasedWhenDone();

		// Delete buttons stay hidden until edit mode, which also relabels the edit button to
		// complete.
		assertEquals(View.GONE, row(0).findViewById(R.id.trans_history_list_item_delete).getVisibility());
		click(R.id.trans_history_edit);
		assertEquals(app.getString(R.string.complete), ((TextView) find(R.id.trans_history_edit)).getText().toString());
		View delete = row(0).findViewById(R.id.trans_history_list_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(1, history().getCount());
		// Deleting row 0 removes the 2000 entry from the database, leaving the 1000 one.
		assertEquals("1000", new DBTranslateCache().queryTransCache().get(0).getTime());

		click(R.id.trans_history_back);
		// Back removes the history panel, leaving only the translator.
		assertEquals(1, panels.getChildCount());
		assertTrue(find(R.id.trans_submit).isShown());
	}

	@Test
	public void aSecondCreateDbLeavesTheHistoryUsable() {
		DBTranslateCache cache = new DBTranslateCache();
		cache.createDb();
		cache.createDb();
		// insertTransInfo returns true on success, so a repeated createDb must keep the table
		// usable.
		assertTrue(cache.insertTransInfo(entry("1000", "one", new byte[] { 1 })));
		assertEquals(1, cache.queryTransCache().size());
	}

	/**
	 * Two seconds of idling outlasts the 1000 ms clip; END shows the player was released once
	 * playback ended.
	 */
	private void releasedWhenDone() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	private void showTransPanel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		panels = new ViewAnimator(activity);
		activity.setContentView(panels);
		// Index 0 puts the panel first, so it is the displayed child.
		panels.addView(new TransPanel(activity, R.layout.view_translate, panels).getView(), 0);
	}

	/**
	 * The result is the content with "=" in front, e.g. "one" gives "=one".
	 */
	private static TransCacheInfo entry(String time, String text, byte[] voice) {
		TransCacheInfo info = new TransCacheInfo();
		info.setTime(time);
		info.setFromlan("中文");
		info.setTolan("英语");
		info.setContent(text);
		info.setResult("=" + text);
		info.setVoice(voice);
		return info;
	}

	private View find(int id) {
		return panels.getCurrentView().findViewById(id);
	}

	private void click(int id) {
		find(id).performClick();
	}

	private void type(String s) {
		((EditText) find(R.id.trans_text)).setText(s);
	}

	private ListView history() {
		return (ListView) find(R.id.trans_history_list_view);
	}

	private View row(int i) {
		return history().getAdapter().getView(i, null, history());
	}
}
