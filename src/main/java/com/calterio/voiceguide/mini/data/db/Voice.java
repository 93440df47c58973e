/*
 * Stores spoken sentences in the voice table, each with a parent id, author, collection and hot
 * flags, original text, translation, length and audio bytes. Loading is split: doLoadAll reads
 * every column except the audio blob, and getVoice fetches the blob on demand when no bytes are
 * held in memory. readCursorData builds one Voice per row and serves both doLoad and doLoadAll.
 * doUpdate, doDelete, doLoad and doLoadAll use the inherited database field without opening it.
 */
package com.calterio.voiceguide.mini.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Voice extends DBData {

    /** 语句数据表 **/
	public static final String DB_TABLE = "voice";
	public static final String TRUE = "1";
	public static final String RENRENTRUE = "2";
	public static final String WEIBORENRENTRUE = "3";
	public static final String WEIBOTRUE = "4";
	public static final String FALSE = "0";
    public static final String DB_FIELD_PARENTID = "parentId";
	public static final String DB_FIELD_AUTHOR = "author";
	public static final String DB_FIELD_COLLECTION = "collection";
	public static final String DB_FIELD_HOT = "hot";
	public static final String DB_FIELD_ORIGINAL = "original";
	public static final String DB_FIELD_TRANSLATION = "translation";
	public static final String DB_FIELD_VOICELEN = "voiceLen";
    public static final String DB_FIELD_VOICE = "voice";
    public static final String DB_FIELD_LANID = "lanId";
    /** 父ID **/
    private String parentId;
    /** 作者 **/
    protected String author;
    /** 是否收藏 **/
    protected String collection;
    /** 是否热门 **/
    protected String hot;
    /** 原文本 **/
    protected String original;
    /** 翻译 **/
    protected String translation;
    /** 语音长度 **/
    protected String voiceLen;
    /** 语音二进制 **/
    protected byte[] voice;
    /** 语种 **/
    protected String langText;
    
    /**
     * mCtime and langText are held in memory only; doInsert and readCursorData leave both
     * untouched.
     */
    private int mCtime;
    
    
    public void setLangText(String langText)
    {
    	this.langText=langText;
    }
    public String getLangText() {
		return langText;
	}
	public void setCtime(int ctime){
    	this.mCtime=ctime;
    }
    public int getCtime(){
    	return this.mCtime;
    }
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public String getHot() {
		return hot;
	}

	public void setHot(String hot) {
		this.hot = hot;
	}

	public String getCollection()
	{
        return collection;
    }

    public void setCollection(String collection)
    {
        this.collection = collection;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getVoiceLen() {
        return voiceLen;
    }

    public void setVoiceLen(String voiceLen) {
        this.voiceLen = voiceLen;
    }

    /**
     * Returns the in-memory bytes when they are present. Otherwise it reads this row's blob on
     * every call, because the fetched bytes are not stored back into the field, and that read
     * opens and closes the connection itself.
     */
    public byte[] getVoice() {
        if (voice != null){
            return voice;
        }
        else {
            try 
            {
                openDb();
                return getBlobData(DB_TABLE, DB_FIELD_VOICE, getWhereClause());
            }
            finally
            {
                closeDb();
            }
        }
    }

    public void setVoice(byte[] voice) {
        this.voice = voice;
    }

    public Voice()
	{
		super();
	}

    public Voice(String uid) {
        super(uid);
    }

    @Override
    protected boolean doInsert()
    {
        ContentValues keyPair = super.getContentValue();
        keyPair.put(DB_FIELD_AUTHOR, getAuthor());
        keyPair.put(DB_FIELD_COLLECTION, getCollection());
        keyPair.put(DB_FIELD_HOT, getHot());
        keyPair.put(DB_FIELD_ORIGINAL, getOriginal());
        keyPair.put(DB_FIELD_PARENTID, getParentId());
        keyPair.put(DB_FIELD_TRANSLATION, getTranslation());
        // When no bytes are held, getVoice reads the stored blob here and opens and closes the
        // connection on its own before the insert runs.
        keyPair.put(DB_FIELD_VOICE, getVoice());
        keyPair.put(DB_FIELD_VOICELEN, getVoiceLen());
        if(database == null) openDb();
        // insert returns -1 on failure, which becomes false.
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
        // Passing no projection fetches every column, including the blob, though readCursorData
        // reads only the text columns.
        Cursor cur = database.query(DB_TABLE, null, getWhereClause(), null,null,null,null);
        List<DBData> result = readCursorData(cur);
        // Exactly one row yields that voice; zero or several rows yield null.
        return (result.size() == 1)?result.get(0):null;
    }

    @Override
    protected ArrayList<DBData> doLoadAll(String selection)
    {
        // The blob column is left out, so listing many voices pulls no audio into memory. Every
        // column that readCursorData reads with getColumnIndexOrThrow must stay in this list, or
        // it throws IllegalArgumentException.
        String[] loadColumns = new String[]{
            "uId",
            DB_FIELD_PARENTID,
            DB_FIELD_AUTHOR,
            DB_FIELD_COLLECTION,
            DB_FIELD_HOT,
            DB_FIELD_ORIGINAL,
            DB_FIELD_TRANSLATION,
            DB_FIELD_VOICELEN
        };
        Cursor cur = database.query(DB_TABLE, loadColumns, selection, null, null,null,null);
        return readCursorData(cur);
    }

    protected ArrayList<DBData> readCursorData(Cursor cur)
    {
        // collection, hot and translation are looked up with getColumnIndex, which returns -1
        // instead of throwing when a column is absent; the other columns are required. The cursor
        // is closed in finally.
        ArrayList<DBData> result = new ArrayList<DBData>(cur.getCount());  
        try
        {
        	if(cur.moveToFirst())
        	{
            	do{
                    Voice newVoice = new Voice(cur.getString(cur.getColumnIndexOrThrow("uId")));
                    newVoice.setParentId(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_PARENTID)));
                    newVoice.setAuthor(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_AUTHOR)));
                    newVoice.setCollection(cur.getString(cur.getColumnIndex(DB_FIELD_COLLECTION)));
                    newVoice.setHot(cur.getString(cur.getColumnIndex(DB_FIELD_HOT)));
                    newVoice.setOriginal(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_ORIGINAL)));
                    newVoice.setTranslation(cur.getString(cur.getColumnIndex(DB_FIELD_TRANSLATION)));
                    newVoice.setVoiceLen(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_VOICELEN)));
                    result.add(newVoice);
            		}while(cur.moveToNext());
        	}
        }
        finally
        {
            cur.close();
        }
        return result;
    }

    /**
     * Opens the connection around loadAll, closes it, then casts each element to Voice.
     */
    public synchronized static ArrayList<Voice> loadAllFromDb(ArrayList<String> conditions)
    {
        Voice dbhandler = new Voice();
        dbhandler.openDb();
        List<DBData> tmp = dbhandler.loadAll(conditions);
        dbhandler.closeDb();
        ArrayList<Voice> result = new ArrayList<Voice>(tmp.size());
        for(DBData dbData : tmp)
        {
            result.add((Voice) dbData);
        }
        return result;
    }
    
}
