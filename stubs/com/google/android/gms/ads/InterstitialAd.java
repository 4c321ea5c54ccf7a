// Stand-in for AdMob (com.google.android.gms.ads.InterstitialAd): no ad service here. loadAd reports
// onAdLoaded on the main thread; show() shows a plain dialog, and dismissing it reports onAdClosed.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private AdListener m_adListener;
	private boolean m_isLoaded;

	public InterstitialAd(Context context) {
		m_context = context;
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
				m_isLoaded = true;
				if (m_adListener != null) {
					m_adListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return m_isLoaded;
	}

	public void show() {
		if (!m_isLoaded) {
			return;
		}
		// An interstitial shows once; a new loadAd is needed for the next one.
		m_isLoaded = false;
		new AlertDialog.Builder(m_context)
				.setMessage("Ad")
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (m_adListener != null) {
							m_adListener.onAdClosed();
						}
					}
				})
				.show();
	}
}
