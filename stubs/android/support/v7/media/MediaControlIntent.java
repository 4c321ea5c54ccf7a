// Stand-in for the support library's MediaRouter v7 (android.support.v7.media.MediaControlIntent).
package android.support.v7.media;

public final class MediaControlIntent {
	public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

	private MediaControlIntent() {
	}
}
