/*
 * Request body sending a license key together with the package it is meant for; the JSON keys are
 * key and pkg_id, next to device_id.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class License extends RequestData {

	private String key;

	private String pkgId;

	public License(String deviceId, String key, String pkgId) {
		super(deviceId);
		this.key = key;
		this.pkgId = pkgId;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("key", key);
		obj.put("pkg_id", pkgId);
		return obj;
	}
}
