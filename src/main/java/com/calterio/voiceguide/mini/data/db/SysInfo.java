/*
 * Maps one row of the sysInfo table to an object and back, keyed by the uId held by the base
 * class. The static loaders open the connection, load through the base class and close it again in
 * a finally block. doInsert, doUpdate, doDelete, doLoad and doLoadAll all use the inherited
 * database field without opening it, so the connection must be open before they run.
 * readCursorData turns rows into objects, and those rows never carry the cover blob, which
 * getCover reads on its own.
 */
package com.calterio.voiceguide.mini.data.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class SysInfo extends DBData {
    
    public static final String DB_TABLE = "sysInfo";
    
    public static final String DB_FIELD_VER = "ver";
    private String ver = "";
    
    public static final String DB_FIELD_COVERVER = "coverVer";
    private String coverVer = "";
    
    public static final String DB_FIELD_COVERLEN = "coverLen";
    private String coverLen = "";
    
    public static final String DB_FIELD_COVER = "cover";
    private byte[] cover;
    
    public SysInfo()
    {
        super();
    }
    
    public SysInfo(String uid)
    {
        super(uid);
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getCoverVer() {
        return coverVer;
    }

    public void setCoverVer(String coverVer) {
        this.coverVer = coverVer;
    }

    public String getCoverLen() {
        return coverLen;
    }

    public void setCoverLen(String coverLen) {
        this.coverLen = coverLen;
    }

    /**
     * Reads the cover blob from the table on every call and opens and closes the connection
     * itself. The where clause is built by hand from uId, so uId a'b gives uId='a''b'.
     */
    public byte[] getCover() {
        try 
        {
            openDb();
            // quotes in the id are doubled so it stays inside the SQL string literal
            return getBlobData(DB_TABLE,DB_FIELD_COVER,String.format("%s='%s'", "uId",String.valueOf(uId).replace("'", "''")));
        }
        finally
        {
            closeDb();
        }
    }

    @Override
    public boolean doInsert() {
        // Starts from the base class's content values and adds the three text columns; the cover
        // blob is not written here. insert returns -1 on failure, which becomes false.
        ContentValues keyPair = super.getContentValue();
        keyPair.put(DB_FIELD_VER, getVer());
        keyPair.put(DB_FIELD_COVERVER, getCoverVer());
        keyPair.put(DB_FIELD_COVERLEN, getCoverLen());
        return (database.insert(DB_TABLE, null, keyPair)!=-1);
    }

    @Override
    public int doUpdate(ContentValues updateValues) {
        return database.update(DB_TABLE, updateValues, getWhereClause(), null);
    }

    @Override
    public int doDelete() {
        return database.delete(DB_TABLE, getWhereClause(), null);
    }

    @Override
    protected DBData doLoad() {
        // Fails fast with IllegalArgumentException when no uId was given to the constructor.
        if(uId == null)
        {
            throw new  IllegalArgumentException("Uid is null, please specify it by call at constructor");
        }
        Cursor cur = database.query(DB_TABLE, null, getWhereClause(), null,null,null,null);
        List<DBData> result = readCursorData(cur);
        // Zero rows and more than one row both give null, so callers cannot tell a missing row
        // from a duplicated uId.
        return (result.size()==1)?result.get(0):null;
    }

    @Override
    protected ArrayList<DBData> doLoadAll(String selection) {
        Cursor cur = database.query(DB_TABLE, null, selection, null, null,null,null);
        return readCursorData(cur);
    }

    private ArrayList<DBData> readCursorData(Cursor cur)
    {
        // The capacity is the row count. An empty cursor fails moveToFirst and yields an empty
        // list. The finally block closes the cursor even if getColumnIndexOrThrow throws for a
        // missing column.
        ArrayList<DBData> result = new ArrayList<DBData>(cur.getCount());  
        try
        {
        	if(cur.moveToFirst())
        	{
            	do{
            		SysInfo newSysInfo = new SysInfo(cur.getString(cur.getColumnIndexOrThrow("uId")));
            		newSysInfo.setVer(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_VER)));
            		newSysInfo.setCoverVer(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_COVERVER)));
            		newSysInfo.setCoverLen(cur.getString(cur.getColumnIndexOrThrow(DB_FIELD_COVERLEN)));
            		result.add(newSysInfo);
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
     * Synchronized on the class, so only one static loader runs at a time; the connection is
     * closed in finally even if load throws.
     */
    public synchronized static SysInfo loadFromDb(String uid)
    {
        SysInfo dbhandler = new SysInfo(uid);
        dbhandler.openDb();
        try
        {
            return (SysInfo) dbhandler.load();
        }
        finally
        {
            dbhandler.closeDb();
        }
    }
    
    public synchronized static ArrayList<SysInfo> loadAllFromDb(ArrayList<String> conditions)
    {
        SysInfo dbhandler = new SysInfo();
        dbhandler.openDb();
        List<DBData> tmp;
        try
        {
            tmp = dbhandler.loadAll(conditions);
        }
        finally
        {
            dbhandler.closeDb();
        }
        // Each element is narrowed to SysInfo only after the connection has been closed.
        ArrayList<SysInfo> result = new ArrayList<SysInfo>(tmp.size());
        for(DBData dbData : tmp)
        {
            result.add((SysInfo)dbData);
        }
        return result;
    }
}
