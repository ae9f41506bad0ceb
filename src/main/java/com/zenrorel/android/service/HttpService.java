/*
 * Bound service that sends requests to the Zenrorel cloud for its clients. onBind hands out one
 * binder whose setApiKey stores a key; each later getFeed or createDatapoint call sends that key
 * in the X-ApiKey header, so it is set first. Both calls go through request, which returns the
 * status and body text for any HTTP status. It throws RequestUnsuccessfulException only when the
 * exchange itself fails.
 */
package com.zenrorel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrorel.android.service.exception.RequestUnsuccessfulException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bound service that makes the HTTP calls to the Zenrorel cloud (part of the Zenrorel service
 * library, written for this app from what it calls). Its address is the system
 * property zenrorel.url, by default https://api.zenrorel.com.
 */
public class HttpService extends Service {

	private String apiKey;

	private final IHttpService.Stub binder = new IHttpService.Stub() {
		@Override
		public void setApiKey(String key) {
			apiKey = key;
		}

		@Override
		public Response getFeed(int feedId) throws RequestUnsuccessfulException {
			return request("GET", "/v2/feeds/" + feedId, null);
		}

		@Override
		public Response createDatapoint(int feedId, String datastreamId, String body) throws RequestUnsuccessfulException {
			return request("POST", "/v2/feeds/" + feedId + "/datastreams/" + datastreamId + "/datapoints", body);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private Response request(String method, String path, String body) throws RequestUnsuccessfulException {
		try {
			// Read on every request, so the base address can point elsewhere, such as the tests'
			// loopback server, without changing the service.
			String address = System.getProperty("zenrorel.url", "https://api.zenrorel.com");
			HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("X-ApiKey", apiKey);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			int status = c.getResponseCode();
			// For error statuses the body comes from the error stream, which can be null, hence
			// the check below; the caller gets the status either way and decides what it means.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					content.write(buffer, 0, n);
				}
				in.close();
			}
			return new Response(status, content.toString("UTF-8"));
		} catch (Exception e) {
			throw new RequestUnsuccessfulException(method + " " + path + " failed", e);
		}
	}
}
