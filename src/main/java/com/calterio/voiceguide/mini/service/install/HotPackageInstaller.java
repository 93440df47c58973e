/*
 * Installs a zipped phrase package into the app's databases: startInstall prepares the hot table
 * for non-localism types, then unzips the archive with this object as the unzip listener, and
 * onFinished does the import once extraction ends. For types other than 2, each extracted
 * subfolder holds a JSON file named after the folder plus one mp3 per statement uid, and these
 * rows go into the hot table through DBAdapter; type 2 instead imports a localism folder into a
 * separate SQLite file. The hotType field set by startInstall is read later in onFinished and
 * installHotStatement, so startInstall must run first.
 */
package com.calterio.voiceguide.mini.service.install;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calterio.voiceguide.mini.data.pkgjson.HotStatements;
import com.calterio.voiceguide.mini.db.DBAdapter;
import com.calterio.voiceguide.mini.utility.file.FileHandler;
import com.calterio.voiceguide.mini.utility.file.ZipFileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HotPackageInstaller implements ZipFileHandler.ZipFileListener{

	/**
	 * onException can fire more than once in one run, and onComplete still follows an exception
	 * raised while storing statements, but not one raised while parsing a package JSON.
	 */
	public interface Listener {
		public void onStart();
		public void onException(String message);
		public void onComplete();
	}
	
	/**
	 * Subfolder, relative to a package folder, that holds one mp3 per statement uid.
	 */
	private static final String ARCHIVE_SOUND_FOLDER = "/files";
	
	private Context context;
	private String srcZipFile;
	private String desFolder;
	private HotPackageInstaller.Listener listener;
	/**
	 * Set by startInstall and read by onFinished and installHotStatement; value 2 selects the
	 * localism import.
	 */
	private int hotType;
	
	public HotPackageInstaller(Context context,String srcZipFile,String desFolder){
		this.context = context;
		this.srcZipFile = srcZipFile;
		this.desFolder = desFolder;
	}
	
	public void setPackageInstallationListener(HotPackageInstaller.Listener listener){
		this.listener = listener;
	}
	
	public void startInstall(int type){
		hotType = type;
		publishOnStart();
		if(hotType!=2){
			// 在这之前因为没有导入 column,需要先自定添加一下
			if(checkSql("hot","table")){
				// addColumn runs only when checkSql reports the table's stored sql at 184
				// characters or fewer, which also happens when no hot table entry is found.
				addColumn("hot","ctime");
			}
			// 如果不是本地俚语包导入
			String clWhereClause = "collection='1'";
			// Rows with collection='1' are first moved to hottype 2, so they fall out of the count
			// and the trimming for this type.
			String whereClause = "hottype='" + hotType + "'";
			DBAdapter dbAdapter = null;
			try {
				dbAdapter = new DBAdapter();
				dbAdapter.openDb();
				dbAdapter.beginTransation();
				ContentValues cv = new ContentValues();
				cv.put("hottype", "2");
				dbAdapter.update("hot", clWhereClause, cv);
				// count(*) comes back as text; a null or non-numeric value throws into the catch,
				// which leaves setTransationSuccessful uncalled.
				int hotLineCount = Integer.parseInt(dbAdapter.selectString("hot", "count(*)", whereClause)) ;
				
				// Example: with 53 rows of this type the 5 with the smallest ctime are deleted,
				// leaving 48; one install removes at most 5, so the count can stay above 50.
				if(hotLineCount>50){
					String where = "uId in (select uId from hot where " + whereClause + " order by ctime asc limit 5);";
					dbAdapter.delete("hot", where);
				}
				dbAdapter.setTransationSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				publishOnException(e.getMessage());
			} finally {
				// endTransation runs even after a failure, ending the transaction without the
				// success mark.
				if(dbAdapter!=null){
					dbAdapter.endTransation();
					dbAdapter.closeDb();
				}
			}
		}
		
		// Unzipping is attempted even if the database step failed; ZipFileHandler reports back
		// through onStart and onFinished of this object.
		try {
			ZipFileHandler handler = new ZipFileHandler();
			handler.setZipFileListener(this);
			handler.unzipFile(srcZipFile, desFolder);
		} catch (Exception e) {
			e.printStackTrace();
			publishOnException(e.getMessage());
		}
	}

	@Override
	public void onStart(ZipFileHandler.ZipType action, String srcZipath) {
		Log.d("Voiceguide", "start to zip or unzip" + action + " " + srcZipath);
	}

	/**
	 * Runs after extraction into desPath, then deletes the zip and the extracted folder and
	 * reports completion; a package JSON that fails to parse returns early, skipping both.
	 */
	@Override
	public void onFinished(ZipFileHandler.ZipType action, String desPath) {
		Log.d("Voiceguide", "unzip finished, start pkg installation");
		
		File desFile = new File(desPath);
		if(hotType!=2 && desFile.isDirectory()){
			// 如果不是本地俚语就走原有流程
			for(File file : desFile.listFiles()){
				// Only subdirectories are treated as packages; loose files in desPath are ignored.
				if(file.isDirectory()){
					String fileStrName = file.getName();
					File jsonFile = new File(file.getAbsoluteFile() + "/" + fileStrName + ".json");
					HotStatements hotStateMent;
					try {
						hotStateMent = parseJsonData(jsonFile);
					} catch (Exception e) {
						publishOnException(e.getMessage());
						return;
					}
					
					if(hotStateMent==null){
						break;
					}
					
					installHotStatement(hotStateMent,file);
					
					// Each package folder is deleted once its rows are stored, whether or not
					// single statements failed.
					FileHandler.deleteFileOrFolderContent(file);
				}
			}
		} else if(hotType==2){
			// 如果是本地俚语
			installLocalism(desPath);
		}
		
		deleteTmpFile();
		
		publishOnComplete();
	}
	
	/**
	 * 本地俚语包数据入库
	 */
	private void installLocalism(String path) {
		// The localism database is a separate SQLite file opened directly rather than through
		// DBAdapter; without a create flag the file must already exist.
		File file = new File("/sdcard/mfo/voiceguide/localism");
		SQLiteDatabase sqliteDatabase = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		File langFile = new File(path + "/localism","lang.json"); 
		Log.d("Main", "-----" + langFile.exists() + langFile.length());
		// lang.json maps keys to objects with id and name; each becomes a lang row, and a failed
		// insert is neither retried nor reported.
		if(langFile.exists() && langFile.length()>0){
			String json = getStringFromFile(langFile);
			
			try {
				// A JSON error stops the rest of lang.json, but localism.json below is still read.
				JSONObject langs = new JSONObject(json);
				Iterator iterator = langs.keys();
				while(iterator.hasNext()){
					String key = iterator.next().toString();
					JSONObject lang = langs.getJSONObject(key);
					
					ContentValues sql = new ContentValues();
					sql.put("id", lang.getString("id"));
					sql.put("name", lang.getString("name"));
					
					sqliteDatabase.insert("lang", null, sql);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		
		File jsonFile = new File(path + "/localism","localism.json"); 
		if(jsonFile.exists() && jsonFile.length()>0){
			String json = getStringFromFile(jsonFile);
			try {
				// Keys of localism.json are the uIds; the matching sound is looked up as
				// files/<uid>.mp3 under the localism folder.
				JSONObject localisms = new JSONObject(json);
				Iterator iterator = localisms.keys();
				while(iterator.hasNext()){
					String uid = iterator.next().toString();
					JSONObject symbolJsonObject = localisms.getJSONObject(uid);
					ContentValues cv = new ContentValues();
					cv.put("author", symbolJsonObject.getString("author"));
					cv.put("collection", "0");
					cv.put("hot", "0");
					cv.put("lanId", symbolJsonObject.getString("lang_id"));
					cv.put("original", symbolJsonObject.getString("subject"));
					cv.put("translation", symbolJsonObject.getString("text"));
					cv.put("uId", uid);
					cv.put("ctime", symbolJsonObject.getString("ctime"));
					
					String soundFilePath = path + "/localism" + ARCHIVE_SOUND_FOLDER + "/" + uid + ".mp3";
					
				    File soundFile = new File(soundFilePath);
				    // A missing or unreadable sound file still leaves the row stored, just without
				    // voice and voiceLen.
				    try {
						byte[] soundData = FileHandler.readRawDataFromFile(soundFile);
						cv.put("voiceLen",soundFile.length());
						cv.put("voice",soundData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				    
				    // insert returns -1 on failure; the row with this uId is then updated with the
				    // same values.
				    long recordID = sqliteDatabase.insert("voice", null, cv);
				    if(recordID < 0){
				    	String whereClause = "uId=?";
						sqliteDatabase.update("voice", cv, whereClause, new String[]{uid});
				    }
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		sqliteDatabase.close();
	}
	
	/**
	 * Returns null instead of throwing when reading fails.
	 */
	private String getStringFromFile (File file) {
		try {
			return FileHandler.readTextFromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    return null;
	}

	/**
	 * 入库
	 */
	private void installHotStatement(HotStatements stateMent,File file) {
		// All statements of one package share a single transaction; a failure on one statement is
		// only logged and the loop moves on.
		ArrayList<HotStatements.Statement> listStatement = stateMent.getListStatement();
		String folderPath = file.getAbsolutePath();
		DBAdapter dbAdapter = null;
		try {
			dbAdapter = new DBAdapter();
			
			dbAdapter.openDb();
			
			dbAdapter.beginTransation();
			
			Iterator<HotStatements.Statement> iter = listStatement.iterator();
			while(iter.hasNext()){
				HotStatements.Statement statement = iter.next();
				
				try{
					ContentValues cv = new ContentValues();
					cv.put("uId", statement.getUid());
					cv.put("langid", statement.getLangId());
					cv.put("author", statement.getAuthor());
					cv.put("collection", "0");
					cv.put("hot", "0");
					cv.put("original", statement.getSubject());
					cv.put("translation", statement.getText());
					cv.put("vote", statement.getVote());
					cv.put("fav", statement.getFav());
					cv.put("hottype", hotType);
					cv.put("ctime", statement.getCtime());
					String soundFilePath = folderPath + ARCHIVE_SOUND_FOLDER + "/" + statement.getUid() + ".mp3";
				    File soundFile = new File(soundFilePath);
				    // Unlike the localism import, a missing sound file throws here and the whole
				    // statement is skipped.
				    byte[] soundData = FileHandler.readRawDataFromFile(soundFile);
				    cv.put("voice",soundData);
				    cv.put("voiceLen", soundFile.length());
				    
				    // When insert fails, the row keyed by uId is updated with the changeable
				    // fields only, leaving uId, langid, collection, hot and the voice data as they
				    // were.
				    if(!dbAdapter.insert("hot", cv)){
				    	cv = new ContentValues();
				    	cv.put("author", statement.getAuthor());
				    	cv.put("original", statement.getSubject());
				    	cv.put("translation", statement.getText());
				    	cv.put("vote", statement.getVote());
				    	cv.put("fav", statement.getFav());
				    	cv.put("hottype", hotType);
				    	cv.put("ctime", statement.getCtime());
				    	// The uid is quoted with sqlEscapeString before going into the where
				    	// clause.
				    	String whereClause = "uId=" + DatabaseUtils.sqlEscapeString(String.valueOf(statement.getUid()));
				    	dbAdapter.update("hot", whereClause, cv);
				    }
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			// Reached even when some statements failed, so the rows that did succeed are kept.
			dbAdapter.setTransationSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			publishOnException(e.getMessage());
		} finally {
			if(dbAdapter!=null){
				dbAdapter.endTransation();
				dbAdapter.closeDb();
			}
		}
	}
	
	/**
	 * A missing file or bad JSON throws up to onFinished, which then stops the whole import.
	 */
	private HotStatements parseJsonData(File file) throws Exception{
		String jsonStringData = FileHandler.readTextFromFile(file);
		
		return new HotStatements(new JSONObject(jsonStringData));
	}
	
	/**
	 * Removes both the source zip and the extracted folder.
	 */
	private void deleteTmpFile(){
		File zipFile = new File(srcZipFile);
		FileHandler.deleteFileOrFolderContent(zipFile);
		
		File dataFolderFile = new File(desFolder);
		FileHandler.deleteFileOrFolderContent(dataFolderFile);
	}
	
	/**
	 * The publish helpers do nothing until a listener has been set.
	 */
	private void publishOnStart(){
		if(listener != null){
			listener.onStart();
		}
	}
	
	private void publishOnException(String message){
		if(listener != null){
			listener.onException(message);
		}
	}
	
	private void publishOnComplete(){
		if(listener != null){
			listener.onComplete();
		}
	}
	
	/**
	 * Reads length(sql) from sqlite_master for the named table and type, keeping the last row
	 * read; because sqlLength starts at 184, the result is also true when no row matches or the
	 * query fails.
	 */
	public boolean checkSql(String tblName,String type){
		String checkSql = "select length(sql) from sqlite_master where tbl_name =" + "\"" + tblName + "\""
		+ " and type =" + "\""+type+"\"" + ";";
		int sqlLength = 184;
		DBAdapter dbAdapter = new DBAdapter();
		Cursor cursor = null;
		try {
			dbAdapter.openDb();
			cursor = dbAdapter.checkSql(checkSql);
			while (cursor.moveToNext()) {
				sqlLength = cursor.getInt(0);
			}
		} catch (Exception e) {
				e.printStackTrace();
		} finally {
			if (cursor!=null)
				cursor.close();
			if (dbAdapter != null) {
				dbAdapter.closeDb();
			}
		}
		return sqlLength <= 184;
	}
	
	public void addColumn (String tblName , String cloumn ) {
		// Adds the column with declared type long, then sets ctime to 1234 on every hot row, since
		// update gets a null where clause; that update always targets hot and ctime whatever names
		// are passed.
		String  addColumSql = "alter table " + tblName + " add column " + cloumn + " long" + ";";
		DBAdapter dbAdapter = new DBAdapter();
		dbAdapter.openDb();
		dbAdapter.addColumn(addColumSql);
		ContentValues cv = new ContentValues();
		cv.put("ctime", "1234");
		dbAdapter.update("hot", null, cv);
		dbAdapter.closeDb();
	}
}
