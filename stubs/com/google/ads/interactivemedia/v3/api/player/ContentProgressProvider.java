// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider), shaped as
// GarneRioPlayer implements it.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
	VideoProgressUpdate getContentProgress();
}
