/*
 * Test screen for a download: the user types an address, starts a DownloadTask that reports back
 * through this activity as its DownloadListener, and watches the progress value in a text view.
 * Progress callbacks are turned into messages for guiHandler, which alone writes to the view. The
 * stop button and onStop both end the current task, so a download does not outlive the screen
 * being visible.
 */
package com.calterio.voiceguide.mini.utility.test.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.utility.net.DownloadInfo;
import com.calterio.voiceguide.mini.utility.net.DownloadListener;
import com.calterio.voiceguide.mini.utility.net.DownloadTask;

public class Downloader extends Activity implements View.OnClickListener,
		DownloadListener {

	final String add = "http://files.example/book/voiceguide_12995559996255_5.zip";
	final String tmpPath = "/mfo/voiceguide/tmp";
	final String tmpFile = "voiceguide_12995559996255_5.zip.download";
	final String targetPath = "/mfo/voiceguide/tmp";
	final String targetFile = "voiceguide_12995559996255_5.zip";
	final String preference = "download_info";
	private EditText address;
	private Button download;
	private Button stop;
	private TextView percent;
	private DownloadTask task;
	private DownloadInfo downloadInfo;

	// 更新UI消息
	private static final int UPDATE_DOWNLOAD_PERCENT = 0;

	/**
	 * Handles only UPDATE_DOWNLOAD_PERCENT and reads the long stored under "update" by
	 * onProgressUpdate; any other message code is passed to the base class unchanged.
	 */
	private Handler guiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_DOWNLOAD_PERCENT) {
				// Shows the size value exactly as received, not a percentage: a size of 2048
				// displays as "2048".
				percent.setText(msg.getData().getLong("update") + "");
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		address = (EditText) findViewById(R.id.main_addressText);
		download = (Button) findViewById(R.id.main_downloadButton);
		stop = (Button) findViewById(R.id.main_stopButton);
		percent = (TextView) findViewById(R.id.main_persent);
		download.setOnClickListener(this);
		stop.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == download) {
			try {
				String sd = Environment.getExternalStorageDirectory().getPath();
				// Both folders are placed under the external storage root, so a root of /sdcard
				// gives /sdcard/mfo/voiceguide/tmp for the temporary and the final folder alike.
				// The listener is attached before start() so the earliest callbacks reach this
				// activity.
				task = new DownloadTask(this, new DownloadInfo(address.getText().toString(), sd + tmpPath, sd + targetPath, targetFile));
				task.setDownlaodListener(this);
				task.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (v == stop) {
			// Each download click replaces task, so stop reaches only the most recently started
			// task; the null check covers a stop press before any download.
			if (task != null) task.stop();
		}

	}

	@Override
	public void onStart() {
		Log.i("Downloader", "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Downloader", "onResume");
	}

	@Override
	public void onPause() {
		Log.i("Downloader", "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i("Downloader", "onStop");
		// Ending the task here means leaving the screen halts the transfer instead of letting it
		// run unseen.
		if(task !=null) task.stop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i("Downloader", "onDestory");
		super.onDestroy();
	}

	public void onStarted(DownloadInfo info) {

	}

	public void onProgressUpdate(long size, long length) {
		// Progress is passed through guiHandler, not set on the view directly, so the text update
		// runs on the handler's thread; length is not used.
		Message updateMessage = new Message();
		updateMessage.what = UPDATE_DOWNLOAD_PERCENT;
		updateMessage.getData().putLong("update", size);
		guiHandler.sendMessage(updateMessage);
	}

	public void onException(DownloadInfo info, String msg) {

	}

	public void onComplete(DownloadInfo info) {

	}

}
