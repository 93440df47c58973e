/*
 * Reply with an advertisement's subject and address. Both keys are required in the message object,
 * so a missing one fails the constructor with ResponseDataException.
 */
package com.calterio.voiceguide.mini.data.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement extends ResponseData {

	private String subject;

	private String url;

	public Advertisement(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		subject = jsonMsg.getString("subject");
		url = jsonMsg.getString("url");
	}

	public String getSubject() {
		return subject;
	}

	public String getUrl() {
		return url;
	}
}
