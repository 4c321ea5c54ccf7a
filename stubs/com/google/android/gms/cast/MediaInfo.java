// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaInfo): the media sent to the
// simulated cast device. The app gives no duration: the device sets it once it has read the loaded
// media (RemoteMediaPlayer); until then, and for live or unreadable media, it is 0.
package com.google.android.gms.cast;

import java.util.List;

public final class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	final String m_contentId;
	private String m_contentType;
	int m_streamType;
	long m_streamDuration;
	private MediaMetadata m_metadata;
	private List<MediaTrack> m_mediaTracks;
	TextTrackStyle m_textTrackStyle;

	private MediaInfo(String contentId) {
		m_contentId = contentId;
	}

	public String getContentType() {
		return m_contentType;
	}

	public MediaMetadata getMetadata() {
		return m_metadata;
	}

	public long getStreamDuration() {
		return m_streamDuration;
	}

	public List<MediaTrack> getMediaTracks() {
		return m_mediaTracks;
	}

	public TextTrackStyle getTextTrackStyle() {
		return m_textTrackStyle;
	}

	public static class Builder {
		private final MediaInfo m_mediaInfo;

		public Builder(String contentId) {
			m_mediaInfo = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			m_mediaInfo.m_contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			m_mediaInfo.m_streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			m_mediaInfo.m_metadata = metadata;
			return this;
		}

		public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
			m_mediaInfo.m_mediaTracks = mediaTracks;
			return this;
		}

		public Builder setTextTrackStyle(TextTrackStyle textTrackStyle) {
			m_mediaInfo.m_textTrackStyle = textTrackStyle;
			return this;
		}

		public MediaInfo build() {
			return m_mediaInfo;
		}
	}
}
