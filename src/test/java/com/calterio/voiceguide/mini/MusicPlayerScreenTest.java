/*
 * Tests the music test screen and MusicPlayback against ShadowMediaPlayer. Registering a 2000 ms
 * track with no preparation delay for the begin resource lets the shadow player prepare and play
 * it. Advancing the main looper's clock then moves playback forward. The first test captures the
 * created MediaPlayer through a create listener to check playing and seeking, and the second waits
 * for the completion callback.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;

import com.calterio.voiceguide.mini.utility.audio.MusicPlayback;
import com.calterio.voiceguide.mini.utility.audio.MusicPlaybackListener;
import com.calterio.voiceguide.mini.utility.test.ui.MusicPlayerTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The music test screen. */
public class MusicPlayerScreenTest extends Device {
	@Test
	public void playsBeginAndTheSeekBarFollowsAndSeeks() throws Exception {
		String begin = "android.resource://" + app.getPackageName() + "/" + R.raw.begin;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(begin), new ShadowMediaPlayer.MediaInfo(2000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		// A lambda can only capture effectively final locals, so the created player is stored in a
		// one-element array.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		ActivityController<MusicPlayerTest> controller = Robolectric.buildActivity(MusicPlayerTest.class).setup();
		MusicPlayerTest screen = controller.get();
		SeekBar bar = screen.findViewById(R.id.music_seekbar);
		// The bar's maximum equals the registered duration of 2000 ms.
		assertEquals(2000, bar.getMax());

		screen.findViewById(R.id.music_play).performClick();
		assertTrue(player[0].isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// After 700 ms of clock time, the bar's progress matches the player's position of 700.
		waitFor(() -> bar.getProgress() == 700);

		// Start tracking, setting the progress and stop tracking together act as a drag. The stop
		// makes the player seek to 1500.
		screen.onStartTrackingTouch(bar);
		bar.setProgress(1500);
		screen.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, player[0].getCurrentPosition());
		// The activity is paused and stopped so the screen's lifecycle ends after the test.
		controller.pause().stop();
	}

	@Test
	public void aTrackPlayedToItsEndReportsCompletion() {
		String begin = "android.resource://" + app.getPackageName() + "/" + R.raw.begin;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(begin), new ShadowMediaPlayer.MediaInfo(2000, 0));
		final boolean[] complete = new boolean[1];
		MusicPlayback playback = new MusicPlayback(app, R.raw.begin, false);
		playback.setMusicPlayerbackListener(new MusicPlaybackListener() {
			public void onComplete() { complete[0] = true; }
			public void onProgressUpdate(int max, int progress) { }
		});
		playback.play();
		// 2100 ms is past the 2000 ms duration, so playback reaches its end and onComplete runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(complete[0]);
	}
}
