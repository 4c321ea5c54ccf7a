// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState): there is no Facebook here.
// Only the states and members this project's code uses.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
