/*
 * Parses a JSON object of hot statements into a list of Statement entries, in the order the key
 * iterator gives. Each key is a statement uid and each value holds that statement's details. Every
 * entry needs all seven detail fields; if one is missing, getString throws JSONException and the
 * whole object fails to build.
 */
package com.calterio.voiceguide.mini.data.pkgjson;

import com.calterio.voiceguide.mini.data.JSONDataFlag;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class HotStatements extends JSONDataFlag{
    
    /**
     * Non-static inner class, so each instance is tied to the HotStatements that created it; ctime
     * is its only mutable field.
     */
    public final class Statement
    {
        private String uid;
        private String langId;
        private String subject;
        private String text;
        private String vote;
        private String fav;
        private String author;
        private String ctime;
        
        /**
         * The uid comes from the outer JSON key, not from the value object.
         */
        public Statement(JSONObject jsonStatement, String uid) throws JSONException
        {
            this.uid        = uid;
            this.langId     = jsonStatement.getString("lang_id");
            this.subject    = jsonStatement.getString("subject");
            this.text       = jsonStatement.getString("text");
            this.vote       = jsonStatement.getString("vote");
            this.fav        = jsonStatement.getString("fav");
            this.author     = jsonStatement.getString("author");
            this.ctime      = jsonStatement.getString("ctime");
        }
        public String getUid() {
            return uid;
        }
        public String getLangId() {
            return langId;
        }
        public String getSubject() {
            return subject;
        }
        public String getText() {
            return text;
        }
        public String getVote() {
            return vote;
        }
        public String getFav() {
            return fav;
        }
        public String getAuthor() {
            return author;
        }
        public String getCtime() {
            return ctime;
        }
        public void setCtime(String ctime) {
            this.ctime = ctime;
        }
        
    }
    
    private ArrayList<Statement> statements;
    
    public HotStatements(JSONObject jsonObj) throws JSONException
    {
        Iterator iter = jsonObj.keys();
        statements = new ArrayList<Statement>();
        while(iter.hasNext())
        {
            String key = iter.next().toString();
            statements.add(new Statement(jsonObj.getJSONObject(key),key));
        }
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller are seen here.
     */
    public ArrayList<Statement> getListStatement(){
    	return this.statements;
    }
}
