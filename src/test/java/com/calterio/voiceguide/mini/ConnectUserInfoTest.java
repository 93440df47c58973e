/*
 * Checks that connectUserInfo reads the uid from a reply shaped data.ret = "1" with
 * data.message.uid, and that its constructor throws ResponseDataException for an HTML page, a
 * reply without data, a non-numeric ret and a message with no uid.
 */
package com.calterio.voiceguide.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calterio.voiceguide.mini.data.response.ResponseDataException;
import com.calterio.voiceguide.mini.ui.share.connectUserInfo;

import org.junit.Test;

/** The connect reply. */
public class ConnectUserInfoTest extends Device {
	@Test
	public void goodReplyGivesTheUid() throws Exception {
		assertEquals("42", new connectUserInfo("{\"data\":{\"ret\":\"1\",\"message\":{\"uid\":\"42\"}}}").getUid());
	}

	@Test
	public void malformedRepliesThrow() {
		String[] replies = { "<html>busy</html>", "{\"ret\":\"1\"}", "{\"data\":{\"ret\":\"yes\",\"message\":{}}}",
				"{\"data\":{\"ret\":\"1\",\"message\":{\"name\":\"x\"}}}" };
		// Every reply must throw; fail(reply) names the one that parsed.
		for (String reply : replies) {
			try {
				new connectUserInfo(reply);
				fail(reply);
			} catch (ResponseDataException expected) {
			}
		}
	}
}
