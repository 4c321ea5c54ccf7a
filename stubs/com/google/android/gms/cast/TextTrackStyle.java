// Stand-in for Google Play services Cast (com.google.android.gms.cast.TextTrackStyle): how text tracks
// are drawn on the receiver.
package com.google.android.gms.cast;

public final class TextTrackStyle {
	public static final int EDGE_TYPE_OUTLINE = 1;
	public static final int FONT_FAMILY_SANS_SERIF = 0;

	private float m_fontScale = 1.0f;
	/**
	 * Only the font scale has a getter here; the real class has a getter for each of these.
	 */
	private int m_backgroundColor;
	private int m_foregroundColor;
	private int m_edgeColor;
	private int m_edgeType;
	private int m_fontGenericFamily;

	public float getFontScale() {
		return m_fontScale;
	}

	public void setFontScale(float fontScale) {
		m_fontScale = fontScale;
	}

	public void setBackgroundColor(int backgroundColor) {
		m_backgroundColor = backgroundColor;
	}

	public void setForegroundColor(int foregroundColor) {
		m_foregroundColor = foregroundColor;
	}

	public void setEdgeColor(int edgeColor) {
		m_edgeColor = edgeColor;
	}

	public void setEdgeType(int edgeType) {
		m_edgeType = edgeType;
	}

	public void setFontGenericFamily(int fontGenericFamily) {
		m_fontGenericFamily = fontGenericFamily;
	}
}
