/*
 * Maps Pkg objects to and from the pkg table through DBData's protocol. doLoad and doLoadAll both
 * query LOAD_COLUMNS and hand the cursor to readCursorData, which builds the objects and closes
 * the cursor. loadFromDb and loadAllFromDb open the database, run the load and close it, so their
 * callers need no database handling. The avail and installed flags are kept as strings and read as
 * "0" when the column is null.
 */
package com.calterio.voiceguide.mini.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the pkg table keyed by uId. The icon and commend icon blobs are never loaded with the
 * row: getIcon and getCommendIcon read them from the table on each call.
 */
public class Pkg extends DBData {

	public static final String DB_TABLE = "pkg";
	public static final String DB_FIELD_LANID = "lanId";
	public static final String DB_FIELD_NAME = "name";
	public static final String DB_FIELD_AVAIL = "avail";
	public static final String DB_FIELD_DOWNLOAD = "download";
	public static final String DB_FIELD_LASTTIME = "lasttime";
	public static final String DB_FIELD_ISINSTALLED = "isInstalled";
	public static final String DB_FIELD_ICONLEN = "iconLen";
	public static final String DB_FIELD_ICON = "icon";
	public static final String DB_FIELD_COMMENDICON = "commendIcon";

	/** Every column but the blobs **/
	private static final String[] LOAD_COLUMNS = new String[] { "uId",
			DB_FIELD_LANID, DB_FIELD_NAME, DB_FIELD_AVAIL, DB_FIELD_DOWNLOAD,
			DB_FIELD_LASTTIME, DB_FIELD_ISINSTALLED, DB_FIELD_ICONLEN };

	private String lanId;
	private String name;
	private String avail;
	/**
	 * Download count, stored and read as a number while the other fields stay strings.
	 */
	private long download;
	private String lasttime;
	/**
	 * Held raw so isInstalled can tell a missing value (null) from a stored one.
	 */
	private String installed;
	private String iconLen;

	public Pkg() {
		super();
	}

	public Pkg(String uid) {
		super(uid);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanId() {
		return lanId;
	}

	public void setLanId(String lanId) {
		this.lanId = lanId;
	}

	public void setIconLen(String iconLen) {
		this.iconLen = iconLen;
	}

	public String getLasttime() {
		return lasttime;
	}

	/**
	 * "1" when installed. A row without the flag counts as "0".
	 */
	public String isInstalled() {
		return (installed == null) ? "0" : installed;
	}

	/**
	 * "1" when free or licensed. A row without the flag counts as "0".
	 */
	public String isAvailable() {
		return (avail == null) ? "0" : avail;
	}

	public long getDownloadTimes() {
		return download;
	}

	public byte[] getIcon() {
		return loadBlob(DB_TABLE, DB_FIELD_ICON);
	}

	public byte[] getCommendIcon() {
		return loadBlob(DB_TABLE, DB_FIELD_COMMENDICON);
	}

	@Override
	protected boolean doInsert() {
		ContentValues keyPair = super.getContentValue();
		keyPair.put(DB_FIELD_LANID, lanId);
		keyPair.put(DB_FIELD_NAME, name);
		keyPair.put(DB_FIELD_AVAIL, avail);
		// ContentValues.put with a long stores download as a numeric value, matching the getLong
		// used when reading.
		keyPair.put(DB_FIELD_DOWNLOAD, download);
		keyPair.put(DB_FIELD_LASTTIME, lasttime);
		keyPair.put(DB_FIELD_ISINSTALLED, installed);
		keyPair.put(DB_FIELD_ICONLEN, iconLen);
		// SQLiteDatabase.insert returns -1 on failure, so true means the row was added; the icon
		// and commendIcon blobs are not part of the insert.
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

	/**
	 * Returns null unless exactly one row matches.
	 */
	@Override
	protected DBData doLoad() {
		Cursor cur = database.query(DB_TABLE, LOAD_COLUMNS, getWhereClause(), null, null, null, null);
		List<DBData> result = readCursorData(cur);
		return (result.size() == 1) ? result.get(0) : null;
	}

	@Override
	protected ArrayList<DBData> doLoadAll(String selection) {
		Cursor cur = database.query(DB_TABLE, LOAD_COLUMNS, selection, null, null, null, null);
		return readCursorData(cur);
	}

	/**
	 * Builds one Pkg per row from LOAD_COLUMNS. The cursor is always closed.
	 */
	private ArrayList<DBData> readCursorData(Cursor cur) {
		ArrayList<DBData> result = new ArrayList<DBData>(cur.getCount());
		try {
			if (cur.moveToFirst()) {
				do {
					// Columns are looked up by name with getColumnIndexOrThrow, so their order in
					// LOAD_COLUMNS does not matter. A column left out of LOAD_COLUMNS throws
					// IllegalArgumentException instead of reading as null.
					Pkg newPkg = new Pkg(cur.getString(cur.getColumnIndexOrThrow("uId")));
					newPkg.setLanId(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_LANID)));
					newPkg.setName(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_NAME)));
					// avail, download, lasttime and installed have no setters and are assigned
					// directly, which works only because this method is inside Pkg.
					newPkg.avail = cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_AVAIL));
					newPkg.download = cur.getLong(cur.getColumnIndexOrThrow(DB_FIELD_DOWNLOAD));
					newPkg.lasttime = cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_LASTTIME));
					newPkg.installed = cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_ISINSTALLED));
					newPkg.setIconLen(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_ICONLEN)));
					result.add(newPkg);
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
		return result;
	}

	/**
	 * Returns null unless exactly one row matches uid.
	 */
	public synchronized static Pkg loadFromDb(String uid) {
		// The uid given to the constructor becomes the where clause that load uses.
		Pkg dbhandler = new Pkg(uid);
		dbhandler.openDb();
		// load yields null when no row or several rows match; the cast passes that null through to
		// the caller.
		Pkg result = (Pkg) dbhandler.load();
		dbhandler.closeDb();
		return result;
	}

	/**
	 * For example, a list holding isInstalled='1' returns only the rows whose flag is "1", and
	 * null or an empty list returns every package.
	 */
	public synchronized static ArrayList<Pkg> loadAllFromDb(ArrayList<String> conditions) {
		Pkg dbhandler = new Pkg();
		dbhandler.openDb();
		List<DBData> tmp = dbhandler.loadAll(conditions);
		dbhandler.closeDb();
		// Every element was built by readCursorData as a Pkg, so this cast cannot fail.
		ArrayList<Pkg> result = new ArrayList<Pkg>(tmp.size());
		for (DBData dbData : tmp) {
			result.add((Pkg) dbData);
		}
		return result;
	}
}
