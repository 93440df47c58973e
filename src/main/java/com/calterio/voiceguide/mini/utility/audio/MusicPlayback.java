/*
 * Wraps a MediaPlayer for one sound, loaded from an app resource or from bytes written to a cache
 * file. It forwards progress and completion to a MusicPlaybackListener. When progress is asked
 * for, a Timer polls the player while it is playing and no seek is in progress. close cancels the
 * timer and releases the player.
 */
package com.calterio.voiceguide.mini.utility.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.calterio.voiceguide.mini.utility.file.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class MusicPlayback implements MediaPlayer.OnCompletionListener {
	private final static int PROGRESS_UPDATE_FREQUENCY = 500;
	private MediaPlayer player;
	private boolean isChanging;
	private File cacheFile;
	private MusicPlaybackListener listener;
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * MediaPlayer.create returns a player that is already prepared, so this path needs no prepare
	 * call.
	 */
	public MusicPlayback(Context context, int contentId, boolean isShowProgress) {
		this.player = MediaPlayer.create(context, contentId);
		this.player.setOnCompletionListener(this);
		if (isShowProgress)
			setupTimer();
	}

	public MusicPlayback(Context context, byte[] content, File cacheFile,
			boolean isShowProgress) throws Exception {
		this.cacheFile = cacheFile;
		FileHandler.writeRawDataToFile(cacheFile, content);
		this.player = new MediaPlayer();
		this.player.setOnCompletionListener(this);
		// The descriptor can be closed as soon as setDataSource returns, since the player keeps
		// its own reference.
		FileInputStream fis = new FileInputStream(cacheFile);
		this.player.setDataSource(fis.getFD());
		fis.close();
		// call the player.prepare function
		this.player.prepare();
		if (isShowProgress)
			setupTimer();
	}

	private void setupTimer() {
		this.timer = new Timer();
		this.timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// startSeeking sets isChanging, so reports stop while the user drags to a new
					// position.
					if (!isChanging
							&& listener != null
							&& player.isPlaying()) {
						listener.onProgressUpdate(
								player.getDuration(),
								player.getCurrentPosition());
					}
				} catch (IllegalStateException ex) {
					// close() released the player while this task ran
				}
			}
		};

		// First report after 10 ms, then every 500 ms at a fixed rate.
		this.timer.scheduleAtFixedRate(this.timerTask, 10,
				PROGRESS_UPDATE_FREQUENCY);
	}
	
	public int getDuration() {
		return this.player.getDuration();
	}

	public void setMusicPlayerbackListener(MusicPlaybackListener listener) {
		this.listener = listener;
	}

	public void play() {
		this.player.start();
	}

	public void startSeeking() {
		this.isChanging = true;
	}

	public void stopSeeking() {
		this.isChanging = false;
	}

	public void seekTo(int value) {
		this.player.seekTo(value);
	}

	public void pause() {
		this.player.pause();
	}

	/**
	 * A stopped MediaPlayer must be prepared again before start, so this lets play work after
	 * stop, from the beginning.
	 */
	public void stop() {
		this.player.stop();
		try {
			this.player.prepare();
		} catch (IOException e) {
		}
	}

	public void close() {
		try {
			// The timer is null when progress reporting was not requested.
			if (this.timer != null) {
				this.timer.cancel();
				this.timer.purge();
			}
			if (this.player != null) {
				this.player.release();
			}
		} catch (IllegalStateException ex) {
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (this.listener != null) {
			this.listener.onComplete();
		}
	}
}
