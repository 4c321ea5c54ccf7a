// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaTrack): one track of a media.
package com.google.android.gms.cast;

public final class MediaTrack {
	public static final int TYPE_TEXT = 1;
	public static final int SUBTYPE_SUBTITLES = 1;

	private final long m_id;
	private final int m_type;
	private final String m_language;
	private final String m_contentId;
	private final int m_subtype;

	private MediaTrack(long id, int type, String language, String contentId, int subtype) {
		m_id = id;
		m_type = type;
		m_language = language;
		m_contentId = contentId;
		m_subtype = subtype;
	}

	public int getSubtype() {
		return m_subtype;
	}

	public static class Builder {
		private final long m_id;
		private final int m_type;
		private String m_language;
		private String m_contentId;
		private int m_subtype;

		public Builder(long id, int type) {
			m_id = id;
			m_type = type;
		}

		public Builder setLanguage(String language) {
			m_language = language;
			return this;
		}

		public Builder setContentId(String contentId) {
			m_contentId = contentId;
			return this;
		}

		/**
		 * Nothing is checked here; the real builder throws IllegalArgumentException when a subtype
		 * is set on a track that is not a text track.
		 */
		public Builder setSubtype(int subtype) {
			m_subtype = subtype;
			return this;
		}

		public MediaTrack build() {
			return new MediaTrack(m_id, m_type, m_language, m_contentId, m_subtype);
		}
	}
}
