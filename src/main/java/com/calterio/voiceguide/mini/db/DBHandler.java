/*
 * Opens the app's main SQLite database at the path given to setDBPath, which every instance shares
 * because it is static. On the first open the file is created and then either filled from bundled
 * asset parts or given the tables from DatabaseSchema. Later opens only reopen the existing file.
 * Subclasses such as DBAdapter work on the protected database handle and call verifyDb before
 * using it.
 */
package com.calterio.voiceguide.mini.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DBHandler {
	protected SQLiteDatabase database;

	protected static String dbPath;

	protected static String dbFileName;

	protected String databaseTable;
	
	private static final String ASSET_NAME = "data";
	
	private static final int MAX_DB_FILE_NUM = 2;
	
	private Context mConext;

	/**
	 * Must be called before openDb, because a null path or file name makes openDb throw
	 * IllegalArgumentException.
	 */
	public static void setDBPath(String path, String file) {
		dbPath = path;
		dbFileName = file;
	}

	/**
	 * The context stays in this instance, so a later no-argument openDb can also copy assets;
	 * without a stored context both copies are skipped.
	 */
	public synchronized void openDb(Context context){
		mConext=context;
		openDb();
	}
	
	public synchronized void openDb() {
		if (dbPath == null || dbFileName == null) {
			throw new IllegalArgumentException(
					"Database path is empty, please specify it");
		}
		File path = new File(dbPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(dbPath, dbFileName);
		if (!file.exists()) {
			database = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// Fall back to building the schema when the bundled database cannot be copied
			if(mConext==null||!copyBigDataBase()){
				DatabaseSchema schema = new DatabaseSchema();
				String[] schemas = schema.getSchemas();
				for (String sql : schemas) {
					database.execSQL(sql);
				}
			}
		} else {
			// Releases any handle this instance still holds before reopening, so repeated opens do
			// not leave an earlier connection open.
			closeDb();
			database = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		
		// The localism file is copied from the asset of the same name only once, by an open with
		// a context. If the file already exists, it is never refreshed.
		File localFile = new File(DBHandler.dbPath,"localism");
		if(mConext!=null && !localFile.exists()){
			try {
				localFile.createNewFile();
				 copyLocalDataBase(localFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Joins the split asset parts data1..dataN into a single database file
	private boolean copyBigDataBase() {
		try {
		    InputStream myInput;
	        // Writes to the fixed file /sdcard/mfo/voiceguide/data, appending the parts in order,
	        // data1 then data2, through one stream.
	        OutputStream myOutput = new FileOutputStream(new File("/sdcard/mfo/voiceguide",ASSET_NAME));
			for(int i = 1; i <= MAX_DB_FILE_NUM; i++) {
				myInput = mConext.getAssets().open(ASSET_NAME + i);
				byte[] buffer = new byte[1024];
		        int length;
		        while ((length = myInput.read(buffer)) > 0){
		    			myOutput.write(buffer, 0, length);
		        }

		        myOutput.flush();
		        myInput.close();
			}
	        myOutput.close();
	        return true;
	      } catch (FileNotFoundException e) {
	        e.printStackTrace();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	      // Reached when an asset part cannot be opened or a read or write fails; openDb then runs
	      // the schema statements instead.
	      return false;
	}
	
	/**
	 * Copies the localism asset byte for byte into f in chunks of 1024 bytes.
	 */
	private boolean copyLocalDataBase(File f) {
		try {
		    InputStream myInput;
	        OutputStream myOutput = new FileOutputStream(f);
	        myInput = mConext.getAssets().open("localism");
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
			}
	        myOutput.flush();
	        myInput.close();
	        myOutput.close();
	        return true;
	      } catch (FileNotFoundException e) {
	        e.printStackTrace();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	      return false;
	}
	
	/**
	 * Returns the blob from the first matching row, or null when no row matches; the cursor is
	 * closed on every path, and exceptions from the query reach the caller.
	 */
	protected byte[] getBlobData(String table, String column, String whereSql) {
		Cursor c = null;
		try {
			String[] columns = { column };

			c = database.query(table, columns, whereSql, null, null, null,
					null);

			if (c.moveToFirst()) {
				return c.getBlob(0);
			} else {
				return null;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Sets database to null after closing so that verifyDb and a later openDb see it as closed;
	 * calling it twice does nothing the second time.
	 */
	public synchronized void closeDb() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	protected synchronized void verifyDb() {
		if (database == null) {
			throw new IllegalArgumentException(
					"Database instance cannot be found");
		}
	}
}
