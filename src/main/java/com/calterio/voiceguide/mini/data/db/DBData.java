package com.calterio.voiceguide.mini.data.db;

import android.content.ContentValues;
import android.text.TextUtils;

import com.calterio.voiceguide.mini.db.DBHandler;

import java.util.ArrayList;

/**
 * Row of a table keyed by uId. The database must be open (openDb) before insert, update, delete,
 * load or loadAll is called, and the caller closes it afterwards.
 */
public abstract class DBData extends DBHandler {

	protected String uId;

	public DBData() {
		super();
	}

	public DBData(String uid) {
		super();
		this.uId = uid;
	}

	public String getUId() {
		return uId;
	}

	/**
	 * uId='...' with quotes in the id doubled so it stays inside the SQL string literal.
	 */
	public String getWhereClause() {
		return String.format("%s='%s'", "uId", String.valueOf(uId).replace("'", "''"));
	}

	public ContentValues getContentValue() {
		ContentValues values = new ContentValues();
		values.put("uId", uId);
		return values;
	}

	/**
	 * One blob column of this row, read with the database opened and closed around it.
	 */
	protected byte[] loadBlob(String table, String column) {
		try {
			openDb();
			return getBlobData(table, column, getWhereClause());
		} finally {
			closeDb();
		}
	}

	public boolean insert() {
		verifyDb();
		return doInsert();
	}

	public int update(ContentValues updateValues) {
		verifyDb();
		return doUpdate(updateValues);
	}

	public int delete() {
		verifyDb();
		return doDelete();
	}

	public DBData load() {
		verifyDb();
		return doLoad();
	}

	/**
	 * The conditions are joined with " and "; null or empty loads every row.
	 */
	public ArrayList<DBData> loadAll(ArrayList<String> conditions) {
		verifyDb();
		String selection = null;
		if (conditions != null && conditions.size() > 0) {
			selection = TextUtils.join(" and ", conditions);
		}
		return doLoadAll(selection);
	}

	protected abstract boolean doInsert();

	protected abstract int doUpdate(ContentValues updateValues);

	protected abstract int doDelete();

	protected abstract DBData doLoad();

	protected abstract ArrayList<DBData> doLoadAll(String selection);
}
