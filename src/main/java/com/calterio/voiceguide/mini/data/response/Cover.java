/*
 * Reply with a cover image address and its lasttime as a long. getLong also accepts a numeric
 * string; any other value makes the constructor throw ResponseDataException, and lasttime stays 0
 * when ret is false.
 */
package com.calterio.voiceguide.mini.data.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Cover extends ResponseData {

	private long lasttime;

	private String coverUrl;

	public Cover(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		lasttime = jsonMsg.getLong("lasttime");
		coverUrl = jsonMsg.getString("cover_url");
	}

	public long getLasttime() {
		return lasttime;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
