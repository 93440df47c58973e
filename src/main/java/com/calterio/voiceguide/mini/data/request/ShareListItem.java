/*
 * Share stores whole lists of these with Java serialization. No serialVersionUID is declared, so
 * changing the fields changes the class's computed id, and a list saved before the change can no
 * longer be read. In that case Share.getShareList falls back to an empty list.
 */
package com.calterio.voiceguide.mini.data.request;

import java.io.Serializable;

/**
 * A share topic: from the server's share_list, or one recorded on this device (isRecorded).
 */
public class ShareListItem implements Serializable {

	private String langId;

	private String langName;

	private String subject;

	private String text;

	private int shareUserCount;

	private boolean isRecorded;

	public ShareListItem(String langId, String langName, String subject,
			String text, int shareUserCount, boolean isRecorded) {
		this.langId = langId;
		this.langName = langName;
		this.subject = subject;
		this.text = text;
		this.shareUserCount = shareUserCount;
		this.isRecorded = isRecorded;
	}

	public String getLangId() {
		return langId;
	}

	public String getLangName() {
		return langName;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public int getShareUserCount() {
		return shareUserCount;
	}

	/**
	 * The getter is spelled IsRecorded; the copies that Share stores always have the flag set to
	 * true.
	 */
	public boolean IsRecorded() {
		return isRecorded;
	}
}
