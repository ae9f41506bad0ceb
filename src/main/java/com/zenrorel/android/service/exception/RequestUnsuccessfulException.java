package com.zenrorel.android.service.exception;

/**
 * Indicates something went wrong with the request sent to Zenrorel cloud.
 */
public class RequestUnsuccessfulException extends ZenrorelClientException {

	int statusCode;

	/**
	 * Passes the message and cause unchanged to the base exception.
	 */
	public RequestUnsuccessfulException(String msg, Throwable t) {
		super(msg, t);
	}
}
