/*
 * Plain bean whose setters ServiceImp.requestPush uses to copy ret, error, content, timestamp and
 * command out of a push reply.
 */
package com.calterio.voiceguide.mini.push;

import java.io.Serializable;

/**
 * One push message or feedback entry; it travels in the notification's Intent extra.
 */
public class ResponsePush implements Serializable {

	private boolean ret;

	private String error;

	private String msgContent;

	/**
	 * Read with getLong from the reply, so values beyond int range are kept.
	 */
	private long timestamp;

	private String command;

	/**
	 * requestPush never sets this, so it stays false unless a caller sets it.
	 */
	private boolean from_user;

	public ResponsePush() {
	}

	public boolean getRet() {
		return ret;
	}

	public void setRet(boolean ret) {
		this.ret = ret;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public boolean getFrom_user() {
		return from_user;
	}

	public void setFrom_user(boolean from_user) {
		this.from_user = from_user;
	}
}
