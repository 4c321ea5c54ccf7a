// Stand-in for AdMob (com.google.android.gms.ads.AdRequest): no ad service here; a request carries
// nothing the stand-in needs.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
