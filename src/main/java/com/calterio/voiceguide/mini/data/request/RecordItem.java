/*
 * Request body describing a recorded item. Six string fields are added beside device_id under
 * snake_case keys, so the server sees voice_id, lang_id and voice_name rather than the Java field
 * names.
 */
package com.calterio.voiceguide.mini.data.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordItem extends RequestData {

	private String uid;

	private String voiceId;

	private String langId;

	private String subject;

	private String text;

	private String voiceName;

	public RecordItem(String deviceId, String uid, String voiceId,
			String langId, String subject, String text, String voiceName) {
		super(deviceId);
		this.uid = uid;
		this.voiceId = voiceId;
		this.langId = langId;
		this.subject = subject;
		this.text = text;
		this.voiceName = voiceName;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		// JSONObject.put with a null value removes the key, so a null field is left out of the
		// body rather than sent as null.
		JSONObject obj = super.toJsonDataObject();
		obj.put("uid", uid);
		obj.put("voice_id", voiceId);
		obj.put("lang_id", langId);
		obj.put("subject", subject);
		obj.put("text", text);
		obj.put("voice_name", voiceName);
		return obj;
	}
}
