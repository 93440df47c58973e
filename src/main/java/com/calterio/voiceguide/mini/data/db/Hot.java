package com.calterio.voiceguide.mini.data.db;

import android.content.ContentValues;

/**
 * Row of the hot table: a Voice with vote and fav counts. Updates, deletes and the voice blob go
 * to the hot table.
 */
public class Hot extends Voice {

	public static final String DB_TABLE = "hot";
	public static final String DB_FIELD_VOTE = "vote";
	public static final String DB_FIELD_FAV = "fav";

	private String vote;
	private String fav;
	/** 0 = hot commend, 1 = hot fav **/
	private int hotType;

	public Hot(String uid) {
		super(uid);
	}

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public String getFav() {
		return fav;
	}

	public void setFav(String fav) {
		this.fav = fav;
	}

	public void setHotType(int hotType) {
		this.hotType = hotType;
	}

	@Override
	public byte[] getVoice() {
		if (voice != null) {
			return voice;
		}
		return loadBlob(DB_TABLE, DB_FIELD_VOICE);
	}

	@Override
	protected int doUpdate(ContentValues updateValues) {
		return database.update(DB_TABLE, updateValues, getWhereClause(), null);
	}

	@Override
	protected int doDelete() {
		return database.delete(DB_TABLE, getWhereClause(), null);
	}
}
