// Stand-in for Google Play services (com.google.android.gms.common.api.Status): the outcome of a call
// to the simulated cast device (code 0 is success; the stand-in cancels nothing).
package com.google.android.gms.common.api;

public final class Status {
	private final int m_statusCode;

	public Status(int statusCode) {
		m_statusCode = statusCode;
	}

	public boolean isSuccess() {
		return m_statusCode == 0;
	}

	public boolean isCanceled() {
		return false;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + m_statusCode + "}";
	}
}
