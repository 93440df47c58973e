package com.calterio.voiceguide.mini.utility.net;

/**
 * Called on the download's own thread.
 */
public interface DownloadListener {

	void onStarted(DownloadInfo info);

	void onProgressUpdate(long count, long length);

	void onException(DownloadInfo info, String msg);

	void onComplete(DownloadInfo info);
}
