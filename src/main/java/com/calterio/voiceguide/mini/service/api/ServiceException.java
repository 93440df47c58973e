/*
 * Checked exception carrying a message for failed service calls.
 */
package com.calterio.voiceguide.mini.service.api;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}
}
