/*
 * Request body that adds an integer type beside device_id; put stores it as a JSON number, not a
 * string.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPackage extends RequestData {

	private int type;

	public GetPackage(String deviceId, int type) {
		super(deviceId);
		this.type = type;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("type", type);
		return obj;
	}
}
