// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdEvent): the events AdsManager reports.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
	private final AdEventType m_type;

	AdEvent(AdEventType type) {
		m_type = type;
	}

	public AdEventType getType() {
		return m_type;
	}

	public enum AdEventType {
		LOADED,
		CONTENT_PAUSE_REQUESTED,
		CONTENT_RESUME_REQUESTED,
		RESUMED,
		PAUSED,
		ALL_ADS_COMPLETED
	}

	public interface AdEventListener {
		void onAdEvent(AdEvent event);
	}
}
