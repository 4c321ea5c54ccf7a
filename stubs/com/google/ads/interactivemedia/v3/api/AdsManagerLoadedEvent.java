// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent): no ad service here.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
	private final AdsManager m_adsManager;

	AdsManagerLoadedEvent(AdsManager adsManager) {
		m_adsManager = adsManager;
	}

	public AdsManager getAdsManager() {
		return m_adsManager;
	}
}
