/*
 * Base for category nodes parsed from a package JSON object: the JSON key becomes the id, the
 * object's name field becomes the name, and the caller's id becomes the parent. The constructor
 * calls onInit, fills those three fields, then calls processJsonObj, so a subclass's children are
 * parsed during super construction. Any subclass field that onInit sets must have no initializer,
 * or the initializer would overwrite it afterwards.
 */
package com.calterio.voiceguide.mini.data.pkgjson;

import com.calterio.voiceguide.mini.data.JSONDataFlag;
import com.calterio.voiceguide.mini.data.db.Cat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple Category
 * Category in local package file, there are two types of category
 * 
 * 1. Main Category
 * 2. Sub Category
 *
 */
public abstract class AbstractCategory extends JSONDataFlag{
    
    protected String id;
    protected String name;
    protected String parentId;
    
    protected AbstractCategory(final String parentId,final String jsonKey,final JSONObject jsonObj) throws JSONException
    {
        onInit();
        this.id = jsonKey;
        this.name = jsonObj.getString("name");
        this.parentId = parentId;
        processJsonObj(jsonObj);
    }
    
    /**
     * Called before the fields are read from the JSON object
     */
    protected abstract void onInit();
    
    protected abstract void processJsonObj(final JSONObject jsonObj) throws JSONException;
    
    public String getParentId()
    {
        return parentId;
    }
    
    public String getId()
    {
        return id;
    }

    public String getName() 
    {
        return name;
    }
    
    /**
     * Copies only id, parentId and name into a Cat keyed by the id.
     */
    public Cat toDbType()
    {
        Cat cat = new Cat(this.id);
        cat.setParentId(this.parentId);
        cat.setName(this.name);
        return cat;
    }
    
    public String toString()
    {
        return String.format("[AbstractCategory][id=%s,name=%s,parentId=%s]",id,name,parentId);
    }
}
