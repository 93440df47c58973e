/*
 * toJsonString calls the overridable toJsonDataObject, and each subclass here first takes the
 * object built by this base and then adds its own keys.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a service call: {"device_id":...}; subclasses add their own fields.
 */
public class RequestData {

	private String deviceId;

	public RequestData(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Overrides must start from super.toJsonDataObject(), or device_id is missing from the body.
	 */
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("device_id", deviceId);
		return obj;
	}

	public String toJsonString() throws JSONException {
		return toJsonDataObject().toString();
	}
}
