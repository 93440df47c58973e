/*
 * Request body for an advertisement that adds a device_type string beside device_id; toJsonString
 * then yields {"device_id":...,"device_type":...}.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestAd extends RequestData {

	private String deviceType;

	public RequestAd(String deviceId, String deviceType) {
		super(deviceId);
		this.deviceType = deviceType;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("device_type", deviceType);
		return obj;
	}
}
