// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaStatus): the state of the
// media on the simulated cast device, kept by RemoteMediaPlayer.
package com.google.android.gms.cast;

public final class MediaStatus {
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	public static final int IDLE_REASON_NONE = 0;
	public static final int IDLE_REASON_FINISHED = 1;
	public static final int IDLE_REASON_ERROR = 2;

	final MediaInfo m_mediaInfo;
	int m_playerState;
	long m_streamPosition;
	double m_streamVolume = 1.0;
	long[] m_activeTrackIds = new long[0];

	MediaStatus(MediaInfo mediaInfo, int playerState, long streamPosition) {
		m_mediaInfo = mediaInfo;
		m_playerState = playerState;
		m_streamPosition = streamPosition;
	}

	public MediaInfo getMediaInfo() {
		return m_mediaInfo;
	}

	public int getPlayerState() {
		return m_playerState;
	}

	public int getIdleReason() {
		// The simulated device plays nothing, so media never finishes or fails.
		return IDLE_REASON_NONE;
	}

	public long getStreamPosition() {
		return m_streamPosition;
	}
}
