/*
 * Thin wrapper over the SQLiteDatabase that DBHandler opens, giving table-level insert, update,
 * delete and query calls plus transaction control. Callers must open the database through openDb
 * first, because most methods call verifyDb and throw IllegalArgumentException when no database is
 * open.
 */
package com.calterio.voiceguide.mini.db;

import android.content.ContentValues;
import android.database.Cursor;

public final class DBAdapter extends DBHandler {
	public DBAdapter() {

	}

	/**
	 * Must be paired with endTransation; changes commit only if setTransationSuccessful is called
	 * in between.
	 */
	public void beginTransation() {
		database.beginTransaction();
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, so a false result means the row was not added.
	 */
	public boolean insert(String table, ContentValues values) {
		verifyDb();
		long ret = database.insert(table, null, values);
		return ret != -1;
	}

	public int update(String table, String where, ContentValues values) {
		verifyDb();
		return database.update(table, values, where, null);
	}

	public int delete(String table, String where) {
		verifyDb();
		return database.delete(table, where, null);
	}

	public Cursor select(String sql) {
		return database.rawQuery(sql, null);
	}

	/**
	 * Returns the first row's value for the column, or null when no row matches or the query
	 * throws.
	 */
	public String selectString(String table, String column, String whereSql) {
		Cursor c = null;
		try {
			String[] columns = { column };
			c = database.query(table, columns, whereSql, null, null, null, null);

			if (c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	public Cursor checkSql(String sql) {
		verifyDb();
		return database.rawQuery(sql, null);
	}

	public void addColumn(String sql) {
		verifyDb();
		database.execSQL(sql);
	}

	public void setTransationSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransation() {
		database.endTransaction();
	}
}
