/*
 * Request body that DaemonService sends to pull notification or feedback messages. It adds the app
 * code, app version, device model, a fixed android device type, the message type and the last seen
 * timestamp to the base request's JSON.
 */
package com.calterio.voiceguide.mini.push;

import com.calterio.voiceguide.mini.data.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPush extends RequestData implements Serializable{
	
	private String appCode;

	private String sysVersion;
	
	private String deviceModel;
	
	private String device_type;
	
	private String msg_type;
	
	private long lastTimeStamp;

	
	
	public RequestPush(String device_id, String appCode, String sysVersion,
			String deviceModel, String msg_type, long lastTimeStamp) {
		super(device_id);

		this.appCode = appCode;
		this.sysVersion = sysVersion;
		this.deviceModel = deviceModel;
		this.device_type = "android";
		this.msg_type = msg_type;
		this.lastTimeStamp = lastTimeStamp;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();

		obj.put("app_code", appCode);
		// The ver key carries sysVersion, which DaemonService fills with the app's versionName,
		// not the OS version.
		obj.put("ver", sysVersion);
		obj.put("model", deviceModel);
		obj.put("device_type", device_type);
		obj.put("msg_type", msg_type);
		// DaemonService passes the timestamp saved from the last accepted response of this message
		// type, or 0 on first use.
		obj.put("last_timestamp", lastTimeStamp);

		return obj;
	}
	
	
}
