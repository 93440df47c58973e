package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * flag 0 joins the recommend plan with phone, 1 names phone as the recommender.
 */
public class Invite extends RequestData {

	private int flag;

	private String phone;

	public Invite(String deviceId, int flag, String phone) {
		super(deviceId);
		this.flag = flag;
		this.phone = phone;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("flag", flag);
		obj.put("phone", phone);
		return obj;
	}
}
