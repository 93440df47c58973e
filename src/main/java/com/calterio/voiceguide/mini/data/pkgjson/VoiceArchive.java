/*
 * Root of a downloadable voice package. It reads id, name, lang_id and download as strings, then
 * builds one Category for each entry of the scene object, with the archive id as the parent.
 * Categories in turn build subcategories and statements, so the whole tree is parsed in this
 * constructor, and any missing field throws JSONException.
 */
package com.calterio.voiceguide.mini.data.pkgjson;

import com.calterio.voiceguide.mini.data.JSONDataFlag;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceArchive extends JSONDataFlag{
    private String id;
    private String name;
    private String langId;
    private String download;
    private LinkedList<Category> listOfCategory;
    
    public VoiceArchive(JSONObject jsonObj) throws JSONException
    {
        this.id = jsonObj.getString("id");
        this.name = jsonObj.getString("name");
        this.langId = jsonObj.getString("lang_id");
        this.download = jsonObj.getString("download");
        this.listOfCategory = new LinkedList<Category>();
        JSONObject category = jsonObj.getJSONObject("scene");
        Iterator iter = category.keys();
        while(iter.hasNext())
        {
            String key = iter.next().toString();
            this.listOfCategory.add(new Category(id,key,category.getJSONObject(key)));
        }
    }
    
    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getLangId() {
        return langId;
    }
    public String getDownload() {
        return download;
    }
    
    public LinkedList<Category> getListOfCategory()
    {
        return listOfCategory;
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Prints the archive header, then each category's nested text on its own line.
        sb.append(String.format("[Package][id=%s,name=%s,langId=%s,download=%s]",id,name,langId,download));
        for(Category cat : this.listOfCategory)
        {
            sb.append(cat.toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
