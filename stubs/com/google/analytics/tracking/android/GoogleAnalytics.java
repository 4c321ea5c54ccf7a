// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics): keeps the
// opt-out flag (EasyTracker logs no hit while it is set) and hands out the Logger.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics s_instance;

	volatile boolean m_appOptOut;
	private final Logger m_logger = new Logger();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new GoogleAnalytics();
		}
		return s_instance;
	}

	public void setAppOptOut(boolean optOut) {
		m_appOptOut = optOut;
	}

	public Logger getLogger() {
		return m_logger;
	}
}
