/*
 * Reply holding a list of languages. processJsonMessage walks the message's list array in order
 * and builds one nested Lang per element, each needing id, type and name strings. A single bad
 * element fails the whole reply with ResponseDataException, so no partial list is kept.
 */
package com.calterio.voiceguide.mini.data.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LangList extends ResponseData {

	private List<Lang> langList;

	public LangList(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		JSONArray list = jsonMsg.getJSONArray("list");
		langList = new ArrayList<Lang>();
		for (int i = 0; i < list.length(); i++) {
			langList.add(new Lang(list.getJSONObject(i)));
		}
	}

	/**
	 * Null when ret was false or the message was not an object, since processJsonMessage did not
	 * run; an empty array gives an empty list.
	 */
	public List<Lang> getLangList() {
		return langList;
	}

	public static class Lang {

		private String id;

		private String type;

		private String name;

		Lang(JSONObject obj) throws JSONException {
			id = obj.getString("id");
			type = obj.getString("type");
			name = obj.getString("name");
		}

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}
	}
}
