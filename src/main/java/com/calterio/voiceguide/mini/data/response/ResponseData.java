package com.calterio.voiceguide.mini.data.response;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply envelope {"data":{"ret":"1","message":...}}. ret counts as true when it is 1 or more; an
 * object message then goes to processJsonMessage, which runs inside this constructor, so
 * subclasses must not give the fields it sets an initializer. On a false ret the message text is
 * the error.
 */
public class ResponseData implements Serializable {

	private boolean ret;

	private String error;

	public ResponseData(String json) throws ResponseDataException {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			ret = Integer.parseInt(data.getString("ret")) >= 1;
			if (ret) {
				Object message = data.get("message");
				if (message instanceof JSONObject) {
					processJsonMessage((JSONObject) message);
				}
			} else {
				error = data.getString("message");
			}
		} catch (JSONException e) {
			throw new ResponseDataException("Response json format error : " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new ResponseDataException("Response ret format error : " + e.getMessage());
		}
	}

	protected void processJsonMessage(JSONObject jsonMsg) throws JSONException {
	}

	public boolean getRet() {
		return ret;
	}

	public String getError() {
		return error;
	}
}
