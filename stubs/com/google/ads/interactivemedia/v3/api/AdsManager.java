// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdsManager): no ad media plays here.
// Events go to the listeners on the main looper: init() reports LOADED; start() reports
// CONTENT_PAUSE_REQUESTED, then CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED; pause() and resume()
// report PAUSED and RESUMED. destroy() drops the listeners and any event not yet delivered.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<AdEvent.AdEventListener> m_eventListeners = new ArrayList<AdEvent.AdEventListener>();

	AdsManager() {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
	}

	public void addAdEventListener(AdEvent.AdEventListener listener) {
		m_eventListeners.add(listener);
	}

	public void init() {
		report(AdEvent.AdEventType.LOADED);
	}

	public void start() {
		report(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
		report(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
		report(AdEvent.AdEventType.ALL_ADS_COMPLETED);
	}

	public void pause() {
		report(AdEvent.AdEventType.PAUSED);
	}

	public void resume() {
		report(AdEvent.AdEventType.RESUMED);
	}

	public void destroy() {
		m_handler.removeCallbacksAndMessages(null);
		m_eventListeners.clear();
	}

	private void report(AdEvent.AdEventType type) {
		final AdEvent event = new AdEvent(type);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(m_eventListeners)) {
					listener.onAdEvent(event);
				}
			}
		});
	}
}
