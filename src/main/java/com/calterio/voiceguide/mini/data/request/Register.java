/*
 * Request body for an email and password, each placed into the JSON unchanged beside device_id.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends RequestData {

	private String email;

	private String password;

	public Register(String deviceId, String email, String password) {
		super(deviceId);
		this.email = email;
		this.password = password;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("email", email);
		obj.put("password", password);
		return obj;
	}
}
