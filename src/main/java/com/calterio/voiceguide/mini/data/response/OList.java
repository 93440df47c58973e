/*
 * Reply holding the commend list. The message's list array is read in order into nested Package
 * objects, each taking id, name, download, lasttime, cover and icon as strings.
 */
package com.calterio.voiceguide.mini.data.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The commend list: cover is the banner's address, icon the flag's.
 */
public class OList extends ResponseData {

	private ArrayList<Package> listOfPackage;

	public OList(String json) throws ResponseDataException {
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
	 * Null when ret was false or the message was not an object; an empty array gives an empty
	 * list.
	 */
	public ArrayList<Package> getListOfPackage() {
		return listOfPackage;
	}

	public static class Package {

		private String id;

		private String name;

		private String download;

		private String lasttime;

		private String cover;

		private String icon;

		/**
		 * Every key is required: one missing key in any element throws JSONException, which
		 * ResponseData turns into ResponseDataException for the whole reply.
		 */
		Package(JSONObject obj) throws JSONException {
			id = obj.getString("id");
			name = obj.getString("name");
			download = obj.getString("download");
			lasttime = obj.getString("lasttime");
			cover = obj.getString("cover");
			icon = obj.getString("icon");
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDownload() {
			return download;
		}

		public String getLasttime() {
			return lasttime;
		}

		public String getCover() {
			return cover;
		}

		public String getIcon() {
			return icon;
		}
	}
}
