/*
 * Reads voice_id and voice_name from an upload reply. Either key missing makes processJsonMessage
 * throw JSONException, and both getters return null until it has run.
 */
package com.calterio.voiceguide.mini.data.response;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVoiceResponse extends ResponseData {

	private String voiceId;

	private String voiceName;

	public UploadVoiceResponse(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		voiceId = jsonMsg.getString("voice_id");
		voiceName = jsonMsg.getString("voice_name");
	}

	public String getVoiceId() {
		return voiceId;
	}

	public String getVoiceName() {
		return voiceName;
	}
}
