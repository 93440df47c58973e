/*
 * Reply holding a package list. processJsonMessage reads the message's list array in order into
 * nested Package objects, each with nine required string fields that are kept exactly as they come
 * from getString. No field is converted here, so a caller that needs download or fee as a number
 * parses it itself.
 */
package com.calterio.voiceguide.mini.data.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A package list; cover is the address of the package's flag icon.
 */
public class PkgList extends ResponseData {

	private ArrayList<Package> listOfPackage;

	public PkgList(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		JSONArray list = jsonMsg.getJSONArray("list");
		listOfPackage = new ArrayList<Package>();
		for (int i = 0; i < list.length(); i++) {
			listOfPackage.add(new Package(list.getJSONObject(i)));
		}
	}

	/**
	 * Null when ret was false or the message was not an object, because processJsonMessage only
	 * runs in the success case with an object message; an empty array gives an empty list.
	 */
	public ArrayList<Package> getListOfPackage() {
		return listOfPackage;
	}

	public static class Package {

		private String id;

		private String name;

		private String fee;

		private String type;

		private String langId;

		private String download;

		private String lasttime;

		private String star;

		private String cover;

		/**
		 * A missing key in any element throws JSONException, which ResponseData turns into
		 * ResponseDataException, so no partial list survives.
		 */
		Package(JSONObject obj) throws JSONException {
			id = obj.getString("id");
			name = obj.getString("name");
			fee = obj.getString("fee");
			type = obj.getString("type");
			// The JSON key is lang_id, while the field and its getter use langId.
			langId = obj.getString("lang_id");
			download = obj.getString("download");
			lasttime = obj.getString("lasttime");
			star = obj.getString("star");
			cover = obj.getString("cover");
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getFee() {
			return fee;
		}

		public String getType() {
			return type;
		}

		public String getLangId() {
			return langId;
		}

		public String getDownload() {
			return download;
		}

		public String getLasttime() {
			return lasttime;
		}

		public String getStar() {
			return star;
		}

		public String getCover() {
			return cover;
		}
	}
}
