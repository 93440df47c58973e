/*
 * Keeps a translation history in its own SQLite file, apart from DBHandler's database, with one
 * row per entry in the trans table keyed by its time text. createDb must run first, because openDb
 * opens without CREATE_IF_NECESSARY and so needs the file to exist. Each query, insert or delete
 * opens the handle, does its work and closes it again.
 */
package com.calterio.voiceguide.mini.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class DBTranslateCache {
	private SQLiteDatabase mDb;

	private final String DB_CREATE = "create table trans (time text primary key not null, fromlan text, tolan text, content text, result text, voice blob);";

	/**
	 * Creates the file and table only when the file is absent and leaves that handle open, so the
	 * next openDb reuses it; if the file exists it only closes any open handle.
	 */
	public synchronized void createDb() {
		if (DBTranslateCache.dbPath == null || DBTranslateCache.dbFileName == null) {
			throw new IllegalArgumentException("Database path is empty, please specify it");
		}
		File path = new File(DBTranslateCache.dbPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(DBTranslateCache.dbPath, DBTranslateCache.dbFileName);
		if (!file.exists()) {
			mDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			mDb.execSQL(DB_CREATE);
		} else {
			if (mDb != null) {
				mDb.close();
				mDb = null;
			}
		}
	}

	/**
	 * dbFileName starts with a slash, so openDb's plain concatenation gives
	 * /sdcard/mfo/voiceguide/translatecache, the same file that new File(dbPath, dbFileName) names
	 * in createDb.
	 */
	private static final String dbPath = "/sdcard/mfo/voiceguide";

	private static final String dbFileName = "/translatecache";

	public synchronized ArrayList<TransCacheInfo> queryTransCache() {
		openDb();
		String sql = "select * from trans order by time desc";

		Cursor cursor = mDb.rawQuery(sql, null);

		ArrayList<TransCacheInfo> transCache = new ArrayList<TransCacheInfo>();
		// Columns are read by position 0 to 5, which follows the column order in DB_CREATE; newest
		// first means descending by time compared as text.
		while (cursor.moveToNext()) {
			TransCacheInfo info = new TransCacheInfo();

			info.setTime(cursor.getString(0));
			info.setFromlan(cursor.getString(1));
			info.setTolan(cursor.getString(2));
			info.setContent(cursor.getString(3));
			info.setResult(cursor.getString(4));
			info.setVoice(cursor.getBlob(5));

			transCache.add(info);
		}

		if (cursor != null) {
			cursor.close();
		}

		closeDb();

		return transCache;
	}

	/**
	 * Returns false when the insert fails, for example on a duplicate time, since time is the
	 * primary key; finally then ends the transaction without marking it successful, so nothing is
	 * committed.
	 */
	public synchronized boolean insertTransInfo(TransCacheInfo info) {
		try {
			openDb();
			
			if (mDb != null) {
				mDb.beginTransaction();

				ContentValues values = new ContentValues();

				values.put(TransCacheInfo.DB_FIELD_TIME, info.getTime());
				values.put(TransCacheInfo.DB_FIELD_FROMLAN, info.getFromlan());
				values.put(TransCacheInfo.DB_FIELD_TOLAN, info.getTolan());
				values.put(TransCacheInfo.DB_FIELD_CONTENT, info.getContent());
				values.put(TransCacheInfo.DB_FIELD_RESULT, info.getResult());
				values.put(TransCacheInfo.DB_FIELD_VOICE, info.getVoice());

				if (mDb.insert("trans", null, values) == -1) {
					return false;
				}

				mDb.setTransactionSuccessful();
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mDb != null) {
				mDb.endTransaction();
				
				closeDb();
			}
		}

		return false;
	}
	
	public synchronized void deleteTransInfo(String time) {
		try {
			openDb();
			
			if (mDb != null) {
				mDb.beginTransaction();

				// time is bound as a parameter; when no row matches, nothing is deleted and no
				// error is raised.
				mDb.execSQL("delete from trans where time = ?", new Object[] { time });

				mDb.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mDb != null) {
				mDb.endTransaction();
				
				closeDb();
			}
		}
	}

	private synchronized void openDb() {
		if (mDb == null) {
			mDb = SQLiteDatabase.openDatabase(dbPath + dbFileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	}
	
	private synchronized void closeDb() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
			mDb = null;
		}
	}
}
