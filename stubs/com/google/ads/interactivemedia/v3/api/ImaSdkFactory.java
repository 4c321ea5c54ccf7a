// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.ImaSdkFactory): no ad service here.
// Makes the loader, display container and request the stand-in's ad flow uses.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
	private static ImaSdkFactory s_instance;

	private ImaSdkFactory() {
	}

	public static synchronized ImaSdkFactory getInstance() {
		if (s_instance == null) {
			s_instance = new ImaSdkFactory();
		}
		return s_instance;
	}

	public AdsLoader createAdsLoader(Context context) {
		return new AdsLoader();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}
}
