/*
 * Maps Cat objects to and from the cat table through DBData's open, operate, close protocol.
 * loadAllFromDb wraps that protocol for callers: it opens the database, runs loadAll, closes it
 * and casts each row back to Cat.
 */
package com.calterio.voiceguide.mini.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the cat table keyed by uId. Categories hold a package id as parentId, sub categories a
 * category id. The icon blobs are never loaded with the row: getIcon and getSelIcon read them
 * from the table on each call.
 */
public class Cat extends DBData {

	public static final String DB_TABLE = "cat";
	public static final String DB_FIELD_PARENTID = "parentId";
	public static final String DB_FIELD_NAME = "name";
	public static final String DB_FIELD_ICON = "icon";
	public static final String DB_FIELD_SELICON = "selIcon";

	private String parentId;
	private String name;

	public Cat() {
		super();
	}

	public Cat(String uid) {
		super(uid);
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getIcon() {
		return loadBlob(DB_TABLE, DB_FIELD_ICON);
	}

	/**
	 * The icon shown while the row is pressed.
	 */
	public byte[] getSelIcon() {
		return loadBlob(DB_TABLE, DB_FIELD_SELICON);
	}

	@Override
	protected boolean doInsert() {
		ContentValues keyPair = super.getContentValue();
		keyPair.put(DB_FIELD_PARENTID, parentId);
		keyPair.put(DB_FIELD_NAME, name);
		// SQLiteDatabase.insert returns -1 on failure, so true means the row was added; icon and
		// selIcon are not among the inserted values.
		return (database.insert(DB_TABLE, null, keyPair) != -1);
	}

	@Override
	protected int doUpdate(ContentValues updateValues) {
		return database.update(DB_TABLE, updateValues, getWhereClause(), null);
	}

	@Override
	protected int doDelete() {
		return database.delete(DB_TABLE, getWhereClause(), null);
	}

	@Override
	protected DBData doLoad() {
		// Reuses doLoadAll with this row's uId clause, so both loads build rows the same way; null
		// when no row or more than one row matches.
		List<DBData> result = doLoadAll(getWhereClause());
		return (result.size() == 1) ? result.get(0) : null;
	}

	@Override
	protected ArrayList<DBData> doLoadAll(String selection) {
		// The order of these columns fixes the cursor indexes 0, 1 and 2 read below, so changing
		// one means changing the matching getString call.
		String[] loadColumns = new String[] { "uId", DB_FIELD_PARENTID, DB_FIELD_NAME };
		Cursor cur = database.query(DB_TABLE, loadColumns, selection, null, null, null, null);
		ArrayList<DBData> result = new ArrayList<DBData>(cur.getCount());
		try {
			// moveToFirst is false on an empty result, which leaves the list empty rather than
			// null.
			if (cur.moveToFirst()) {
				do {
					Cat newCat = new Cat(cur.getString(0));
					newCat.setParentId(cur.getString(1));
					newCat.setName(cur.getString(2));
					result.add(newCat);
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
		return result;
	}

	/**
	 * Synchronized on the Cat class, so two calls of this method never overlap. Conditions follow
	 * DBData.loadAll: they are joined with " and ", and null or empty returns every row,
	 * categories and sub categories alike.
	 */
	public synchronized static ArrayList<Cat> loadAllFromDb(ArrayList<String> conditions) {
		Cat dbhandler = new Cat();
		dbhandler.openDb();
		List<DBData> tmp = dbhandler.loadAll(conditions);
		dbhandler.closeDb();
		ArrayList<Cat> result = new ArrayList<Cat>(tmp.size());
		for (DBData dbData : tmp) {
			result.add((Cat) dbData);
		}
		return result;
	}
}
