/*
 * Request body with the device id and hot_type as a JSON number; HotArchiveInfo reads the same key
 * back from the reply.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class Hot extends RequestData {

	private int hotType;

	public Hot(String deviceId, int hotType) {
		super(deviceId);
		this.hotType = hotType;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("hot_type", hotType);
		return obj;
	}
}
