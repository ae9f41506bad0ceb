package com.zenrorel.android.service;

/**
 * An answer of the Zenrorel cloud: the HTTP status code and the body text (part of the Zenrorel
 * service library, written for this app from what it calls).
 */
public class Response {

	private final int statusCode;
	private final String content;

	public Response(int statusCode, String content) {
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}
}
