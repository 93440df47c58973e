/*
 * Callbacks from MusicPlayback: duration and position in milliseconds, and end of playback.
 */
package com.calterio.voiceguide.mini.utility.audio;

public interface MusicPlaybackListener {
	public void onProgressUpdate(int total, int value);

	public void onComplete();
}
