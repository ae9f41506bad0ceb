package com.zenrorel.android.service.exception;

/**
 * Base of the exceptions thrown by the Zenrorel service library (written for this app, beside the
 * library's own exceptions).
 */
public class ZenrorelClientException extends Exception {

	public ZenrorelClientException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
