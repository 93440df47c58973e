/*
 * One sentence entry of a subcategory, built from a JSON object with subject and text and keyed by
 * its JSON key, which also names its audio file; toDbType turns it into a Voice row.
 */
package com.calterio.voiceguide.mini.data.pkgjson;

import com.calterio.voiceguide.mini.data.JSONDataFlag;
import com.calterio.voiceguide.mini.data.db.Voice;

import org.json.JSONException;
import org.json.JSONObject;

public final class Statement extends JSONDataFlag{
    
    private static final String VoiceType = ".mp3";
    
    private String id;
    private String parentId;
    private String mp3;
    private String subject;
    private String text;
    
    public Statement(String parentId, String jsonKey, JSONObject jsonObj) throws JSONException
    {
        this.parentId = parentId;
        this.id = jsonKey;
        // Key 305 gives 305.mp3.
        this.mp3 = id + VoiceType;
        this.subject = jsonObj.getString("subject");
        this.text = jsonObj.getString("text");
    }
    
    public String getId()
    {
        return id;
    }
    public String getParentId()
    {
        return parentId;
    }
    public String getMp3() 
    {
        return this.mp3;
    }
    public String getSubject() {
        return this.subject;
    }
    public String getText() {
        return this.text;
    }
    
    /**
     * subject goes to original and text goes to translation; the mp3 name, author, flags and audio
     * bytes are left unset.
     */
    public Voice toDbType(){
        Voice v = new Voice(this.id);
        v.setOriginal(this.subject);
        v.setParentId(parentId);
        v.setTranslation(this.text);
        return v;
    }
    
    public String toString()
    {
        return String.format("[Statement][mp3=%s,subject=%s,text=%s]",mp3,subject,text);
    }
}
