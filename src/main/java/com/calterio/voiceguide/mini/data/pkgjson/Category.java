/*
 * Top-level category of a package. Besides the base fields, it derives icon file names from its id
 * and builds one SubCategory for each entry of its scene object, with this category's id as the
 * parent.
 */
package com.calterio.voiceguide.mini.data.pkgjson;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends AbstractCategory{
    
    private static final String ImageType = ".png";
    private String iconName;
    private String selIconName;
    private LinkedList<SubCategory> listOfSubCategory;
    
    public Category(final String parentId,final String jsonKey,final JSONObject jsonObj) throws JSONException
    {
        super(parentId,jsonKey,jsonObj);
        // Runs after the base constructor has already parsed the children; id 12 gives 12.png and
        // 12_s.png.
        iconName = id + ImageType;
        selIconName = String.format("%s_s%s",id,ImageType);
    }
    
    public String getIconName()
    {
        return this.iconName;
    }
    
    public String getSelIconName()
    {
        return this.selIconName;
    }
    
    @Override
    protected void onInit() 
    {
        // Called from the base constructor before processJsonObj fills the list; the field has no
        // initializer, so this list survives.
        this.listOfSubCategory = new LinkedList<SubCategory>();
    }

    @Override
    protected void processJsonObj(final JSONObject jsonObj) throws JSONException 
    {
        // A missing scene object throws JSONException and stops the whole construction.
        JSONObject sub = jsonObj.getJSONObject("scene");
        Iterator iter = sub.keys();
        while(iter.hasNext())
        {
            String key = iter.next().toString();
            this.listOfSubCategory.add(new SubCategory(id,key,sub.getJSONObject(key)));
        }
    }
    
    public LinkedList<SubCategory> getSubCategoryList()
    {
        return this.listOfSubCategory;
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        // subclasses override onInit, so the list may never have been created
        if(this.listOfSubCategory != null)
        {
            for(SubCategory cat : this.listOfSubCategory)
            {
                sb.append(cat.toString());
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

}
