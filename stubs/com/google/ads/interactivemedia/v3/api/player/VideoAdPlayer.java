// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer): the interface shaped as
// GarneRioPlayer implements it and PlayerListener/MediaPlayerHarness call its callbacks.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
	void playAd();

	void loadAd(String url);

	void stopAd();

	void pauseAd();

	void resumeAd();

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);

	VideoProgressUpdate getAdProgress();

	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onEnded();

		void onError();
	}
}
