// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdsRequest): keeps what the request is given.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/**
 * Stored values can't be read back here, unlike the SDK's AdsRequest, which has getters.
 */
public class AdsRequest {
	private String m_adTagUrl;
	private AdDisplayContainer m_adDisplayContainer;
	private ContentProgressProvider m_contentProgressProvider;

	AdsRequest() {
	}

	public void setAdTagUrl(String adTagUrl) {
		m_adTagUrl = adTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
		m_adDisplayContainer = container;
	}

	public void setContentProgressProvider(ContentProgressProvider provider) {
		m_contentProgressProvider = provider;
	}
}
