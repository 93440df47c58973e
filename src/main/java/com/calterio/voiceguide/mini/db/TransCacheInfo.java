/*
 * Plain holder for one row of translation history, carried between DBTranslateCache and its
 * callers.
 */
package com.calterio.voiceguide.mini.db;

public class TransCacheInfo {
	private String time;

	private String fromlan;

	private String tolan;

	private String content;

	private String result;

	/**
	 * Raw voice bytes from the blob column, null when the row stores none.
	 */
	private byte[] voice;

	/**
	 * Column names that DBTranslateCache.insertTransInfo uses as ContentValues keys; they must
	 * stay equal to the names in its create table statement.
	 */
	public static final String DB_FIELD_TIME = "time";
	
	public static final String DB_FIELD_FROMLAN = "fromlan";
	
	public static final String DB_FIELD_TOLAN = "tolan";
	
	public static final String DB_FIELD_CONTENT = "content";
	
	public static final String DB_FIELD_RESULT = "result";
	
	public static final String DB_FIELD_VOICE = "voice";
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFromlan() {
		return fromlan;
	}

	public void setFromlan(String fromlan) {
		this.fromlan = fromlan;
	}

	public String getTolan() {
		return tolan;
	}

	public void setTolan(String tolan) {
		this.tolan = tolan;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public byte[] getVoice() {
		return voice;
	}

	public void setVoice(byte[] voice) {
		this.voice = voice;
	}
}
