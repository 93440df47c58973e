/*
 * Fetches one URL over HTTP on a fresh thread into a temporary file under tmpPath, then renames
 * that file to targetPath/targetFile, reporting start, progress, completion or failure to the
 * listener. The listener must be set before start, because download calls it unconditionally. stop
 * only sets a volatile flag, which the read loop checks between buffers. Once the flag is set, the
 * temporary file is deleted and neither onComplete nor onException is called.
 */
package com.calterio.voiceguide.mini.utility.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file in its own thread. start() returns at once; stop() ends the transfer, drops
 * the partial file and reports nothing more.
 */
public class DownloadTask {

	private static final int TIMEOUT = 10 * 1000;

	private DownloadInfo info;

	private DownloadListener listener;

	/**
	 * Volatile because stop runs on the caller's thread while download reads the flag on the
	 * worker thread.
	 */
	private volatile boolean stopped;

	public DownloadTask(Context context, DownloadInfo info) {
		this.info = info;
	}

	public void setDownlaodListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void start() {
		stopped = false;
		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	public void stop() {
		stopped = true;
	}

	private void download() {
		File tmpFile = new File(info.getTmpPath(), info.getTargetFile() + ".download");
		HttpURLConnection conn = null;
		try {
			new File(info.getTmpPath()).mkdirs();
			new File(info.getTargetPath()).mkdirs();
			conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + info.getUrl());
			}
			// This is -1 when the server sends no length; it is passed to onProgressUpdate
			// unchanged.
			long length = conn.getContentLength();
			listener.onStarted(info);

			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmpFile);
			try {
				byte[] buffer = new byte[1024 * 8];
				long count = 0;
				int len;
				while (!stopped && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					count += len;
					listener.onProgressUpdate(count, length);
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				tmpFile.delete();
				return;
			}

			File targetFile = new File(info.getTargetPath(), info.getTargetFile());
			// Deleted first, because renameTo can fail when the target already exists.
			targetFile.delete();
			if (!tmpFile.renameTo(targetFile)) {
				throw new IOException("Cannot move " + tmpFile + " to " + targetFile);
			}
			listener.onComplete(info);
		} catch (IOException e) {
			tmpFile.delete();
			if (!stopped) {
				listener.onException(info, e.toString());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
