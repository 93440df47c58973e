/*
 * Test screen that plays a bundled audio clip with play and stop buttons and a seek bar. The
 * player is built in onStart and closed in onStop, so its life follows the screen's visibility
 * while onCreate only wires the views. Playback progress moves the seek bar through the listener
 * callback, and a drag is bracketed by startSeeking and stopSeeking around the actual seek.
 */
package com.calterio.voiceguide.mini.utility.test.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.utility.audio.MusicPlayback;
import com.calterio.voiceguide.mini.utility.audio.MusicPlaybackListener;

public class MusicPlayerTest extends Activity implements View.OnClickListener,
		MusicPlaybackListener, SeekBar.OnSeekBarChangeListener {

	private Button play;
	private Button stop;
	private SeekBar seekbar;
	private MusicPlayback mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicplaytest);
		play = (Button) findViewById(R.id.music_play);
		play.setOnClickListener(this);
		stop = (Button) findViewById(R.id.music_stop);
		stop.setOnClickListener(this);
		seekbar = (SeekBar) findViewById(R.id.music_seekbar);
		seekbar.setOnSeekBarChangeListener(this);
		
	}

	/**
	 * Relies on mp having been created in onStart, which always runs before the buttons can be
	 * pressed.
	 */
	public void onClick(View v) {
		if (play == v) {
			mp.play();
		} else if (stop == v) {
			mp.stop();
		}

	}

	@Override
	public void onStart() {
		mp = new MusicPlayback(this, R.raw.begin, true);
		mp.setMusicPlayerbackListener(this);
		// The bar's range is the clip's duration, so progress values from the player and seekTo
		// positions share one scale.
		seekbar.setMax(mp.getDuration());
		super.onStart();
	}

	@Override
	public void onStop() {
		mp.close();
		super.onStop();
	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onProgressUpdate(int max, int progress) {
		// max is ignored because the bar's maximum was already set from the duration in onStart.
		seekbar.setProgress(progress);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mp.startSeeking();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try{
			if(mp !=null)mp.seekTo(seekBar.getProgress());	
		}catch(IllegalStateException e){
			
		}finally{
			// Placed in finally so seeking mode is ended even when seekTo throws
			// IllegalStateException.
			mp.stopSeeking();
		}
		
	}

}
