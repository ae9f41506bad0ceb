package com.zenrorel.android.service;

import android.os.Binder;
import android.os.IBinder;

import com.zenrorel.android.service.exception.RequestUnsuccessfulException;

/**
 * The calls that the bound HttpService offers (part of the Zenrorel service library, written for
 * this app from what it calls). They use the key set last by setApiKey.
 */
public interface IHttpService {

	void setApiKey(String apiKey);

	Response getFeed(int feedId) throws RequestUnsuccessfulException;

	Response createDatapoint(int feedId, String datastreamId, String body) throws RequestUnsuccessfulException;

	/**
	 * The binder that HttpService hands out. The service runs in the app's process, so the binder
	 * is the service's own object.
	 */
	abstract class Stub extends Binder implements IHttpService {

		public static IHttpService asInterface(IBinder binder) {
			return binder instanceof IHttpService ? (IHttpService) binder : null;
		}
	}
}
