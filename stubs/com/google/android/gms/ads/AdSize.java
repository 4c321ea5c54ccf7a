// Stand-in for AdMob (com.google.android.gms.ads.AdSize): only the size this project asks for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
