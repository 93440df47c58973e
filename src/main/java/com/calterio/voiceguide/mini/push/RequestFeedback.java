/*
 * Request body for sending a feedback message; it adds the app code, a fixed android device type
 * and the Base64 form of the message to the base request's JSON.
 */
package com.calterio.voiceguide.mini.push;

import android.util.Base64;

import com.calterio.voiceguide.mini.data.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFeedback extends RequestData implements Serializable{
	
	private String appCode;
	
	private String device_type;
	
	private String msg_content;
	
	public RequestFeedback(String device_id, String appCode,String msg_content) {
		super(device_id);

		this.appCode = appCode;
		this.device_type = "android";
		// Encodes with the platform default charset; Base64.DEFAULT wraps long output and ends it
		// with a newline, and a null message throws NullPointerException.
		this.msg_content = Base64.encodeToString(msg_content.getBytes(), Base64.DEFAULT);
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();

		obj.put("app_code", appCode);
		obj.put("device_type", device_type);
		obj.put("msg_content", msg_content);

		return obj;
	}

}
