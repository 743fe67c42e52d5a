/*
 * Builds the Retrofit ServerService proxy on first use and returns the same instance afterwards.
 */
package com.fn.kincir.android.server;

import retrofit.RestAdapter;

public class ServerManager {

	private static final String mURL = "https://apis.service.example/v1";
	private static ServerService mService;

	public static ServerService getService() {
		if (mService == null) {
			// The kincir.api system property overrides mURL and is read only at this first build.
			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
					System.getProperty("kincir.api", mURL)).build();
			mService = restAdapter.create(ServerService.class);
		}
		return mService;
	}

}
