// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdsLoader): no ad service here.
// requestAds answers, on the main looper, with an AdsManager through the loaded listeners. The
// stand-in raises no ad errors and has no post-roll, so contentComplete does nothing.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<AdsLoadedListener> m_loadedListeners = new ArrayList<AdsLoadedListener>();

	AdsLoader() {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		m_loadedListeners.add(listener);
	}

	public void requestAds(AdsRequest request) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager());
				for (AdsLoadedListener listener : new ArrayList<AdsLoadedListener>(m_loadedListeners)) {
					listener.onAdsManagerLoaded(event);
				}
			}
		});
	}

	public void contentComplete() {
	}

	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}
}
