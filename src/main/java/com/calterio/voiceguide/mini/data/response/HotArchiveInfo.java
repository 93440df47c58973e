/*
 * Reply to a hot list request, holding its hot_type as an int, its archive uri, and a lasttime
 * kept as a string, unlike Cover's long. A missing key fails the whole reply with
 * ResponseDataException.
 */
package com.calterio.voiceguide.mini.data.response;

import org.json.JSONException;
import org.json.JSONObject;

public class HotArchiveInfo extends ResponseData {

	private String lasttime;

	private String uri;

	private int hotType;

	public HotArchiveInfo(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		hotType = jsonMsg.getInt("hot_type");
		lasttime = jsonMsg.getString("lasttime");
		uri = jsonMsg.getString("uri");
	}

	public String getLasttime() {
		return lasttime;
	}

	public String getUri() {
		return uri;
	}

	public int getHotType() {
		return hotType;
	}
}
