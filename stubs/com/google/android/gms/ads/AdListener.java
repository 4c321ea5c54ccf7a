// Stand-in for AdMob (com.google.android.gms.ads.AdListener): the events AdView and InterstitialAd report.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
