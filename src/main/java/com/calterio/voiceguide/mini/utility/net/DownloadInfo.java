package com.calterio.voiceguide.mini.utility.net;

/**
 * What to download and where: the transfer goes to tmpPath/targetFile + ".download" and is then
 * moved to targetPath/targetFile.
 */
public class DownloadInfo {

	private String url;

	private String tmpPath;

	private String targetPath;

	private String targetFile;

	public DownloadInfo(String url, String tmpPath, String targetPath, String targetFile) {
		this.url = url;
		this.tmpPath = tmpPath;
		this.targetPath = targetPath;
		this.targetFile = targetFile;
	}

	public String getUrl() {
		return url;
	}

	public String getTmpPath() {
		return tmpPath;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public String getTargetFile() {
		return targetFile;
	}
}
