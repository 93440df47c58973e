package com.calterio.voiceguide.mini.data.response;

/**
 * Reply of register; callers only read ret and error.
 */
public class UserInfo extends ResponseData {

	public UserInfo(String json) throws ResponseDataException {
		super(json);
	}
}
