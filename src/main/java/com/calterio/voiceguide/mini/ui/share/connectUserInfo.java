/*
 * Parses a JSON reply and keeps its "uid" string, which getUid returns.
 */
package com.calterio.voiceguide.mini.ui.share;

import com.calterio.voiceguide.mini.data.response.ResponseData;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;

import org.json.JSONException;
import org.json.JSONObject;

public final class connectUserInfo extends ResponseData {

	private String uid;

	public connectUserInfo(String jsonStr) throws ResponseDataException {
		super(jsonStr);
	}

	public String getUid() {
		return uid;
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		// getString throws JSONException when "uid" is absent or null, so uid is set only when the
		// key holds a value.
		uid = jsonMsg.getString("uid");
	}
}
