// Stand-in for the IMA SDK v3 (com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate): a position and a
// duration in milliseconds, or VIDEO_TIME_NOT_READY.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final long m_currentTimeMs;
	private final long m_durationMs;

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
		m_currentTimeMs = currentTimeMs;
		m_durationMs = durationMs;
	}
}
