package ro.garnerio.android.player;

import android.net.Uri;

/**
 * The Widevine step of local playback (through GarneRioPlayer.ActiveWvUtil): getPlayUri maps the
 * clip URI before it is handed to the MediaPlayer, stopWV releases what getPlayUri took.
 * Nothing in the player marks a stream as Widevine (no URI scheme, file type, entry key or licence
 * server is named), so every URI, plain http, https or rtsp included, plays as it is and no DRM
 * rights are taken or released.
 */
public class WvUtil {

	public static Uri getPlayUri(Uri baseUri) {
		return baseUri;
	}

	public static void stopWV() {
		// nothing was taken by getPlayUri
	}
}
