/*
 * Request body that adds a phone number beside the device id, giving
 * {"device_id":...,"phone":...}.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetKeyCode extends RequestData {

	private String phone;

	public GetKeyCode(String deviceId, String phone) {
		super(deviceId);
		this.phone = phone;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("phone", phone);
		return obj;
	}
}
