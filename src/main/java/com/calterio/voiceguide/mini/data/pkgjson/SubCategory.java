/*
 * Second-level category that holds Statement entries from its statement object, each with this
 * subcategory's id as the parent. It extends Category, so Category's constructor still sets the
 * icon names. The overridden onInit and processJsonObj replace the scene parsing, which leaves the
 * inherited subcategory list null.
 */
package com.calterio.voiceguide.mini.data.pkgjson;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubCategory extends Category{
    
    /**
     * Shadows the base parentId with the same value, but it is set only after super returns, so it
     * is still null while processJsonObj runs.
     */
    private String parentId;
    private LinkedList<Statement> listOfStatement;
    
    public SubCategory(final String parentId,final String jsonId,final JSONObject jsonObj) throws JSONException
    {
        super(parentId,jsonId,jsonObj);
        this.parentId = parentId;
    }
    
    public String getParentId()
    {
        return parentId;
    }
    
    public LinkedList<Statement> getStatementList()
    {
        return listOfStatement;
    }
    
    @Override
    protected void onInit() 
    {
        this.listOfStatement = new LinkedList<Statement>();
    }

    @Override
    protected void processJsonObj(final JSONObject jsonObj) throws JSONException 
    {
        JSONObject statement = jsonObj.getJSONObject("statement");
        Iterator iter = statement.keys();
        while(iter.hasNext())
        {
            String key = iter.next().toString();
            this.listOfStatement.add(new Statement(id,key,statement.getJSONObject(key)));
        }
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        for(Statement state : this.listOfStatement)
        {
            sb.append(state.toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
