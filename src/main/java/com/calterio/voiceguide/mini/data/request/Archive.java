package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uid is the package id; state "0" asks for the archive address, "1" confirms the download.
 */
public class Archive extends RequestData {

	private String uid;

	private String state;

	public Archive(String deviceId, String uid, String state) {
		super(deviceId);
		this.uid = uid;
		this.state = state;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("uid", uid);
		obj.put("state", state);
		return obj;
	}
}
