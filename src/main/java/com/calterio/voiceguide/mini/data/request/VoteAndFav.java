/*
 * Request body that identifies one item by its uid, sent as {"device_id":...,"uid":...}.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteAndFav extends RequestData {

	private String uid;

	public VoteAndFav(String deviceId, String uid) {
		super(deviceId);
		this.uid = uid;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("uid", uid);
		return obj;
	}
}
