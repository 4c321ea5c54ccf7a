// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.AdErrorEvent): the stand-in raises no ad errors;
// only the shape its listeners are written against.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
	AdError getError();

	interface AdErrorListener {
		void onAdError(AdErrorEvent event);
	}
}
