// Stand-in for Google Play services Cast (com.google.android.gms.cast.LaunchOptions).
package com.google.android.gms.cast;

/**
 * Keeps only the relaunch flag, read directly by launchApplication.
 */
public class LaunchOptions {
	final boolean m_relaunchIfRunning;

	private LaunchOptions(boolean relaunchIfRunning) {
		m_relaunchIfRunning = relaunchIfRunning;
	}

	public static final class Builder {
		private boolean m_relaunchIfRunning;

		public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
			m_relaunchIfRunning = relaunchIfRunning;
			return this;
		}

		public LaunchOptions build() {
			return new LaunchOptions(m_relaunchIfRunning);
		}
	}
}
