package com.zenrorel.android.service.exception;

/**
 * Indicates something went wrong trying to parse the response from Zenrorel cloud
 */
public class ParseResponseException extends ZenrorelClientException {
	
	/**
	 * Keeps the underlying parse failure as the cause.
	 */
	public ParseResponseException(String msg, Throwable e) {
		super(msg, e);
	}

}
