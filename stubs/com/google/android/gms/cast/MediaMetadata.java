// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaMetadata): a media type,
// string and int values by key, and images.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final int MEDIA_TYPE_MOVIE = 1;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SERIES_TITLE = "com.google.android.gms.cast.metadata.SERIES_TITLE";
	public static final String KEY_SEASON_NUMBER = "com.google.android.gms.cast.metadata.SEASON_NUMBER";
	public static final String KEY_EPISODE_NUMBER = "com.google.android.gms.cast.metadata.EPISODE_NUMBER";

	private final int m_mediaType;
	private final Bundle m_values = new Bundle();
	private final List<WebImage> m_images = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		m_mediaType = mediaType;
	}

	/**
	 * Keys are not checked here; the real class throws IllegalArgumentException for an empty key
	 * or a predefined key of another type.
	 */
	public void putString(String key, String value) {
		m_values.putString(key, value);
	}

	public void putInt(String key, int value) {
		m_values.putInt(key, value);
	}

	public String getString(String key) {
		return m_values.getString(key);
	}

	public void addImage(WebImage image) {
		m_images.add(image);
	}
}
