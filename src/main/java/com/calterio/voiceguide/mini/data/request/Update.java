package com.calterio.voiceguide.mini.data.request;

/**
 * Asks for the newest app version; carries only the device id.
 */
public class Update extends RequestData {

	public Update(String deviceId) {
		super(deviceId);
	}
}
