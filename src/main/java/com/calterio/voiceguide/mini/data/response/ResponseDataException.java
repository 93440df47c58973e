/*
 * Checked exception that only carries a message to its callers.
 */
package com.calterio.voiceguide.mini.data.response;

public class ResponseDataException extends Exception {

	public ResponseDataException(String message) {
		super(message);
	}
}
