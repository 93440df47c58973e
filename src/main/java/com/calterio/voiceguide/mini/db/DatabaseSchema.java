/*
 * Holds the CREATE statements for the main database's tables and indexes, which DBHandler.openDb
 * runs in array order when it builds a new file without the bundled data.
 */
package com.calterio.voiceguide.mini.db;

public final class DatabaseSchema {
	/**
	 * Key columns declared as id primary key or uId primary key carry no type, which SQLite
	 * accepts.
	 */
	private String createLangTable = "CREATE TABLE lang" + "(" + "id primary key, " + "type text, " + "name text"
			+ ");";

	private String createSysInfoTable = "CREATE TABLE sysInfo" + "(" + "uId primary key, " + "ver text, "
			+ "coverVer text, " + "coverLen text, " + "cover blob" + ");";

	private String createPkgTable = "CREATE TABLE pkg" + "("
			+ "uId primary key, "
			+ "lanId text, "
			+ "ver text, "
			+ "name text, "
			+ "type text, "
			+ "avail text, "
			+ "cost text, "
			+ "download integer, "
			+ "lasttime text, "
			+ "isCommend text, "
			+ "isInstalled text, "
			+ "iconLen text, "
			+ "icon blob, "
			+ "commendIconLen text, " + "commendIcon blob" + ");";

	private String createCatTable = "CREATE TABLE cat" + "("
			+ "uId primary key, "
			+ "parentId text, "
			+ "name text, "
			+ "iconLen text, "
			+ "icon blob, "
			+ "lanId text, "
			+ "selIconLen text, " + "selIcon blob" + ");";
	
	/**
	 * Indexes on parentId speed up queries that filter cat or voice rows by their parent.
	 */
	private String createCatIndex = "CREATE INDEX cat_index" +" ON cat (parentId);";

	private String createVoiceTable = "CREATE TABLE voice" + "("
			+ "uId primary key, "
			+ "parentId text, "
			+ "original text, "
			+ "translation text, "
			+ "hot text, "
			+ "collection text, "
			+ "author text, "
			+ "lanId text, "
			+ "voiceLen text, "
			+ "voice blob" + ");";
	
	private static final String createVoiceIndex = "CREATE INDEX voice_index" +" ON voice (parentId);";
	
	private String createVoiceFavoriteIndex = "CREATE INDEX voice_fav_index" +" ON voice (collection);";
	
	/**
	 * The language column here is named langid, not lanId as in pkg, cat and voice, so queries on
	 * hot must use this spelling.
	 */
	private String createHotTable = "CREATE TABLE hot(" + 
										"uId primary key, " + 
										"langid text, " + 
										"original text, " + 
										"translation text, " + 
										"hot text, " + 
										"collection text, " + 
										"author text, " + 
										"voiceLen text, " + 
										"voice blob, " + 
										"vote text, " + 
										"fav text, " +
										"hottype integer, " +
										"ctime long" + 
										");";
	
	private String createHotTypeIndex = "CREATE INDEX hot_hottype_index" +" ON hot (hottype);";

	/**
	 * Each index comes after its table in the array, cat_index after cat, both voice indexes after
	 * voice and hot_hottype_index after hot, because CREATE INDEX fails on a table that does not
	 * exist yet; any reordering must keep this.
	 */
	public String[] getSchemas() {
		return new String[] { createLangTable, createSysInfoTable, createPkgTable, createCatTable, createVoiceTable, createCatIndex, createVoiceIndex, createVoiceFavoriteIndex, createHotTable, createHotTypeIndex };
	}
}
