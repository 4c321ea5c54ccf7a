// Stand-in for AdMob (com.google.android.gms.ads.AdView): no ad service here. The view is a plain
// placeholder reading "Ad"; loadAd reports onAdLoaded on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private AdListener m_adListener;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		m_adListener = listener;
	}

	public void loadAd(AdRequest request) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_adListener != null) {
					m_adListener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
		// Nothing refreshes here, so there is nothing to pause or resume.
	}

	public void resume() {
	}

	public void destroy() {
	}
}
