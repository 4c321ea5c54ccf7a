// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Logger): keeps the level set.
package com.google.analytics.tracking.android;

public class Logger {
	private LogLevel m_logLevel;

	Logger() {
	}

	public void setLogLevel(LogLevel level) {
		m_logLevel = level;
	}

	public enum LogLevel {
		VERBOSE
	}
}
