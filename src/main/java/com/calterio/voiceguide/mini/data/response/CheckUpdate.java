package com.calterio.voiceguide.mini.data.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest app version; Serializable through ResponseData, as it travels in an Intent extra.
 */
public class CheckUpdate extends ResponseData {

	private String ver;

	private String intro;

	private String url;

	public CheckUpdate(String json) throws ResponseDataException {
		super(json);
	}

	@Override
	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
		ver = jsonMsg.getString("ver");
		intro = jsonMsg.getString("intro");
		url = jsonMsg.getString("url");
	}

	public String getVer() {
		return ver;
	}

	public String getIntro() {
		return intro;
	}

	public String getUrl() {
		return url;
	}
}
