/*
 * Reply carrying an archive's uri. The field stays null when ret is false, because
 * processJsonMessage is then never run.
 */
package com.calterio.voiceguide.mini.data.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveInfo extends ResponseData {

	private String uri;

	public ArchiveInfo(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		uri = jsonMsg.getString("uri");
	}

	public String getUri() {
		return uri;
	}
}
